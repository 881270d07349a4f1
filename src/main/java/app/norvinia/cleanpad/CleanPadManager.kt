/*
 * Connects an on-screen gamepad and a physical-controller handler to an Activity, and both report
 * input through the one nativeCallback passed in. Construction subscribes the instance to the
 * Activity lifecycle and to listener lists in the companion, so companion setting changes reach
 * every live manager. init(gameFilename) builds both components, looks up the host FrameLayouts
 * through dialConfigProvider, attaches the pad views and places each container from a per-game
 * JSON file in filesDir. Edit mode lets the user drag, resize and fade dials, and writes each
 * change back into that file under the game name, or "default" when the name is empty.
 * dialConfigProvider has to be set before init, because container lookup and positioning return
 * early without it.
 */
package app.norvinia.cleanpad

import android.app.Activity
import android.util.Log
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.norvinia.cleanpad.haptic.CleanPadHaptics
import app.norvinia.cleanpad.input.CleanPadPhysicalController
import app.norvinia.cleanpad.view.CleanButtonView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.math.abs

/**
 * Main integration class — brings CleanPad into an existing Activity.
 *
 * Route physical controller events:
 *
 *   override fun onGenericMotionEvent(event: MotionEvent): Boolean {
 *       if (padManager.handleGenericMotionEvent(event)) return true
 *       return super.onGenericMotionEvent(event)
 *   }
 *   override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
 *       if (padManager.handleKeyEvent(event)) return true
 *       return super.onKeyDown(keyCode, event)
 *   }
 *   override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
 *       if (padManager.handleKeyEvent(event)) return true
 *       return super.onKeyUp(keyCode, event)
 *   }
 */
