/*
 * Places twelve on-screen radial pads inside their frame layouts, loads and saves each pad's size,
 * margins and opacity per game in a JSON positions file, and turns touch-pad events and physical
 * gamepad motion into key dispatches through the dispatchKeyEvent callback. The companion object
 * holds state shared by every instance: player device ids kept in shared preferences, the stick
 * swap and invert flags, and the listener lists used to broadcast edit-mode changes and saves.
 * init must run before anything else, because it loads the player ids, fills the joystick key-code
 * list, builds the pads and starts one flow collector per pad. Stick input becomes one of eight
 * directions, and each stick records the keys it pressed so that a direction change or a release
 * sends ACTION_UP for them. In edit mode the pads are disabled and each frame can be dragged and
 * resized; the drag's end is turned into screen-fraction margins kept in DialsConfig, and Save
 * writes them to the file under the game's name.
 */
package app.norvinia.pads

import android.content.Context
import android.hardware.input.InputManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.flowWithLifecycle
import app.norvinia.cleanpad.CleanPadManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelreno.radialgamepad.library.RadialGamePad
import com.pelreno.radialgamepad.library.event.Event
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.reflect.full.memberProperties

/**
 * resetPads receives ResetPadType.CROSS and a device id when a hat press finds no DPad key
 * recorded for that device. dispatchKeyEvent receives the key code, the scaled value, the down
 * flag, the signed raw axis value and the device id. Both default to lambdas that do nothing.
 */
