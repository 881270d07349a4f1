package app.norvinia.ps2.settings.views

import androidx.compose.ui.graphics.Color

/** Accent colours of the settings groups; each group tints its header bubble and rows with one. */
object SettingsPalette {
    val screen = Color(0xFF42A5F5)
    val system = Color(0xFF26A69A)
    val speed = Color(0xFFFFB300)
    val performance = Color(0xFFAB47BC)
    val controls = Color(0xFF66BB6A)
    val graphics = Color(0xFFFF7043)
    val danger = Color(0xFFEF5350)

    // Second spellings used by some screens.
    @get:JvmName("getSpeedCapitalised") val Speed get() = speed
    @get:JvmName("getDangerCapitalised") val Danger get() = danger
}