class CleanPadManager(
    private val activity:    Activity,
    private val rootView:    View,
    private val lifecycle:   Lifecycle,
    private val nativeCallback: (Int, Int, Int, Boolean) -> Unit
) : LifecycleEventObserver {

    // Supplies dial configs and the container view ids.
    interface DialConfigProvider {
        /**
         * setPositions starts from this opacity before it reads any saved value, and
         * applyDefaultPositions uses it directly when no positions file exists.
         */
        val defaultOpacity: Float
        /**
         * The manager writes into the returned object and reads it back later by id, for example
         * defaultStickOffset reads the CROSS config. A provider that built a fresh object on each
         * call would lose loaded, dragged and resized values.
         */
        fun getDialConfig(dialId: String): DialConfig
        /**
         * Each container id must resolve to a FrameLayout under rootView. findContainers applies
         * !! to each lookup, so a missing id throws and aborts init.
         */
        val leftStickContainerId: Int
        val rightStickContainerId: Int
        val crossContainerId: Int
        val mainDialsContainerId: Int
        val l1ContainerId: Int
        val l2ContainerId: Int
        val l3ContainerId: Int
        val r1ContainerId: Int
        val r2ContainerId: Int
        val r3ContainerId: Int
        val startContainerId: Int
        val selectContainerId: Int
    }

    /**
     * Assign this before init. While it is null, findContainers, setPositions, positionContainer
     * and the edit handlers do nothing.
     */
    var dialConfigProvider: DialConfigProvider? = null

    /**
     * Holds one undo action for each listener added by track. destroy runs them all so the
     * companion lists stop referring to this instance.
     */
    private val listenerRemovals = mutableListOf<() -> Unit>()

    /**
     * Runs at construction, before init(gameFilename). The listeners reach cleanPad and
     * physicalController through ?., so settings changed before init are not applied to components
     * that do not exist yet. applyStaticConfiguration copies them in later.
     */
    init {
        lifecycle.addObserver(this)
        registerConfigListeners()
    }

    // ── Internal dial layout config ───────────────────────────────────────────
    data class DialConfig(
        var size: Float = 0.15f,
        var isRightSide: Boolean = false,
        var leftMargin: Float = 0.0f,
        var rightMargin: Float = 0.0f,
        var bottomMargin: Float = 0.25f,
        var visible: Boolean = true,
        var defaultSize: Float = 0.15f,
        var defaultLeftMargin: Float = 0.0f,
        var defaultRightMargin: Float = 0.0f,
        var defaultBottomMargin: Float = 0.25f
    )

    /**
     * These strings key the containers map and the per-dial entries inside each game object of the
     * positions JSON. Changing a value leaves positions saved under the old key unread.
     */
    object DialsId {
        const val LEFT_JOYSTICK = "LEFT_JOYSTICK"
        const val RIGHT_JOYSTICK = "RIGHT_JOYSTICK"
        const val CROSS = "CROSS"
        const val MAIN_DIALS = "MAIN_DIALS"
        const val L1 = "L1"
        const val L2 = "L2"
        const val L3 = "L3"
        const val R1 = "R1"
        const val R2 = "R2"
        const val R3 = "R3"
        const val START = "START"
        const val SELECT = "SELECT"
    }

    // CleanPad components
    private var cleanPad:           CleanPadFull?           = null
    /**
     * Stays null until init. Every public input method falls back to false, an empty list or a
     * sentinel id while it is null.
     */
    private var physicalController: CleanPadPhysicalController? = null
    
    // Containers
    private var containers: MutableMap<String, FrameLayout> = mutableMapOf()
    /**
     * Names the game object in the positions JSON. An empty name is read and written as "default".
     */
    private var currentGameFileName: String = ""
    /**
     * While true, setVisible leaves container visibility alone and the background touch handler
     * clears the current selection.
     */
    private var editMode: Boolean = false

    /**
     * Each companion setting gets one listener from this instance, so a change such as setting
     * reverseSticks reaches both the touch pad and the physical controller of every live manager.
     */
    private fun registerConfigListeners() {
        track(onReverseStickChanged)        { v -> cleanPad?.setReverseSticks(v);        physicalController?.reverseSticks = v }
        track(onInvertRightStickYChanged)   { v -> cleanPad?.setInvertRightStickY(v);    physicalController?.invertRightStickY = v }
        track(onInvertRightStickXChanged)   { v -> cleanPad?.setInvertRightStickX(v);    physicalController?.invertRightStickX = v }
        // The touch pad has no axis-swap setter, so only the physical controller receives this
        // one.
        track(onSwapRightStickAxesChanged)  { v -> physicalController?.swapRightStickAxes = v }
        track(onLeftStickSensitivityChanged)   { v -> cleanPad?.setLeftStickSensitivity(v);   physicalController?.leftStickSensitivity = v }
        track(onRightStickSensitivityChanged)  { v -> cleanPad?.setRightStickSensitivity(v);  physicalController?.rightStickSensitivity = v }
        // A new player assignment can move the virtual pad between index 0 and index 1, so the
        // index is checked again after each change.
        track(onPlayer1DeviceIdChanged)     { id -> physicalController?.setPlayer1DeviceId(id);   updateVirtualPadIndex() }
        track(onPlayer2DeviceIdChanged)     { id -> physicalController?.setPlayer2DeviceId(id);   updateVirtualPadIndex() }
        // The list carries a hide flag, so it is negated for setVisible. Hiding also releases both
        // pads.
        track(hideGamepadListener)          { hide -> setVisible(!hide) }
        track(onClearMappingsCache)         { id -> physicalController?.clearMappingsCache(id) }
        track(onDialVisibilityChanged)      { id, visible -> updateDialVisibility(id, visible) }
    }

    /**
     * Keeps the same listener reference for removal. The undo action removes exactly that object
     * from the list it was added to.
     */
    private fun <T> track(list: MutableList<T>, listener: T) {
        list.add(listener)
        listenerRemovals.add { list.remove(listener) }
    }

    /**
     * Ids without a container, or calls made with no provider, are ignored. Showing a dial
     * re-reads its saved position and places it inside post, after the visibility change has been
     * queued. Hiding only sets GONE and keeps the old placement. The new flag is set on the config
     * only and is not saved to the file.
     */
    private fun updateDialVisibility(id: String, visible: Boolean) {
        val container = containers[id] ?: return
        val config = dialConfigProvider?.getDialConfig(id) ?: return
        config.visible = visible

        if (visible) {
            container.visibility = View.VISIBLE
            container.post {
                loadDialPositionFromFile(id, config)
                positionContainer(container, config, id)
                container.alpha = PADS_OPACITY
            }
        } else {
            container.visibility = View.GONE
        }
    }

    /**
     * Reads only the current game's object, or "default" when the name is empty. It overwrites
     * only the fields present in the dial's entry, and margins are clamped to the same ranges
     * setPositions uses. It leaves visible untouched, because its only caller has just set that
     * flag. A read or parse error is logged, and any fields already assigned stay changed.
     */
    private fun loadDialPositionFromFile(id: String, config: DialConfig) {
        try {
            val file = java.io.File(activity.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
            if (!file.exists()) return

            val data = JsonParser.parseString(file.readText()).asJsonObject
            val gameName = currentGameFileName.ifEmpty { "default" }
            if (data.has(gameName)) {
                val gameConfig = data.getAsJsonObject(gameName)
                if (gameConfig.has(id)) {
                    // saveDialsConfig stores each dial entry as a JSON string inside the game
                    // object through addProperty, so the entry has to be parsed a second time.
                    val dialConfigJson = JsonParser.parseString(gameConfig.get(id).asString).asJsonObject
                    config.size = dialConfigJson.get("size")?.asFloat ?: config.size
                    config.isRightSide = dialConfigJson.get("isRightSide")?.asBoolean ?: config.isRightSide
                    config.leftMargin = dialConfigJson.get("leftMargin")?.asFloat?.coerceIn(0.0f, 0.95f) ?: config.leftMargin
                    config.rightMargin = dialConfigJson.get("rightMargin")?.asFloat?.coerceIn(0.0f, 0.95f) ?: config.rightMargin
                    config.bottomMargin = dialConfigJson.get("bottomMargin")?.asFloat?.coerceIn(0.05f, 0.95f) ?: config.bottomMargin
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading dial position: ${e.message}")
        }
    }

    /**
     * The steps run in a fixed order because each one reads what the previous one set. First the
     * components are created, then the pad index and the static settings are applied, then the
     * containers are found, the views attached and the positions applied.
     */
    fun init(gameFilename: String) {
        currentGameFileName = gameFilename
        CleanPadHaptics.init(activity)
        cleanPad           = CleanPadFull(activity, nativeCallback)
        physicalController = CleanPadPhysicalController(activity, nativeCallback).also {
            it.loadDevicePreferences()
        }
        
        // Runs before any view is attached. When player 2 is assigned to the virtual pad, it can
        // release the new pad and switch it to index 1.
        updateVirtualPadIndex()
        // The listeners fire only on later changes, so the current companion values are copied
        // into the new components here.
        applyStaticConfiguration()
        findContainers()
        addViewsToContainers()
        setPositions()

        Log.d(TAG, "CleanPad initialized for game: $gameFilename")
    }

    private fun applyStaticConfiguration() {
        cleanPad?.let {
            it.setReverseSticks(staticReverseSticks)
            it.setInvertRightStickY(staticInvertRightStickY)
            it.setInvertRightStickX(staticInvertRightStickX)
            it.setLeftStickSensitivity(staticLeftStickSensitivity)
            it.setRightStickSensitivity(staticRightStickSensitivity)
        }
        physicalController?.let {
            it.reverseSticks = staticReverseSticks
            it.invertRightStickY = staticInvertRightStickY
            it.invertRightStickX = staticInvertRightStickX
            it.swapRightStickAxes = staticSwapRightStickAxes
            it.leftStickSensitivity = staticLeftStickSensitivity
            it.rightStickSensitivity = staticRightStickSensitivity
        }
    }

    /**
     * Re-running this overwrites entries under the same keys. If any lookup fails, findViewById
     * returns null and the !! throws a NullPointerException.
     */
    private fun findContainers() {
        val provider = dialConfigProvider ?: return
        containers[DialsId.LEFT_JOYSTICK]  = rootView.findViewById<FrameLayout>(provider.leftStickContainerId)!!
        containers[DialsId.RIGHT_JOYSTICK] = rootView.findViewById<FrameLayout>(provider.rightStickContainerId)!!
        containers[DialsId.CROSS]          = rootView.findViewById<FrameLayout>(provider.crossContainerId)!!
        containers[DialsId.MAIN_DIALS]     = rootView.findViewById<FrameLayout>(provider.mainDialsContainerId)!!
        containers[DialsId.L1] = rootView.findViewById<FrameLayout>(provider.l1ContainerId)!!
        containers[DialsId.L2] = rootView.findViewById<FrameLayout>(provider.l2ContainerId)!!
        containers[DialsId.L3] = rootView.findViewById<FrameLayout>(provider.l3ContainerId)!!
        containers[DialsId.R1] = rootView.findViewById<FrameLayout>(provider.r1ContainerId)!!
        containers[DialsId.R2] = rootView.findViewById<FrameLayout>(provider.r2ContainerId)!!
        containers[DialsId.R3] = rootView.findViewById<FrameLayout>(provider.r3ContainerId)!!
        containers[DialsId.START]  = rootView.findViewById<FrameLayout>(provider.startContainerId)!!
        containers[DialsId.SELECT] = rootView.findViewById<FrameLayout>(provider.selectContainerId)!!

        findEditModeUI()
    }

    /**
     * These views are optional. Every later use goes through ?., so a layout without them simply
     * has no edit controls.
     */
    private fun findEditModeUI() {
        gamePadContainer = rootView.findViewById(R.id.cleanpad_container)
        padOpacityContainer = rootView.findViewById(R.id.pad_opacity_container)
        padSizeContainer = rootView.findViewById(R.id.pad_size_container)
        
        padOpacitySeekbar = rootView.findViewById(R.id.seekbar_pad_opacity)
        padSizeSeekbar = rootView.findViewById(R.id.seekbar_pad_size)
        padSizePlus = rootView.findViewById(R.id.plus_btn)
        padSizeLess = rootView.findViewById(R.id.less_btn)
        padOpacityPlus = rootView.findViewById(R.id.opacity_plus_btn)
        padOpacityLess = rootView.findViewById(R.id.opacity_less_btn)
        saveEditButton = rootView.findViewById(R.id.save_edit)
        restoreToDefaultButton = rootView.findViewById(R.id.restore_to_default)
    }

    /**
     * The face buttons take a separate path because their layout depends on the container's
     * measured width, which is known only after layout.
     */
    private fun addViewsToContainers() {
        val pad = cleanPad ?: return
        
        addViewToContainer(DialsId.LEFT_JOYSTICK, pad.getLeftStick())
        addViewToContainer(DialsId.RIGHT_JOYSTICK, pad.getRightStick())
        addViewToContainer(DialsId.CROSS, pad.getDpad())
        
        addViewToContainer(DialsId.L1, pad.getButtonL1())
        addViewToContainer(DialsId.L2, pad.getButtonL2())
        addViewToContainer(DialsId.L3, pad.getButtonL3())
        addViewToContainer(DialsId.R1, pad.getButtonR1())
        addViewToContainer(DialsId.R2, pad.getButtonR2())
        addViewToContainer(DialsId.R3, pad.getButtonR3())
        addViewToContainer(DialsId.START, pad.getButtonStart())
        addViewToContainer(DialsId.SELECT, pad.getButtonSelect())
        
        addFaceButtonsToContainer()
    }

    /**
     * Unknown keys do nothing. The container is cleared first, so running init again replaces its
     * view instead of stacking a second one.
     */
    private fun addViewToContainer(key: String, view: View) {
        containers[key]?.let { container ->
            container.removeAllViews()
            val layoutParams = if (view is CleanButtonView && 
                (view.buttonShape == CleanButtonView.ButtonShape.SHOULDER || 
                 view.buttonShape == CleanButtonView.ButtonShape.RECT ||
                 view.buttonShape == CleanButtonView.ButtonShape.TRIANGLE ||
                 view.buttonShape == CleanButtonView.ButtonShape.PILL)) {
                // Shoulder, RECT, TRIANGLE and PILL buttons: WRAP_CONTENT width
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            } else {
                // Other views fill the container
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
            view.layoutParams = layoutParams
            container.addView(view)
        }
    }

    /**
     * Places the four face buttons in a diamond around the container's centre. For a 300 px
     * container, buttonSize is 105 and buttonMargin is 85 (85.5 truncated). A gets left 98 and top
     * 183, B gets 183 and 98, X gets 13 and 98, and Y gets 98 and 13, so every button stays inside
     * the 300 px square.
     */
    private fun addFaceButtonsToContainer() {
        val pad = cleanPad ?: return
        val container = containers[DialsId.MAIN_DIALS] ?: return
        container.removeAllViews()

        // Runs after layout because the width is still 0 before the first pass. If it is still 0
        // or less, nothing is added here; positionContainer calls this again once the container
        // has its size.
        container.post {
            val containerSize = container.width
            if (containerSize <= 0) return@post

            val buttonSize   = (containerSize * 0.35f).toInt()
            val buttonMargin = (containerSize * 0.285f).toInt() // Distância entre as teclas
            // Half the width serves as the centre on both axes. positionContainer sizes MAIN_DIALS
            // as a square, so its width and height match.
            val startOffset  = (containerSize / 2)

            // A fresh wrapper is built on each run and fills the container. The buttons are taken
            // out of any earlier parent first, because a view can have only one parent and addView
            // would throw otherwise.
            val faceLayout = FrameLayout(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }

            // Remove de containers anteriores se houver
            (pad.getButtonA().parent as? ViewGroup)?.removeView(pad.getButtonA())
            (pad.getButtonB().parent as? ViewGroup)?.removeView(pad.getButtonB())
            (pad.getButtonX().parent as? ViewGroup)?.removeView(pad.getButtonX())
            (pad.getButtonY().parent as? ViewGroup)?.removeView(pad.getButtonY())

            // --- Posicionamento por Margens ---

            // A (BAIXO): Centralizado horizontalmente (startOffset), margem de cima para o meio
            val btnA = pad.getButtonA()
            // Integer division by 2 is used for every offset, so a 105 px button is shifted by 52.
            btnA.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                leftMargin = startOffset - (buttonSize / 2)
                topMargin  = startOffset + buttonMargin - (buttonSize / 2)
            }
            faceLayout.addView(btnA)

            // B (DIREITA): Margem da esquerda para a metade + distância, centralizado vertical
            val cPos1 = startOffset + buttonMargin - (buttonSize / 2)
            val btnB = pad.getButtonB()
            btnB.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                leftMargin = cPos1
                topMargin  = startOffset - (buttonSize / 2)
            }
            faceLayout.addView(btnB)

            // X (ESQUERDA): Margem da esquerda para a metade - distância, centralizado vertical
            val cPos2 = startOffset - buttonMargin - (buttonSize / 2)
            val btnX = pad.getButtonX()
            btnX.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                leftMargin = cPos2
                topMargin  = startOffset - (buttonSize / 2)
            }
            faceLayout.addView(btnX)

            // Y (CIMA): Centralizado horizontalmente (startOffset), margem de cima para a metade - distância
            val btnY = pad.getButtonY()
            btnY.layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize).apply {
                leftMargin = startOffset - (buttonSize / 2)
                topMargin  = cPos2
            }
            faceLayout.addView(btnY)
            
            // The wrapper is added only after all four buttons are in it, inside the same posted
            // block, so the diamond appears in one frame.
            container.addView(faceLayout)
        }
    }

    /**
     * Marks this instance as the one applyOpacityLive reaches, even when it then returns early for
     * lack of a provider. With no positions file, every container gets the provider's defaults.
     * Otherwise opacity is resolved once and each container is positioned in its own post. An
     * exception while reading or parsing the file falls back to the defaults. The posted blocks
     * run later and are outside this try.
     */
    fun setPositions() {
        liveInstance = this
        val provider = dialConfigProvider ?: return
        try {
            val file = java.io.File(activity.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
            if (!file.exists()) {
                applyDefaultPositions()
                return
            }

            val data = JsonParser.parseString(file.readText()).asJsonObject

            // Resolve o alpha uma única vez (fallback controlado + valor salvo); a partir daí a
            // fonte canônica vira o campo estático, e cada container só recebe o mesmo alpha.
            PADS_OPACITY = provider.defaultOpacity
            PADS_OPACITY = resolveOpacity(data, currentGameFileName, PADS_OPACITY)
            // Saves of an unnamed game go under "default", so it is read from there too.
            val gameName = currentGameFileName.ifEmpty { "default" }

            for ((id, container) in containers) {
                container.post {
                    // Read inside post, so the config reflects any writes made by earlier posted
                    // blocks.
                    val config = provider.getDialConfig(id)

                    // Runs inside post, so the per-game lookup and positioning happen after the
                    // container's pending layout. PADS_OPACITY is already resolved by then.
                    // A dial with no entry for this game comes from "default", where Settings and
                    // the editor save, as resolveOpacity does.
                    val entry = if (data.getAsJsonObject(gameName)?.has(id) == true) gameName else "default"
                    // Worked case: the game "mario" has only a LEFT_JOYSTICK entry. CROSS then
                    // resolves to "default", and if "default" has no CROSS entry, the provider's
                    // config is used unchanged. data.has only fails when neither object exists.
                    if (data.has(entry)) {
                        val gameConfig = data.getAsJsonObject(entry)
                        if (gameConfig.has(id)) {
                            val dialConfigJson = JsonParser.parseString(gameConfig.get(id).asString).asJsonObject
                            // A missing key keeps the dial's current value. The size floor of
                            // 0.3x defaultSize matches the 30% minimum of the size seekbar.
                            config.size = dialConfigJson.get("size")?.asFloat?.coerceAtLeast(config.defaultSize * 0.3f) ?: config.size
                            config.isRightSide = dialConfigJson.get("isRightSide")?.asBoolean ?: config.isRightSide
                            config.leftMargin = dialConfigJson.get("leftMargin")?.asFloat?.coerceIn(0.0f, 0.95f) ?: config.leftMargin
                            config.rightMargin = dialConfigJson.get("rightMargin")?.asFloat?.coerceIn(0.0f, 0.95f) ?: config.rightMargin
                            config.bottomMargin = dialConfigJson.get("bottomMargin")?.asFloat?.coerceIn(0.05f, 0.95f) ?: config.bottomMargin
                            // Unlike loadDialPositionFromFile, this also restores the saved
                            // visibility.
                            config.visible = dialConfigJson.get("visible")?.asBoolean ?: config.visible
                        }
                    }

                    if (!config.visible) {
                        container.visibility = View.GONE
                    } else {
                        container.visibility = View.VISIBLE
                        positionContainer(container, config, id)
                    }
                    // Alpha is set on hidden containers too, so a dial shown later through
                    // updateDialVisibility or setVisible already has the shared opacity.
                    container.alpha = PADS_OPACITY
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading positions: ${e.message}")
            applyDefaultPositions()
        }
    }

    /**
     * Uses the provider's configs exactly as they are. Alpha comes from provider.defaultOpacity
     * without being written to PADS_OPACITY, so the opacity property and the seekbar still read
     * the previous shared value.
     */
    private fun applyDefaultPositions() {
        val provider = dialConfigProvider ?: return
        for ((id, container) in containers) {
            container.post {
                val config = provider.getDialConfig(id)
                if (!config.visible) {
                    container.visibility = View.GONE
                } else {
                    container.visibility = View.VISIBLE
                    positionContainer(container, config, id)
                }
                container.alpha = provider.defaultOpacity
            }
        }
    }

    private val shoulderDialIds = setOf(DialsId.L1, DialsId.L2, DialsId.R1, DialsId.R2)
    private val pillDialIds = setOf(DialsId.L3, DialsId.R3)
    private val systemDialIds = setOf(DialsId.START, DialsId.SELECT)
    /**
     * These are width-to-height factors for the dials that are not square. With size 0.1 on a 2000
     * px-wide screen, a shoulder button is 200 px tall and 400 px wide, and a pill or system
     * button is 200 by 280.
     */
    private val shoulderWidthRatio = 2.0f
    private val pillWidthRatio = 1.4f
    private val systemButtonWidthRatio = 1.4f

    /**
     * Both dimensions derive from config.size times the screen width, so a dial has the same pixel
     * size whichever way the screen is turned. The screen size is read once here and reused inside
     * the layout callback.
     */
    private fun positionContainer(container: FrameLayout, config: DialConfig, dialId: String) {
        val provider = dialConfigProvider ?: return
        val screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()
        val screenHeight = activity.resources.displayMetrics.heightPixels.toFloat()
        val size = (config.size * screenWidth).toInt()

        val layoutParams = container.layoutParams
        when {
            dialId in shoulderDialIds -> {
                layoutParams.height = size
                layoutParams.width = (size * shoulderWidthRatio).toInt()
            }
            dialId in pillDialIds -> {
                layoutParams.height = size
                layoutParams.width = (size * pillWidthRatio).toInt()
            }
            dialId in systemDialIds -> {
                layoutParams.height = size
                layoutParams.width = (size * systemButtonWidthRatio).toInt()
            }
            else -> {
                layoutParams.width = size
                layoutParams.height = size
            }
        }
        // Reassigning layoutParams requests a new layout. The global-layout callback below then
        // sees the container's new width and height, which the x and y formulas need.
        container.layoutParams = layoutParams

        container.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first run, so each positionContainer call places the container
                // once. Every call registers its own listener.
                container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val actualWidth = container.width.toFloat()
                val actualHeight = container.height.toFloat()
                // Worked example on a 2000x1000 screen with size 0.15 (300 px square): a
                // right-side dial with rightMargin 0.05 gets x = 2000 - 100 - 150 = 1750. A
                // bottomMargin of 0.25 gives y = 1000 - 250 - 150 = 600. Margins mark the dial's
                // centre, as the drag below saves them.
                val offset = defaultStickOffset(dialId, config, screenWidth)
                if (config.isRightSide) {
                    container.x = screenWidth - (config.rightMargin * screenWidth) - offset - actualWidth / 2
                } else {
                    container.x = (config.leftMargin * screenWidth) + offset - actualWidth / 2
                }
                container.y = screenHeight - (config.bottomMargin * screenHeight) - actualHeight / 2
                // The face buttons are sized from the container, which has its size only now.
                if (dialId == DialsId.MAIN_DIALS) addFaceButtonsToContainer()
            }
        })
    }

    /**
     * While a stick sits at its default margins it is placed beside its neighbour: the left stick
     * is shifted right by the D-pad's centre plus half its size (when the D-pad is shown), the
     * right stick left by the face buttons' likewise. A moved stick uses its own margins.
     */
    private fun defaultStickOffset(dialId: String, config: DialConfig, screenWidth: Float): Float {
        // The offset applies only while all three margins are within 0.001 of their defaults, so a
        // drag in any direction drops it. Example: with a visible D-pad at leftMargin 0.02 and
        // size 0.2 on a 2000 px-wide screen, the left stick's centre moves 240 px right.
        val atDefault = abs(config.leftMargin - config.defaultLeftMargin) < 0.001f &&
            abs(config.rightMargin - config.defaultRightMargin) < 0.001f &&
            abs(config.bottomMargin - config.defaultBottomMargin) < 0.001f
        val provider = dialConfigProvider ?: return 0f
        if (!atDefault) return 0f
        return when (dialId) {
            DialsId.LEFT_JOYSTICK -> provider.getDialConfig(DialsId.CROSS).takeIf { it.visible }
                ?.let { (it.leftMargin + it.size / 2) * screenWidth } ?: 0f
            DialsId.RIGHT_JOYSTICK -> provider.getDialConfig(DialsId.MAIN_DIALS).takeIf { it.visible }
                ?.let { (it.rightMargin + it.size / 2) * screenWidth } ?: 0f
            else -> 0f
        }
    }

    /**
     * Setting this changes the shared static value and the alpha of this instance's containers
     * only. Nothing is written to the file; saveOpacity and saveDialsConfig do that.
     */
    var opacity: Float
        get() = PADS_OPACITY
        set(value) {
            PADS_OPACITY = value
            containers.forEach { (_, container) -> container.alpha = value }
        }

    /**
     * These forward only to the touch pad. The companion properties reach both pads through the
     * listeners.
     */
    fun setReverseSticks(reverse: Boolean) { cleanPad?.setReverseSticks(reverse) }
    fun setInvertRightStickY(invert: Boolean) { cleanPad?.setInvertRightStickY(invert) }
    fun setInvertRightStickX(invert: Boolean) { cleanPad?.setInvertRightStickX(invert) }
    fun setPadIndex(index: Int) { cleanPad?.setPadIndex(index) }

    /**
     * When player 2 is assigned to the virtual pad, the touch pad uses padIndex = 1; otherwise
     * padIndex = 0. The virtual pad is released and re-indexed only if the index actually changes.
     * Called on init and whenever a player device id changes.
     */
    private fun updateVirtualPadIndex() {
        val player2Active = physicalController?.getPlayer2DeviceId() == VIRTUAL_PAD_ID
        val desiredPadIndex = if (player2Active) 1 else 0
        val pad = cleanPad ?: return
        // An unchanged index returns here, so the pad is released only when it really moves.
        if (pad.getPadIndex() == desiredPadIndex) return
        // Runs while the old index is still set, before the switch.
        pad.release()
        pad.setPadIndex(desiredPadIndex)
    }

    /**
     * Runs when the pad is hidden and on every pause and resume.
     */
    fun release() {
        cleanPad?.release()
        physicalController?.releaseAll()
    }

    /**
     * Unsubscribes from the companion lists first, so no companion setter can call into a
     * half-torn-down instance. After this the instance has no containers or components, and init
     * would have to run again before it could be used. The listener list is cleared, so a second
     * call does not remove listeners twice.
     */
    fun destroy() {
        if (liveInstance === this) liveInstance = null
        listenerRemovals.forEach { it() }
        listenerRemovals.clear()
        cleanPad?.destroy()
        cleanPad = null
        physicalController = null
        containers.clear()
        lifecycle.removeObserver(this)
    }

    /**
     * Each returns false before init, so the Activity's example overrides pass the event on to
     * super.
     */
    fun handleGenericMotionEvent(event: MotionEvent): Boolean = physicalController?.handleGenericMotionEvent(event) ?: false
    fun handleKeyEvent(event: KeyEvent): Boolean = physicalController?.handleKeyEvent(event) ?: false
    fun isFromGamepad(event: InputEvent): Boolean = physicalController?.isFromGamepad(event) ?: false
    /**
     * Each pair holds a device name and its device id.
     */
    fun getConnectedGamepads(): List<Pair<String, Int>> = physicalController?.getConnectedGamepads() ?: emptyList()
    fun getConnectedGamepadNames(): List<String> = physicalController?.getConnectedGamepadNames() ?: emptyList()

    /**
     * Changes only this instance's controller. Nothing is persisted, other managers are not
     * notified and the virtual pad index is not rechecked; the companion's setPlayer1GamepadId
     * does all three.
     */
    fun setPlayer1DeviceId(deviceId: Int) {
        physicalController?.setPlayer1DeviceId(deviceId)
    }

    fun setPlayer2DeviceId(deviceId: Int) {
        physicalController?.setPlayer2DeviceId(deviceId)
    }

    /**
     * Before init these return the sentinels: the virtual pad id for player 1 and -1, meaning
     * unassigned, for player 2.
     */
    fun getPlayer1DeviceId(): Int = physicalController?.getPlayer1DeviceId() ?: VIRTUAL_PAD_ID
    fun getPlayer2DeviceId(): Int = physicalController?.getPlayer2DeviceId() ?: -1

    /**
     * Showing sets every container VISIBLE, including dials whose config.visible is false. In edit
     * mode visibility is left unchanged so the dials stay editable, but hiding still releases both
     * pads.
     */
    fun setVisible(visible: Boolean) {
        if (!editMode) {
            containers.forEach { (_, container) ->
                container.visibility = if (visible) View.VISIBLE else View.GONE
            }
        }
        if (!visible) release()
    }

    // Edit mode
    private var padSizePlus: ImageButton? = null
    private var padSizeLess: ImageButton? = null
    private var padOpacityPlus: ImageButton? = null
    private var padOpacityLess: ImageButton? = null
    private var padSizeContainer: ConstraintLayout? = null
    private var padOpacityContainer: ConstraintLayout? = null
    private var padSizeSeekbar: SeekBar? = null
    private var padOpacitySeekbar: SeekBar? = null
    private var gamePadContainer: ConstraintLayout? = null
    private var saveEditButton: ImageButton? = null
    private var restoreToDefaultButton: ImageButton? = null
    /**
     * Id of the dial last touched in edit mode. An empty value means none, and the size seekbar
     * and restore button then do nothing.
     */
    private var currentEditDialId: String = ""

    /**
     * Disabling the pad views stops dial touches from being sent as input while the dials are
     * edited. Entering edit mode installs the drag, size and opacity handlers. Leaving removes
     * only the container backgrounds and touch listeners. The save and restore click listeners are
     * set again on every call and replace the earlier ones.
     */
    fun setAsEditMode(enabled: Boolean) {
        editMode = enabled
        cleanPad?.let {
            it.getLeftStick().isEnabled = !enabled
            it.getRightStick().isEnabled = !enabled
            it.getDpad().isEnabled = !enabled
            it.getAllButtons().forEach { btn -> btn.isEnabled = !enabled }
        }

        if (enabled) {
            containers.forEach { (_, container) -> container.setBackgroundResource(R.drawable.dotted_white) }
            setupEditModeDrag()
            setupPadSizeButtons()
        } else {
            containers.forEach { (_, container) -> container.background = null; container.setOnTouchListener(null) }
        }

        padOpacityContainer?.visibility = if (enabled) View.VISIBLE else View.GONE
        saveEditButton?.visibility      = if (enabled) View.VISIBLE else View.GONE
        restoreToDefaultButton?.visibility = if (enabled) View.VISIBLE else View.GONE

        // The seekbar holds opacity as a value from 0 to 100, so 0.5 shows as 50. Once
        // setupPadSizeButtons has run, setting progress also fires the opacity listener.
        padOpacitySeekbar?.progress = (PADS_OPACITY * 100).toInt()

        // Only opacity is written here. Dial positions are saved as each drag or resize ends.
        // Subscribers in onChangedListener are notified afterwards.
        saveEditButton?.setOnClickListener {
            saveOpacity()
            onChangedListener.forEach { it.invoke() }
        }

        restoreToDefaultButton?.setOnClickListener {
            // Resets the selected dial to its defaults, saves it, then resizes and re-places it.
            // DialConfig has no default side, so isRightSide is derived from the dial id.
            if (currentEditDialId.isNotEmpty()) {
                dialConfigProvider?.getDialConfig(currentEditDialId)?.let { config ->
                    val container = containers[currentEditDialId] ?: return@let
                    config.size = config.defaultSize
                    config.bottomMargin = config.defaultBottomMargin
                    config.leftMargin = config.defaultLeftMargin
                    config.rightMargin = config.defaultRightMargin
                    config.isRightSide = when (currentEditDialId) {
                        DialsId.R1, DialsId.R2, DialsId.R3, DialsId.START,
                        DialsId.RIGHT_JOYSTICK, DialsId.MAIN_DIALS -> true
                        else -> false
                    }
                    saveDialsConfig(currentEditDialId, config)
                    // setDialViewSize applies a square size first. positionContainer then restores
                    // the shoulder, pill or system proportions and places the dial.
                    setDialViewSize(container, config.size) {
                        positionContainer(container, config, currentEditDialId)
                    }
                    // Update the size seekbar
                    val sizePercent = (config.size / config.defaultSize * 100).toInt()
                    // Size equals defaultSize here, so this sets 100. The progress change also
                    // fires the size listener, which applies and saves that same size again.
                    padSizeSeekbar?.progress = sizePercent
                }
            }
        }
    }

    /**
     * Each call replaces every touch listener it sets. dX and dY are captured per container in the
     * closure, so they carry over between the events of one gesture.
     */
    private fun setupEditModeDrag() {
        // Root container click to deselect
        gamePadContainer?.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN && editMode) {
                currentEditDialId = ""
                containers.forEach { (_, cont) ->
                    cont.setBackgroundResource(R.drawable.dotted_white)
                }
                restoreToDefaultButton?.setBackgroundResource(R.drawable.seekbar_bg)
                padSizeContainer?.visibility = View.GONE
            }
            // Returning false lets the touch continue on to other handlers. Deselection happens
            // only on ACTION_DOWN.
            false
        }

        containers.forEach { (id, container) ->
            container.isEnabled       = true
            container.isClickable     = true
            // Moves each container to the top of its parent's drawing and touch order.
            container.bringToFront()

            var dX = 0f
            var dY = 0f

            // Every event, not just ACTION_DOWN, selects this dial and refreshes the edit controls
            // and highlight.
            container.setOnTouchListener { _, event ->
                val screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()
                val screenHeight = activity.resources.displayMetrics.heightPixels.toFloat()

                currentEditDialId = id
                padSizeContainer?.visibility = View.VISIBLE
                restoreToDefaultButton?.visibility = View.VISIBLE
                saveEditButton?.visibility = View.VISIBLE
                restoreToDefaultButton?.setBackgroundResource(R.drawable.seekbar_green_bg)

                dialConfigProvider?.getDialConfig(currentEditDialId)?.let { config ->
                    val sizePercent = (config.size / config.defaultSize * 100).toInt()
                    padSizeSeekbar?.progress = sizePercent

                    containers.forEach { (contId, cont) ->
                        if (contId != id) cont.setBackgroundResource(R.drawable.dotted_white)
                    }
                    container.setBackgroundResource(R.drawable.dotted_green)

                    when (event.action) {
                        android.view.MotionEvent.ACTION_DOWN -> {
                            // Stores the offset from the finger to the container's top-left
                            // corner, so the container keeps that offset while moving instead of
                            // jumping under the finger.
                            dX = container.x - event.rawX
                            dY = container.y - event.rawY
                        }
                        android.view.MotionEvent.ACTION_MOVE -> {
                            // Zero duration moves the container with no visible animation.
                            container.animate()
                                .x(event.rawX + dX)
                                .y(event.rawY + dY)
                                .setDuration(0)
                                .start()
                        }
                        // Converts the dropped top-left corner into margins that mark the dial's
                        // centre. Example on a 2000x1000 screen with a 300 px dial: a left-side
                        // drop at x 100 gives 0.05 + 0.075 = 0.125, which is a centre at 250 px. A
                        // right-side drop at x 1600 gives 0.2 - 0.075 = 0.125, which is a centre
                        // at 1750 px. A drop at y 500 gives a bottomMargin of 0.35.
                        android.view.MotionEvent.ACTION_UP -> {
                            if (config.isRightSide) {
                                val rightMarginPercent = ((screenWidth - (event.rawX + dX)) * 100 / screenWidth) / 100f
                                config.rightMargin = (rightMarginPercent - (container.width / 2f / screenWidth)).coerceIn(0.01f, 0.9f)
                            } else {
                                val leftMarginPercent = ((event.rawX + dX) * 100 / screenWidth) / 100f
                                config.leftMargin = (leftMarginPercent + (container.width / 2f / screenWidth)).coerceIn(0.01f, 0.9f)
                            }
                            // Height is taken as config.size times the screen width, the same
                            // value positionContainer uses for every dial's height.
                            val containerSizePx = config.size * screenWidth
                            val bottomMarginPercent = ((screenHeight - (event.rawY + dY + (containerSizePx / 2))) * 100 / screenHeight) / 100f
                            config.bottomMargin = bottomMarginPercent.coerceIn(0.05f, 0.95f)
                            // Saved when each drag ends. The container stays where the finger left
                            // it and is not re-placed from the clamped margins until the next
                            // positioning.
                            saveDialsConfig(currentEditDialId, config)
                        }
                        else -> return@setOnTouchListener false
                    }
                    // Returning true for down, move and up keeps the gesture coming to this
                    // container. Other actions return false above.
                    return@setOnTouchListener true
                }
            // Reached only when no provider is set.
            false
            }
        }
    }

    /**
     * The size seekbar is a percentage of the dial's defaultSize, with a floor of 30. Example:
     * progress 150 with defaultSize 0.15 gives size 0.225, which is 450 px on a 2000 px-wide
     * screen.
     */
    private fun setupPadSizeButtons() {
        padSizeSeekbar?.min = 30
        padSizeSeekbar?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (currentEditDialId.isNotEmpty()) {
                    dialConfigProvider?.getDialConfig(currentEditDialId)?.let { config ->
                        val sizeMultiplier = progress.coerceAtLeast(30) / 100f
                        config.size = sizeMultiplier * config.defaultSize

                        containers[currentEditDialId]?.let { container ->
                            setDialViewSize(container, config.size) {
                                positionContainer(container, config, currentEditDialId)
                                // The save runs in the posted completion of each progress step, so
                                // dragging the seekbar writes the file once per step.
                                saveDialsConfig(currentEditDialId, config)
                            }
                        }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The buttons step by 10 percent. SeekBar clamps the progress to its min and max, so the
        // result stays within 30 and the maximum.
        padSizePlus?.setOnClickListener { padSizeSeekbar?.let { it.progress = it.progress + 10 } }
        padSizeLess?.setOnClickListener { padSizeSeekbar?.let { it.progress = it.progress - 10 } }

        padOpacitySeekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This changes opacity live only. It is saved when the save button is pressed, or
                // with the next dial save, which also writes PADS_OPACITY.
                PADS_OPACITY = progress / 100f
                containers.forEach { (_, container) -> container.alpha = PADS_OPACITY }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // The buttons step by 15 on the 0 to 100 scale.
        padOpacityPlus?.setOnClickListener { padOpacitySeekbar?.let { it.progress = it.progress + 15 } }
        padOpacityLess?.setOnClickListener { padOpacitySeekbar?.let { it.progress = it.progress - 15 } }
    }

    /**
     * Always sets a square size. onComplete runs in post, after the new size has been requested,
     * which is where callers place the dial and apply its proportions.
     */
    private fun setDialViewSize(container: FrameLayout, size: Float, onComplete: () -> Unit) {
        val windowWidth = activity.resources.displayMetrics.widthPixels
        val newSize = (windowWidth * size).toInt()
        val params = container.layoutParams
        params.width = newSize
        params.height = newSize
        container.layoutParams = params
        container.post { onComplete() }
    }

    /**
     * Reads, changes and rewrites the whole file, so other games and dials are kept. This dial's
     * entry is replaced by Gson's JSON of the full DialConfig, including defaults and visibility,
     * stored as a string. The current PADS_OPACITY is written with it. On error the change is
     * logged and kept only in memory.
     */
    private fun saveDialsConfig(dialId: String, config: DialConfig) {
        try {
            val file = java.io.File(activity.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
            val data = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
            val gameName = currentGameFileName.ifEmpty { "default" }
            val gameConfig = if (data.has(gameName)) data.getAsJsonObject(gameName) else JsonObject()
            gameConfig.addProperty(dialId, Gson().toJson(config))
            gameConfig.addProperty("PADS_OPACITY", PADS_OPACITY)
            data.add(gameName, gameConfig)
            file.writeText(data.toString())
            Log.d(TAG, "Saved config for $dialId: ${Gson().toJson(config)}")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving dial config: ${e.message}")
        }
    }

    /**
     * Uses the same read, change and rewrite as saveDialsConfig, but writes only the opacity key
     * for the current game.
     */
    private fun saveOpacity() {
        try {
            val file = java.io.File(activity.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
            val data = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
            val gameName = currentGameFileName.ifEmpty { "default" }
            val gameConfig = if (data.has(gameName)) data.getAsJsonObject(gameName) else JsonObject()
            gameConfig.addProperty("PADS_OPACITY", PADS_OPACITY)
            data.add(gameName, gameConfig)
            file.writeText(data.toString())
            Log.d(TAG, "Saved opacity: $PADS_OPACITY")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving opacity: ${e.message}")
        }
    }

    /**
     * Pause and resume both release both pads. Destroy detaches the manager completely, including
     * from this lifecycle.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME  -> { release() }
            Lifecycle.Event.ON_PAUSE   -> { release() }
            Lifecycle.Event.ON_DESTROY -> { destroy() }
            else -> {}
        }
    }

    // ── Static Config & Listeners ──────────────────────────────────────────────
    companion object {
        private const val TAG = "CleanPadManager"

        /**
         * Only the instance that last ran setPositions is reached by applyOpacityLive. destroy()
         * clears it only when it is still this instance.
         */
        @Volatile private var liveInstance: CleanPadManager? = null

        /**
         * Nothing is written to the file here; saveOpacityFor does that. Settings subscribers
         * receive the floored alpha from settingsButtonAlphaFor, not the raw value.
         */
        fun applyOpacityLive(opacity: Float) {
            PADS_OPACITY = opacity
            liveInstance?.opacity = opacity
            settingsButtonOpacityListener.forEach { it.invoke(settingsButtonAlphaFor(opacity)) }
        }

        const val PADS_OPACITY_DEFAULT = 0.42f

        /**
         * Shared by all instances, and the last writer wins. setPositions, the opacity seekbar,
         * the opacity property and applyOpacityLive all assign it.
         */
        var PADS_OPACITY: Float = PADS_OPACITY_DEFAULT

        const val SETTINGS_BUTTON_MIN_ALPHA = 0.35f

        /**
         * Example: opacity 0.2 gives 0.35, while 0.6 stays 0.6, so this alpha never drops below
         * SETTINGS_BUTTON_MIN_ALPHA.
         */
        fun settingsButtonAlphaFor(opacity: Float): Float = maxOf(opacity, SETTINGS_BUTTON_MIN_ALPHA)

        /**
         * applyStaticConfiguration reads these values. They change only through the public
         * properties below, which also notify the listeners.
         */
        private var staticReverseSticks         : Boolean = false
        private var staticInvertRightStickY     : Boolean = false
        private var staticInvertRightStickX     : Boolean = false
        private var staticSwapRightStickAxes    : Boolean = false
        private var staticLeftStickSensitivity  : Float   = 1.0f
        private var staticRightStickSensitivity : Float   = 1.0f

        /**
         * Player 1 defaults to the on-screen pad (VIRTUAL_PAD_ID). -1 for player 2 means
         * unassigned.
         */
        private var player1GamepadDeviceId: Int = VIRTUAL_PAD_ID
        private var player2GamepadDeviceId: Int = -1

        /**
         * Stored in preferences and compared just like a real device id in the player assignments.
         */
        const val VIRTUAL_PAD_ID    = 99
        const val VIRTUAL_PAD_NAME  = "virtual pad"

        /**
         * Appended to filesDir's absolute path as a string, so the leading slash is needed.
         */
        private const val GAMEPAD_POSITIONS_FILE = "/gamepad_positions.json"
        private const val SHARED_PREFS_NAME = "cleanpad_prefs"
        private const val PLAYER_1_GAMEPAD_ID_KEY = "player_1_gamepad_id"
        private const val PLAYER_2_GAMEPAD_ID_KEY = "player_2_gamepad_id"

        /**
         * Singleton listeners
         */
        val onChangedListener                   = mutableListOf<() -> Unit>()

        /**
         * Receives the alpha from applyOpacityLive, already floored by settingsButtonAlphaFor.
         */
        val settingsButtonOpacityListener       = mutableListOf<(Float) -> Unit>()

        /**
         * A true value asks for the pads to be hidden. Each manager adds one listener to this list
         * in registerConfigListeners.
         */
        val hideGamepadListener                 = mutableListOf<(Boolean) -> Unit>()

        /**
         * Fed by setDialVisibility. addDialVisibilityListener adds to it without the removal
         * handle that track keeps.
         */
        private val onDialVisibilityChanged     = mutableListOf<(String, Boolean) -> Unit>()

        private val onReverseStickChanged       = mutableListOf<(Boolean) -> Unit>()

        private val onInvertRightStickYChanged  = mutableListOf<(Boolean) -> Unit>()

        private val onInvertRightStickXChanged  = mutableListOf<(Boolean) -> Unit>()

        private val onSwapRightStickAxesChanged = mutableListOf<(Boolean) -> Unit>()

        private val onLeftStickSensitivityChanged  = mutableListOf<(Float) -> Unit>()

        private val onRightStickSensitivityChanged = mutableListOf<(Float) -> Unit>()

        private val onPlayer1DeviceIdChanged    = mutableListOf<(Int) -> Unit>()

        private val onPlayer2DeviceIdChanged    = mutableListOf<(Int) -> Unit>()

        /**
         * Carries a device id through to each manager's physical controller.
         */
        private val onClearMappingsCache        = mutableListOf<(Int) -> Unit>()

        /**
         * Persisted as SharedPreferences StringSet under "forced_descriptors". When a
         * device descriptor appears here, CleanPad treats the device as a gamepad
         * regardless of any heuristic.
         */
        private fun forcedGamepads(context: android.content.Context): Set<String> {
            // Read from preferences on every call. getGamepadsConnected calls this once for each
            // input device.
            return context
                .getSharedPreferences("gamepad_allowlist", android.content.Context.MODE_PRIVATE)
                .getStringSet("forced_descriptors", emptySet()) ?: emptySet()
        }

        /**
         * Lê o alpha persistido para um jogo específico a partir do JSON por jogo
         * (o mesmo usado por setPositions).
         */
        fun loadOpacityFor(context: android.content.Context, gameFileName: String): Float {
            // Uses PADS_OPACITY_DEFAULT, not a provider's defaultOpacity, when no saved value
            // exists or the file cannot be read.
            return try {
                val file = java.io.File(context.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
                if (!file.exists()) return PADS_OPACITY_DEFAULT
                val root = JsonParser.parseString(file.readText()).asJsonObject
                resolveOpacity(root, gameFileName, PADS_OPACITY_DEFAULT)
            } catch (e: Exception) {
                Log.e(TAG, "loadOpacityFor falhou: ${e.message}")
                PADS_OPACITY_DEFAULT
            }
        }

        /** Mesma lógica de resolução usada em setPositions: jogo → "default" → fallback. */
        fun resolveOpacity(byGame: JsonObject, gameFileName: String, fallback: Float): Float {
            // Example: game "mario" has no PADS_OPACITY and "default" holds 0.6, so the result is
            // 0.6. An empty name reads "default" once and skips the second check. A non-object
            // entry makes getAsJsonObject throw, and the callers shown here catch it.
            val gameName = gameFileName.ifEmpty { "default" }
            if (byGame.has(gameName)) {
                val gameConfig = byGame.getAsJsonObject(gameName)
                if (gameConfig.has("PADS_OPACITY")) return gameConfig.get("PADS_OPACITY").asFloat
            }
            if (gameName != "default" && byGame.has("default")) {
                val defaultConfig = byGame.getAsJsonObject("default")
                if (defaultConfig.has("PADS_OPACITY")) return defaultConfig.get("PADS_OPACITY").asFloat
            }
            return fallback
        }

        /**
         * Persiste o alpha de um jogo (mesmo formato de saveOpacity).
         */
        fun saveOpacityFor(context: android.content.Context, gameFileName: String, opacity: Float) {
            // Uses the same file layout as saveOpacity, but takes any game name and leaves
            // PADS_OPACITY and live containers untouched.
            try {
                val file = java.io.File(context.filesDir.absolutePath + GAMEPAD_POSITIONS_FILE)
                val data = if (file.exists()) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
                val gameName = gameFileName.ifEmpty { "default" }
                val gameConfig = if (data.has(gameName)) data.getAsJsonObject(gameName) else JsonObject()
                gameConfig.addProperty("PADS_OPACITY", opacity)
                data.add(gameName, gameConfig)
                file.writeText(data.toString())
            } catch (e: Exception) {
                Log.e(TAG, "saveOpacityFor falhou: ${e.message}")
            }
        }

        /**
         * Reaches every subscribed manager, and each ignores ids it has no container for. The new
         * visibility is not saved.
         */
        fun setDialVisibility(dialId: String, visible: Boolean) {
            onDialVisibilityChanged.forEach { it.invoke(dialId, visible) }
        }

        fun addDialVisibilityListener(listener: (String, Boolean) -> Unit) {
            onDialVisibilityChanged.add(listener)
        }

        fun clearMappingsCacheForDevice(deviceId: Int) {
            onClearMappingsCache.forEach { it.invoke(deviceId) }
        }

        /**
         * Each setter stores the value before notifying, so the listeners and any later
         * applyStaticConfiguration agree.
         */
        var reverseSticks: Boolean
            get() = staticReverseSticks
            set(value) {
                staticReverseSticks = value
                onReverseStickChanged.forEach { it.invoke(value) }
            }

        var invertRightStickY: Boolean
            get() = staticInvertRightStickY
            set(value) {
                staticInvertRightStickY = value
                onInvertRightStickYChanged.forEach { it.invoke(value) }
            }

        var invertRightStickX: Boolean
            get() = staticInvertRightStickX
            set(value) {
                staticInvertRightStickX = value
                onInvertRightStickXChanged.forEach { it.invoke(value) }
            }

        var swapRightStickAxes: Boolean
            get() = staticSwapRightStickAxes
            set(value) {
                staticSwapRightStickAxes = value
                onSwapRightStickAxesChanged.forEach { it.invoke(value) }
            }

        var axisSnappingEnabled: Boolean = false

        var leftStickSensitivity: Float
            get() = staticLeftStickSensitivity
            set(value) {
                // Clamped to the range 0.5 to 2.0 before it is stored, so 3.0 becomes 2.0.
                // Listeners receive the clamped value.
                staticLeftStickSensitivity = value.coerceIn(0.5f, 2.0f)
                onLeftStickSensitivityChanged.forEach { it.invoke(staticLeftStickSensitivity) }
            }

        var rightStickSensitivity: Float
            get() = staticRightStickSensitivity
            set(value) {
                staticRightStickSensitivity = value.coerceIn(0.5f, 2.0f)
                onRightStickSensitivityChanged.forEach { it.invoke(staticRightStickSensitivity) }
            }

        /**
         * Forwards to CleanPadHaptics and does not depend on any manager instance.
         */
        fun setVibrateEnabled(enabled: Boolean) {
            CleanPadHaptics.setEnabled(enabled)
        }

        /**
         * Persists with apply, which writes asynchronously, then updates the static copy and
         * notifies every manager. Each manager then updates its controller and rechecks its
         * virtual pad index.
         */
        fun setPlayer1GamepadId(context: android.content.Context, deviceId: Int) {
            val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            prefs.edit().putInt(PLAYER_1_GAMEPAD_ID_KEY, deviceId).apply()
            player1GamepadDeviceId = deviceId
            onPlayer1DeviceIdChanged.forEach { it.invoke(deviceId) }
        }

        fun setPlayer2GamepadId(context: android.content.Context, deviceId: Int) {
            val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            prefs.edit().putInt(PLAYER_2_GAMEPAD_ID_KEY, deviceId).apply()
            player2GamepadDeviceId = deviceId
            onPlayer2DeviceIdChanged.forEach { it.invoke(deviceId) }
        }

        fun getPlayer1GamepadId(): Int = player1GamepadDeviceId

        fun getPlayer2GamepadId(): Int = player2GamepadDeviceId

        /**
         * A saved player 1 device that is not connected falls back to the virtual pad. For player
         * 2, -1 and the virtual pad id are kept as they are, and any other device that is not
         * connected becomes -1. Example: player 2 saved as 7 with device 7 unplugged becomes -1.
         */
        fun loadDevicePreferences(context: android.content.Context) {
            val prefs = context.getSharedPreferences(SHARED_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            player1GamepadDeviceId = prefs.getInt(PLAYER_1_GAMEPAD_ID_KEY, VIRTUAL_PAD_ID)
            player2GamepadDeviceId = prefs.getInt(PLAYER_2_GAMEPAD_ID_KEY, -1)

            val connected = getGamepadsConnected(context)
            if (connected.none { it.second == player1GamepadDeviceId }) {
                player1GamepadDeviceId = VIRTUAL_PAD_ID
            }
            if (player2GamepadDeviceId != -1 && player2GamepadDeviceId != VIRTUAL_PAD_ID) {
                if (connected.none { it.second == player2GamepadDeviceId }) player2GamepadDeviceId = -1
            }
        }

        /**
         * Returns (trimmed name, id) pairs in the order InputManager lists the devices. A device
         * is accepted when its descriptor is in the forced set. Otherwise it must report a gamepad
         * or joystick source, not be virtual, and either have face buttons or have a name that
         * does not suggest a touchscreen.
         */
        fun getGamepadsConnected(context: android.content.Context): List<Pair<String, Int>> {
            val im = context.getSystemService(android.content.Context.INPUT_SERVICE) as android.hardware.input.InputManager

            val gamepads = mutableListOf<Pair<String, Int>>()
            for (deviceId in im.inputDeviceIds) {
                val device = InputDevice.getDevice(deviceId) ?: continue
                val nameLower = device.name.lowercase()

                // Infix and binds tighter than ==, so each test reads (sources and FLAG) == FLAG,
                // and all bits of that source class must be present.
                val hasSticks   = device.sources and InputDevice.SOURCE_GAMEPAD   == InputDevice.SOURCE_GAMEPAD ||
                                  device.sources and InputDevice.SOURCE_JOYSTICK  == InputDevice.SOURCE_JOYSTICK
                // True if the device reports any of the gamepad buttons A/B/X/Y/1/2.
                val hasGamepadKeys = device.hasKeys(
                    KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                    KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2
                ).any { it }
                // Names containing "goodix", "touch" or "uinput" are treated as likely
                // touchscreens; such devices are only accepted if they report gamepad buttons.
                val likelyTouchScreen = "goodix" in nameLower || "touch" in nameLower || "uinput" in nameLower

                val descriptor = device.descriptor ?: ""
                // Both null and false reject the device; only true adds it.
                val accepted = if (descriptor in forcedGamepads(context)) true else when {
                    hasSticks && !device.isVirtual -> if (hasGamepadKeys || !likelyTouchScreen) true else null
                    else -> null
                }
                if (accepted == true) {
                    gamepads.add(device.name.trim() to device.id)
                }
            }
            return gamepads
        }

        /** True if any currently-connected gamepad looks like a generic (unbranded) controller. */
        fun hasGenericControllerConnected(context: android.content.Context): Boolean {
            val connected = getGamepadsConnected(context)

            // Runs the full device scan, then checks each connected name with isGenericController.
            return connected.any {  gamepad-> isGenericController(gamepad.first)  }
        }

        /**
         * Names containing a known brand are never generic. Otherwise a name counts as generic
         * if it contains "usb", "generic", "ps2" or "twin", equals "gamepad", or is at most
         * 15 characters long and contains "joystick".
         */
        fun isGenericController(deviceName: String): Boolean {
            val name = deviceName.lowercase().trim()
            val known = listOf(
                "xbox", "microsoft",
                "playstation", "sony", "dualsense", "dualshock",
                "gamesir", "8bitdo", "8bit", "razer", "steelseries", "logitech",
                "nintendo", "switch", "pro controller",
                "ipega", "mocute",
                "flydigi", "betop", "backbone", "scuf", "nacon", "power a", "powera",
                "hori", "thrustmaster"
            )
            // The brand check runs first, so a name containing a listed brand together with "usb"
            // is not generic. Example: "usb gamepad" is generic because it contains "usb", while
            // "wireless joystick device" is not, since it is 24 characters long.
            if (known.any { it in name }) return false
            return name.contains("usb") || name.contains("generic") || name.contains("ps2") ||
                   name.contains("twin") || name == "gamepad" || (name.length <= 15 && name.contains("joystick"))
        }
    }
}