class PadConfigs(
    val view: View,
    val context: Context,
    val lifecycle: Lifecycle,
    val resetPads: (ResetPadType, Int) -> Unit = { _, _ -> },
    val dispatchKeyEvent: (keyCode: Int, keyValue: Int, isKeyDown: Boolean, rage: Float, deviceId: Int) -> Unit = { _, _, _, _, _ -> },
) {
    // State here is shared by all instances in the process, so a change made through one screen is
    // seen by every other.
    companion object {
        var isRunningPCSX2 = false
        /**
         * When true, handleGenericMotionEvent routes the physical left stick through
         * sendRightStickKey and the right stick through sendLeftStickKey.
         */
        var reverseSticks = false
        /**
         * Both invert flags are applied inside sendRightStickKey, so they affect every caller of
         * it, touch or physical, before the direction is computed.
         */
        var invertRightStickY = false
        var invertRightStickX = false

        /**
         * Called, in the order they were added, after the Save button has written the positions
         * file.
         */
        val onChangedListener = mutableListOf<() -> Unit>()

        /**
         * Each instance adds one listener in init and removes it when its lifecycle reaches
         * onDestroy.
         */
        private val onEditionModeChangedListener = mutableListOf<(Boolean) -> Unit>()

        /**
         * Notifies every registered instance, including the one that calls it.
         */
        fun setEditionMode(enable: Boolean) {
            onEditionModeChangedListener.forEach {
                it(enable)
            }
        }

        /**
         * Device id given to touch-pad input and to gamepad events whose deviceId is -1; it is
         * also player 1's fallback when no saved gamepad is connected.
         */
        const val VIRTUAL_PAD_ID = 99

        const val VIRTUAL_PAD_NAME = "virtual pad"

        const val SHARED_PREFS_NAME = "pads_prefs"

        const val GAMEPAD_POSITIONS_FILE = "/gamepad_positions.json"

        private const val PLAYER_1_GAMEPAD_ID_KEY = "player_1_gamepad_id"

        private const val PLAYER_2_GAMEPAD_ID_KEY = "player_2_gamepad_id"

        /**
         * Compared with the stick vector's length in applyDeadzone, not with each axis alone.
         */
        private const val JOYSTICK_DEADZONE = 0.17f
        /**
         * A stick reading is zeroed only when both axes fall below this value.
         */
        private const val NOISE_THRESHOLD = 0.02f
        private const val HAT_DEADZONE = 0.1f      // DPad digital
        private const val DPAD_DEADZONE = 0.12f

        /**
         * In-memory copies of the saved choices, reloaded by checkGamepads; a player 2 id of -1
         * means no gamepad is assigned.
         */
        private var player1GamepadDeviceId = VIRTUAL_PAD_ID
        private var player2GamepadDeviceId = -1

        /**
         * Read-only views; the values change only through the setters below or through
         * checkGamepads.
         */
        val player1GamepadId: Int
            get() = player1GamepadDeviceId

        val player2GamepadId: Int
            get() = player2GamepadDeviceId

        /**
         * Writes the id to shared preferences (the core-ktx edit block applies asynchronously by
         * default) and then updates the in-memory copy that every instance reads.
         */
        fun setPlayer1GamepadId(context: Context, deviceId: Int) {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit {
                putInt(PLAYER_1_GAMEPAD_ID_KEY, deviceId)
            }
            player1GamepadDeviceId = deviceId
        }

        /**
         * Same as the player 1 setter; passing -1 stores "no gamepad" for player 2.
         */
        fun setPlayer2GamepadId(context: Context, deviceId: Int) {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit {
                putInt(PLAYER_2_GAMEPAD_ID_KEY, deviceId)
            }
            player2GamepadDeviceId = deviceId
        }

        /**
         * Each dial's config is serialized by Gson and stored as a JSON string property named by
         * its dial id, so the file holds strings rather than nested objects; setPositions parses
         * those strings back. The whole entry for the game is rebuilt, while entries for other
         * games come from the parsed file and are kept.
         */
        fun saveDialsPositions(context: Context, currentGameFileName: String?) {
            // A null game name is saved under the "default" key.
            val gameFileName = currentGameFileName ?: "default"
            // A missing positions file is first written with the default layout.
            val file = DialsConfig.ensurePositionsFile(context)

            // The positions file must hold a JSON object; other content makes this throw.
            val jsonObject: JsonObject = JsonParser.parseString(file.readText()).asJsonObject

            // Only fields marked with @Expose reach the JSON; any other field of the dial config
            // is left out of the file.
            val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
            val gameNameJsonObject = JsonObject()
            // One property is written for each id in DialsId.values, using the dial config
            // currently held in memory.
            DialsId.values.forEach { dialId ->
                val dialConfig = gson.toJson(DialsConfig.getDialConfigsById(dialId))
                gameNameJsonObject.addProperty(dialId, dialConfig)
            }
            // The game's own opacity (saved by the pad editor) is kept, resolved as CleanPad does.
            gameNameJsonObject.addProperty("PADS_OPACITY", CleanPadManager.loadOpacityFor(context, gameFileName))

            // The old entry is dropped so that keys written by older saves do not remain beside
            // the new ones.
            if (jsonObject.has(gameFileName)) {
                jsonObject.remove(gameFileName)
            }
            jsonObject.add(gameFileName, gameNameJsonObject)

            // The file is rewritten in full on the calling thread; a failed write throws to the
            // caller.
            file.writeText(jsonObject.toString())
        }

        /**
         * Returns the trimmed names of connected devices that isRealGamepad accepts, in the order
         * of the input manager's id array.
         */
        fun listGamepadsConnected(context: Context): List<String> {
            val inputManager =
                context.getSystemService(Context.INPUT_SERVICE) as InputManager
            // A snapshot of the device ids at call time; devices attached later are not included.
            val ids = inputManager.inputDeviceIds
            val listTags = ArrayList<String>()
            val listGamepadTags = ArrayList<String>()
            for (id in ids) {
                // InputDevice.getDevice returns null for an id that no longer names a device, and
                // such ids are skipped.
                val device = InputDevice.getDevice(id)
                device?.let {
                    val tag = device.name.lowercase()
                    if(isRealGamepad(device, context)) {
                        listTags.add(device.name.trim())
                    }
                    listGamepadTags.add(device.name)
                }
            }
            return listTags
        }

        /**
         * Same scan as listGamepadsConnected, but each entry pairs the trimmed name with the
         * device id, which is what checkGamepads matches the saved player ids against.
         */
        fun getGamepadsConnected(context: Context): List<Pair<String, Int>> {
            val inputManager =
                context.getSystemService(Context.INPUT_SERVICE) as InputManager
            val ids = inputManager.inputDeviceIds
            val gamepadsList = ArrayList<Pair<String, Int>>()
            for (id in ids) {
                val device = InputDevice.getDevice(id)
                device?.let {
                    val tag = device.name.lowercase()
                    if(isRealGamepad(device, context)) {
                        gamepadsList.add(Pair<String, Int>(first = device.name.trim(), second = device.id))
                    }
                }
            }
            return gamepadsList
        }

        /**
         * Each source constant is a multi-bit mask, so the and-then-compare requires all of its
         * bits; sharing only the class bits with another source does not count as a match.
         */
        fun isFromGamepad(event: InputEvent): Boolean {
            return (event.source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
        }

        /**
         * The pair is (came from a gamepad or joystick, device id to report). For example, a touch
         * event yields (false, VIRTUAL_PAD_ID), and a gamepad event with deviceId 7 yields (true,
         * 7).
         */
        fun getGamepadInfo(event: InputEvent): Pair<Boolean, Int> {
            val isGamepad = PadConfigs.isFromGamepad(event)
            val deviceId = when {
                // If not from a gamepad, it's touch input
                !isGamepad -> PadConfigs.VIRTUAL_PAD_ID

                // If it's from a gamepad but ID is invalid
                event.deviceId == -1 -> PadConfigs.VIRTUAL_PAD_ID

                // Gamepad with valid ID
                else -> event.deviceId
            }
            return Pair(first = isGamepad, second = deviceId)
        }
    }

    // Set by init and used as the key into the positions file; saving and loading both depend on
    // it matching the game's entry.
    private var currentGameFileName: String? = null

    // Record whether a held value was sent for each logical stick, so that the release (haptic 1)
    // is sent once when the stick returns to center. These flags are shared by all devices, not
    // kept per device.
    private var leftWasSent = false
    private var rightWasSent = false

    // Touching this container in edit mode clears the current dial selection; see
    // checkForPadsEdit.
    private var gamePadContainer: ConstraintLayout? = null

    // Edit-mode controls looked up in init. They may be null if the layout lacks them, so every
    // use goes through a safe call.
    private var padSizeContainer: ConstraintLayout? = null
    private var padSizeSeekbar: SeekBar? = null
    private var padSizePlus: ImageButton? = null
    private var padSizeLess: ImageButton? = null
    private var saveEditButton: ImageButton? = null
    private var restoreToDefaultButton: ImageButton? = null

    private var padOpacitySeekbar: SeekBar? = null
    private var padOpacityContainer: ConstraintLayout? = null
    private var padOpacityPlus: ImageButton? = null
    private var padOpacityLess: ImageButton? = null

    // While true, setViewsVisibility changes nothing, so pads under edit stay on screen.
    private var editMode = false

    // Set at the start of each posted block in setPositions and read at the end of the same block.
    private var opacityPad: Float? = null

    // Filled from JoyStickKeyCodes by reflection; sendKey scales the value only for codes found
    // here.
    private val joyStickKeyCodesList: MutableList<Int> = mutableListOf()

    // Each entry is the list of keys sent for one stick event. A held direction adds an entry on
    // every event, so a release sends one ACTION_UP per stored entry.
    private val lastsPressJoyStickLeftKey: MutableList<List<Int>> = mutableListOf()
    private val lastsPressJoyStickRightKey: MutableList<List<Int>> = mutableListOf()

    // Emptied by clearLastsPressCrossDial after it sends ACTION_UP for every key it holds.
    val lastsPressCrossDial: MutableList<List<Int>> = mutableListOf()
    var lastCrossDirection: PadDirection = PadDirection.UNKNOWN

    // Both maps use the same string ids, which are also the ids that
    // DialsConfig.getDialConfigsById and saveDialsConfig expect.
    private val pads = mutableMapOf<String, RadialGamePad>()
    private val views = mutableMapOf<String, FrameLayout>()
    // An empty value means no dial is selected, and the restore button then resets every dial
    // instead of one.
    private var padIdEdit = ""

    // Multiplying radians by this factor (about 57.2958) gives degrees.
    private val RAD_TO_DEG = (180 / (Math.PI)).toFloat()

    // Compared with the new direction before each stick send; a difference releases the keys held
    // for the old direction.
    private var lastRightStickDirection = PadDirection.UNKNOWN
    private var lastLeftStickDirection = PadDirection.UNKNOWN


    // The last hat position for each device after the per-axis deadzone; a device not yet seen
    // counts as (0, 0).
    private val lastHatByDevice = mutableMapOf<Int, Pair<Float, Float>>()

    // Serves as both the trigger deadzone and the press test in handleGenericMotionEvent.
    private val TRIGGER_THRESHOLD = 0.25f
    // The previous trigger states, used to send a key only on the edge of a press or release. They
    // are shared across devices.
    private var isLTPressed = false
    private var isRTPressed = false

    // Pairs of (device id, DPad key code) sent as held and not yet released.
    private val lastsPressedDpadKeys = mutableListOf<Pair<Int, Int>>()

    // Set by the host. The host receives a callback and must call it with true before every dial
    // is reset; the default never calls it, so restoring all dials does nothing until the host
    // replaces it.
    var onRestorePads: ((Boolean) -> Unit) -> Unit = { onRestore -> }

    // The order matters: player ids load first, the joystick key codes must exist before any
    // sendKey, and currentGameFileName must be set before setPositions reads the file.
    fun init(gameFileName: String) {
        checkGamepads()
        setupJoyStickKeyCodesList()
        currentGameFileName = gameFileName
        // Each pad is built from its dial definition in DialsConfig, and its map key matches the
        // frame in views with the same key.
        pads["RIGHT_JOYSTICK"] = RadialGamePad(DialsConfig.RIGHT_STICK.dial, 5f, context)
        pads["LEFT_JOYSTICK"] = RadialGamePad(DialsConfig.LEFT_STICK.dial, 5f, context)
        pads["MAIN_DIALS"] = RadialGamePad(DialsConfig.MAIN_DIALS.dial, 5f, context)
        pads["CROSS"] = RadialGamePad(DialsConfig.CROSS.dial, 5f, context)
        pads["START"] = RadialGamePad(DialsConfig.START.dial, 5f, context)
        pads["SELECT"] = RadialGamePad(DialsConfig.SELECT.dial, 5f, context)
        pads["L1"] = RadialGamePad(DialsConfig.L1.dial, 5f, context)
        pads["L2"] = RadialGamePad(DialsConfig.L2.dial, 5f, context)
        pads["L3"] = RadialGamePad(DialsConfig.L3.dial, 5f, context)
        pads["R1"] = RadialGamePad(DialsConfig.R1.dial, 5f, context)
        pads["R2"] = RadialGamePad(DialsConfig.R2.dial, 5f, context)
        pads["R3"] = RadialGamePad(DialsConfig.R3.dial, 5f, context)

        // Every id must exist in the inflated layout; if one is missing, the non-null assertion
        // throws here.
        views["RIGHT_JOYSTICK"] = view.findViewById<FrameLayout>(R.id.right_stick)!!
        views["LEFT_JOYSTICK"] = view.findViewById<FrameLayout>(R.id.left_stick)!!
        views["MAIN_DIALS"] = view.findViewById<FrameLayout>(R.id.main_dials)!!
        views["CROSS"] = view.findViewById<FrameLayout>(R.id.cross)!!
        views["START"] = view.findViewById<FrameLayout>(R.id.start)!!
        views["SELECT"] = view.findViewById<FrameLayout>(R.id.select)!!
        views["L1"] = view.findViewById<FrameLayout>(R.id.l1)!!
        views["L2"] = view.findViewById<FrameLayout>(R.id.l2)!!
        views["L3"] = view.findViewById<FrameLayout>(R.id.l3)!!
        views["R1"] = view.findViewById<FrameLayout>(R.id.r1)!!
        views["R2"] = view.findViewById<FrameLayout>(R.id.r2)!!
        views["R3"] = view.findViewById<FrameLayout>(R.id.r3)!!

        // The edit controls are looked up without a non-null assertion, since all later uses of
        // them are null-safe.
        gamePadContainer = view.findViewById(R.id.game_pad_container)
        padSizeContainer = view.findViewById(R.id.pad_size_container)
        padSizeSeekbar = view.findViewById(R.id.seekbar_pad_size)
        padSizePlus = view.findViewById(R.id.plus_btn)
        padSizeLess = view.findViewById(R.id.less_btn)
        saveEditButton = view.findViewById(R.id.save_edit)
        restoreToDefaultButton = view.findViewById(R.id.restore_to_default)

        padOpacityContainer = view.findViewById(R.id.pad_opacity_container)
        padOpacitySeekbar = view.findViewById(R.id.seekbar_pad_opacity)
        padOpacityPlus = view.findViewById(R.id.opacity_plus_btn)
        padOpacityLess = view.findViewById(R.id.opacity_less_btn)

        // The pad becomes child 0 of its frame; later code finds it with getChildAt(0) to set its
        // alpha.
        views["RIGHT_JOYSTICK"]!!.addView(pads["RIGHT_JOYSTICK"])
        views["LEFT_JOYSTICK"]!!.addView(pads["LEFT_JOYSTICK"])
        views["MAIN_DIALS"]!!.addView(pads["MAIN_DIALS"])
        views["CROSS"]!!.addView(pads["CROSS"])
        views["START"]!!.addView(pads["START"])
        views["SELECT"]!!.addView(pads["SELECT"])
        views["L1"]!!.addView(pads["L1"])
        views["L2"]!!.addView(pads["L2"])
        views["L3"]!!.addView(pads["L3"])
        views["R1"]!!.addView(pads["R1"])
        views["R2"]!!.addView(pads["R2"])
        views["R3"]!!.addView(pads["R3"])

        // checkForPadsEdit later calls bringToFront on every frame in map order, which changes the
        // stacking set here.
        views["RIGHT_JOYSTICK"]!!.isFocusable = true
        views["RIGHT_JOYSTICK"]!!.isClickable = true
        views["RIGHT_JOYSTICK"]!!.bringToFront()

        // Saving writes the file, notifies change listeners, and then leaves edit mode in every
        // instance, whose listener calls setPositions again.
        saveEditButton?.setOnClickListener {
            saveDialsPositions(context, currentGameFileName)
            onChangedListener.forEach {
                it()
            }
            setEditionMode(false)
        }

        // With a dial selected, only that dial goes back to its defaults; with none selected, the
        // host is asked through onRestorePads before all dials are reset.
        restoreToDefaultButton?.setOnClickListener {
            if(padIdEdit.isNotEmpty()) {
                val dialConfig = DialsConfig.getDialConfigsById(padIdEdit)
                dialConfig?.let { dialConfig ->
                    dialConfig.size = dialConfig.defaultSize
                    dialConfig.bottomMargin = dialConfig.defaultBottomMargin
                    dialConfig.leftMargin = dialConfig.defaultLeftMargin
                    dialConfig.rightMargin = dialConfig.defaultRightMargin
                    saveDialsConfig(padIdEdit, dialConfig)
                    views[padIdEdit]?.let { setDialViewPosition(it, dialConfig, padIdEdit) }
                    // After the reset, size equals defaultSize, so the bar moves to 100; that
                    // change fires onProgressChanged, which resizes the dial again.
                    val scalePercentage =
                        ((dialConfig.size / dialConfig.defaultSize) * 100).toInt()
                    padSizeSeekbar?.progress = scalePercentage
                }
            } else {
                // Nothing happens unless the host's callback reports true.
                onRestorePads { restored ->
                    if (restored) {
                        views.forEach { (padId, dialFrameLayout) ->
                            dialFrameLayout.post {
                                val dialConfig = DialsConfig.getDialConfigsById(padId)
                                dialConfig?.let { dialConfig ->
                                    dialConfig.size = dialConfig.defaultSize
                                    dialConfig.bottomMargin = dialConfig.defaultBottomMargin
                                    dialConfig.leftMargin = dialConfig.defaultLeftMargin
                                    dialConfig.rightMargin = dialConfig.defaultRightMargin
                                    saveDialsConfig(padId, dialConfig)
                                    // setPositions re-reads the positions file and repositions
                                    // every dial, and it runs once for each frame reset here.
                                    setPositions()
                                    val scalePercentage =
                                        ((dialConfig.size / dialConfig.defaultSize) * 100).toInt()
                                    padSizeSeekbar?.progress = scalePercentage
                                    // Child 0 is the RadialGamePad added in init, so the default
                                    // opacity goes on the pad and not on the frame's dotted
                                    // border.
                                    val radialPad = dialFrameLayout.getChildAt(0)
                                    radialPad?.alpha =
                                        DialsConfig.PADS_OPACITY_DEFAULT
                                }
                            }
                        }
                    }
                }
            }
        }

        // In the instance whose setAsEditMode started the broadcast, editMode is already true, so
        // setViewsVisibility does nothing there; instances not in edit mode hide their pads.
        // Leaving edit mode shows them again and reloads positions from the file.
        val editionModeListener: (Boolean) -> Unit = { edit ->
            setViewsVisibility(!edit)
            if(!edit) {
                setPositions()
            }
        }
        onEditionModeChangedListener.add(editionModeListener)
        // Removing the listener on destroy keeps the static list from holding this instance after
        // its screen is gone.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                onEditionModeChangedListener.remove(editionModeListener)
            }
        })

        // One coroutine per pad. The stick and cross pads get collectors of their own type, and
        // every other pad uses the generic collector.
        pads.keys.forEach { padId ->
            lifecycle.coroutineScope.launch {
                val collector: PadEventCollector = when (padId) {
                    "RIGHT_JOYSTICK" -> RightJoystickEventCollector(this@PadConfigs)
                    "LEFT_JOYSTICK" -> LeftJoystickEventCollector(this@PadConfigs)
                    "CROSS" -> CrossEventCollector(this@PadConfigs)
                    else -> PadEventCollector(this@PadConfigs)
                }
                // flowWithLifecycle collects only while the lifecycle is at least RESUMED and
                // starts collecting again each time it returns there.
                pads[padId]!!.events()
                    .flowWithLifecycle(lifecycle, Lifecycle.State.RESUMED)
                    .collect(collector)
            }
        }

        // Pads are positioned from the saved file before the edit touch handlers and the size and
        // opacity controls are attached.
        setPositions()
        checkForPadsEdit()
        setupPadSizeButtons()
    }

    // Works on the instance passed in, not on this one. Every recorded cross key is released with
    // the virtual pad's device id, and then the list is emptied.
    internal fun clearLastsPressCrossDial(padConfigs: PadConfigs) {
        if (padConfigs.lastsPressCrossDial.isNotEmpty()) {
            padConfigs.lastsPressCrossDial.forEach { pressedList ->
                pressedList.forEach { pressedKey ->
                    padConfigs.sendKey(pressedKey, PadAction.ACTION_UP, deviceId = VIRTUAL_PAD_ID)
                }
            }
            padConfigs.lastsPressCrossDial.clear()
        }
    }

    // Only writes a debug log when the list is empty; no state changes.
    internal fun checkLastsPressCrossDial(padConfigs: PadConfigs) {
        if (padConfigs.lastsPressCrossDial.size == 0) {
            Log.d("PADxx", "lastsPressCrossDial is empty")
        }
    }

    // Loads the saved player ids and then checks them against the connected gamepads. If no
    // gamepad is connected at all, both saved ids are kept as they are.
    fun checkGamepads() {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        PadConfigs.player1GamepadDeviceId = sharedPreferences.getInt(PLAYER_1_GAMEPAD_ID_KEY, VIRTUAL_PAD_ID)
        PadConfigs.player2GamepadDeviceId = sharedPreferences.getInt(PLAYER_2_GAMEPAD_ID_KEY, -1)
        val gamepadsList = getGamepadsConnected(context)
        if(gamepadsList.isNotEmpty()) {
            val found = gamepadsList.find { it.second == PadConfigs.player1GamepadDeviceId }
            // A match keeps the saved id; only a missing device sends player 1 back to the virtual
            // pad.
            found?.let {

            } ?: run {
                PadConfigs.player1GamepadDeviceId = VIRTUAL_PAD_ID
            }
        }

        // Player 2 is checked only when an id is assigned; a player 2 device that has gone away
        // becomes -1 (none).
        if(gamepadsList.isNotEmpty() && PadConfigs.player2GamepadDeviceId != -1) {
            gamepadsList.find { it.second == PadConfigs.player2GamepadDeviceId }?.let {

            } ?: run {
                PadConfigs.player2GamepadDeviceId = -1
            }
        }
    }

    // Does nothing while this instance is in edit mode, so the pads being edited cannot be hidden
    // by the broadcast.
    fun setViewsVisibility(visible: Boolean) {
        if(!editMode) {
            views.forEach { (padId, dialFrameLayout) ->
                dialFrameLayout.visibility = if(visible) View.VISIBLE else View.GONE
            }
        }
    }

    // Disables pad input while editing, outlines every frame, and shows or hides the edit
    // controls. The opacity bar is set from the global PADS_OPACITY (0.0 to 1.0 becomes 0 to 100),
    // and a changed value fires its listener, which applies that opacity to every pad. The
    // broadcast to all instances comes last.
    fun setAsEditMode(editMode: Boolean) {
        this.editMode = editMode
        pads.forEach { (padId, radialPad) ->
            radialPad.enable(!editMode)
        }
        if(editMode) {
            views.forEach { (padId, dialFrameLayout) ->
                dialFrameLayout.setBackgroundResource(R.drawable.dotted_white)
            }
        }
        padOpacityContainer?.visibility = if(editMode) View.VISIBLE else View.GONE
        saveEditButton?.visibility = if(editMode) View.VISIBLE else View.GONE
        restoreToDefaultButton?.visibility = if(editMode) View.VISIBLE else View.GONE
        padOpacitySeekbar?.progress = (DialsConfig.PADS_OPACITY * 100).toInt()
        setEditionMode(editMode)
    }

    // Attaches the edit touch handling: a background tap clears the selection, and each frame can
    // be selected, dragged and dropped.
    private fun checkForPadsEdit() {
        // Returning false leaves the event unconsumed. The container then gets no more events of
        // that gesture, but its ACTION_DOWN is enough to clear the selection.
        gamePadContainer?.setOnTouchListener { v: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if(editMode) {
                        padIdEdit = ""
                        views.forEach { (padId, dialFrameLayout) ->
                            dialFrameLayout.setBackgroundResource(R.drawable.dotted_white)
                            restoreToDefaultButton?.setBackgroundResource(R.drawable.seekbar_bg)
                            padSizeContainer?.visibility = View.GONE
                        }
                    }
                }

                else -> {
                }
            }
            false
        }

        // These listeners do not check editMode themselves. Each frame has its own dX and dY,
        // captured by its closure.
        views.forEach { (padId, dialFrameLayout) ->
            var dX = 0f
            var dY = 0f
            dialFrameLayout.isEnabled = true
            dialFrameLayout.isClickable = true
            dialFrameLayout.bringToFront()
            dialFrameLayout.setOnTouchListener { view: View, event: MotionEvent ->
                val screenSize = screenResize()
                // Any touch on a frame selects it, whatever the action, and shows the size,
                // restore and save controls.
                padIdEdit = padId
                padSizeContainer?.visibility = View.VISIBLE
                restoreToDefaultButton?.visibility = View.VISIBLE
                saveEditButton?.visibility = View.VISIBLE
                restoreToDefaultButton?.setBackgroundResource(R.drawable.seekbar_green_bg)
                val dialConfig = DialsConfig.getDialConfigsById(padIdEdit)
                dialConfig?.let { dialConfig ->
                    val scalePercentage =
                        ((dialConfig.size / dialConfig.defaultSize) * 100).toInt()
                    padSizeSeekbar?.progress = scalePercentage
                }
                views.forEach { (_padId, _dialFrameLayout) ->
                    if (_padId != padId) {
                        _dialFrameLayout.setBackgroundResource(R.drawable.dotted_white)
                    }
                }
                dialFrameLayout.setBackgroundResource(R.drawable.dotted_green)
                when(event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        dX = dialFrameLayout.x - event.rawX
                        dY = dialFrameLayout.y - event.rawY
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // An animation with zero duration moves the frame at once, on each move
                        // event.
                        dialFrameLayout.animate()
                            .x(event.rawX + dX)
                            .y(event.rawY + dY)
                            .setDuration(0)
                            .start()
                    }

                    // Turns the drop point into margins that are fractions of the screen and refer
                    // to the dial's center, the inverse of setDialViewPosition. With a width of
                    // 2000 and size 0.2, a right-side left edge at 1500 gives 1 - 0.75 - 0.1 =
                    // 0.15; a left-side left edge at 400 gives 0.2 + 0.1 = 0.3.
                    MotionEvent.ACTION_UP -> {
                        dialConfig?.let { dialConfig ->
                            if(dialConfig.isRightSide) {
                                dialConfig.rightMargin =
                                    (((100f - (((((event.rawX + dX) * 100f) / screenSize.width))))) / 100) - (dialConfig.size / 2)
                            } else {
                                dialConfig.leftMargin =
                                    (((event.rawX + dX) * 100f / screenSize.width) / 100) + (dialConfig.size / 2)
                            }
                            // The center's distance from the bottom as a fraction of height, with
                            // the half-height taken as size times width over 2. With height 1000,
                            // width 2000, size 0.2 and top 500: 1 - (500 + 200) / 1000 = 0.3.
                            dialConfig.bottomMargin =
                                (100f - (((event.rawY + dY + ((dialConfig.size * screenSize.width) / 2))) * 100f / screenSize.height)) / 100
                            // Only the in-memory DialsConfig changes here; the file is written
                            // when Save is pressed.
                            saveDialsConfig(padIdEdit, dialConfig)
                        }
                    }
                    else -> {
                        // Other actions are not consumed, although the selection changes above
                        // have already been applied.
                        return@setOnTouchListener false
                    }
                }
                // Consuming the event keeps the move and up events of this gesture coming to this
                // listener.
                true
            }
        }
    }

    // Turns a size given as a fraction of height into a percent of width: 0.2 with a height of
    // 1000 and a width of 2000 gives 10.
    private fun getPadHorizontalSizePercent(verticalSize: Float): Float {
        val screenSize = screenResize()
        return (((verticalSize) * screenSize.height * 100f) / screenSize.width.toFloat())
    }

    private fun setupPadSizeButtons() {
        padSizeSeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(
                seekBar: SeekBar,
                progress: Int,
                fromUser: Boolean
            ) {
                // Changes are ignored until a dial is selected.
                if (padIdEdit.isNotEmpty()) {
                    DialsConfig.getDialConfigsById(padIdEdit)?.let { dialConfig ->
                        dialConfig.size = ((progress / 100f) * dialConfig.defaultSize)
                        // The height is set first; once the new layout is done, the dial is placed
                        // again for its new size and its config is copied into DialsConfig.
                        setDialViewSize(views[padIdEdit]!!,
                            dialConfig.size,
                            onResize = {
                                val dialView = views[padIdEdit]!!
                                setDialViewPosition(dialView, dialConfig, padIdEdit)
                                saveDialsConfig(padIdEdit, dialConfig)
                            })
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // SeekBar clamps progress to its range, so repeated taps stop at the ends.
        padSizePlus?.setOnClickListener {
            padSizeSeekbar?.let { seekBar ->
                seekBar.progress += 10
            }
        }

        padSizeLess?.setOnClickListener {
            padSizeSeekbar?.let { seekBar ->
                seekBar.progress -= 10
            }
        }

        // Opacity is global rather than per dial: it updates DialsConfig.PADS_OPACITY and the
        // alpha of every pad at once.
        padOpacitySeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                DialsConfig.PADS_OPACITY = progress / 100f
                views.forEach { (padId, dialFrameLayout) ->
                    dialFrameLayout.getChildAt(0)?.alpha = DialsConfig.PADS_OPACITY
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        padOpacityPlus?.setOnClickListener {
            padOpacitySeekbar?.let { seekBar ->
                seekBar.progress += 15
            }
        }

        padOpacityLess?.setOnClickListener {
            padOpacitySeekbar?.let { seekBar ->
                seekBar.progress -= 15
            }
        }
    }

    // Only button events are handled, and they are always reported with the virtual pad's device
    // id; other event types are ignored.
    internal fun handleKeyEvent(event: Event) {
        when (event) {
            is Event.Button -> {
                Log.d("EVENT", "${event.id} : ${event.action}")

                sendKey(event.id, getKeyAction(event.haptic), deviceId = VIRTUAL_PAD_ID)

            }
        }
    }

    // Haptic codes: 0 = keep pressed, 1 = release, 2 = press
    fun getKeyAction(hapticAction: Int): PadAction {
        // Any other code maps to UNKNOWN, which sendKey treats as a release.
        return when (hapticAction) {
            2 -> PadAction.ACTION_DOWN
            1 -> PadAction.ACTION_UP
            0 -> PadAction.ACTION_KEEP
            else -> PadAction.UNKNOWN
        }
    }

    // Uses the noise filter only; physical stick values reach this method already deadzoned by
    // handleGenericMotionEvent. The circle is cut into eight 45-degree sectors centered on each
    // direction.
    private fun getDirectionFromJoystick(
        xAxisValue: Float,
        yAxisValue: Float
    ): PadDirection {
        // A reading whose axes are both under the noise threshold becomes the released direction.
        val (x, y) = filterNoise(xAxisValue, yAxisValue)

        // Ignora vibrações pequenas
        if (x == 0f && y == 0f) return PadDirection.RELEASED

        // Calcula ângulo em radianos
        val angleRad = atan2(-y.toDouble(), x.toDouble())
        val angle = angleRad.toFloat() * RAD_TO_DEG

        return when (angle) {
            in -22.5f..<22.5f -> PadDirection.PAD_RIGHT
            in 22.5f..<67.5f -> PadDirection.PAD_UP_RIGHT
            in 67.5f..<112.5f -> PadDirection.PAD_UP
            in 112.5f..<157.5f -> PadDirection.PAD_UP_LEFT
            // Takes both ends of the circle, angles of 157.5 degrees and over and angles under
            // -157.5, as PAD_LEFT.
            !in -157.5f..<157.5f -> PadDirection.PAD_LEFT
            in -157.5f..<-112.5f -> PadDirection.PAD_DOWN_LEFT
            in -112.5f..<-67.5f -> PadDirection.PAD_DOWN
            in -67.5f..<-22.5f -> PadDirection.PAD_DOWN_RIGHT
            else -> PadDirection.UNKNOWN
        }
    }

    // The same sectors as the joystick mapping, but with no noise filter: only an exact (0, 0)
    // counts as released.
    internal fun getDirectionFromDPad(
        xAxisValue: Float,
        yAxisValue: Float
    ): PadDirection {
        if (xAxisValue == 0f && yAxisValue == 0f) return PadDirection.RELEASED

        // Calcula ângulo em radianos
        val angleRad = atan2(-yAxisValue.toDouble(), xAxisValue.toDouble())
        val angle = angleRad.toFloat() * RAD_TO_DEG

        return when (angle) {
            in -22.5f..<22.5f -> PadDirection.PAD_RIGHT
            in 22.5f..<67.5f -> PadDirection.PAD_UP_RIGHT
            in 67.5f..<112.5f -> PadDirection.PAD_UP
            in 112.5f..<157.5f -> PadDirection.PAD_UP_LEFT
            !in -157.5f..<157.5f -> PadDirection.PAD_LEFT
            in -157.5f..<-112.5f -> PadDirection.PAD_DOWN_LEFT
            in -112.5f..<-67.5f -> PadDirection.PAD_DOWN
            in -67.5f..<-22.5f -> PadDirection.PAD_DOWN_RIGHT
            else -> PadDirection.UNKNOWN
        }
    }

    // Release and UNKNOWN send a key-up with value 0. Press and KEEP send a key-down; for joystick
    // codes the value is rage limited to 1.0 and scaled to 0 to 32766 (rage 0.5 gives 16383), and
    // for any other code rage is truncated to an Int, which gives 0 for the default. rageOriginal
    // goes through as the signed axis value.
    fun sendKey(keyCode: Int, keyAction: PadAction, rage: Float = 0f, rageOriginal: Float = 0f, deviceId: Int) {
        if (keyAction == PadAction.ACTION_UP || keyAction == PadAction.UNKNOWN){
            dispatchKeyEvent(keyCode, 0, false, 0f, deviceId)
        } else if (keyAction == PadAction.ACTION_DOWN || keyAction == PadAction.ACTION_KEEP) {
            val rageInt: Int =
                if (joyStickKeyCodesList.contains(keyCode)) {
                    ((min(
                        (rage * 100f).toDouble(),
                        100.0
                    ).toFloat()) * 32766f / 100).toInt()
                } else {
                    rage.toInt()
                }
            dispatchKeyEvent(keyCode, rageInt, true, rageOriginal, deviceId)
        }
    }

    // The file is read and parsed on the calling thread, and each frame's update is posted to it.
    // Saved fields overwrite the matching DialsConfig fields, and a hidden dial is set to GONE
    // while a visible one is placed. Opacity starts from the global value and is replaced by the
    // game's PADS_OPACITY when the entry has one.
    fun setPositions() {
        val file = DialsConfig.ensurePositionsFile(context)

        val text = file.readText()
        val jsonObject: JsonObject = JsonParser.parseString(text).asJsonObject
        Log.d("JSONx", text)
        views.forEach { (padId, dialFrameLayout) ->
            dialFrameLayout.post {
                // Set again in every posted block, so one block's opacity does not carry into the
                // next.
                opacityPad = DialsConfig.PADS_OPACITY
                val dialConfig = DialsConfig.getDialConfigsById(padId)
                dialConfig?.let { dialConfig ->
                    if (jsonObject.has(currentGameFileName)) {
                        // The non-null assertion cannot fail because has() was checked just above.
                        val jsonGameObject = jsonObject[currentGameFileName]!!.asJsonObject
                        jsonGameObject.get(padId)?.let {
                            // Each dial is stored as a JSON string, as saveDialsPositions writes
                            // it, so it is parsed a second time into an object.
                            if (!it.isJsonNull) {
                                val configJsonObject =
                                    JsonParser.parseString(it.asString).asJsonObject
                                // Every field is optional; a field missing from the file keeps its
                                // current DialsConfig value.
                                configJsonObject.get("size")?.let { value ->
                                    dialConfig.size = value.asFloat
                                }
                                configJsonObject.get("isRightSide")?.let { value ->
                                    dialConfig.isRightSide = value.asBoolean
                                }
                                configJsonObject.get("leftMargin")?.let { value ->
                                    dialConfig.leftMargin = value.asFloat
                                }
                                configJsonObject.get("rightMargin")?.let { value ->
                                    dialConfig.rightMargin = value.asFloat
                                }
                                configJsonObject.get("bottomMargin")?.let { value ->
                                    dialConfig.bottomMargin = value.asFloat
                                }
                                configJsonObject.get("visible")?.let { value ->
                                    dialConfig.visible = value.asBoolean
                                }
                            }
                        }
                        if(jsonGameObject.has("PADS_OPACITY")) {
                            opacityPad = jsonGameObject.get("PADS_OPACITY").asFloat
                        }
                    }

                    if (!dialConfig.visible) {
                        dialFrameLayout.visibility = View.GONE
                    } else {
                        setDialViewPosition(dialFrameLayout, dialConfig, padId)
                    }
                    // Child 0 is the RadialGamePad. opacityPad was set at the top of this block,
                    // so the non-null assertion holds.
                    val radialPad = dialFrameLayout.getChildAt(0)
                    radialPad?.alpha = opacityPad!!
                }
            }
        }
    }

    // The same lookup as setPositions, but with no changes to views or configs: the game's saved
    // PADS_OPACITY if it has one, else the global value.
    fun getOpacity(): Float {
        var opacity = DialsConfig.PADS_OPACITY
        val file = DialsConfig.ensurePositionsFile(context)
        val text = file.readText()
        val jsonObject: JsonObject = JsonParser.parseString(text).asJsonObject
        if (jsonObject.has(currentGameFileName)) {
            val jsonGameObject = jsonObject[currentGameFileName]!!.asJsonObject
            if(jsonGameObject.has("PADS_OPACITY")) {
                opacity = jsonGameObject.get("PADS_OPACITY").asFloat
            }
        }
        return opacity
    }

    // The proportion is a fraction of screen width, used here for the frame's height: 0.15 on a
    // 2000-pixel-wide screen gives 300 pixels. The width is not set here.
    private fun setDialViewSize(
        dialFrameLayout: FrameLayout,
        sizeProportion: Float,
        onResize: (Size) -> Unit
    ) {
        val screenSize = screenResize()
        dialFrameLayout.post {
            val layoutParams = dialFrameLayout.layoutParams
            layoutParams.height = (screenSize.width * sizeProportion).toInt()
            // Assigning the layout params requests a new layout. The listener registered next is
            // then called after the global layout pass that follows.
            dialFrameLayout.layoutParams = layoutParams

            dialFrameLayout.viewTreeObserver.addOnGlobalLayoutListener(DialViewLayoutListener(
                dialFrameLayout, layoutParams, onResize
            ))
        }
    }

    // Margins are fractions of screen width (horizontal) and of screen height (bottom), measured
    // to the dial's center. Joysticks still at their default margins are moved further in: the
    // left one by the cross's center x when the cross is visible, and the right one by the main
    // dials' center distance from the right edge.
    private fun setDialViewPosition(dialFrameLayout: FrameLayout, dialConfig: DialConfig, dialId: String) {
        val screenSize = screenResize()

        setDialViewSize(dialFrameLayout, dialConfig.size) { newSize ->
            val isDefault = (
                    (abs(dialConfig.leftMargin - dialConfig.defaultLeftMargin) < 0.001f) &&
                            (abs(dialConfig.rightMargin - dialConfig.defaultRightMargin) < 0.001f) &&
                            (abs(dialConfig.bottomMargin - dialConfig.defaultBottomMargin) < 0.001f)
                    )
            var additionalPadding = 0f
            if (dialId == "LEFT_JOYSTICK" && isDefault) {
                if(DialsConfig.CROSS.visible) {
                    // Example: width 2000 with CROSS leftMargin 0.1 and size 0.2 adds 200 + 200 =
                    // 400 pixels.
                    additionalPadding = (
                            (screenSize.width * DialsConfig.CROSS.leftMargin) +
                                    ((screenSize.width * DialsConfig.CROSS.size)).div(2)
                            )
                }
            }
            if (dialId == "RIGHT_JOYSTICK" && isDefault) {
                additionalPadding = (
                        (screenSize.width * DialsConfig.MAIN_DIALS.rightMargin) +
                                ((screenSize.width * DialsConfig.MAIN_DIALS.size)).div(2)
                        )
            }
            if (dialConfig.isRightSide) {
                dialFrameLayout.x = (screenSize.width.toFloat() - additionalPadding) -
                        (screenSize.width.toFloat() * dialConfig.rightMargin) -
                                newSize.width.toFloat().div(2)
            } else {
                dialFrameLayout.x = (screenSize.width * dialConfig.leftMargin) -
                        newSize.width.div(2) +
                        additionalPadding
            }
            // Screen height, less the bottom margin in pixels, less half the frame height gives
            // the top edge: 1000 - 300 - 200 = 500.
            dialFrameLayout.y = (screenSize.height.toFloat() -
                    (screenSize.height.toFloat() * dialConfig.bottomMargin) -
                    newSize.height.toFloat().div(2))
        }
    }

    // The display's current pixel size from its metrics; all position and size math in this class
    // uses it.
    private fun screenResize(): Size {
        val displayMetrics: DisplayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels
        return Size(width, height)
    }

    // Reads every member property of the JoyStickKeyCodes object through Kotlin reflection and
    // casts it to Int; any property that is not an Int throws here.
    private fun setupJoyStickKeyCodesList() {
        JoyStickKeyCodes::class.memberProperties.forEach { keyCodeProp ->
            val keyCodValue = keyCodeProp.get(JoyStickKeyCodes) as Int
            joyStickKeyCodesList.add(keyCodValue)
        }
    }

    // A NaN or infinite axis releases whatever the right stick holds and sets its direction to
    // UNKNOWN. Otherwise the inverts are applied, held keys are released if the direction changed,
    // and the keys for the new direction are sent and recorded. Diagonals send two keys, each with
    // its own axis: (0.6, -0.7) is about 49 degrees, so PAD_R_UP goes with 0.7 and PAD_R_RIGHT
    // with 0.6.
    internal fun sendRightStickKey(xAxis: Float, yAxis: Float, hapticAction: Int, deviceId: Int) {
        if (xAxis.isInfinite() || xAxis.isNaN() || yAxis.isInfinite() || yAxis.isNaN()) {
            clearLatestRightStickDirectionIfHasChanged(PadDirection.UNKNOWN, deviceId)
            lastRightStickDirection = PadDirection.UNKNOWN
            return
        }
        val xAxisValue = if (invertRightStickX) -xAxis else xAxis
        val yAxisValue = if (invertRightStickY) -yAxis else yAxis
        val direction = getDirectionFromJoystick(xAxisValue, yAxisValue)
        val keyAction = getKeyAction(hapticAction)
        // This must run before lastRightStickDirection is updated, because the comparison uses the
        // previous direction.
        clearLatestRightStickDirectionIfHasChanged(direction, deviceId)
        lastRightStickDirection = direction
        when (direction) {
            PadDirection.PAD_UP -> {
                sendKey(JoyStickKeyCodes.PAD_R_UP, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                // An entry is added on every event, including repeats of the same direction, until
                // a change or a release empties the list.
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_UP))
            }

            PadDirection.PAD_DOWN -> {
                sendKey(JoyStickKeyCodes.PAD_R_DOWN, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_DOWN))
            }

            PadDirection.PAD_RIGHT -> {
                sendKey(JoyStickKeyCodes.PAD_R_RIGHT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_RIGHT))
            }

            PadDirection.PAD_LEFT -> {
                sendKey(JoyStickKeyCodes.PAD_R_LEFT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_LEFT))
            }

            PadDirection.PAD_UP_LEFT -> {
                sendKey(JoyStickKeyCodes.PAD_R_UP, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                sendKey(JoyStickKeyCodes.PAD_R_LEFT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_UP, JoyStickKeyCodes.PAD_R_LEFT))
            }

            PadDirection.PAD_UP_RIGHT -> {
                sendKey(JoyStickKeyCodes.PAD_R_UP, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                sendKey(JoyStickKeyCodes.PAD_R_RIGHT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_UP, JoyStickKeyCodes.PAD_R_RIGHT))
            }

            PadDirection.PAD_DOWN_RIGHT -> {
                sendKey(JoyStickKeyCodes.PAD_R_DOWN, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                sendKey(JoyStickKeyCodes.PAD_R_RIGHT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_DOWN, JoyStickKeyCodes.PAD_R_RIGHT))
            }

            PadDirection.PAD_DOWN_LEFT -> {
                sendKey(JoyStickKeyCodes.PAD_R_DOWN, keyAction,
                    rage = abs(yAxisValue), rageOriginal = yAxisValue, deviceId = deviceId)
                sendKey(JoyStickKeyCodes.PAD_R_LEFT, keyAction,
                    rage = abs(xAxisValue), rageOriginal = xAxisValue, deviceId = deviceId)
                lastsPressJoyStickRightKey.add(listOf(JoyStickKeyCodes.PAD_R_DOWN, JoyStickKeyCodes.PAD_R_LEFT))
            }

            // Usually the list was already emptied by the change check above; this catches keys
            // still recorded when the previous direction was also a release.
            PadDirection.UNKNOWN, PadDirection.RELEASED -> {
                if (lastsPressJoyStickRightKey.isNotEmpty()) {
                    lastsPressJoyStickRightKey.forEach { pressedList ->
                        pressedList.forEach { pressedKey ->
                            sendKey(pressedKey, PadAction.ACTION_UP, deviceId = deviceId)
                        }
                    }
                    lastsPressJoyStickRightKey.clear()
                }
            }
        }
    }

    // Releases every recorded right-stick key, with the given device id, only when the direction
    // differs from the last one.
    private fun clearLatestRightStickDirectionIfHasChanged(currentDirection: PadDirection, deviceId: Int) {
        if (lastRightStickDirection != currentDirection) {
            if (lastsPressJoyStickRightKey.isNotEmpty()) {
                lastsPressJoyStickRightKey.forEach { pressedList ->
                    pressedList.forEach { pressedKey ->
                        sendKey(
                            pressedKey,
                            PadAction.ACTION_UP,
                            deviceId = deviceId
                        )
                    }
                }
                lastsPressJoyStickRightKey.clear()
            }
        }
    }

    // Same flow as sendRightStickKey, using the left-stick key codes and list, without any axis
    // inversion.
    internal fun sendLeftStickKey(xAxis: Float, yAxis: Float, hapticAction: Int, deviceId: Int) {
        if (xAxis.isInfinite() || xAxis.isNaN() || yAxis.isInfinite() || yAxis.isNaN()) {
            clearLatestLeftStickDirectionIfHasChanged(PadDirection.UNKNOWN, deviceId)
            lastLeftStickDirection = PadDirection.UNKNOWN
            return
        }
        // The raw values go into the direction mapping unchanged, so y still grows downward there.
        val direction = getDirectionFromJoystick(xAxis, yAxis)
        val keyAction = getKeyAction(hapticAction)
        clearLatestLeftStickDirectionIfHasChanged(direction, deviceId)
        lastLeftStickDirection = direction
        when (direction) {
            PadDirection.PAD_UP -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_UP,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_UP))
            }

            PadDirection.PAD_DOWN -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_DOWN,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_DOWN))
            }

            PadDirection.PAD_RIGHT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_RIGHT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_RIGHT))
            }

            PadDirection.PAD_LEFT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_LEFT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_LEFT))
            }

            PadDirection.PAD_UP_LEFT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_UP,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                sendKey(
                    JoyStickKeyCodes.PAD_L_LEFT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_UP, JoyStickKeyCodes.PAD_L_LEFT))
            }

            PadDirection.PAD_UP_RIGHT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_UP,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                sendKey(
                    JoyStickKeyCodes.PAD_L_RIGHT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_UP, JoyStickKeyCodes.PAD_L_RIGHT))
            }

            PadDirection.PAD_DOWN_RIGHT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_DOWN,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                sendKey(
                    JoyStickKeyCodes.PAD_L_RIGHT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_DOWN, JoyStickKeyCodes.PAD_L_RIGHT))
            }

            PadDirection.PAD_DOWN_LEFT -> {
                sendKey(
                    JoyStickKeyCodes.PAD_L_DOWN,
                    keyAction,
                    rage = abs(yAxis),
                    rageOriginal = yAxis,
                    deviceId = deviceId
                )
                sendKey(
                    JoyStickKeyCodes.PAD_L_LEFT,
                    keyAction,
                    rage = abs(xAxis),
                    rageOriginal = xAxis,
                    deviceId = deviceId
                )
                lastsPressJoyStickLeftKey.add(listOf(JoyStickKeyCodes.PAD_L_DOWN, JoyStickKeyCodes.PAD_L_LEFT))
            }

            PadDirection.UNKNOWN, PadDirection.RELEASED -> {
                if (lastsPressJoyStickLeftKey.isNotEmpty()) {
                    lastsPressJoyStickLeftKey.forEach { pressedList ->
                        pressedList.forEach { pressedKey ->
                            sendKey(
                                pressedKey,
                                PadAction.ACTION_UP,
                                deviceId = deviceId
                            )
                        }
                    }
                    lastsPressJoyStickLeftKey.clear()
                }
            }
        }
    }

    // Releases the recorded left-stick keys only when the direction changed from the last one.
    private fun clearLatestLeftStickDirectionIfHasChanged(currentDirection: PadDirection, deviceId: Int) {
        if (lastLeftStickDirection != currentDirection) {
            if (lastsPressJoyStickLeftKey.isNotEmpty()) {
                lastsPressJoyStickLeftKey.forEach { pressedList ->
                    pressedList.forEach { pressedKey ->
                        sendKey(pressedKey, PadAction.ACTION_UP, deviceId = deviceId)
                    }
                }
                lastsPressJoyStickLeftKey.clear()
            }
        }
    }

    // Copies size, bottomMargin and the one horizontal margin that matches the dial's side into
    // the global DialsConfig entry: right margin for MAIN_DIALS, RIGHT_JOYSTICK, R1 to R3 and
    // START, left margin for the rest. isRightSide and visible are not copied, and an unknown id
    // changes nothing.
    fun saveDialsConfig(id: String, dialConfig: DialConfig) {
        when(id) {
            "MAIN_DIALS" -> {
                DialsConfig.MAIN_DIALS.size = dialConfig.size
                DialsConfig.MAIN_DIALS.rightMargin = dialConfig.rightMargin
                DialsConfig.MAIN_DIALS.bottomMargin = dialConfig.bottomMargin
            }

            "RIGHT_JOYSTICK" -> {
                DialsConfig.RIGHT_STICK.size = dialConfig.size
                DialsConfig.RIGHT_STICK.rightMargin = dialConfig.rightMargin
                DialsConfig.RIGHT_STICK.bottomMargin = dialConfig.bottomMargin
            }

            "SELECT" -> {
                DialsConfig.SELECT.size = dialConfig.size
                DialsConfig.SELECT.leftMargin = dialConfig.leftMargin
                DialsConfig.SELECT.bottomMargin = dialConfig.bottomMargin
            }

            "LEFT_JOYSTICK" -> {
                DialsConfig.LEFT_STICK.size = dialConfig.size
                DialsConfig.LEFT_STICK.leftMargin = dialConfig.leftMargin
                DialsConfig.LEFT_STICK.bottomMargin = dialConfig.bottomMargin
            }

            "L1" -> {
                DialsConfig.L1.size = dialConfig.size
                DialsConfig.L1.leftMargin = dialConfig.leftMargin
                DialsConfig.L1.bottomMargin = dialConfig.bottomMargin
            }

            "L2" -> {
                DialsConfig.L2.size = dialConfig.size
                DialsConfig.L2.leftMargin = dialConfig.leftMargin
                DialsConfig.L2.bottomMargin = dialConfig.bottomMargin
            }

            "L3" -> {
                DialsConfig.L3.size = dialConfig.size
                DialsConfig.L3.leftMargin = dialConfig.leftMargin
                DialsConfig.L3.bottomMargin = dialConfig.bottomMargin
            }

            "R1" -> {
                DialsConfig.R1.size = dialConfig.size
                DialsConfig.R1.rightMargin = dialConfig.rightMargin
                DialsConfig.R1.bottomMargin = dialConfig.bottomMargin
            }

            "R2" -> {
                DialsConfig.R2.size = dialConfig.size
                DialsConfig.R2.rightMargin = dialConfig.rightMargin
                DialsConfig.R2.bottomMargin = dialConfig.bottomMargin
            }

            "R3" -> {
                DialsConfig.R3.size = dialConfig.size
                DialsConfig.R3.rightMargin = dialConfig.rightMargin
                DialsConfig.R3.bottomMargin = dialConfig.bottomMargin
            }

            "CROSS" -> {
                DialsConfig.CROSS.size = dialConfig.size
                DialsConfig.CROSS.leftMargin = dialConfig.leftMargin
                DialsConfig.CROSS.bottomMargin = dialConfig.bottomMargin
            }

            "START" -> {
                DialsConfig.START.size = dialConfig.size
                DialsConfig.START.rightMargin = dialConfig.rightMargin
                DialsConfig.START.bottomMargin = dialConfig.bottomMargin
            }
        }
    }

    // --- 1. DEADZONE CLÁSSICO ---
    private fun deadZone(value: Float, threshold: Float): Float {
        // The test is strictly greater, so a value equal to the threshold becomes 0 (0.25 with a
        // threshold of 0.25).
        return if (abs(value) > threshold) value else 0f
    }

    // --- 2. FILTRO DE RUÍDO ---
    private fun filterNoise(x: Float, y: Float): Pair<Float, Float> {
        // Both axes must be small for the reading to be zeroed; (0.01, 0.5) is kept whole, small x
        // included.
        return if (abs(x) < NOISE_THRESHOLD && abs(y) < NOISE_THRESHOLD) {
            Pair(0f, 0f)
        } else {
            Pair(x, y)
        }
    }

    // A radial deadzone on the vector's length: (0.1, 0.1) has a length of about 0.141, under
    // 0.17, and is zeroed, while (0.15, 0.1) is about 0.18 and is kept unchanged.
    private fun applyDeadzone(x: Float, y: Float, threshold: Float): Pair<Float, Float> {
        val magnitude = hypot(x.toDouble(), y.toDouble()).toFloat()
        return if (magnitude < threshold) {
            Pair(0f, 0f)
        } else {
            Pair(x, y)
        }
    }

    // Takes the higher of the two trigger axes after each is deadzoned, so a device that reports
    // on either axis can press L2.
    private fun getLT(event: MotionEvent): Float {
        val ltButton = event.getAxisValue(MotionEvent.AXIS_LTRIGGER)
        val ltGeneric = event.getAxisValue(MotionEvent.AXIS_BRAKE)
        return max(deadZone(ltButton, TRIGGER_THRESHOLD),
            deadZone(ltGeneric, TRIGGER_THRESHOLD))
    }

    private fun getRT(event: MotionEvent): Float {
        val rtButton = event.getAxisValue(MotionEvent.AXIS_RTRIGGER)
        val rtGeneric = event.getAxisValue(MotionEvent.AXIS_GAS)
        return max(deadZone(rtButton, TRIGGER_THRESHOLD),
            deadZone(rtGeneric, TRIGGER_THRESHOLD))
    }

    // Calls resetPads for the cross only when no DPad key is recorded for the device. Within one
    // event, a diagonal triggers it once at most, because the first key sent is recorded before
    // the second check.
    fun checkLastsPressedDpadKeys(deviceId: Int) {
        val currentLastsPressedDpadKeys = lastsPressedDpadKeys.filter { it.first == deviceId }
        if (currentLastsPressedDpadKeys.isEmpty()) {
            resetPads(ResetPadType.CROSS, deviceId)
        }
    }

    // Reads the sticks, the hat and the triggers from one motion event and sends keys for them.
    // Hat keys are re-sent as held on every event while held, and each event appends another
    // record, so the next hat change sends one ACTION_UP per record. The sticks send haptic 0
    // while off center and haptic 1 once on return, and the triggers send only on press and
    // release edges.
    fun handleGenericMotionEvent(event: MotionEvent, deviceId: Int): Boolean {
        // ---------- LEFT JOYSTICK ----------
        val (rawLX, rawLY) = filterNoise(
            event.getAxisValue(MotionEvent.AXIS_X),
            event.getAxisValue(MotionEvent.AXIS_Y)
        )
        // The noise filter runs first and the radial deadzone second; either one can zero the
        // stick.
        val (leftX, leftY) = applyDeadzone(rawLX, rawLY, JOYSTICK_DEADZONE)

        // ---------- RIGHT JOYSTICK ----------
        val (rawRX, rawRY) = filterNoise(
            event.getAxisValue(MotionEvent.AXIS_Z),
            event.getAxisValue(MotionEvent.AXIS_RZ)
        )
        // Android reports the right stick on AXIS_Z and AXIS_RZ.
        val (rightX, rightY) = applyDeadzone(rawRX, rawRY, JOYSTICK_DEADZONE)

        // ---------- HAT / DPAD ----------
        var hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
        var hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // The hat deadzone applies to each axis alone, unlike the radial stick deadzone.
        if (abs(hatX) < HAT_DEADZONE) hatX = 0f
        if (abs(hatY) < HAT_DEADZONE) hatY = 0f

        //
        // ==========================================================
        //     DPAD → KEYCODES + NUNCA ENVIA AXIS
        // ==========================================================
        //

        // Se o DPAD mudou de posição, solta as teclas anteriores
        val (prevHatX, prevHatY) = lastHatByDevice[deviceId] ?: Pair(0f, 0f)
        // Exact float comparison: any change in either hat axis releases all DPad keys recorded
        // for this device.
        if (hatX != prevHatX || hatY != prevHatY) {
            lastsPressedDpadKeys
                .filter { it.first == deviceId }
                .forEach { (deviceId, keyDpad) ->
                    sendKey(keyDpad, PadAction.ACTION_UP, deviceId = deviceId)
                }

            lastsPressedDpadKeys.removeAll {
                (deviceIdAux, _) -> deviceIdAux == deviceId
            }
        }

        // Enviar DPAD como KEYCODE_DPAD_*
        if (hatY <= -0.5f) {
            // On the hat Y axis -1 is up, so values of -0.5 or less send DPAD_UP. The reset check
            // runs before the key is recorded.
            checkLastsPressedDpadKeys(deviceId)
            sendKey(KeyEvent.KEYCODE_DPAD_UP, PadAction.ACTION_KEEP, deviceId = deviceId)
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_UP))
        }
        if (hatY >= 0.5f) {
            checkLastsPressedDpadKeys(deviceId)
            sendKey(KeyEvent.KEYCODE_DPAD_DOWN, PadAction.ACTION_KEEP, deviceId = deviceId)
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_DOWN))
        }
        if (hatX <= -0.5f) {
            checkLastsPressedDpadKeys(deviceId)
            sendKey(KeyEvent.KEYCODE_DPAD_LEFT, PadAction.ACTION_KEEP, deviceId = deviceId)
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_LEFT))
        }
        if (hatX >= 0.5f) {
            checkLastsPressedDpadKeys(deviceId)
            sendKey(KeyEvent.KEYCODE_DPAD_RIGHT, PadAction.ACTION_KEEP, deviceId = deviceId)
            lastsPressedDpadKeys.add(Pair(deviceId, KeyEvent.KEYCODE_DPAD_RIGHT))
        }

        // Saved after sending, so the next event compares against this one's values.
        lastHatByDevice[deviceId] = Pair(hatX, hatY)

        //
        // ==========================================================
        //     STICK ESQUERDO
        // ==========================================================
        //
        val leftReleased = (leftX == 0f && leftY == 0f)

        // Haptic 0 mantém pressionado, 1 solta
        if (!leftReleased) {
            // The physical stick's values are sent to whichever logical stick reverseSticks
            // selects, and that stick's sent flag is set.
            if (!reverseSticks) {
                sendLeftStickKey(leftX, leftY, 0, deviceId = deviceId)
                leftWasSent = true
            } else {
                sendRightStickKey(leftX, leftY, 0, deviceId = deviceId)
                rightWasSent = true
            }
        }


        // The sent flag of the stick that was routed to is tested, so a centered stick sends its
        // release just once. (0, 0) maps to RELEASED, which releases the recorded keys.
        if (leftReleased && (if (!reverseSticks) leftWasSent else rightWasSent))  {
            if(!reverseSticks) {
                leftWasSent = false
                sendLeftStickKey(leftX, leftY, 1, deviceId = deviceId)
            } else {
                rightWasSent = false
                sendRightStickKey(leftX, leftY, 1, deviceId = deviceId)
            }

        }

        //
        // ==========================================================
        //     STICK DIREITO
        // ==========================================================
        //
        val rightReleased = (rightX == 0f && rightY == 0f)

        if (!rightReleased) {
            if(!reverseSticks) {
                sendRightStickKey(rightX, rightY, 0, deviceId = deviceId)
                rightWasSent = true
            } else {
                sendLeftStickKey(rightX, rightY, 0, deviceId = deviceId)
                leftWasSent = true
            }
        }

        // The same single release for the physical right stick, routed by reverseSticks.
        if (rightReleased && (if (!reverseSticks) rightWasSent else leftWasSent)) {
            if(!reverseSticks) {
                rightWasSent = false
                sendRightStickKey(rightX, rightY, 1, deviceId = deviceId)
            } else {
                leftWasSent = false
                sendLeftStickKey(rightX, rightY, 1, deviceId = deviceId)
            }

        }

        //
        // ==========================================================
        //     TRIGGERS
        // ==========================================================
        //
        // LT
        val ltVal = getLT(event)

        // RT
        val rtVal = getRT(event)

        // The deadzone has already turned values at or below the threshold into 0, so this is true
        // exactly when the trigger reads above it.
        val ltPressed = ltVal > TRIGGER_THRESHOLD
        val rtPressed = rtVal > TRIGGER_THRESHOLD

        // ---- LT ----
        if (ltPressed && !isLTPressed) {
            // KEEP is sent once, on the edge of the press, with value 0, since L2 is not a
            // joystick code and rage defaults to 0.
            sendKey(KeyEvent.KEYCODE_BUTTON_L2, PadAction.ACTION_KEEP, deviceId = deviceId)
        } else if (!ltPressed && isLTPressed) {
            sendKey(KeyEvent.KEYCODE_BUTTON_L2, PadAction.ACTION_UP, deviceId = deviceId)
        }

        // ---- RT ----
        if (rtPressed && !isRTPressed) {
            // The same edge handling for RT, sent as R2.
            sendKey(KeyEvent.KEYCODE_BUTTON_R2, PadAction.ACTION_KEEP, deviceId = deviceId)
        } else if (!rtPressed && isRTPressed) {
            sendKey(KeyEvent.KEYCODE_BUTTON_R2, PadAction.ACTION_UP, deviceId = deviceId)
        }

        // Atualiza estados
        isLTPressed = ltPressed
        // Both states are stored after sending, so the next event can tell a new press or release
        // from a trigger that stays where it was.
        isRTPressed = rtPressed

        // Returns true for every event, even one in which every axis is idle.
        return true
    }
}
