// Stand-in for the radial gamepad library's vibration actuator (a fork no registry serves): only
// the global switch the settings call, read by RadialGamePad before its haptic feedback.
package com.pelreno.radialgamepad.library.haptics.actuators

class VibrationEffectActuator private constructor() {
    companion object {
        @Volatile var vibrateDials: Boolean = true
            private set

        @JvmStatic fun setVibrateDials(enabled: Boolean) { vibrateDials = enabled }
    }
}
