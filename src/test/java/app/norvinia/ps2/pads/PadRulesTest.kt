/*
 * Checks how the gamepad mapping screen turns captured controller input into saved mappings, and
 * how CleanPadPhysicalController then applies them in play. The tests use a FragmentActivity in
 * landscape and a fake device registered through PadTestKit. Each test starts with no mappings
 * file. The map helper opens GamepadMappingFragment and runs a capture script that taps a target
 * and sends axis events through the fragment's dialog. It then saves and returns that device's
 * JSON entry. Play is checked through the keys NativeApp holds on port 0.
 */
package app.norvinia.ps2.pads

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.norvinia.cleanpad.R
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.cleanpad.view.CleanStickView
import app.norvinia.ps2.pads.PadTestKit.axes
import app.norvinia.ps2.pads.PadTestKit.find
import app.norvinia.ps2.pads.PadTestKit.held
import app.norvinia.ps2.pads.PadTestKit.idle
import app.norvinia.ps2.pads.PadTestKit.key
import app.norvinia.ps2.pads.PadTestKit.press
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Mapping rules: stick signs, triggers captured from axes, generic BUTTON_n codes, release-all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class PadRulesTest {
    /**
     * One activity per test instance; its filesDir holds the mappings file that the fragment
     * writes.
     */
    private val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Before fun clean() {
        // Deleting the file first keeps mappings saved by an earlier test out of this one.
        File(act.filesDir, "gamepad_mappings.json").delete()
        PadTestKit.plugPad(act, "Fake Pad")
    }

    /** Maps with [capture] on the mapping screen, saves, and returns this device's saved entry. */
    private fun map(capture: (root: View, send: (MotionEvent) -> Unit) -> Unit): JsonObject {
        val frag = PadTestKit.openMapping(act, "Fake Pad")
        // Motion events go to the dialog, not the view. The looper is drained after each event so
        // the capture completes before the script taps the next target.
        capture(frag.requireView()) { frag.requireDialog().dispatchGenericMotionEvent(it); idle() }
        frag.requireView().findViewById<View>(R.id.btn_save)!!.performClick(); idle()
        // The file keys each device as device_ followed by its id, here device_7.
        return JsonParser.parseString(File(act.filesDir, "gamepad_mappings.json").readText())
            .asJsonObject.getAsJsonObject("device_${PadTestKit.DEV}")
    }

    /**
     * The stick view sits somewhere inside the FrameLayout with that id, and find returns the
     * first CleanStickView below it.
     */
    private fun stick(root: View, id: Int) = find<CleanStickView>(root.findViewById<FrameLayout>(id)!!)!!

    /** A negative stored axis means "reads inverted" both when captured and when played. */
    @Test fun stickSignsMeanTheSameInCaptureAndPlay() {
        val saved = map { root, send ->
            stick(root, R.id.right_stick).let { press(it, it.width.toFloat(), it.height / 2f) }  // right →
            send(axes(MotionEvent.AXIS_Z to -0.9f))                                              // ...reads negative
            stick(root, R.id.left_stick).let { press(it, it.width / 2f, it.height.toFloat()) }   // left ↓
            send(axes(MotionEvent.AXIS_Y to 0.9f))                                               // ...reads positive
        }
        // Capturing one direction stores the same signed axis for both directions of that stick
        // axis. Right and left both hold -AXIS_Z, and down and up both hold AXIS_Y.
        assertEquals(-MotionEvent.AXIS_Z, saved.get("right_stick_right").asInt)
        assertEquals(-MotionEvent.AXIS_Z, saved.get("right_stick_left").asInt)
        assertEquals(MotionEvent.AXIS_Y, saved.get("left_stick_down").asInt)
        assertEquals(MotionEvent.AXIS_Y, saved.get("left_stick_up").asInt)

        val pad = PadTestKit.playController(act)
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_Z to -0.9f, MotionEvent.AXIS_Y to 0.9f))
        // Play reads the same signs: Z at -0.9 with -AXIS_Z stored presses the direction captured
        // with it. Flipping both readings presses the opposite directions.
        assertEquals(setOf(121, 112), held().keys)   // right stick right, left stick down
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_Z to 0.9f, MotionEvent.AXIS_Y to -0.9f))
        assertEquals(setOf(123, 110), held().keys)   // right stick left, left stick up
    }

    /** A trigger pulled while a button listens binds L2; generic codes; release-all lets go of remapped keys. */
    @Test fun triggersFromAxesGenericButtonsAndReleaseAll() {
        val saved = map { root, send ->
            press(find<CleanButtonView>(root) { it.keyCode == KeyEvent.KEYCODE_BUTTON_Y }!!)
            // The brake axis goes to full and back to zero while Y is listening. The saved value
            // for Y is KEYCODE_BUTTON_L2, not an axis number.
            send(axes(MotionEvent.AXIS_BRAKE to 1f))
            send(axes(MotionEvent.AXIS_BRAKE to 0f))
        }
        assertEquals(KeyEvent.KEYCODE_BUTTON_L2, saved.get("${KeyEvent.KEYCODE_BUTTON_Y}").asInt)

        val pad = PadTestKit.playController(act)
        // AXIS_LTRIGGER at full presses Y, because Y was bound to L2.
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_LTRIGGER to 1f))
        pad.handleKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_10))   // unmapped generic = Start
        assertEquals(setOf(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START), held().keys)
        pad.handleKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_10))
        // X at 0.9 leaves a stick direction held, so releaseAll has to clear axis-driven keys as
        // well as the Y key still held by the trigger.
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_X to 0.9f))
        pad.releaseAll()
        assertEquals(emptySet<Int>(), held().keys)
    }
}
