package app.norvinia.pads

import android.content.Context
import android.view.KeyEvent
import app.norvinia.cleanpad.CleanPadDialConfigProvider
import app.norvinia.cleanpad.CleanPadManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.annotations.Expose
import com.pelreno.radialgamepad.library.config.RadialGamePadConfig
import java.io.File

/**
 * One dial of the pad layout. The six @Expose fields are what gamepad_positions.json stores;
 * sizes and margins are fractions of the screen width (bottomMargin of the height) and mark
 * the dial's centre. dial is the radial pad built for it.
 */
class DialConfig(
    @Expose var size: Float,
    @Expose var isRightSide: Boolean,
    @Expose var leftMargin: Float,
    @Expose var rightMargin: Float,
    @Expose var bottomMargin: Float,
    @Expose var visible: Boolean,
    val defaultSize: Float,
    val defaultLeftMargin: Float,
    val defaultRightMargin: Float,
    val defaultBottomMargin: Float,
    val dial: RadialGamePadConfig,
)

/** The dial ids used as keys in gamepad_positions.json (the same as CleanPadManager.DialsId). */
object DialsId {
    val values: List<String> = with(CleanPadManager.DialsId) {
        listOf(LEFT_JOYSTICK, RIGHT_JOYSTICK, CROSS, MAIN_DIALS, L1, L2, L3, R1, R2, R3, START, SELECT)
    }
}

/**
 * The pad layout the settings screens edit and save. Defaults are the CleanPad defaults
 * (CleanPadDialConfigProvider), so a layout saved from here places CleanPad's dials the same way.
 */
object DialsConfig {
    const val PADS_OPACITY_DEFAULT = CleanPadManager.PADS_OPACITY_DEFAULT
    var PADS_OPACITY: Float = PADS_OPACITY_DEFAULT

    var LEFT_STICK = defaultConfig(CleanPadManager.DialsId.LEFT_JOYSTICK)
    var RIGHT_STICK = defaultConfig(CleanPadManager.DialsId.RIGHT_JOYSTICK)
    var CROSS = defaultConfig(CleanPadManager.DialsId.CROSS)
    var MAIN_DIALS = defaultConfig(CleanPadManager.DialsId.MAIN_DIALS)
    var L1 = defaultConfig(CleanPadManager.DialsId.L1)
    var L2 = defaultConfig(CleanPadManager.DialsId.L2)
    var L3 = defaultConfig(CleanPadManager.DialsId.L3)
    var R1 = defaultConfig(CleanPadManager.DialsId.R1)
    var R2 = defaultConfig(CleanPadManager.DialsId.R2)
    var R3 = defaultConfig(CleanPadManager.DialsId.R3)
    var START = defaultConfig(CleanPadManager.DialsId.START)
    var SELECT = defaultConfig(CleanPadManager.DialsId.SELECT)

    fun getDialConfigsById(id: String): DialConfig = when (id) {
        CleanPadManager.DialsId.RIGHT_JOYSTICK -> RIGHT_STICK
        CleanPadManager.DialsId.CROSS -> CROSS
        CleanPadManager.DialsId.MAIN_DIALS -> MAIN_DIALS
        CleanPadManager.DialsId.L1 -> L1
        CleanPadManager.DialsId.L2 -> L2
        CleanPadManager.DialsId.L3 -> L3
        CleanPadManager.DialsId.R1 -> R1
        CleanPadManager.DialsId.R2 -> R2
        CleanPadManager.DialsId.R3 -> R3
        CleanPadManager.DialsId.START -> START
        CleanPadManager.DialsId.SELECT -> SELECT
        else -> LEFT_STICK
    }

    fun setDialConfigById(id: String, config: DialConfig) {
        when (id) {
            CleanPadManager.DialsId.LEFT_JOYSTICK -> LEFT_STICK = config
            CleanPadManager.DialsId.RIGHT_JOYSTICK -> RIGHT_STICK = config
            CleanPadManager.DialsId.CROSS -> CROSS = config
            CleanPadManager.DialsId.MAIN_DIALS -> MAIN_DIALS = config
            CleanPadManager.DialsId.L1 -> L1 = config
            CleanPadManager.DialsId.L2 -> L2 = config
            CleanPadManager.DialsId.L3 -> L3 = config
            CleanPadManager.DialsId.R1 -> R1 = config
            CleanPadManager.DialsId.R2 -> R2 = config
            CleanPadManager.DialsId.R3 -> R3 = config
            CleanPadManager.DialsId.START -> START = config
            CleanPadManager.DialsId.SELECT -> SELECT = config
        }
    }

    /**
     * Returns filesDir/gamepad_positions.json, first writing it with the default layout under
     * "default" when it does not exist, so its readers always find a JSON object.
     */
    fun ensurePositionsFile(context: Context): File {
        val file = File(context.filesDir.absolutePath + PadConfigs.GAMEPAD_POSITIONS_FILE)
        if (!file.exists()) {
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            val defaults = JsonObject()
            DialsId.values.forEach { id -> defaults.addProperty(id, gson.toJson(defaultConfig(id))) }
            defaults.addProperty("PADS_OPACITY", PADS_OPACITY_DEFAULT)
            file.writeText(JsonObject().apply { add("default", defaults) }.toString())
        }
        return file
    }

    private fun defaultConfig(id: String): DialConfig {
        val base = CleanPadDialConfigProvider().getDialConfig(id)
        val buttons = when (id) {
            // Counter-clockwise from the right: ○ right, △ top, □ left, ✕ bottom.
            CleanPadManager.DialsId.MAIN_DIALS -> listOf(
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A
            )
            CleanPadManager.DialsId.L1 -> listOf(KeyEvent.KEYCODE_BUTTON_L1)
            CleanPadManager.DialsId.L2 -> listOf(KeyEvent.KEYCODE_BUTTON_L2)
            CleanPadManager.DialsId.L3 -> listOf(KeyEvent.KEYCODE_BUTTON_THUMBL)
            CleanPadManager.DialsId.R1 -> listOf(KeyEvent.KEYCODE_BUTTON_R1)
            CleanPadManager.DialsId.R2 -> listOf(KeyEvent.KEYCODE_BUTTON_R2)
            CleanPadManager.DialsId.R3 -> listOf(KeyEvent.KEYCODE_BUTTON_THUMBR)
            CleanPadManager.DialsId.START -> listOf(KeyEvent.KEYCODE_BUTTON_START)
            CleanPadManager.DialsId.SELECT -> listOf(KeyEvent.KEYCODE_BUTTON_SELECT)
            else -> emptyList()
        }
        // The sticks and the cross are analog dials; the collectors tell them apart by dial.
        val stickId = when (id) {
            CleanPadManager.DialsId.LEFT_JOYSTICK -> 0
            CleanPadManager.DialsId.RIGHT_JOYSTICK -> 1
            CleanPadManager.DialsId.CROSS -> 2
            else -> null
        }
        return DialConfig(
            base.defaultSize, base.isRightSide, base.defaultLeftMargin, base.defaultRightMargin,
            base.defaultBottomMargin, id != CleanPadManager.DialsId.L3 && id != CleanPadManager.DialsId.R3,
            base.defaultSize, base.defaultLeftMargin, base.defaultRightMargin, base.defaultBottomMargin,
            RadialGamePadConfig(buttons, stickId)
        )
    }
}
