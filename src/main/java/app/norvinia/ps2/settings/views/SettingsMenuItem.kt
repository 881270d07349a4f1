package app.norvinia.ps2.settings.views

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** One entry of the in-game settings menu rail: a page or an action. */
data class SettingsMenuItem(
    val title: String,
    @DrawableRes val icon: Int,
    val color: Color,
    val onClick: () -> Unit,
)
