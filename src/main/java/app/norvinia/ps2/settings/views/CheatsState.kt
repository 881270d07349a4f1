package app.norvinia.ps2.settings.views

import app.norvinia.ps2.settings.cheats.PnachFile

/**
 * The set reference never changes, so it must be edited in place; file may be null.
 */
private class CheatsState(val file: PnachFile?, val enabled: MutableSet<String>)
