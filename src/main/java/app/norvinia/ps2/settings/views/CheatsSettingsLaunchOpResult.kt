/*
 * Runs a cheats operation and turns any thrown failure into an OpResult that carries freshly
 * loaded state and a localized failure message.
 */
package app.norvinia.ps2.settings.views

import android.content.Context
import android.util.Log
import app.norvinia.ps2.R

internal suspend fun cheatsSettingsLaunchOpResult(
    work: (String) -> OpResult,
    s: String,
    context: Context
): OpResult =
     try {
        (work)(s)
    } catch (e: Throwable) {
        Log.e("Cheats", "operação falhou", e)
        val loaded = try {
            cheatsSettingsLoaded(context, s)
        } catch (_: Throwable) {
            // If reloading also fails, the result holds a state with a null first field and an
            // empty set.
            CheatsState(null, emptySet())
        }
        OpResult(loaded, null, context.getString(R.string.settings_cheats_failed))
    }
