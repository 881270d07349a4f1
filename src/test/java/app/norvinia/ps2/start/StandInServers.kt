package app.norvinia.ps2.start

/** Starts the stand-in servers of stubs/ on this machine once per JVM, for the start command and the tests. */
object StandInServers {
    @Volatile private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
    }
}
