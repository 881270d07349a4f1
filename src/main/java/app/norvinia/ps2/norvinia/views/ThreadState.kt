/*
 * Enumerates four states: loading, ready, not found and error.
 */
package app.norvinia.ps2.norvinia.views

enum class ThreadState {
    LOADING, READY, NOT_FOUND, ERROR
}
