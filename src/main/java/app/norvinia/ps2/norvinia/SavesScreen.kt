package app.norvinia.ps2.norvinia

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import app.norvinia.ps2.settings.views.MemoryCardSettings

/**
 * The saves page of the settings screen outside a game: the memory cards of the chosen engine
 * (slots and card files). Save states belong to a running game and are handled in its menu.
 */
@Composable
fun SavesScreen() {
    val context = LocalContext.current
    MemoryCardSettings(isArmSX2Engine = AppSettings.isArmSX2Engine(AppSettings.getEmulatorEngine(context)))
}
