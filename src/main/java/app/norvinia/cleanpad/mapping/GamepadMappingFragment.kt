/*
 * Runs a full-screen dialog in which the user binds one physical controller, picked by device id,
 * to the on-screen virtual pad. Tapping a virtual button, D-pad direction or stick direction puts
 * that one element into listening state, and the next matching key or axis event from the device
 * records its physical code. Key events reach handleKeyEvent through the dialog's key listener,
 * and motion events reach handleMotionEvent through dispatchGenericMotionEvent; handleMotionEvent
 * also turns analog triggers into L2/R2 key codes. Bindings live in four in-memory collections
 * whose MappingState drives the colour of every view. They are read from a JSON file in filesDir
 * when the view is created and written back on Save.
 */
package app.norvinia.cleanpad.mapping

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.norvinia.cleanpad.CleanPadDialConfigProvider
import app.norvinia.cleanpad.CleanPadFull
import app.norvinia.cleanpad.CleanPadManager
import app.norvinia.cleanpad.R
import app.norvinia.cleanpad.view.CleanButtonView
import app.norvinia.cleanpad.view.CleanDPadView
import app.norvinia.cleanpad.view.CleanStickView
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import kotlin.math.abs

/**
 * DialogFragment that hosts the mapping screen; build it through newInstance so the device id,
 * name and orientation arrive as arguments.
 */
class GamepadMappingFragment : DialogFragment() {

