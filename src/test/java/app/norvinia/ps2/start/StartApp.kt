package app.norvinia.ps2.start

import org.junit.runner.JUnitCore
import kotlin.system.exitProcess

/**
 * The start command (README): runs [StartScreen] under Robolectric, which opens the launcher activity with the
 * stand-in servers of stubs/ running on this machine, prints the screen and saves PNGs under target/start/.
 * Arguments reach the Robolectric sandbox only as system properties: `start.activity` (class name of the activity
 * to open, the launcher by default) and `start.click` (texts to click in order, separated by `|`).
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
