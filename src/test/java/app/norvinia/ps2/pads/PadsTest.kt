/*
 * Checks the on-screen controller layout editor, and a full capture-and-play mapping round trip,
 * under Robolectric at 640×360 dp mdpi, so dp equal px. The layout tests open
 * EditControllerDialogFragment for one game name, then move, resize and fade the left stick. They
 * read back gamepad_positions.json, where each dial is stored as a JSON string inside the game's
 * object. CleanPadDialConfigProvider.LEFT_STICK and CleanPadManager.PADS_OPACITY are shared static
 * state. The test resets them before and after each test, and between the two openings of the
 * editor, so that later values can only come from the file.
 */
package app.norvinia.ps2.pads

import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.norvinia.cleanpad.CleanPadDialConfigProvider
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.cleanpad.R
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.cleanpad.view.CleanStickView
import app.norvinia.ps2.pads.PadTestKit.axes
import app.norvinia.ps2.pads.PadTestKit.find
import app.norvinia.ps2.pads.PadTestKit.held
import app.norvinia.ps2.pads.PadTestKit.idle
import app.norvinia.ps2.pads.PadTestKit.key
import app.norvinia.ps2.pads.PadTestKit.press
import app.norvinia.ps2.pads.PadTestKit.touch
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class PadsTest {
    private val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Before fun clean() {
        File(act.filesDir, "gamepad_positions.json").delete()
        File(act.filesDir, "gamepad_mappings.json").delete()
        resetLeftStick()
    }

    /**
     * Puts the opacity back to 0.42, the value the save test counts its single step up from.
     */
    @After fun restore() { resetLeftStick(); CleanPadManager.PADS_OPACITY = 0.42f }

    private fun resetLeftStick() = CleanPadDialConfigProvider.LEFT_STICK.run {
        size = defaultSize; leftMargin = defaultLeftMargin; rightMargin = defaultRightMargin
        bottomMargin = defaultBottomMargin; isRightSide = false; visible = true
    }

    private fun openEditor(): View {
        val f = EditControllerDialogFragment.newInstance("Game (USA).iso")
        f.show(act.supportFragmentManager, "editController"); idle()
        return f.requireView()
    }

    /**
     * Returns the game's object together with its LEFT_JOYSTICK entry parsed from the stored
     * string. Throws if the file, the game or the entry is missing.
     */
    private fun savedLeftStick() = JsonParser.parseString(File(act.filesDir, "gamepad_positions.json").readText())
        .asJsonObject.getAsJsonObject("Game (USA).iso").let {
            it to JsonParser.parseString(it.get("LEFT_JOYSTICK").asString).asJsonObject
        }

    /** Drag, resize (+10), opacity (+15), save; the next start places the dial where it was dropped. */
    @Test fun editedLayoutIsSavedAndReadBackOnNextStart() {
        var root = openEditor()
        var stick = root.findViewById<FrameLayout>(R.id.left_stick)!!
        val (x0, y0) = stick.x to stick.y
        val w0 = stick.width
        // The drag moves the dial by (+60, -40): 65 - 5 across and -35 - 5 down.
        stick.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0 + 5, y0 + 5))
        stick.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x0 + 65, y0 - 35))
        stick.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x0 + 65, y0 - 35)); idle()
        root.findViewById<View>(R.id.plus_btn)!!.performClick(); idle()
        root.findViewById<View>(R.id.opacity_plus_btn)!!.performClick(); idle()
        root.findViewById<View>(R.id.save_edit)!!.performClick(); idle()
        val centreX = stick.x + stick.width / 2f
        val centreY = stick.y + stick.height / 2f
        // The width changed after the resize, yet the centre stays where the dial was dropped: x0
        // + 60 plus half the original width.
        assertEquals(x0 + 60 + w0 / 2f, centreX, 2f)   // the dial grew around its centre

        val (game, dial) = savedLeftStick()
        // Size and leftMargin are fractions of the 640 px width, and leftMargin holds the dial's
        // centre, not its left edge. Opacity went from 0.42 to 0.57 with one step.
        assertEquals(0.165f, dial.get("size").asFloat, 0.001f)
        assertEquals(centreX / 640f, dial.get("leftMargin").asFloat, 0.005f)
        assertEquals(0.57f, game.get("PADS_OPACITY").asFloat, 0.001f)

        // Next start: nothing left in memory, all from the file.
        act.supportFragmentManager.findFragmentByTag("editController").let { (it as EditControllerDialogFragment).dismiss() }
        // With the in-memory dial and opacity cleared, the reopened editor can only get them from
        // the saved file.
        idle(); resetLeftStick(); CleanPadManager.PADS_OPACITY = 0.42f
        root = openEditor()
        stick = root.findViewById<FrameLayout>(R.id.left_stick)!!
        // 0.165 × 640 gives 105.6 px wide.
        assertEquals(0.165f * 640, stick.width.toFloat(), 1f)
        assertEquals(centreX, stick.x + stick.width / 2f, 2f)
        assertEquals(centreY, stick.y + stick.height / 2f, 2f)
        assertEquals(0.57f, stick.alpha, 0.001f)

        // Select it and restore it to its default place and size.
        stick.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, stick.x + 5, stick.y + 5))
        // The touch-down above selects the dial. restore_to_default then saves its defaults at
        // once: size 0.15 and leftMargin 0.085.
        root.findViewById<View>(R.id.restore_to_default)!!.performClick(); idle()
        val restored = savedLeftStick().second
        assertEquals(0.15f, restored.get("size").asFloat, 0.001f)
        assertEquals(0.085f, restored.get("leftMargin").asFloat, 0.001f)
    }

    /** A saved dial entry lacking some keys (an older file) keeps the dial's own values for them. */
    @Test fun dialEntryMissingKeysKeepsTheDialsOwnValues() {
        // Only leftMargin is present. Size keeps 0.15 (96 px), and the centre sits at 0.3 × 640 =
        // 192 px.
        File(act.filesDir, "gamepad_positions.json").writeText("""{"Game (USA).iso": {"LEFT_JOYSTICK": "{\"leftMargin\": 0.3}"}}""")
        val stick = openEditor().findViewById<FrameLayout>(R.id.left_stick)!!
        assertEquals(0.15f * 640, stick.width.toFloat(), 1f)
        assertEquals(0.3f * 640, stick.x + stick.width / 2f, 2f)
    }

    /** A generic button and an inverted stick axis captured, saved, then remapped in play. */
    @Test fun mappingMadeWithControllerEventsChangesWhatReachesTheCore() {
        PadTestKit.plugPad(act, "Fake Pad")
        val frag = PadTestKit.openMapping(act, "Fake Pad")
        val root = frag.requireView()
        val dialog = frag.requireDialog()
        // While the mapping screen is open it holds the activity in landscape. After save the
        // orientation returns to UNSPECIFIED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.requestedOrientation)

        // Cross (A) ← generic BUTTON_3, which unmapped means Square (X).
        press(find<CleanButtonView>(root) { it.keyCode == KeyEvent.KEYCODE_BUTTON_A }!!)
        // With A listening, BUTTON_3 arriving through the dialog binds A to BUTTON_3.
        dialog.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_3)); idle()
        // Left stick up ← AXIS_RY read positive when pushed up.
        val left = find<CleanStickView>(root.findViewById<FrameLayout>(R.id.left_stick)!!)!!
        // A press at the top edge (y 0) selects the up direction of the left stick.
        press(left, left.width / 2f, 0f)
        dialog.dispatchGenericMotionEvent(axes(MotionEvent.AXIS_RY to 0.9f)); idle()
        root.findViewById<View>(R.id.btn_save)!!.performClick(); idle()

        val saved = JsonParser.parseString(File(act.filesDir, "gamepad_mappings.json").readText())
            .asJsonObject.getAsJsonObject("device_${PadTestKit.DEV}")
        assertEquals(KeyEvent.KEYCODE_BUTTON_3, saved.get("${KeyEvent.KEYCODE_BUTTON_A}").asInt)
        // RY reads positive when the stick is pushed up, so it is stored negated, as an inverted
        // axis.
        assertEquals(-MotionEvent.AXIS_RY, saved.get("left_stick_up").asInt)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, act.requestedOrientation)

        val pad = PadTestKit.playController(act)
        pad.handleKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_3))
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_RY to 0.9f))
        // BUTTON_3 now reports A, and RY at 0.9 holds the up key with a large value.
        assertEquals(setOf(KeyEvent.KEYCODE_BUTTON_A, 110), held().keys)
        assertTrue(held().getValue(110) > 29000)
        pad.handleKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_3))
        pad.handleGenericMotionEvent(axes(MotionEvent.AXIS_RY to 0f))
        // Letting go of the key and returning RY to 0 clears both held keys.
        assertEquals(emptySet<Int>(), held().keys)
    }
}