    companion object {
        private const val TAG = "GamepadMappingFragment"
        /**
         * Bundle keys written by newInstance and read back in onCreate; both sides must use these
         * same constants, otherwise the field defaults (-1, empty name, normal landscape) stay in
         * place.
         */
        private const val ARG_DEVICE_ID = "deviceId"
        private const val ARG_DEVICE_NAME = "deviceName"
        private const val ARG_REVERSE_ORIENTATION = "reverseOrientation"
        private const val ARG_PREVIOUS_ORIENTATION = "previousOrientation"

        /**
         * Appended to filesDir's absolute path, so it must keep its leading slash; this one file
         * holds the bindings of every device, each under its own top-level key.
         */
        private const val MAPPING_FILE = "/gamepad_mappings.json"

        // Colores constantes
        private val COLOR_UNMAPPED = Color.argb(180, 255, 100, 100)   // Rojo
        /**
         * Colours shared by all views: red for unmapped, white for listening, green for mapped,
         * and yellow only for a stick with one to three of its four directions mapped; the red one
         * alone is semi-transparent (alpha 180).
         */
        private val COLOR_LISTENING = Color.argb(255, 255, 255, 255)  // Blanco
        private val COLOR_MAPPED = Color.argb(255, 80, 255, 120)      // Verde
        private val COLOR_PARTIAL = Color.argb(255, 255, 200, 50) // Amarillo


        /**
         * Passes its values through the arguments Bundle rather than constructor parameters, so a
         * fragment the system recreates gets the same device; reverseOrientation selects reverse
         * landscape in onCreateView.
         */
        fun newInstance(
                deviceId: Int,
                deviceName: String,
                reverseOrientation: Boolean = false
        ): GamepadMappingFragment {
            return GamepadMappingFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_DEVICE_ID, deviceId)
                    putString(ARG_DEVICE_NAME, deviceName)
                    putBoolean(ARG_REVERSE_ORIENTATION, reverseOrientation)
                }
            }
        }
    }

    /**
     * Every key and motion handler drops events whose deviceId differs from this value.
     */
    private var deviceId: Int = -1
    private var deviceName: String = ""
    /**
     * Read only in onCreateView to choose landscape or reverse landscape for the hosting activity.
     */
    private var reverseOrientation: Boolean = false
    /** The host's orientation before onCreateView locked it (kept across recreation); onDismiss puts it back. */
    private var previousOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    // CleanPadFull real
    private var cleanPadFull: CleanPadFull? = null

    // Referencia al D-Pad (para el visual feedback)
    private var dpadView: CleanDPadView? = null

    // Referencias a los sticks (para feedback visual)
    private var leftStickView: CleanStickView? = null
    /**
     * Kept so updateStickVisualState and showStickVisualFeedback can recolour or move a stick;
     * both stay null if the matching FrameLayout is absent, and those calls then do nothing.
     */
    private var rightStickView: CleanStickView? = null

    // Datos de mapeo
    private val buttonMappings = mutableMapOf<Int, ButtonMapping>()
    /**
     * buttonMappings is keyed by virtual key code, so each virtual code has exactly one entry. The
     * D-pad list gets four entries, and each stick list gets four (UP, DOWN, LEFT, RIGHT), when
     * their views are set up. The load, save, reset and feedback paths all read these collections.
     */
    private val dpadMappings = mutableListOf<DPadMapping>()
    private val leftStickMappings = mutableListOf<StickMapping>()
    private val rightStickMappings = mutableListOf<StickMapping>()

    // Estados
    private var currentListeningButton: ButtonMapping? = null
    /**
     * At most one of these three is non-null: every startListeningFor* call runs
     * clearAllListeningStates before setting its own, and a successful capture sets it back to
     * null.
     */
    private var currentListeningDpad: DPadMapping? = null
    private var currentListeningStick: StickMapping? = null

    /**
     * Written by both updateInstructions and updateStickMappedStatus; whichever writes last wins,
     * so several methods below set their own message after refreshing the sticks.
     */
    private var instructionsText: TextView? = null

    // Umbral para considerar presionado un trigger analógico
    private val TRIGGER_THRESHOLD = 0.5f

    // Proporciones de ancho para elementos alargados
    private val shoulderWidthRatio = 2.0f
    /**
     * Width-to-height ratios used in setupGamepadViews: an element's height comes from screen
     * width times its dial size, and its width is that height times the ratio. For example, a
     * shoulder button 100 px high becomes 200 px wide.
     */
    private val pillWidthRatio = 1.4f
    private val systemButtonWidthRatio = 1.4f

    /**
     * Dial ids in none of these three sets are laid out square.
     */
    private val shoulderDialIds = setOf("L1", "L2", "R1", "R2")
    private val pillDialIds = setOf("L3", "R3")
    private val systemDialIds = setOf("START", "SELECT")

    // Data classes
    private data class ButtonMapping(
            val view: CleanButtonView,
            val virtualKeyCode: Int,
            var physicalKeyCode: Int? = null,
            var state: MappingState = MappingState.UNMAPPED
    )

    /**
     * ButtonMapping and DPadMapping share one shape. A null physicalKeyCode means unbound. The
     * stored code is the raw key code the device sent, or the L2/R2 code for an analog trigger.
     * state is kept in step with it by every path that assigns a code.
     */
    private data class DPadMapping(
            val direction: CleanDPadView.Direction,
            val virtualKeyCode: Int,
            var physicalKeyCode: Int? = null,
            var state: MappingState = MappingState.UNMAPPED
    )

    /**
     * physicalAxisCode packs both axis and sign: handleStickAxisMappingWithRawAxis stores a
     * negative value when the axis reads the opposite way from the direction's expected sign.
     * virtualAxisCode is the side's default axis (X/Y on the left, Z/RZ on the right).
     */
    private data class StickMapping(
            val side: StickSide,  // LEFT o RIGHT
            val direction: StickDirection,  // UP, DOWN, LEFT, RIGHT
            val virtualAxisCode: Int,
            var physicalAxisCode: Int? = null,
            var state: MappingState = MappingState.UNMAPPED
    )

    /**
     * LISTENING is transient: clearAllListeningStates drops it back to MAPPED or UNMAPPED,
     * depending on whether a physical code is already stored.
     */
    private enum class MappingState {
        UNMAPPED,   // Rojo - sin mapear
        LISTENING,  // Blanco - escuchando entrada
        MAPPED      // Verde - mapeado correctamente
    }

    /**
     * Selects which of the two stick lists and stick views a call works on.
     */
    enum class StickSide {
        LEFT, RIGHT
    }

    enum class StickDirection {
        UP, DOWN, LEFT, RIGHT
    }

    /**
     * Copies the newInstance arguments into fields; without arguments the field defaults remain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            deviceId = it.getInt(ARG_DEVICE_ID, -1)
            deviceName = it.getString(ARG_DEVICE_NAME, "")
            reverseOrientation = it.getBoolean(ARG_REVERSE_ORIENTATION, false)
        }
        previousOrientation = savedInstanceState?.getInt(ARG_PREVIOUS_ORIENTATION) ?: requireActivity().requestedOrientation
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(ARG_PREVIOUS_ORIENTATION, previousOrientation)
    }


    /**
     * Builds the dialog that receives controller input for the whole screen; input capture relies
     * on both the generic-motion override and the key listener set below.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = object : Dialog(requireContext(), R.style.CleanPad_Dialog_FullScreen) {
            override fun onBackPressed() {
                // No hacer nada - el usuario debe usar los botones para salir
            }

            // Stick and trigger motion does not pass through the key listener, so it is
            // intercepted here. Events from other devices, and events handleMotionEvent leaves
            // unconsumed, continue to normal dispatch.
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                // Verificar si el evento es de nuestro dispositivo
                if (event.deviceId == deviceId) {
                    if (handleMotionEvent(event)) {
                        return true
                    }
                }
                return super.dispatchGenericMotionEvent(event)
            }
        }

        // Full-size, transparent, immersive window, so the virtual pad can be placed against the
        // whole display size that setupGamepadViews reads from displayMetrics.
        dialog.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawableResource(android.R.color.transparent)
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }

        // Returning true consumes the key. Gamepad keys from the bound device always reach
        // handleKeyEvent and are consumed whatever it returns. Gamepad keys from any other device
        // are consumed without handling. Non-gamepad keys fall through to the dialog.
        dialog.setOnKeyListener { _, keyCode, event ->
            val isGamepadEvent = (event.source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                    (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            // Generic BUTTON_1..BUTTON_16 count as controller buttons even when the source flags
            // lack the gamepad and joystick bits; handleKeyEvent accepts the same range.
            val isGenericButton = keyCode in KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16
            val isControllerKey = isGamepadEvent || isGenericButton

            // Manejar específicamente el botón DPAD_CENTER
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                // Checked before the device comparison, so a DPAD_CENTER from any device with a
                // positive id never reaches handleKeyEvent or the dialog's default handling.
                if (event.deviceId > 0) {  // Si es de un dispositivo de entrada
                    return@setOnKeyListener true  // Consumir el evento, no hacer nada
                }
            }

            // Manejar otros eventos de gamepad (botones A, B, X, Y, etc.)
            if (isControllerKey && event.deviceId == deviceId) {
                handleKeyEvent(event)
                return@setOnKeyListener true
            }

            isControllerKey
        }

        return dialog
    }

    /**
     * Returns true only when the event completed a capture: a trigger bound to a listening button
     * or D-pad direction, or a stick direction bound. Otherwise it updates visual feedback and
     * stickIsActive, then returns false so the dialog dispatches normally.
     */
    private fun handleMotionEvent(event: MotionEvent): Boolean {
        if (event.deviceId != deviceId) return false

        val isGamepadEvent = (event.source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

        if (!isGamepadEvent) return false

        // --------------------------------------------------------
        // Detección de Triggers (L2/R2)
        // --------------------------------------------------------
        val LEFT_TRIGGER_KEY = KeyEvent.KEYCODE_BUTTON_L2
        // Analog triggers are recorded as the L2/R2 key codes, so a trigger binding is stored
        // exactly like a digital L2/R2 key and is found again by showTriggerVisualFeedback.
        val RIGHT_TRIGGER_KEY = KeyEvent.KEYCODE_BUTTON_R2

        // Detectar L2
        val leftTriggerValue = maxOf(
                event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)
        )

        // The trigger level is the larger of the two axes that can carry it; for example, LTRIGGER
        // 0.0 and BRAKE 0.8 give 0.8, which is above the 0.5 TRIGGER_THRESHOLD. Only the
        // transition from released to pressed is handled.
        val isLeftTriggerPressedNow = leftTriggerValue > TRIGGER_THRESHOLD

        // lastLTriggerPressed becomes true only when handleTriggerPressed bound something. With
        // nothing listening it stays false, so every event while the trigger is held re-enters
        // this branch, the handler returns false, and processing continues to the sticks.
        if (isLeftTriggerPressedNow && !lastLTriggerPressed) {
            Log.d(TAG, "L2 trigger pressed (axis value: $leftTriggerValue)")
            if (handleTriggerPressed(LEFT_TRIGGER_KEY, "L2 Trigger")) {
                lastLTriggerPressed = true
                return true
            }
        } else if (!isLeftTriggerPressedNow && lastLTriggerPressed) {
            // Actualizar estado cuando se suelta
            lastLTriggerPressed = false
        }

        // Detectar R2
        val rightTriggerValue = maxOf(
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)
        )

        // Same rule for R2, using the right-trigger and gas axes.
        val isRightTriggerPressedNow = rightTriggerValue > TRIGGER_THRESHOLD

        if (isRightTriggerPressedNow && !lastRTriggerPressed) {
            Log.d(TAG, "R2 trigger pressed (axis value: $rightTriggerValue)")
            if (handleTriggerPressed(RIGHT_TRIGGER_KEY, "R2 Trigger")) {
                lastRTriggerPressed = true
                return true
            }
        } else if (!isRightTriggerPressedNow && lastRTriggerPressed) {
            lastRTriggerPressed = false
        }

        // Visual feedback
        showTriggerVisualFeedback(LEFT_TRIGGER_KEY, isLeftTriggerPressedNow)
        // Runs on every unconsumed event with the current level, so a green button bound to L2/R2
        // follows the trigger: it is pressed above 0.5 and released at or below it.
        showTriggerVisualFeedback(RIGHT_TRIGGER_KEY, isRightTriggerPressedNow)

        // --------------------------------------------------------
        // Detección de Sticks Analógicos
        // --------------------------------------------------------
        val x = event.getAxisValue(MotionEvent.AXIS_X)
        val y = event.getAxisValue(MotionEvent.AXIS_Y)

        // Mapeo estándar (AXIS_Z, AXIS_RZ)
        val zValue = event.getAxisValue(MotionEvent.AXIS_Z)
        // Both Z/RZ and RX/RY are read, and for each component the one with the larger magnitude
        // is used; for example, Z=0.1 and RX=-0.9 give rx=-0.9. Equal magnitudes go to RX/RY
        // because the comparison is strict.
        val rzValue = event.getAxisValue(MotionEvent.AXIS_RZ)

        // Mapeo alternativo (AXIS_RX, AXIS_RY)
        val rxValue = event.getAxisValue(MotionEvent.AXIS_RX)
        val ryValue = event.getAxisValue(MotionEvent.AXIS_RY)

        // Elegir el mejor eje basado en el valor absoluto máximo
        val rx = if (abs(zValue) > abs(rxValue)) zValue else rxValue
        val ry = if (abs(rzValue) > abs(ryValue)) rzValue else ryValue

        // Intercambiar si es GENÉRICO (los ejes del stick derecho vienen invertidos)
        val rightStickX: Float
        val rightStickY: Float

        // For controllers matched by isGenericController, the two right-stick components are
        // swapped. The swap affects only visual feedback and stickIsActive; the capture search
        // below works on the unswapped axis values.
        if (isGenericController()) {
            rightStickX = ry
            rightStickY = rx
        } else {
            rightStickX = rx
            rightStickY = ry
        }

        // DETECTAR SI CUALQUIER STICK ESTÁ ACTIVO
        val leftStickValueX = abs(x)
        val leftStickValueY = abs(y)
        val rightStickValueX = abs(rightStickX)
        // stickIsActive reflects only the latest motion event: it is true when any component of
        // either stick exceeds 0.3. showVisualFeedbackForKey reads it to hold back D-pad feedback.
        val rightStickValueY = abs(rightStickY)

        // Usar un umbral razonable para determinar si el stick está activo
        stickIsActive = (leftStickValueX > 0.3f || leftStickValueY > 0.3f ||
                rightStickValueX > 0.3f || rightStickValueY > 0.3f)  // Usar 0.3 como umbral

        // Visual feedback para sticks
        showStickVisualFeedback(StickSide.LEFT, x, y)
        // A stick moves on screen only once at least one of its directions is mapped.
        showStickVisualFeedback(StickSide.RIGHT, rightStickX, rightStickY)

        // Si estamos escuchando un mapeo de stick, detectar QUÉ eje se movió
        if (currentListeningStick != null) {
            // Solo registrar si hay movimiento significativo
            val leftMovement = abs(x) > 0.3f || abs(y) > 0.3f
            // This 0.3 check only gates the diagnostic log; the capture itself needs the 0.7
            // threshold below.
            val rightMovement = abs(rightStickX) > 0.3f || abs(rightStickY) > 0.3f

            if (leftMovement || rightMovement) {
                // LOG DETALLADO: Mostrar TODOS los ejes con sus valores
                Log.d(TAG, "Mapping - All axes: " +
                        "X=${String.format("%.2f", x)} " +
                        "Y=${String.format("%.2f", y)} " +
                        "Z=${String.format("%.2f", zValue)} " +
                        "RZ=${String.format("%.2f", rzValue)} " +
                        "RX=${String.format("%.2f", rxValue)} " +
                        "RY=${String.format("%.2f", ryValue)}")
            }

            // Crear un mapa de todos los valores de los ejes
            val axisValues = mapOf(
                    MotionEvent.AXIS_X to x,
                    MotionEvent.AXIS_Y to y,
                    MotionEvent.AXIS_Z to zValue,
                    MotionEvent.AXIS_RZ to rzValue,
                    MotionEvent.AXIS_RX to rxValue,
                    MotionEvent.AXIS_RY to ryValue
            )

            // Encontrar la entrada (axisCode, valueFloat) con el valor absoluto más alto
            val movedAxisEntry = axisValues.maxByOrNull { abs(it.value) }

            // Si se encontró un eje movido significativamente
            if (movedAxisEntry != null && abs(movedAxisEntry.value) > 0.7f) {
                // The strongest of the six axes wins, whichever physical stick it comes from, and
                // it must exceed 0.7 so small drift cannot bind. For example, X=0.2 and Y=-0.85
                // with the rest near zero picks AXIS_Y with raw value -0.85, which a listening UP
                // records uninverted.
                val mappedAxisCode = movedAxisEntry.key
                // Valor original del eje, con signo
                val rawValue = movedAxisEntry.value

                // The side passed is the listening entry's own, so the binding always goes to the
                // direction the user selected, whichever physical stick produced the axis.
                if (handleStickAxisMappingWithRawAxis(currentListeningStick!!.side, mappedAxisCode, rawValue)) {
                    return true
                }
            }
        }

        return false // El evento no fue consumido o no se pudo mapear.
    }

    /**
     * Muestra feedback visual para triggers cuando son presionados durante el mapeo
     */
    private fun showTriggerVisualFeedback(triggerKeyCode: Int, isPressed: Boolean) {
        // Buscar el botón que corresponde a este trigger
        val buttonEntry = buttonMappings.entries.firstOrNull {
            // Only a MAPPED button whose stored code equals the trigger's L2/R2 code is animated,
            // and only the first such entry in insertion order.
            it.value.physicalKeyCode == triggerKeyCode && it.value.state == MappingState.MAPPED
        }

        if (buttonEntry != null) {
            buttonEntry.value.view.apply {
                if (isPressed) {
                    simulatePress()
                } else {
                    simulateRelease()
                }
            }
        }
    }

    /**
     * Muestra feedback visual para sticks durante movimiento
     */
    private fun showStickVisualFeedback(side: StickSide, x: Float, y: Float) {
        // Receives the values after the generic swap; a stick with no mapped direction keeps its
        // resting position.
        val stickMappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }

        val stickView = when (side) {
            StickSide.LEFT -> leftStickView
            StickSide.RIGHT -> rightStickView
        }
        stickView?.let {
            // Solo simular si algún aspecto del stick está mapeado
            val hasMappedAxis = stickMappings.any { it.state == MappingState.MAPPED }
            if (hasMappedAxis) {
                // Mover visualmente el stick a la posición real
                it.simulatePosition(x, y)
            }
        }
    }

    private fun handleStickAxisPressed(side: StickSide, direction: StickDirection, axisCode: Int): Boolean {
        return false
    }

    /**
     * Versión que recibe el valor raw del eje
     */
    private fun handleStickAxisMappingWithRawAxis(side: StickSide, axisCode: Int, rawAxisValue: Float): Boolean {
        // Records the listening direction first. Then it fills the unmapped opposite direction
        // with the same axis and the other sign. Finally it fills unmapped perpendicular
        // directions with the side's default axis. Returns false only when nothing is listening or
        // the sides differ.
        val mapping = currentListeningStick ?: return false

        if (mapping.side != side) return false

        val stickMappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }

        // Guardar el mapeo para este aspecto específico
        // Calcular inversión basándose en el valor real del stick
        // Si es UP y el valor es negativo → no invertir
        // Si es UP y el valor es positivo → invertir
        // Si es DOWN y el valor es positivo → no invertir
        // Si es DOWN y el valor es negativo → invertir
        // Si es LEFT y el valor es negativo → no invertir
        // Si es LEFT y el valor es positivo → invertir
        // Si es RIGHT y el valor es positivo → no invertir
        // Si es RIGHT y el valor es negativo → invertir
        val isInverted = when (mapping.direction) {
            // UP and LEFT are expected to read negative, DOWN and RIGHT positive. A reading of
            // exactly 0 would count as inverted for DOWN/RIGHT but not for UP/LEFT, although the
            // 0.7 threshold in handleMotionEvent keeps zero from arriving.
            StickDirection.UP -> rawAxisValue > 0  // UP es negativo, si es positivo invertir
            StickDirection.DOWN -> rawAxisValue <= 0  // DOWN es positivo, si no lo es invertir
            StickDirection.LEFT -> rawAxisValue > 0  // LEFT es negativo, si es positivo invertir
            StickDirection.RIGHT -> rawAxisValue <= 0  // RIGHT es positivo, si no lo es invertir
        }

        // Guardar con signo negativo si está invertido
        mapping.physicalAxisCode = if (isInverted) -axisCode else axisCode
        // Example: listening for LEFT UP while the chosen axis is AXIS_Y at +0.9 gives isInverted
        // true, so UP is stored as -AXIS_Y and, below, DOWN as -AXIS_Y too.
        mapping.state = MappingState.MAPPED

        Log.d(TAG, "Mapped $side ${mapping.direction}: axis=$axisCode, value=${String.format("%.2f", rawAxisValue)}, inverted=$isInverted")

        // Después de mapear un aspecto, mapear automáticamente el aspecto opuesto con el mismo eje
        val oppositeDirection = when (mapping.direction) {
            StickDirection.UP -> StickDirection.DOWN
            StickDirection.DOWN -> StickDirection.UP
            StickDirection.LEFT -> StickDirection.RIGHT
            StickDirection.RIGHT -> StickDirection.LEFT
        }

        // Buscar el mapping opuesto que aún no esté mapeado
        val oppositeMapping = stickMappings.find {
            it.direction == oppositeDirection && it.state != MappingState.MAPPED
        }

        // The opposite direction gets the same axis with the same sign, since one axis read
        // inverted is inverted both ways. An opposite that is already MAPPED, even to a different
        // axis, is left alone.
        if (oppositeMapping != null) {
            oppositeMapping.physicalAxisCode = if (isInverted) -axisCode else axisCode
            oppositeMapping.state = MappingState.MAPPED

            Log.d(TAG, "Auto-mapped opposite $side ${oppositeDirection}: axis=$axisCode, inverted=$isInverted")
        }

        // También mapear los aspectos perpendiculares si no están mapeados
        // Por ejemplo, si mapeamos UP/DOWN, también mapear LEFT/RIGHT
        val isVerticalAxis = (mapping.direction == StickDirection.UP || mapping.direction == StickDirection.DOWN)
        // The perpendicular default is the side's standard axis (X or Y on the left, Z or RZ on
        // the right) and is stored unsigned, that is, not inverted; a later capture on that
        // direction replaces it.
        val oppositeAxisCode = if (isVerticalAxis) {
            if (side == StickSide.LEFT) MotionEvent.AXIS_X else MotionEvent.AXIS_Z  // El eje horizontal
        } else {
            if (side == StickSide.LEFT) MotionEvent.AXIS_Y else MotionEvent.AXIS_RZ  // El eje vertical
        }

        // Buscar mappings de aspectos perpendiculares que no estén mapeados
        for (perpendicularMapping in stickMappings) {
            // Only unmapped entries are touched, so this loop never overwrites a direction the
            // user bound. It runs after the opposite step, which has already marked the same-axis
            // partner.
            if (perpendicularMapping.state == MappingState.MAPPED) continue

            // Determinar si este mapping es para un eje perpendicular
            val perpendicularMappingIsVertical = (perpendicularMapping.direction == StickDirection.UP ||
                    perpendicularMapping.direction == StickDirection.DOWN)
            val mappingIsPerpendicular = (perpendicularMappingIsVertical != isVerticalAxis)

            if (mappingIsPerpendicular) {
                // Mapear automáticamente al eje por defecto del lado
                perpendicularMapping.physicalAxisCode = oppositeAxisCode
                perpendicularMapping.state = MappingState.MAPPED

                Log.d(TAG, "Auto-mapped perpendicular $side ${perpendicularMapping.direction}: axis=${perpendicularMapping.physicalAxisCode}")
            }
        }

        // Clearing the pointer ends capture, so further stick motion only drives feedback. The
        // instruction text is set after updateStickVisualState because that call can overwrite it
        // with the L/R status line.
        currentListeningStick = null
        updateStickVisualState(side)

        val sideName = getSideName(side)
        val directionName = getDirectionName(mapping.direction)
        val secondName = getDirectionName(oppositeDirection)
        val invertedSuffix = ""
        val message = getString(R.string.mapping_stick_mapped,
                sideName, directionName, secondName, invertedSuffix)
        updateInstructions(message)

        return true
    }

    /**
     * Localized side label used in the stick listening and mapped messages.
     */
    private fun getSideName(side: StickSide): String {
        return when (side) {
            StickSide.LEFT -> getString(R.string.side_left)
            StickSide.RIGHT -> getString(R.string.side_right)
        }
    }

    private fun getDirectionName(direction: StickDirection): String {
        return when (direction) {
            StickDirection.UP -> getString(R.string.direction_up)
            StickDirection.DOWN -> getString(R.string.direction_down)
            StickDirection.LEFT -> getString(R.string.direction_left)
            StickDirection.RIGHT -> getString(R.string.direction_right)
        }
    }

    /**
     * Binds a trigger press to whatever is listening, checking the button first and then the
     * D-pad. A listening stick direction is not handled here, so a trigger pressed while a stick
     * listens returns false and the motion event continues to the stick logic.
     */
    private fun handleTriggerPressed(triggerKeyCode: Int, triggerName: String): Boolean {

        // Si estamos escuchando para un botón
        val button = currentListeningButton
        if (button != null) {
            button.physicalKeyCode = triggerKeyCode
            button.state = MappingState.MAPPED
            updateButtonVisualState(button)
            currentListeningButton = null

            val buttonName = getButtonName(button.virtualKeyCode)
            // The message names the virtual button through getButtonName and the trigger through
            // the label the caller passed.
            val message = getString(R.string.mapping_button_mapped_to_trigger, buttonName, triggerName)
            updateInstructions(message)

            Log.d(TAG, "Mapped ${button.virtualKeyCode} -> $triggerKeyCode (trigger)")
            return true
        }

        // Si estamos escuchando para un D-Pad
        val dpad = currentListeningDpad
        if (dpad != null) {
            dpad.physicalKeyCode = triggerKeyCode
            dpad.state = MappingState.MAPPED
            currentListeningDpad = null
            updateDPadVisualState()

            // D-pad messages show the raw enum name (UP, DOWN, ...), not a localized string.
            val message = getString(R.string.mapping_dpad_mapped_to_trigger, dpad.direction.name, triggerName)
            updateInstructions(message)

            Log.d(TAG, "Mapped D-Pad ${dpad.direction.name} -> $triggerKeyCode (trigger)")
            return true
        }

        return false
    }

    /**
     * Restores the element that was listening to MAPPED if it already had a physical code, so
     * re-tapping a bound element and then abandoning it keeps the old binding; only then are the
     * pointers cleared. The D-pad and both sticks are always redrawn, so updateStickMappedStatus
     * may rewrite the instructions here.
     */
    private fun clearAllListeningStates() {
        // Botones
        if (currentListeningButton != null) {
            val button = currentListeningButton!!
            // Restaurar estado anterior (podría ser UNMAPPED o MAPPED)
            button.state = if (button.physicalKeyCode != null) {
                MappingState.MAPPED
            } else {
                MappingState.UNMAPPED
            }
            updateButtonVisualState(button)
        }
        currentListeningButton = null

        // D-Pad
        if (currentListeningDpad != null) {
            val dpad = currentListeningDpad!!
            dpad.state = if (dpad.physicalKeyCode != null) {
                MappingState.MAPPED
            } else {
                MappingState.UNMAPPED
            }
        }
        currentListeningDpad = null
        updateDPadVisualState()

        // Sticks
        if (currentListeningStick != null) {
            val stick = currentListeningStick!!
            stick.state = if (stick.physicalAxisCode != null) {
                MappingState.MAPPED
            } else {
                MappingState.UNMAPPED
            }
        }
        currentListeningStick = null

        // Actualizar visual de ambos sticks
        updateStickVisualState(StickSide.LEFT)
        updateStickVisualState(StickSide.RIGHT)
    }

    /**
     * Forces landscape or reverse landscape on the hosting activity before inflating; the previous
     * orientation is restored when the dialog is dismissed.
     * setupGamepadViews must create the mapping entries before loadExistingMappings runs, because
     * loading only fills entries that already exist and skips stored keys that have no entry.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireActivity().requestedOrientation = if (reverseOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        val view = inflater.inflate(R.layout.fragment_gamepad_mapping, container, false)
        // setupUI runs first so instructionsText exists before any status text is written during
        // loading.
        setupUI(view)
        setupGamepadViews(view) // Esto creará sus propios botones
        loadExistingMappings()
        return view
    }

    /**
     * Wires the three action buttons; Cancel dismisses without writing, so in-memory changes made
     * in this session are lost.
     */
    private fun setupUI(view: View) {
        view.findViewById<TextView>(R.id.mapping_device_name)?.text = deviceName
        instructionsText = view.findViewById<TextView>(R.id.mapping_instructions)

        view.findViewById<Button>(R.id.btn_reset)?.setOnClickListener {
            resetAllMappings()
        }

        view.findViewById<Button>(R.id.btn_cancel)?.setOnClickListener {
            dismiss()
        }

        // Save writes before dismissing; dismissing then triggers onDismiss, which releases the
        // pad.
        view.findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            saveMappings()
        }


    }

    /**
     * Creates one CleanPadFull and moves its views into the placeholder frames, registering one
     * mapping entry per virtual control. Sizing and positioning of the frames are posted and
     * happen after this method returns. The pad's own input callback is left empty, because input
     * here comes through the dialog's event hooks.
     */
    private fun setupGamepadViews(rootView: View) {
        // Crear CleanPadFull real
        cleanPadFull = CleanPadFull(requireContext()) { _, _, _, _ -> /* No usado */ }

        val dialConfigProvider = CleanPadDialConfigProvider()

        // Configurar cada elemento del gamepad con SU TAMAÑO CORRECTO
        val dialIds = mapOf(
                R.id.main_dials to "MAIN_DIALS",
                R.id.cross to "CROSS",
                R.id.left_stick to "LEFT_JOYSTICK",
                R.id.right_stick to "RIGHT_JOYSTICK",
                R.id.l1 to "L1",
                R.id.l2 to "L2",
                R.id.l3 to "L3",
                R.id.r1 to "R1",
                R.id.r2 to "R2",
                R.id.r3 to "R3",
                R.id.start to "START",
                R.id.select to "SELECT"
        )

        // Deferred with post so sizing runs once the view is attached; sizes use display width,
        // and positions use display width and height.
        rootView.post {
            val screenWidth = resources.displayMetrics.widthPixels.toFloat()
            val screenHeight = resources.displayMetrics.heightPixels.toFloat()

            for ((viewId, dialId) in dialIds) {
                val layout = rootView.findViewById<FrameLayout>(viewId) ?: continue
                val dialConfig = dialConfigProvider.getDialConfig(dialId)

                val layoutWidth: Int
                val layoutHeight: Int
                // defaultSize is a fraction of screen width. It sets both sides of square elements
                // and the height of elongated ones; for example, 2000 px and 0.06 give a 120 px
                // square, or a 120×240 px shoulder button.
                val visualSizeFraction = dialConfig.defaultSize

                // ESCALADO VISUAL PARA ELEMENTOS ALARGADOS
                if (dialId in shoulderDialIds) {
                    // Hombros: más anchos que altos
                    layoutHeight = (screenWidth * visualSizeFraction).toInt()
                    layoutWidth = (layoutHeight * shoulderWidthRatio).toInt()
                } else if (dialId in pillDialIds) {
                    // L3/R3: ligeramente más anchos que altos
                    layoutHeight = (screenWidth * visualSizeFraction).toInt()
                    layoutWidth = (layoutHeight * pillWidthRatio).toInt()
                } else if (dialId in systemDialIds) {
                    // Start/Select: ligeramente más anchos que altos
                    layoutHeight = (screenWidth * visualSizeFraction).toInt()
                    layoutWidth = (layoutHeight * systemButtonWidthRatio).toInt()
                } else {
                    // Elementos normales: cuadrados
                    val size = (screenWidth * visualSizeFraction).toInt()
                    layoutWidth = size
                    layoutHeight = size
                }

                // The params object is changed in place and assigned back, so the frame requests a
                // new layout with the new size.
                val layoutParams = layout.layoutParams
                layoutParams.width = layoutWidth
                layoutParams.height = layoutHeight
                layout.layoutParams = layoutParams

                // Read back from the params so positioning uses the size just assigned, not the
                // frame's previous measured size.
                val viewWidthPx = layoutParams.width.toFloat()
                val viewHeightPx = layoutParams.height.toFloat()

                // CALCULAR POSICIÓN ORIGINAL para cada elemento
                // Calcular offset para joystick izquierdo (relativo a la cruceta)
                var xOffsetFraction = 0f
                if (dialId == "LEFT_JOYSTICK") {
                    val crossConfig = dialConfigProvider.getDialConfig("CROSS")
                    val crossLeftMarginPx = crossConfig.defaultLeftMargin * screenWidth
                    val crossSizePx = crossConfig.defaultSize * screenWidth
                    // xOffsetFraction holds pixels here: for LEFT_JOYSTICK it is the cross's
                    // centre measured from the left edge. For example, margin 0.05 and size 0.2 on
                    // 2000 px give 100 + 200 = 300 px, added to the stick's own left margin.
                    xOffsetFraction = crossLeftMarginPx + (crossSizePx / 2f)
                }
                // Calcular offset para joystick derecho
                if (dialId == "RIGHT_JOYSTICK") {
                    val buttonsConfig = dialConfigProvider.getDialConfig("MAIN_DIALS")
                    val buttonsRightMarginPx = buttonsConfig.defaultRightMargin * screenWidth
                    val buttonsSizePx = buttonsConfig.defaultSize * screenWidth
                    // Measured the same way from the right edge, using the main buttons' right
                    // margin and half their size. It is subtracted only when RIGHT_JOYSTICK's
                    // config is right-sided; the left branch adds it instead.
                    xOffsetFraction = buttonsRightMarginPx + (buttonsSizePx / 2f)
                }

                val centerXPx: Float
                val centerYPx: Float

                // Both formulas set layout.x so that the frame's centre lands on the margin point:
                // left side x = margin + offset - width/2, right side x = screenWidth - offset -
                // margin - width/2. For example, 2000 px, right margin 0.05 and width 240 give
                // 2000 - 0 - 100 - 120 = 1780.
                if (dialConfig.isRightSide) {
                    val marginPx = dialConfig.defaultRightMargin * screenWidth
                    centerXPx = screenWidth - xOffsetFraction - marginPx - (viewWidthPx / 2f)
                } else {
                    val marginPx = dialConfig.defaultLeftMargin * screenWidth
                    centerXPx = marginPx - (viewWidthPx / 2f) + xOffsetFraction
                }

                val marginBottomPx = dialConfig.defaultBottomMargin * screenHeight
                // The vertical centre sits defaultBottomMargin times screen height above the
                // bottom edge; for example, 1000 px, 0.2 and 120 px tall give y = 1000 - 200 - 60
                // = 740.
                centerYPx = screenHeight - marginBottomPx - (viewHeightPx / 2f)

                layout.x = centerXPx
                layout.y = centerYPx
                // Each frame becomes visible only after it has been sized and placed.
                layout.visibility = View.VISIBLE
            }
        }

        // Reemplazar vistas del layout con las CleanPadFull reales
        cleanPadFull?.let { pad ->
            // Main dials (botones A, B, X, Y)
            rootView.findViewById<FrameLayout>(R.id.main_dials)?.let { frame ->
                val dialsContainer = FrameLayout(requireContext())
                // Fills the main-dials frame; the container is attached at once and receives the
                // four face buttons later in the posted block.
                dialsContainer.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                )
                // The face buttons are arranged in a diamond once the frame has a width. If the
                // width is still 0 or less, none are added, though their mapping entries below are
                // still registered.
                frame.post {
                    val frameSize = frame.width
                    if (frameSize <= 0) return@post
                    // For a 300 px frame: button 105, spacing 78, centre 150, half button 52 by
                    // integer division. A lands at (98, 176) below the centre, B at (176, 98) to
                    // the right, X at (20, 98) to the left and Y at (98, 20) above.
                    val buttonSize = (frameSize * 0.35f).toInt()
                    val spacing = (frameSize * 0.26f).toInt()
                    val centerX = frameSize / 2
                    val centerY = frameSize / 2

                    val aLeft = centerX - buttonSize / 2
                    val aTop = centerY + spacing - buttonSize / 2
                    val bLeft = centerX + spacing - buttonSize / 2
                    val bTop = centerY - buttonSize / 2
                    val xLeft = centerX - spacing - buttonSize / 2
                    val xTop = bTop
                    val yLeft = centerX - buttonSize / 2
                    val yTop = centerY - spacing - buttonSize / 2

                    pad.buttonA.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                        leftMargin = aLeft
                        topMargin = aTop
                    }
                    dialsContainer.addView(pad.buttonA)

                    pad.buttonB.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                        leftMargin = bLeft
                        topMargin = bTop
                    }
                    dialsContainer.addView(pad.buttonB)

                    pad.buttonX.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                        leftMargin = xLeft
                        topMargin = xTop
                    }
                    dialsContainer.addView(pad.buttonX)

                    pad.buttonY.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                        leftMargin = yLeft
                        topMargin = yTop
                    }
                    dialsContainer.addView(pad.buttonY)
                }
                frame.addView(dialsContainer)

                // Configurar mapeo para botones principales
                setupButtonMapping(pad.buttonA, KeyEvent.KEYCODE_BUTTON_A)
                // Each face button is registered under the standard BUTTON_A..Y code, which is
                // also its key in the saved JSON.
                setupButtonMapping(pad.buttonB, KeyEvent.KEYCODE_BUTTON_B)
                setupButtonMapping(pad.buttonX, KeyEvent.KEYCODE_BUTTON_X)
                setupButtonMapping(pad.buttonY, KeyEvent.KEYCODE_BUTTON_Y)
            }

            // D-Pad
            rootView.findViewById<FrameLayout>(R.id.cross)?.let { frame ->
                frame.addView(pad.dpad)
                // dpadView must be set before updateDPadVisualState, which does nothing while it
                // is null.
                dpadView = pad.dpad
                setupDPadMapping(pad.dpad)
                updateDPadVisualState()
            }

            // Joysticks
            rootView.findViewById<FrameLayout>(R.id.left_stick)?.let { frame ->
                frame.addView(pad.leftStick)
                // Stored before setupStickMapping, whose final updateStickVisualState needs the
                // view in order to colour it.
                leftStickView = pad.leftStick
                setupStickMapping(pad.leftStick, StickSide.LEFT)
            }

            rootView.findViewById<FrameLayout>(R.id.right_stick)?.let { frame ->
                frame.addView(pad.rightStick)
                rightStickView = pad.rightStick
                setupStickMapping(pad.rightStick, StickSide.RIGHT)
            }

            // Hombros
            rootView.findViewById<FrameLayout>(R.id.l1)?.let { frame ->
                frame.addView(pad.buttonL1)
                setupButtonMapping(pad.buttonL1, KeyEvent.KEYCODE_BUTTON_L1)
            }

            rootView.findViewById<FrameLayout>(R.id.l2)?.let { frame ->
                frame.addView(pad.buttonL2)
                setupButtonMapping(pad.buttonL2, KeyEvent.KEYCODE_BUTTON_L2)
            }

            rootView.findViewById<FrameLayout>(R.id.r1)?.let { frame ->
                frame.addView(pad.buttonR1)
                setupButtonMapping(pad.buttonR1, KeyEvent.KEYCODE_BUTTON_R1)
            }

            rootView.findViewById<FrameLayout>(R.id.r2)?.let { frame ->
                frame.addView(pad.buttonR2)
                setupButtonMapping(pad.buttonR2, KeyEvent.KEYCODE_BUTTON_R2)
            }

            // L3/R3
            rootView.findViewById<FrameLayout>(R.id.l3)?.let { frame ->
                frame.addView(pad.buttonL3)
                // L3/R3 are registered under the THUMBL/THUMBR codes, which getButtonName labels
                // L3 and R3.
                setupButtonMapping(pad.buttonL3, KeyEvent.KEYCODE_BUTTON_THUMBL)
            }

            rootView.findViewById<FrameLayout>(R.id.r3)?.let { frame ->
                frame.addView(pad.buttonR3)
                setupButtonMapping(pad.buttonR3, KeyEvent.KEYCODE_BUTTON_THUMBR)
            }

            // Start/Select
            rootView.findViewById<FrameLayout>(R.id.start)?.let { frame ->
                frame.addView(pad.buttonStart)
                setupButtonMapping(pad.buttonStart, KeyEvent.KEYCODE_BUTTON_START)
            }

            rootView.findViewById<FrameLayout>(R.id.select)?.let { frame ->
                frame.addView(pad.buttonSelect)
                setupButtonMapping(pad.buttonSelect, KeyEvent.KEYCODE_BUTTON_SELECT)
            }
        }

        // Ocultar controles de edición no deseados
        rootView.findViewById<View>(R.id.save_edit)?.visibility = View.GONE
        // These controls from the inflated layout play no part in mapping and are hidden; any that
        // are missing are skipped by the null-checked calls.
        rootView.findViewById<View>(R.id.pad_size_container)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.pad_opacity_container)?.visibility = View.GONE
        rootView.findViewById<View>(R.id.restore_to_default)?.visibility = View.GONE
    }

    // ===== CONFIGURACIÓN DE MAPEOS =====

    private fun setupButtonMapping(button: CleanButtonView, virtualKeyCode: Int) {
        // Registering a second view under the same virtual code replaces the earlier entry, so
        // each code must be used once. Tapping the view starts listening for it; the release
        // callback is cleared, so lifting the finger neither ends nor changes the capture.
        val mapping = ButtonMapping(button, virtualKeyCode)
        buttonMappings[virtualKeyCode] = mapping

        // IMPORTANTE: Los botones deben estar habilitados para recibir eventos
        button.isEnabled = true

        // Configurar TOUCH LISTENERS para detectar clics en nuestros propios botones
        button.setOnButtonPressed {
            startListeningForButton(mapping)
        }

        // Al soltar no se hace nada durante el mapeo
        button.setOnButtonReleased(null)

        // Paints the initial red state; loadExistingMappings later repaints bound entries green.
        updateButtonVisualState(mapping)
    }

    private fun setupDPadMapping(dpad: CleanDPadView) {
        // Diagonals are disabled so every touch resolves to one of the four directions that have
        // entries.
        dpad.enableDiagonals = false

        // Crear mapeos para cada dirección
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.UP, KeyEvent.KEYCODE_DPAD_UP))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.LEFT, KeyEvent.KEYCODE_DPAD_LEFT))
        dpadMappings.add(DPadMapping(CleanDPadView.Direction.RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT))

        // Touching a direction starts listening for it. NONE is ignored so the listening state
        // survives when the finger lifts.
        dpad.onDirectionChanged = { direction ->
            when (direction) {
                CleanDPadView.Direction.UP,
                CleanDPadView.Direction.DOWN,
                CleanDPadView.Direction.LEFT,
                CleanDPadView.Direction.RIGHT -> {
                    // Al tocar una dirección, empezar a escuchar su mapeo
                    dpadMappings.find { it.direction == direction }?.let { mapping ->
                        startListeningForDPad(mapping)
                    }
                }
                else -> {
                    // NONE - no hacer nada
                }
            }
        }
    }

    /**
     * Creates the four direction entries for one side, each carrying the side's default axis, and
     * lets a drag on the on-screen stick choose which direction to listen for.
     */
    private fun setupStickMapping(stick: CleanStickView, side: StickSide) {
        val mappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }

        // Definir ejes según el lado
        val (xAxis, yAxis) = when (side) {
            StickSide.LEFT -> Pair(MotionEvent.AXIS_X, MotionEvent.AXIS_Y)
            StickSide.RIGHT -> Pair(MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ)
        }

        // Crear mapeos para cada dirección
        mappings.add(StickMapping(side, StickDirection.UP, yAxis))
        mappings.add(StickMapping(side, StickDirection.DOWN, yAxis))
        mappings.add(StickMapping(side, StickDirection.LEFT, xAxis))
        mappings.add(StickMapping(side, StickDirection.RIGHT, xAxis))

        // Vertical is checked before horizontal, so a diagonal drag such as (0.6, -0.7) selects
        // UP; positions within ±0.5 on both axes select nothing. Each qualifying state change
        // calls startListeningForStick again, which clears and restarts listening.
        stick.onStateChanged = { state ->
            // Determinar la dirección del stick
            val direction = when {
                state.y < -0.5f -> StickDirection.UP
                state.y > 0.5f -> StickDirection.DOWN
                state.x < -0.5f -> StickDirection.LEFT
                state.x > 0.5f -> StickDirection.RIGHT
                else -> null
            }

            direction?.let { dir ->
                mappings.find { it.direction == dir }?.let { mapping ->
                    startListeningForStick(mapping)
                }
            }
        }

        updateStickVisualState(side)
    }

    // ===== INICIO DE ESCUCHA Y ACTUALIZACIÓN VISUAL =====

    private fun startListeningForStick(mapping: StickMapping) {

        // Clearing first keeps a single element listening and restores whatever was listening
        // before.
        clearAllListeningStates()

        currentListeningStick = mapping
        mapping.state = MappingState.LISTENING
        // updateStickVisualState may write the L/R status into instructionsText, so the listening
        // prompt is set afterwards to stay visible.
        updateStickVisualState(mapping.side)

        val sideName = getSideName(mapping.side)
        val dirName = getDirectionName(mapping.direction)
        val message = getString(R.string.mapping_stick_listening,
                sideName, dirName)
        updateInstructions(message)

        Log.d(TAG, "Listening for stick: ${mapping.side} ${mapping.direction}")
    }

    // Actualiza el estado visual de un joystick basándose en todos sus aspectos
    private fun updateStickVisualState(side: StickSide) {
        // Priority is listening over complete, and complete over partial. For example, three
        // mapped with one listening shows white; three mapped with none listening shows yellow.
        val mappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }

        val stickView = when (side) {
            StickSide.LEFT -> leftStickView
            StickSide.RIGHT -> rightStickView
        }

        stickView?.let { view ->
            // Contar cuántos aspectos están mapeados
            val mappedCount = mappings.count { it.state == MappingState.MAPPED }
            // The count of 4 relies on each side holding exactly the four entries created by
            // setupStickMapping.
            val allMapped = mappedCount == 4  // UP, DOWN, LEFT, RIGHT
            val someMapped = mappedCount > 0

            // Verificar si alguno está en listening
            val isListening = mappings.any { it.state == MappingState.LISTENING }

            if (isListening) {
                // LISTENING (algún aspecto está escuchando entrada)
                view.strokeColor = COLOR_LISTENING  // Blanco
                // Knob fills are faint (alpha 50) tints of the matching stroke colour.
                view.knobFillColor = Color.argb(50, 255, 255, 255)
                view.setAlpha(1.0f)
            } else if (allMapped) {
                // MAPPED completo (todos los 4 aspectos mapeados)
                view.strokeColor = COLOR_MAPPED      // Verde
                view.knobFillColor = Color.argb(50, 80, 255, 120)
                view.setAlpha(1.0f)
            } else if (someMapped) {
                // Parcialmente mapeado (algunos aspectos mapeados)
                view.strokeColor = COLOR_PARTIAL     // Amarillo
                view.knobFillColor = Color.argb(50, 255, 200, 50)
                view.setAlpha(1.0f)
            } else {
                // UNMAPPED (ningún aspecto mapeado)
                view.strokeColor = COLOR_UNMAPPED    // Rojo
                view.knobFillColor = Color.argb(50, 255, 100, 100)
                // Only a fully unmapped stick is dimmed.
                view.setAlpha(0.8f)
            }
        }

        // Actualizar el mensaje de instrucciones si es necesario
        updateStickMappedStatus()
    }

    // Verifica si un stick está completamente mapeado
    private fun isStickFullyMapped(side: StickSide): Boolean {
        // On an empty list (the stick view was never set up), all returns true;
        // updateStickMappedStatus uses the result only when the count is above zero.
        val mappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }
        // Todos los aspectos están mapeados
        return mappings.all { it.state == MappingState.MAPPED }
    }

    // Obtiene estadísticas de un stick
    private fun getStickMappedCount(side: StickSide): Int {
        val mappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }
        return mappings.count { it.state == MappingState.MAPPED }
    }

    // Obtiene qué aspectos NO están mapeados
    private fun getUnmappedDirections(side: StickSide): List<StickDirection> {
        val mappings = when (side) {
            StickSide.LEFT -> leftStickMappings
            StickSide.RIGHT -> rightStickMappings
        }
        return mappings.filter { it.state != MappingState.MAPPED }
            .map { it.direction }
    }

    // Actualiza el estado de los sticks para la UI
    private fun updateStickMappedStatus() {
        // Builds text such as "L: 2/4 | <right-stick-mapped text>" and replaces the instructions
        // with it. When neither stick has a mapped direction, the text is left untouched. Every
        // updateStickVisualState ends here, so callers that want their own message must write it
        // afterwards.
        val leftMappedCount = getStickMappedCount(StickSide.LEFT)
        val rightMappedCount = getStickMappedCount(StickSide.RIGHT)
        val leftFullyMapped = isStickFullyMapped(StickSide.LEFT)
        val rightFullyMapped = isStickFullyMapped(StickSide.RIGHT)

        // Construir mensajes granulares
        val messages = mutableListOf<String>()

        if (leftMappedCount > 0) {
            val leftMessage = if (leftFullyMapped) {
                getString(R.string.mapping_left_stick_mapped)
            } else {
                "L: $leftMappedCount/4"
            }
            messages.add(leftMessage)
        }

        if (rightMappedCount > 0) {
            val rightMessage = if (rightFullyMapped) {
                getString(R.string.mapping_right_stick_mapped)
            } else {
                "R: $rightMappedCount/4"
            }
            messages.add(rightMessage)
        }

        // Actualizar texto de instrucciones si tenemos mensajes
        if (messages.isNotEmpty()) {
            instructionsText?.text = messages.joinToString(" | ")
        }
    }

    /**
     * Entry point for a tap on a virtual button. The next gamepad key from the device
     * (handleKeyEvent), or the next trigger crossing (handleTriggerPressed), completes the
     * capture.
     */
    private fun startListeningForButton(mapping: ButtonMapping) {

        clearAllListeningStates()

        currentListeningButton = mapping
        mapping.state = MappingState.LISTENING
        updateButtonVisualState(mapping)

        val buttonName = getButtonName(mapping.virtualKeyCode)
        // Written after clearAllListeningStates, which may have replaced the text with the stick
        // status.
        val message = getString(R.string.mapping_press_button_for, buttonName)
        updateInstructions(message)

        Log.d(TAG, "Listening for button: ${mapping.virtualKeyCode}")
    }

    /**
     * The D-pad counterpart: completed by the next device key, or by an analog trigger crossing,
     * routed through handleTriggerPressed.
     */
    private fun startListeningForDPad(mapping: DPadMapping) {

        clearAllListeningStates()

        currentListeningDpad = mapping
        mapping.state = MappingState.LISTENING
        updateDPadVisualState()

        val message = getString(R.string.mapping_press_dpad,
                mapping.direction.name)
        updateInstructions(message)

        Log.d(TAG, "Listening for D-Pad: ${mapping.direction.name}")
    }

    /**
     * Stroke, text and icon all take the state colour; only unmapped buttons are dimmed to 0.8
     * alpha.
     */
    private fun updateButtonVisualState(mapping: ButtonMapping) {
        when (mapping.state) {
            MappingState.UNMAPPED -> {
                mapping.view.setStrokeColor(COLOR_UNMAPPED)
                mapping.view.setTextColor(COLOR_UNMAPPED)
                mapping.view.setIconTint(COLOR_UNMAPPED)
                mapping.view.setAlpha(0.8f)
            }
            MappingState.LISTENING -> {
                mapping.view.setStrokeColor(COLOR_LISTENING)
                mapping.view.setTextColor(COLOR_LISTENING)
                mapping.view.setIconTint(COLOR_LISTENING)
                mapping.view.setAlpha(1.0f)
            }
            MappingState.MAPPED -> {
                mapping.view.setStrokeColor(COLOR_MAPPED)
                mapping.view.setTextColor(COLOR_MAPPED)
                mapping.view.setIconTint(COLOR_MAPPED)
                mapping.view.setAlpha(1.0f)
            }
        }
    }

    /**
     * Colours each direction arm from its own entry's state. The whole pad drops to 0.9 alpha
     * until all four directions are mapped; with no entries, all is true and it stays at 1.0.
     */
    private fun updateDPadVisualState() {
        dpadView?.let { dpad ->
            for (mapping in dpadMappings) {
                // Solo las cuatro direcciones básicas tienen color propio
                val cleanDPadDirection = when (mapping.direction) {
                    CleanDPadView.Direction.UP -> CleanDPadView.Direction.UP
                    CleanDPadView.Direction.DOWN -> CleanDPadView.Direction.DOWN
                    CleanDPadView.Direction.LEFT -> CleanDPadView.Direction.LEFT
                    CleanDPadView.Direction.RIGHT -> CleanDPadView.Direction.RIGHT
                    else -> continue // Ignorar NONE y diagonales
                }

                val color = when (mapping.state) {
                    MappingState.UNMAPPED -> COLOR_UNMAPPED
                    MappingState.LISTENING -> COLOR_LISTENING
                    MappingState.MAPPED -> COLOR_MAPPED
                }
                dpad.setDirectionColor(cleanDPadDirection, color)
            }
            // Actualizar alpha si todos están mapeados
            val allMapped = dpadMappings.all { it.state == MappingState.MAPPED }
            dpad.setAlpha(if (allMapped) 1.0f else 0.9f)
        }
    }

    private fun updateInstructions(text: String) {
        instructionsText?.text = text
    }

    // ===== MANEJO DE EVENTOS =====

    private fun handleKeyEvent(event: KeyEvent): Boolean {
        // Called by the dialog key listener, which ignores the return value. Either a DOWN or an
        // UP completes a pending capture, so the first edge seen after the tap binds. The key's
        // later UP then only produces release feedback. Returns true on capture and on
        // DPAD_CENTER.
        if (event.deviceId != deviceId) return false

        val isGamepadKey = isFromGamepad(event)
        // Same BUTTON_1..BUTTON_16 range the dialog listener accepts.
        val isGenericButton = event.keyCode in KeyEvent.KEYCODE_BUTTON_1..KeyEvent.KEYCODE_BUTTON_16

        if (!isGamepadKey && !isGenericButton) return false

        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            return true  // Consumir el evento DPAD_CENTER
        }

        // Convertir códigos genéricos a estándar
        val convertedKeyCode = convertGenericButtonToStandard(event.keyCode)

        Log.d(TAG, "Key event: ${event.keyCode} -> $convertedKeyCode " +
                "action=${event.action} deviceId=${event.deviceId}")

        // Manejar DOWN y UP
        if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP) {
            // Si estamos escuchando para un botón
            if (currentListeningButton != null) {
                val button = currentListeningButton!!
                // Guardar el código ORIGINAL (genérico)
                button.physicalKeyCode = event.keyCode
                button.state = MappingState.MAPPED
                updateButtonVisualState(button)
                currentListeningButton = null

                val buttonName = getButtonName(button.virtualKeyCode)
                updateInstructions(getString(R.string.mapping_button_mapped, buttonName))
                Log.d(TAG, "Mapped ${button.virtualKeyCode} -> ${event.keyCode}")
                return true
            }

            // Si estamos escuchando para D-Pad
            if (currentListeningDpad != null) {
                val dpad = currentListeningDpad!!
                // Guardar el código ORIGINAL (genérico)
                dpad.physicalKeyCode = event.keyCode
                dpad.state = MappingState.MAPPED
                currentListeningDpad = null
                updateDPadVisualState()
                val message = getString(R.string.mapping_dpad_mapped, dpad.direction.name)
                updateInstructions(message)

                Log.d(TAG, "Mapped D-Pad ${dpad.direction.name} -> ${event.keyCode}")
                return true
            }
        }

        // Visual feedback para DOWN y UP
        showVisualFeedbackForKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN)
        return false
    }

    /**
     * Buttons take precedence: the first button entry storing this code is animated and the search
     * stops, so a key bound to both a button and a D-pad direction shows only on the button. D-pad
     * feedback is skipped while stickIsActive is still true from the last motion event.
     */
    private fun showVisualFeedbackForKey(physicalKeyCode: Int, isPressed: Boolean) {
        // Buscar en botones mapeados
        for (mapping in buttonMappings.values) {
            if (mapping.physicalKeyCode == physicalKeyCode) {
                mapping.view.apply {
                    if (isPressed) {
                        simulatePress()
                    } else {
                        simulateRelease()
                    }
                }
                return
            }
        }

        // NO mostrar feedback de D-PAD durante mapeo si el stick está activo
        if (!stickIsActive) {
            // Buscar en d-pad mapeado
            for (mapping in dpadMappings) {
                if (mapping.physicalKeyCode == physicalKeyCode) {
                    if (isPressed) {
                        dpadView?.simulateDirection(mapping.direction)
                    } else {
                        dpadView?.simulateRelease()
                    }
                    return
                }
            }
        }
    }

    /**
     * True if either the gamepad or the joystick source bit is present.
     */
    private fun isFromGamepad(event: KeyEvent): Boolean {
        return (event.source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (event.source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    // Estado de triggers y sticks
    private var lastLTriggerPressed = false
    /**
     * Trigger edge flags and the stick activity flag for handleMotionEvent; they persist for the
     * fragment's life and are not cleared by resetAllMappings.
     */
    private var lastRTriggerPressed = false
    private var stickIsActive = false

    // Determina si el control es GENÉRICO por su nombre
    private fun isGenericController(): Boolean {
        // Looked up on every motion event. It returns false when the device is no longer found,
        // because the name is then empty. The match is a lowercase substring test, so a name such
        // as "Wireless Gamepad" counts.
        val device = InputDevice.getDevice(deviceId)
        val deviceName = device?.name?.lowercase()?.trim() ?: ""

        return deviceName.contains("usb") ||
                deviceName.contains("generic") ||
                deviceName.contains("ps2") ||
                deviceName.contains("twin") ||
                deviceName.contains("gamepad") ||
                deviceName.contains("joystick")
    }

    /**
     * Labels follow each virtual code's place on the on-screen pad (A shown as Cross, B as Circle,
     * and so on); any other code becomes "Button <code>".
     */
    private fun getButtonName(keyCode: Int): String {
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> "X (Cross)"
            KeyEvent.KEYCODE_BUTTON_B -> "O (Circle)"
            KeyEvent.KEYCODE_BUTTON_X -> "□ (Square)"
            KeyEvent.KEYCODE_BUTTON_Y -> "△ (Triangle)"
            KeyEvent.KEYCODE_DPAD_UP -> "D-Pad Up"
            KeyEvent.KEYCODE_DPAD_DOWN -> "D-Pad Down"
            KeyEvent.KEYCODE_DPAD_LEFT -> "D-Pad Left"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "D-Pad Right"
            KeyEvent.KEYCODE_BUTTON_L1 -> "L1"
            KeyEvent.KEYCODE_BUTTON_R1 -> "R1"
            KeyEvent.KEYCODE_BUTTON_L2 -> "L2"
            KeyEvent.KEYCODE_BUTTON_R2 -> "R2"
            KeyEvent.KEYCODE_BUTTON_THUMBL -> "L3"
            KeyEvent.KEYCODE_BUTTON_THUMBR -> "R3"
            KeyEvent.KEYCODE_BUTTON_START -> "Start"
            KeyEvent.KEYCODE_BUTTON_SELECT -> "Select"
            else -> "Button $keyCode"
        }
    }

    // ===== CARGA Y GUARDADO =====

    private fun loadExistingMappings() {
        // Picks this device's object by id, falling back to name. A missing file or key leaves
        // every entry unmapped. Any read or parse error is logged, and entries assigned before the
        // error keep their values.
        val file = File(requireContext().filesDir.absolutePath + MAPPING_FILE)
        if (!file.exists()) return

        try {
            val json = file.readText()
            val jsonObject = Gson().fromJson(json, JsonObject::class.java)

            // Buscar por device ID
            val deviceKey = "device_$deviceId"
            val mappingObj = if (jsonObject.has(deviceKey)) {
                jsonObject.getAsJsonObject(deviceKey)
            } else {
                // Fallback: buscar por nombre del dispositivo
                val namekey = "name_${deviceName.replace(" ", "_")}"
                // Spaces in the name become underscores, matching the key saveMappings writes; for
                // example, "My Pad" looks up name_My_Pad.
                if (jsonObject.has(namekey)) {
                    jsonObject.getAsJsonObject(namekey).also {
                        Log.d(TAG, "Loaded mappings by device name: $deviceName")
                    }
                } else {
                    null
                }
            }

            mappingObj?.let { mappings ->
                // Botones
                buttonMappings.forEach { (virtualKey, mapping) ->
                    if (mappings.has(virtualKey.toString())) {
                        // Keys are virtual key codes written as decimal strings; asInt throws on a
                        // non-numeric value, and that ends the whole load in the catch.
                        mapping.physicalKeyCode = mappings.get(virtualKey.toString()).asInt
                        mapping.state = MappingState.MAPPED
                        updateButtonVisualState(mapping)
                    }
                }

                // D-Pad
                dpadMappings.forEach { mapping ->
                    if (mappings.has(mapping.virtualKeyCode.toString())) {
                        mapping.physicalKeyCode = mappings.get(mapping.virtualKeyCode.toString()).asInt
                        mapping.state = MappingState.MAPPED
                    }
                }
                updateDPadVisualState()

                // Joystick izquierdo (cargar aspecto por aspecto)
                leftStickMappings.forEach { mapping ->
                    val keyName = "left_stick_${mapping.direction.name.lowercase()}"
                    // Stick values may be negative; the sign is the inversion recorded at capture
                    // time.
                    if (mappings.has(keyName)) {
                        mapping.physicalAxisCode = mappings.get(keyName).asInt
                        mapping.state = MappingState.MAPPED
                    }
                }
                updateStickVisualState(StickSide.LEFT)

                // Joystick derecho (cargar aspecto por aspecto)
                rightStickMappings.forEach { mapping ->
                    val keyName = "right_stick_${mapping.direction.name.lowercase()}"
                    if (mappings.has(keyName)) {
                        mapping.physicalAxisCode = mappings.get(keyName).asInt
                        mapping.state = MappingState.MAPPED
                    }
                }

                updateStickVisualState(StickSide.RIGHT)

                // Runs after both sides are loaded, so a side stored with only some directions is
                // completed to all four.
                applyStickFallbacks()

                Log.d(TAG, "Loaded existing mappings for device $deviceId")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading mappings", e)
        }
    }

    // Si un stick tiene algún aspecto mapeado, asigna el eje por defecto a los aspectos sin mapear
    private fun applyStickFallbacks() {
        // Fallback para lado izquierdo
        val leftAnyMapped = leftStickMappings.any { it.physicalAxisCode != null }
        // Only a side with at least one stored axis is completed; a side with none stays unmapped
        // and is not written on save. Filled directions get the side's default axis, unsigned.
        if (leftAnyMapped) {
            for (mapping in leftStickMappings) {
                if (mapping.physicalAxisCode == null) {
                    val defaultAxis = when (mapping.direction) {
                        StickDirection.UP, StickDirection.DOWN -> MotionEvent.AXIS_Y
                        StickDirection.LEFT, StickDirection.RIGHT -> MotionEvent.AXIS_X
                    }
                    mapping.physicalAxisCode = defaultAxis
                    mapping.state = MappingState.MAPPED
                    Log.d(TAG, "Applied fallback for left stick ${mapping.direction}: axis $defaultAxis")
                }
            }
            updateStickVisualState(StickSide.LEFT)
        }

        // Fallback para lado derecho
        val rightAnyMapped = rightStickMappings.any { it.physicalAxisCode != null }
        if (rightAnyMapped) {
            for (mapping in rightStickMappings) {
                if (mapping.physicalAxisCode == null) {
                    val defaultAxis = when (mapping.direction) {
                        StickDirection.UP, StickDirection.DOWN -> MotionEvent.AXIS_RZ
                        StickDirection.LEFT, StickDirection.RIGHT -> MotionEvent.AXIS_Z
                    }
                    mapping.physicalAxisCode = defaultAxis
                    mapping.state = MappingState.MAPPED
                    Log.d(TAG, "Applied fallback for right stick ${mapping.direction}: axis $defaultAxis")
                }
            }
            updateStickVisualState(StickSide.RIGHT)
        }
    }

    /**
     * Rebuilds this device's object from scratch, so bindings removed by Reset disappear from the
     * file, while other devices' keys in the existing file are kept. An unreadable file is
     * replaced by a new object, which drops its previous content.
     */
    private fun saveMappings() {
        try {
            // APLICAR FALLBACKS ANTES DE GUARDAR
            applyStickFallbacks()

            val file = File(requireContext().filesDir.absolutePath + MAPPING_FILE)
            val mappingsObj = if (file.exists()) {
                try {
                    Gson().fromJson(file.readText(), JsonObject::class.java) ?: JsonObject()
                } catch (e: Exception) {
                    JsonObject()
                }
            } else {
                JsonObject()
            }

            // Crear el objeto para este dispositivo
            val deviceKey = "device_$deviceId"
            val deviceMappingsObj = JsonObject()

            // Botones
            buttonMappings.forEach { (virtualKey, mapping) ->
                mapping.physicalKeyCode?.let { physicalKey ->
                    deviceMappingsObj.addProperty(virtualKey.toString(), physicalKey)
                }
            }

            // D-Pad
            dpadMappings.forEach { mapping ->
                mapping.physicalKeyCode?.let { physicalKey ->
                    deviceMappingsObj.addProperty(mapping.virtualKeyCode.toString(), physicalKey)
                }
            }

            // Joystick izquierdo (cada aspecto por separado)
            leftStickMappings.forEach { mapping ->
                mapping.physicalAxisCode?.let { axisCode ->
                    val keyName = "left_stick_${mapping.direction.name.lowercase()}"
                    deviceMappingsObj.addProperty(keyName, axisCode)
                }
            }

            // Joystick derecho (cada aspecto por separado)
            rightStickMappings.forEach { mapping ->
                mapping.physicalAxisCode?.let { axisCode ->
                    val keyName = "right_stick_${mapping.direction.name.lowercase()}"
                    deviceMappingsObj.addProperty(keyName, axisCode)
                }
            }

            // Guardar en la estructura principal
            mappingsObj.add(deviceKey, deviceMappingsObj)

            // También guardar por nombre de dispositivo como fallback
            mappingsObj.add("name_${deviceName.replace(" ", "_")}", deviceMappingsObj)

            // Guardar el archivo completo
            val jsonString = Gson().toJson(mappingsObj)
            // The same object is stored under device_<id> and under name_<name>, so a later load
            // finds it by either key; writeText replaces the whole file. The manager's cached
            // bindings for this device are cleared afterwards.
            file.writeText(jsonString)
            Log.d(TAG, "Saved mappings for device $deviceId (with fallbacks applied)")

            // Limpiar caché en CleanPadManager
            CleanPadManager.clearMappingsCacheForDevice(deviceId)

            dismiss()

        } catch (e: Exception) {
            Log.e(TAG, "Error saving mappings", e)
            updateInstructions("Error saving mappings")
        }
    }

    /**
     * Clears bindings in memory only; the file keeps its content until Save, so Cancel after Reset
     * leaves it unchanged. The listening pointers are dropped without the clearAllListeningStates
     * restore, since every entry is already UNMAPPED by then.
     */
    private fun resetAllMappings() {
        // Resetear botones
        buttonMappings.values.forEach {
            it.physicalKeyCode = null
            it.state = MappingState.UNMAPPED
            updateButtonVisualState(it)
        }

        // Resetear D-Pad
        dpadMappings.forEach {
            it.physicalKeyCode = null
            it.state = MappingState.UNMAPPED
        }
        updateDPadVisualState()

        // Resetear sticks
        leftStickMappings.forEach {
            it.physicalAxisCode = null
            it.state = MappingState.UNMAPPED
        }
        updateStickVisualState(StickSide.LEFT)

        rightStickMappings.forEach {
            it.physicalAxisCode = null
            it.state = MappingState.UNMAPPED
        }
        updateStickVisualState(StickSide.RIGHT)

        // Resetear estados de escucha
        currentListeningButton = null
        currentListeningDpad = null
        currentListeningStick = null

        val message = getString(R.string.mapping_reset_done)
        updateInstructions(message)

        Log.d(TAG, "All mappings reset")
    }

    /**
     * Releases the pad and nulls it, so onDestroyView's destroy is skipped when the dismiss runs
     * first; if the view is destroyed first, destroy runs and this release is skipped.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (activity?.isChangingConfigurations == false) activity?.requestedOrientation = previousOrientation
        // Limpiar CleanPadFull al cerrar
        cleanPadFull?.release()
        cleanPadFull = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        cleanPadFull?.destroy()
        cleanPadFull = null
    }

    // Convierte códigos de botones genéricos a estándar
    private fun convertGenericButtonToStandard(keyCode: Int): Int {
        // BUTTON_13..BUTTON_16 and every other code pass through unchanged; the result is used
        // only in handleKeyEvent's log line.
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_1 -> KeyEvent.KEYCODE_BUTTON_A
            KeyEvent.KEYCODE_BUTTON_2 -> KeyEvent.KEYCODE_BUTTON_B
            KeyEvent.KEYCODE_BUTTON_3 -> KeyEvent.KEYCODE_BUTTON_X
            KeyEvent.KEYCODE_BUTTON_4 -> KeyEvent.KEYCODE_BUTTON_Y
            KeyEvent.KEYCODE_BUTTON_5 -> KeyEvent.KEYCODE_BUTTON_L1
            KeyEvent.KEYCODE_BUTTON_6 -> KeyEvent.KEYCODE_BUTTON_R1
            KeyEvent.KEYCODE_BUTTON_7 -> KeyEvent.KEYCODE_BUTTON_L2
            KeyEvent.KEYCODE_BUTTON_8 -> KeyEvent.KEYCODE_BUTTON_R2
            KeyEvent.KEYCODE_BUTTON_9 -> KeyEvent.KEYCODE_BUTTON_SELECT
            KeyEvent.KEYCODE_BUTTON_10 -> KeyEvent.KEYCODE_BUTTON_START
            KeyEvent.KEYCODE_BUTTON_11 -> KeyEvent.KEYCODE_BUTTON_THUMBL
            KeyEvent.KEYCODE_BUTTON_12 -> KeyEvent.KEYCODE_BUTTON_THUMBR
            else -> keyCode
        }
    }

}
