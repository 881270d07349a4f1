/*
 * Opens the activity named by the `start.activity` property (the launcher otherwise) under a
 * Compose rule, gives it fixed free-storage figures, then replays the `|`-separated steps of
 * `start.click`. After the start and after each step, show prints the Compose semantics trees, the
 * view texts and the latest toast, and saves a PNG of the shown window. Each step runs in a fixed
 * order: act, wait for idle, follow, pump the main looper for about a second, wait again, show.
 * Activities that the app starts are only recorded, so follow and closeTop build and close them on
 * a stack over the rule's activity, and current reads the top of that stack.
 */
package app.norvinia.ps2.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Not a test (its name keeps Surefire away): the screen that [StartApp] runs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
class StartScreen {
    /**
     * Declared before the properties, so the servers run before the rule below is created and the
     * activity launches.
     */
    init {
        StandInServers.start()
    }

    /**
     * The cast checks nothing at run time, so any loadable class name passes here; a missing one
     * throws while the screen is constructed.
     */
    @Suppress("UNCHECKED_CAST")
    private val activityClass = Class.forName(
        System.getProperty("start.activity") ?: LAUNCHER
    ) as Class<ComponentActivity>

    @get:Rule
    val compose = createAndroidComposeRule(activityClass)

    @Test
    fun start() {
        // the device's free storage, as the downloads tests give it
        val games = File(compose.activity.filesDir, "games").apply { mkdirs() }
        // Registers the same figures under three spellings of the paths, so a StatFs lookup finds
        // them whether or not the path ends in a slash.
        listOf(compose.activity.filesDir.path, games.path, games.path + "/").forEach {
            ShadowStatFs.registerStats(it, 1_000_000, 1_000_000, 1_000_000)
        }
        compose.waitForIdle()
        show("start")
        // "a|b||c" gives ["a", "b", "c"]; an unset property gives no steps, so only the start
        // screen is shown.
        val clicks = System.getProperty("start.click").orEmpty().split('|').filter { it.isNotBlank() }
        clicks.forEachIndexed { i, text ->
            if (text.startsWith("type:")) {
                println("== type \"${text.removePrefix("type:")}\"")
                // A "type:" step enters the rest of the step into the first node that takes text
                // input.
                compose.onAllNodes(hasSetTextAction())[0].performTextInput(text.removePrefix("type:"))
            } else {
                println("== click \"$text\"")
                // The unmerged tree lets texts inside merged buttons match; when nothing matches,
                // [0] throws and ends the run.
                compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text, substring = true), useUnmergedTree = true)[0]
                    .performClick()
            }
            compose.waitForIdle()
            // Any activity the step started is built before the wait, so the timers it posts are
            // pumped too.
            follow()
            // a second for what the app posts from its threads and timers (server answers, delayed switches)
            repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            compose.waitForIdle()
            // For example, step 2 "Log in!" is saved as "2-Log_in_.png".
            show("${i + 1}-" + text.replace(Regex("[^A-Za-z0-9]+"), "_"))
        }
    }

    /** Activities opened over the first one, as a device stacks them (Robolectric itself starts none). */
    private val stack = ArrayList<ActivityController<out Activity>>()
    /**
     * Falls back to the rule's activity while nothing is stacked.
     */
    private val current: Activity get() = stack.lastOrNull()?.get() ?: compose.activity

    /**
     * Closes the activities that finished and opens the one the app started over the one shown; with CLEAR_TOP an
     * activity already open comes back to the front instead, the ones over it closing.
     */
    private fun follow() {
        while (stack.isNotEmpty() && stack.last().get().isFinishing) closeTop()
        // Takes one started intent per call; with none recorded, only the closing above happens.
        val intent = shadowOf(compose.activity.application).nextStartedActivity ?: return
        @Suppress("UNCHECKED_CAST")
        val cls = runCatching { Class.forName(intent.component!!.className) as Class<Activity> }.getOrNull() ?: return
        // Index 0 is the rule's activity and index k is stack[k-1]. With stack [B, C] and a
        // CLEAR_TOP intent for B, open is 1, C is closed and B stays on top.
        val open = (listOf<Activity>(compose.activity) + stack.map { it.get() }).indexOfLast { it.javaClass == cls }
        if (open >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            while (stack.size > open) closeTop()
            return
        }
        // The activity underneath leaves the resumed state: the rule's through its scenario, a
        // stacked one by pause.
        if (stack.isEmpty()) compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED) else stack.last().pause()
        stack += Robolectric.buildActivity(cls, intent).setup()
    }

    private fun closeTop() {
        stack.removeAt(stack.size - 1).pause().stop().destroy()
        // Whichever activity is now on top is brought back to resumed, mirroring the step in
        // follow.
        if (stack.isEmpty()) compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED) else stack.last().resume()
    }

    private fun show(name: String) {
        println("== screen after: $name (${current.javaClass.name})")
        // An activity without Compose content makes the fetch throw; a note is printed and no
        // roots are listed.
        runCatching { compose.onAllNodes(isRoot()).fetchSemanticsNodes().indices }
            .onFailure { println("(no Compose content)") }
            .getOrDefault(IntRange.EMPTY)
            .forEach { i -> println(compose.onAllNodes(isRoot())[i].printToString(Int.MAX_VALUE)) }
        compose.runOnUiThread {
            val decor = current.window.decorView
            printViews(decor, "")
            ShadowToast.getTextOfLatestToast()?.let { println("== toast: $it") }
            // Before layout the decor can measure 0, and createBitmap refuses a zero size.
            val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The path is relative to the working directory the process was started in.
            val file = File("target/start/$name.png").absoluteFile
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved $file")
        }
    }

    private fun printViews(view: View, indent: String) {
        if (view is TextView && view.text.isNotEmpty()) println("${indent}View text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    companion object {
        const val LAUNCHER = "app.norvinia.ps2.norvinia.MainActivityNorvinia"
    }
}
