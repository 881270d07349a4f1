package app.norvinia.ps2.emulation

import android.content.Context
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.SharedPreferencesManager

/** Engine options of the ARMSX2 V2 core that depend on the bundled core or live outside a game profile. */
object ArmSX2EngineSettings {

    private const val PREF_VU_AOT = "armsx2_vu_aot"

    /**
     * The core in this APK is version 29 or newer (`R.bool.armsx2v2_core_29`), so it knows
     * iopThread, EnableVUAot and the game-serial hook.
     */
    fun hasCore29Options(context: Context): Boolean =
        context.resources.getBoolean(R.bool.armsx2v2_core_29)

    /** The user's VU recompiler AOT choice for this device (off unless switched on). */
    fun isVuAotEnabled(context: Context): Boolean =
        SharedPreferencesManager.getBoolean(context, PREF_VU_AOT, false)

    fun setVuAotEnabled(context: Context, enabled: Boolean) {
        SharedPreferencesManager.setBoolean(context, PREF_VU_AOT, enabled)
    }
}
