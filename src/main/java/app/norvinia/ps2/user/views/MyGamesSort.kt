/*
 * Names three sort orders; their ordinals follow declaration order: PLAYED, RECENT, AZ.
 */
package app.norvinia.ps2.user.views

enum class MyGamesSort { PLAYED, RECENT, AZ }
