package app.norvinia.ps2.settings.views

import app.norvinia.ps2.settings.cheats.PnachFile

/**
 * A snapshot of one game's cheats: the parsed file (null when there is none) and the enabled names.
 * A change makes a new snapshot.
 */
internal data class CheatsState(val file: PnachFile?, val enabled: Set<String>)
