package app.norvinia.cleanpad.core

import android.graphics.Color

/**
 * Shared look of the CleanPad views. Colours are ARGB ints; the views read them once, when they
 * are created.
 */
object CleanPadConfig {
    object Colors {
        fun strokeColor(): Int = Color.argb(200, 255, 255, 255)
        fun stickKnobFillColor(): Int = Color.argb(70, 255, 255, 255)
        fun pressedFillColor(): Int = Color.argb(150, 255, 255, 255)
        fun pressedStrokeColor(): Int = Color.argb(255, 255, 255, 255)
        fun primaryColor(): Int = Color.argb(255, 61, 90, 254)
    }
}
