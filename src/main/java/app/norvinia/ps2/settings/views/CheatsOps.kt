package app.norvinia.ps2.settings.views

import android.content.Context
import app.norvinia.ps2.settings.cheats.CheatsRepository

/**
 * Outcome of one cheats operation: the reloaded snapshot, the active count the core reported after
 * applying (null when nothing was applied, -1 when applying failed) and an optional toast text.
 */
internal class OpResult(val state: CheatsState?, val active: Int?, val message: String? = null)

/** What reading a picked document gave. */
internal sealed class Picked {
    class Text(val value: String) : Picked()
    object TooBig : Picked()
    object Failed : Picked()
}

/** The game's cheats file and enabled names, read again from storage. */
internal fun cheatsSettingsLoaded(context: Context, serial: String): CheatsState =
    CheatsState(CheatsRepository.load(context, serial), CheatsRepository.enabled(context, serial))
