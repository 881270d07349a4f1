/*
 * Runs a dialog that lets the user bind a game controller's physical buttons and D-pad to fixed
 * virtual key codes, and reads those bindings back from a JSON file in the app's files directory.
 * The dialog first loads saved bindings into the in-memory map `mappings`, then builds its views
 * from that map. A tap on an on-screen button or D-pad arrow arms one listener, and the next
 * gamepad key press or hat motion is written into `mappings`. Save merges `mappings` into the
 * shared file under the device id and the device name, and the companion functions serve those
 * saved bindings to other code without opening the dialog.
 */
package app.norvinia.cleanpad.mapping

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.norvinia.cleanpad.core.CleanPadConfig
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.cleanpad.view.CleanDPadView
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

class GamepadMappingDialog(
    context: Context,
    private val deviceId: Int,
    private val deviceName: String,
    private val onMappingComplete: () -> Unit = {}
) : Dialog(context) {

    companion object {
        private const val TAG = "GamepadMappingDialog"
        /**
         * Appended to `filesDir.absolutePath`, so every device's bindings share one file, each
         * device under its own top-level keys.
         */
        private const val MAPPING_FILE = "/gamepad_mappings.json"
        /**
         * Values for `MappingButton.state` and the `state` argument of `updateButtonColors`.
         */
        private const val STATE_UNMAPPED = 0
        private const val STATE_LISTENING = 1
        private const val STATE_MAPPED = 2

        private val COLOR_UNMAPPED = Color.argb(200, 255, 255, 255)
        private val COLOR_LISTENING = Color.argb(255, 255, 80, 80)
        private val COLOR_MAPPED = Color.argb(255, 80, 255, 120)
        private val COLOR_STROKE_UNMAPPED = Color.argb(255, 200, 200, 200)
        private val COLOR_STROKE_LISTENING = Color.argb(255, 255, 0, 0)
        private val COLOR_STROKE_MAPPED = Color.argb(255, 0, 200, 80)

        /**
         * Returns virtual-to-physical key codes for one controller. The `device_<id>` entry is
         * tried first, then `name_<device name with spaces turned to underscores>`, so a
         * controller whose id changed can still match by name. Any read or parse error gives an
         * empty map.
         */
        fun loadMappings(context: Context, deviceId: Int): Map<Int, Int> {
            val file = File(context.filesDir.absolutePath + MAPPING_FILE)
            if (!file.exists()) return emptyMap()

            return try {
                val json = Gson().fromJson(file.readText(), JsonObject::class.java)
                val deviceIdKey = "device_$deviceId"
                val deviceJson = if (json.has(deviceIdKey)) {
                    json.getAsJsonObject(deviceIdKey)
                } else {
                    val device = InputDevice.getDevice(deviceId)
                    val deviceName = device?.name
                    if (deviceName != null) {
                        // For a device named "My Pad" this builds "name_My_Pad", the same key
                        // `saveMappings` writes.
                        val nameKey = "name_${deviceName.replace(" ", "_")}"
                        if (json.has(nameKey)) {
                            val obj = json.getAsJsonObject(nameKey)
                            Log.d(TAG, "Loaded mappings by device name: $deviceName")
                            obj
                        } else null
                    } else null
                }

                // Only keys that parse as integers are kept, so string keys such as the stick
                // entries read by `loadStickMappings` are left out here.
                deviceJson?.let { obj ->
                    obj.entrySet()
                        .filter { it.key.toIntOrNull() != null }
                        .associate { it.key.toInt() to it.value.asInt }
                } ?: emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading mappings", e)
                emptyMap()
            }
        }

        /**
         * Falls back to the virtual code when nothing is bound. With a saved entry 96 -> 99,
         * asking for 96 gives 99 and asking for 97 gives 97. It reads and parses the file on every
         * call.
         */
        fun getMappedKey(context: Context, deviceId: Int, virtualKeyCode: Int): Int {
            val mappings = loadMappings(context, deviceId)
            return mappings[virtualKeyCode] ?: virtualKeyCode
        }

        /**
         * Uses the same id-then-name lookup as `loadMappings`, but keeps only string keys starting
         * with `left_stick_` or `right_stick_` and leaves those keys as they are.
         */
        fun loadStickMappings(context: Context, deviceId: Int): Map<String, Int> {
            val file = File(context.filesDir.absolutePath + MAPPING_FILE)
            if (!file.exists()) return emptyMap()

            return try {
                val json = Gson().fromJson(file.readText(), JsonObject::class.java)
                val deviceJson = if (json.has("device_$deviceId")) {
                    json.getAsJsonObject("device_$deviceId")
                } else {
                    val name = InputDevice.getDevice(deviceId)?.name
                    if (name != null && json.has("name_${name.replace(" ", "_")}")) {
                        json.getAsJsonObject("name_${name.replace(" ", "_")}")
                    } else null
                }

                deviceJson?.let { obj ->
                    obj.entrySet()
                        .filter { it.key.startsWith("left_stick_") || it.key.startsWith("right_stick_") }
                        .associate { it.key to it.value.asInt }
                } ?: emptyMap()
            } catch (e: Exception) {
                Log.e(TAG, "Error loading stick mappings", e)
                emptyMap()
            }
        }
    }

    // Virtual key code to physical key code for the controller being edited. It is filled from the
    // file before any view is built, changed by input events and reset, and written back by
    // `saveMappings`.
    private val mappings = mutableMapOf<Int, Int>()
    // At most one of this and `currentListeningDpad` is non-null, because arming either listener
    // clears the other. `dispatchKeyEvent` checks this one first.
    private var currentListeningButton: MappingButton? = null
    private var currentListeningDpad: DPadMapping? = null
    private val mappingButtons = mutableListOf<MappingButton>()
    private val dpadMappings = mutableListOf<DPadMapping>()
    private var dpadView: CleanDPadView? = null

    // One face, shoulder or system button on screen. `state` takes the `STATE_*` values and
    // decides the alpha restored when listening moves to another button.
    private data class MappingButton(
        val view: CleanButtonView,
        val virtualKeyCode: Int,
        var state: Int = STATE_UNMAPPED,
        var physicalKeyCode: Int? = null
    )

    // One D-pad direction. `physicalKeyCode` is set by a key press, while `physicalAxis` and
    // `physicalAxisValue` are set only by a hat-axis motion.
    private data class DPadMapping(
        val direction: CleanDPadView.Direction,
        val virtualKeyCode: Int,
        var physicalKeyCode: Int? = null,
        var physicalAxis: Int? = null,
        var physicalAxisValue: Float? = null // positive or negative
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Android needs window features to be requested before `setContentView`, so this call must
         * stay ahead of it.
         */
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        /**
         * Runs before `createLayout` because the button builders read `mappings` to choose each
         * button's starting state.
         */
        loadExistingMappings()

        setContentView(createLayout())

        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 95% of the screen width, for example 1080 px gives 1026 px.
            val width = (context.resources.displayMetrics.widthPixels * 0.95).toInt()
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            // Lets the dialog window take focus, which key presses need in order to reach
            // `dispatchKeyEvent`.
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        }
    }

    private fun loadExistingMappings() {
        mappings.putAll(loadMappings(context, deviceId))
    }

    private fun createLayout(): View {
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(240, 30, 30, 35))
            setPadding(32, 24, 32, 24)
        }

        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 24)
        }

        header.addView(TextView(context).apply {
            text = "Mapear Controle"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
        })

        header.addView(TextView(context).apply {
            text = deviceName
            setTextColor(Color.argb(180, 255, 255, 255))
            textSize = 12f
            gravity = Gravity.CENTER
        })

        header.addView(TextView(context).apply {
            text = "Toque em um botão e pressione o correspondente no controle"
            setTextColor(Color.argb(150, 255, 255, 255))
            textSize = 11f
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 0)
        })

        mainLayout.addView(header)

        // Zero height with weight 1 lets the scroll area take only the space left over, so the
        // header and the bottom row stay visible.
        val scrollView = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        content.addView(createSectionTitle("Botões de Ação"))
        content.addView(createFaceButtonsRow())

        content.addView(createSectionTitle("Botões de Ombro"))
        content.addView(createShoulderButtonsRow())

        content.addView(createSectionTitle("Botões de Sistema"))
        content.addView(createSystemButtonsRow())

        content.addView(createSectionTitle("D-Pad"))
        content.addView(createDPadSection())

        scrollView.addView(content)
        mainLayout.addView(scrollView)

        val buttonsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 0)
        }

        // Reset only changes the in-memory state. The file stays as it is until Save succeeds.
        val resetBtn = createTextButton("Resetar", false) { resetAllMappings() }
        val cancelBtn = createTextButton("Cancelar", false) { dismiss() }
        // The callback runs and the dialog closes only when the write succeeded. On failure the
        // dialog stays open with the unsaved bindings.
        val saveBtn = createTextButton("Salvar", true) {
            if (saveMappings()) {
                onMappingComplete()
                dismiss()
            }
        }

        buttonsRow.addView(resetBtn)
        buttonsRow.addView(cancelBtn)
        buttonsRow.addView(saveBtn)

        mainLayout.addView(buttonsRow)

        return mainLayout
    }

    private fun createSectionTitle(title: String): View {
        return TextView(context).apply {
            text = title
            setTextColor(Color.argb(200, 255, 255, 255))
            textSize = 13f
            setPadding(0, 16, 0, 8)
        }
    }

    private fun createFaceButtonsRow(): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 8)
        }

        // Size is in dp and is converted by `dpToPx` inside `createMappingButton`.
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_A, "X", 60))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_B, "O", 60))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_X, "□", 60))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_Y, "△", 60))

        return row
    }

    private fun createShoulderButtonsRow(): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 8)
        }

        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_L1, "L1", 50, CleanButtonView.ButtonShape.SHOULDER))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_L2, "L2", 50, CleanButtonView.ButtonShape.SHOULDER))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_R1, "R1", 50, CleanButtonView.ButtonShape.SHOULDER))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_R2, "R2", 50, CleanButtonView.ButtonShape.SHOULDER))

        return row
    }

    private fun createSystemButtonsRow(): View {
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 8, 0, 8)
        }

        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_SELECT, "SEL", 45, CleanButtonView.ButtonShape.RECT))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_START, "STA", 45, CleanButtonView.ButtonShape.RECT))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "L3", 45, CleanButtonView.ButtonShape.PILL))
        row.addView(createMappingButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "R3", 45, CleanButtonView.ButtonShape.PILL))

        return row
    }

    private fun createDPadSection(): View {
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                200
            )
        }

        // The D-pad view sits in the middle, with the four direction buttons laid over its edges
        // in the same `FrameLayout`. `restoreDpadButton` relies on this shared parent.
        val dpad = CleanDPadView(context).apply {
            layoutParams = FrameLayout.LayoutParams(150, 150).apply {
                gravity = Gravity.CENTER
            }
            isEnabled = false
        }

        // Kept so `restoreDpadButton` can reach the container through `dpadView.parent`.
        dpadView = dpad

        // These entries must exist before the direction buttons are created, because
        // `createDPadDirectionButton` looks its entry up by direction.
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.UP, KeyEvent.KEYCODE_DPAD_UP))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.LEFT, KeyEvent.KEYCODE_DPAD_LEFT))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT))

        // Copies saved codes in, so a direction that already has a binding starts in the mapped
        // look.
        dpadMappings.forEach { mapping ->
            val key = mappings[mapping.virtualKeyCode]
            if (key != null) mapping.physicalKeyCode = key
        }

        val upBtn = createDPadDirectionButton("↑", CleanDPadView.Direction.UP)
        val downBtn = createDPadDirectionButton("↓", CleanDPadView.Direction.DOWN)
        val leftBtn = createDPadDirectionButton("←", CleanDPadView.Direction.LEFT)
        val rightBtn = createDPadDirectionButton("→", CleanDPadView.Direction.RIGHT)

        // These sizes and margins are raw pixels, unlike the dp-converted mapping buttons.
        upBtn.layoutParams = FrameLayout.LayoutParams(50, 50).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            topMargin = 10
        }
        downBtn.layoutParams = FrameLayout.LayoutParams(50, 50).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = 10
        }
        leftBtn.layoutParams = FrameLayout.LayoutParams(50, 50).apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            leftMargin = 40
        }
        rightBtn.layoutParams = FrameLayout.LayoutParams(50, 50).apply {
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            rightMargin = 40
        }

        container.addView(dpad)
        container.addView(upBtn)
        container.addView(downBtn)
        container.addView(leftBtn)
        container.addView(rightBtn)

        return container
    }

    // Arming a direction first restores the look of any button or direction that was listening,
    // then records this direction's entry as the active one.
    private fun createDPadDirectionButton(label: String, direction: CleanDPadView.Direction): View {
        val dpadMapping = dpadMappings.find { it.direction == direction }
        return CleanButtonView(context).apply {
            setLabel(label)
            setButtonShape(CleanButtonView.ButtonShape.CIRCLE)
            updateButtonColors(this, if (dpadMapping?.physicalKeyCode != null) STATE_MAPPED else STATE_UNMAPPED)
            setOnClickListener {
                currentListeningButton?.let { updateButtonColors(it.view, it.state) }
                currentListeningButton = null
                currentListeningDpad?.let { restoreDpadButton(it) }
                currentListeningDpad = dpadMapping
                updateButtonColors(this, STATE_LISTENING)
                Log.d(TAG, "Listening for D-Pad ${direction.name}")
            }
            // The tag is the `DPadMapping` object. `findViewWithTag` compares with `equals`, and
            // the four data-class entries differ by direction, so each tag finds exactly one
            // button.
            tag = dpadMapping
        }
    }

    // Wraps the button in a `FrameLayout` with 12 px side margins and records a `MappingButton`
    // whose state comes from `mappings`. At density 2.75, a size of 60 dp becomes 165 px.
    private fun createMappingButton(
        keyCode: Int,
        label: String,
        size: Int,
        shape: CleanButtonView.ButtonShape = CleanButtonView.ButtonShape.CIRCLE
    ): View {
        val container = FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = 12
                marginEnd = 12
            }
        }

        val cleanButton = CleanButtonView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(size), dpToPx(size))
            setLabel(label)
            setKeyCode(keyCode)
            setButtonShape(shape)
        }

        val state = if (mappings.containsKey(keyCode)) STATE_MAPPED else STATE_UNMAPPED
        val physicalKey = mappings[keyCode]

        val mapping = MappingButton(cleanButton, keyCode, state, physicalKey)
        mappingButtons.add(mapping)

        updateButtonColors(cleanButton, mapping.state)

        cleanButton.setOnClickListener {
            startListening(mapping)
        }

        container.addView(cleanButton)
        return container
    }

    // Restores the previous listener's look from its stored state and clears any armed D-pad
    // direction before arming this button.
    private fun startListening(mapping: MappingButton) {
        currentListeningButton?.let { updateButtonColors(it.view, it.state) }
        currentListeningDpad?.let { restoreDpadButton(it) }
        currentListeningDpad = null

        currentListeningButton = mapping
        updateButtonColors(mapping.view, STATE_LISTENING)

        Log.d(TAG, "Listening for button ${mapping.virtualKeyCode}")
    }

    // Only alpha changes. Unmapped buttons show at half opacity, while listening and mapped
    // buttons both show fully opaque.
    private fun updateButtonColors(button: CleanButtonView, state: Int) {
        when (state) {
            STATE_UNMAPPED -> {
                button.alpha = 0.5f
            }
            STATE_LISTENING -> {
                button.alpha = 1.0f
            }
            STATE_MAPPED -> {
                button.alpha = 1.0f
            }
        }
    }

    // Looks for the direction button inside the D-pad container by its tag. The look is chosen
    // from whether `mappings` holds the direction's virtual code, not from the entry's own fields.
    private fun restoreDpadButton(dpad: DPadMapping) {
        (dpadView?.parent as? View)?.findViewWithTag<CleanButtonView>(dpad)?.let {
            updateButtonColors(it, if (mappings.containsKey(dpad.virtualKeyCode)) STATE_MAPPED else STATE_UNMAPPED)
        }
    }

    // Only key-down events from a gamepad or joystick source are taken, and only while a listener
    // is armed. Such an event is consumed, and anything else goes on to the default dispatch.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && isFromGamepad(event)) {
            Log.d(TAG, "Key pressed: ${event.keyCode} from device ${event.deviceId}")

            currentListeningButton?.let { button ->
                button.physicalKeyCode = event.keyCode
                button.state = STATE_MAPPED
                // A later press for the same virtual code overwrites the earlier binding. One
                // physical key may be bound to several virtual codes.
                mappings[button.virtualKeyCode] = event.keyCode
                updateButtonColors(button.view, STATE_MAPPED)
                currentListeningButton = null
                Log.d(TAG, "Mapped virtual ${button.virtualKeyCode} to physical ${event.keyCode}")
                return true
            }

            currentListeningDpad?.let { dpad ->
                dpad.physicalKeyCode = event.keyCode
                mappings[dpad.virtualKeyCode] = event.keyCode
                currentListeningDpad = null
                Log.d(TAG, "Mapped D-Pad ${dpad.direction.name} to physical ${event.keyCode}")
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // Hat axes report -1 to 1. A direction is bound only once its own axis passes 0.5 in the right
    // sign, so small drift or a press in another direction leaves the listener armed and the event
    // passes to default handling.
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (isFromGamepad(event)) {
            val hatX = event.getAxisValue(MotionEvent.AXIS_HAT_X)
            val hatY = event.getAxisValue(MotionEvent.AXIS_HAT_Y)

            currentListeningDpad?.let { dpad ->
                when (dpad.direction) {
                    CleanDPadView.Direction.UP -> {
                        if (hatY < -0.5f) {
                            dpad.physicalAxis = MotionEvent.AXIS_HAT_Y
                            dpad.physicalAxisValue = -1f
                            // For a hat binding the stored value is the D-pad key code itself, for
                            // example UP stores 19 under 19, so the saved file shows no separate
                            // physical key for it.
                            mappings[dpad.virtualKeyCode] = KeyEvent.KEYCODE_DPAD_UP
                            currentListeningDpad = null
                            Log.d(TAG, "Mapped D-Pad UP to HAT_Y negative")
                            return true
                        }
                    }
                    CleanDPadView.Direction.DOWN -> {
                        if (hatY > 0.5f) {
                            dpad.physicalAxis = MotionEvent.AXIS_HAT_Y
                            dpad.physicalAxisValue = 1f
                            mappings[dpad.virtualKeyCode] = KeyEvent.KEYCODE_DPAD_DOWN
                            currentListeningDpad = null
                            Log.d(TAG, "Mapped D-Pad DOWN to HAT_Y positive")
                            return true
                        }
                    }
                    CleanDPadView.Direction.LEFT -> {
                        if (hatX < -0.5f) {
                            dpad.physicalAxis = MotionEvent.AXIS_HAT_X
                            dpad.physicalAxisValue = -1f
                            mappings[dpad.virtualKeyCode] = KeyEvent.KEYCODE_DPAD_LEFT
                            currentListeningDpad = null
                            Log.d(TAG, "Mapped D-Pad LEFT to HAT_X negative")
                            return true
                        }
                    }
                    CleanDPadView.Direction.RIGHT -> {
                        if (hatX > 0.5f) {
                            dpad.physicalAxis = MotionEvent.AXIS_HAT_X
                            dpad.physicalAxisValue = 1f
                            mappings[dpad.virtualKeyCode] = KeyEvent.KEYCODE_DPAD_RIGHT
                            currentListeningDpad = null
                            Log.d(TAG, "Mapped D-Pad RIGHT to HAT_X positive")
                            return true
                        }
                    }
                    else -> {}
                }
            }
        }
        return super.dispatchGenericMotionEvent(event)
    }

    // Each source bit set is compared in full, since a joystick source carries class bits as well.
    // A source that sets both the gamepad and keyboard bits still passes.
    private fun isFromGamepad(event: KeyEvent): Boolean {
        val source = event.source
        return (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
               (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    private fun isFromGamepad(event: MotionEvent): Boolean {
        val source = event.source
        return (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
               (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    // Clears bindings, listener states and the armed listener, then restores each direction's
    // look, which shows unmapped now that `mappings` is empty.
    private fun resetAllMappings() {
        mappings.clear()
        mappingButtons.forEach { mapping ->
            mapping.physicalKeyCode = null
            mapping.state = STATE_UNMAPPED
            updateButtonColors(mapping.view, STATE_UNMAPPED)
        }
        dpadMappings.forEach { dpad ->
            dpad.physicalKeyCode = null
            dpad.physicalAxis = null
            dpad.physicalAxisValue = null
            restoreDpadButton(dpad)
        }
        currentListeningButton = null
        currentListeningDpad = null
        Log.d(TAG, "All mappings reset")
    }

    // Reads the existing file so other devices' entries survive. If the file cannot be parsed, it
    // starts again from an empty object.
    private fun saveMappings(): Boolean {
        try {
            val file = File(context.filesDir.absolutePath + MAPPING_FILE)
            val json = if (file.exists()) {
                try {
                    Gson().fromJson(file.readText(), JsonObject::class.java) ?: JsonObject()
                } catch (e: Exception) {
                    JsonObject()
                }
            } else {
                JsonObject()
            }

            // Built only from `mappings`, which holds integer keys, and it replaces the whole
            // object stored under this device's keys.
            val deviceJson = JsonObject()
            mappings.forEach { (virtual, physical) ->
                deviceJson.addProperty(virtual.toString(), physical)
            }

            // The same object goes under both keys, for example `device_5` and `name_Pad_X` for a
            // device named "Pad X". Either lookup in `loadMappings` then finds the same bindings.
            json.add("device_$deviceId", deviceJson)
            json.add("name_${deviceName.replace(" ", "_")}", deviceJson)

            file.writeText(Gson().toJson(json))
            Log.d(TAG, "Mappings saved to $file")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving mappings", e)
            Toast.makeText(context, "Erro ao salvar mapeamentos", Toast.LENGTH_SHORT).show()
            return false
        }
    }

    // A primary button has black text on the configured primary color. Others have white text on a
    // translucent white background.
    private fun createTextButton(text: String, isPrimary: Boolean = false, onClick: () -> Unit): View {
        return TextView(context).apply {
            this.text = text
            textSize = 14f
            setPadding(32, 12, 32, 12)
            gravity = Gravity.CENTER

            if (isPrimary) {
                setTextColor(Color.BLACK)
                setBackgroundColor(CleanPadConfig.Colors.primaryColor())
            } else {
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.argb(80, 255, 255, 255))
            }

            setOnClickListener { onClick() }

            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = 8
                marginEnd = 8
            }
        }
    }

    private fun dpToPx(dp: Int): Int {
        // Multiplies by the screen density and truncates toward zero, for example 45 dp at density
        // 1.5 gives 67 px.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
