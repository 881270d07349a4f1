/*
 * Builds an explicit intent to one of two emulation activities, carrying the game's identity, the
 * current auto-save and GPU driver settings, and the save's path, slot and advanced flag. It then
 * records the game as played and hands `startActivity` to `GameLauncher.launchWithAd` as a
 * callback. `launch` does not check `canLaunch` itself.
 */
package app.norvinia.ps2.user.mygames

import android.app.Activity
import android.content.Intent
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.emulation.EmulationActivity
import app.norvinia.ps2.emulation.GpuDriverManager
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.GameInstallManager
import app.norvinia.ps2.norvinia.GameLauncher
import app.norvinia.ps2.norvinia.Utils

//Starts the emulator for a game with a chosen save restored, through the ad-gated handoff
//(`GameLauncher.launchWithAd`).
object SaveLauncher {

    /** arm64 only. */
    fun canLaunch(): Boolean = Utils.getDeviceArc() == "64"

    //Advanced saves, and games set to emulator 1, open in `ArmSX2V2EmulationActivity`; the rest
    //open in `EmulationActivity`.
    fun opensInAdvanced(game: MyGame, save: MyGameSave): Boolean = save.advanced || game.emu == 1

    fun launch(activity: Activity, game: MyGame, save: MyGameSave) {
        // For example, a non-advanced save of a game with `emu == 1` opens
        // `ArmSX2V2EmulationActivity`, yet its `loadSaveAdvanced` extra stays false.
        val advanced = opensInAdvanced(game, save)
        val intent = Intent(
            activity,
            if (advanced) ArmSX2V2EmulationActivity::class.java else EmulationActivity::class.java,
        )
            .putExtra("gameFileName", game.gameFileName)
            .putExtra("gameId", game.id)
            .putExtra("gameTitle", game.title)
            .putExtra("autoSave", AppSettings.isAutoSaveEnabled(activity))
            .putExtra("gpuDriver", GpuDriverManager.extraFor(activity))
            .putExtra("loadSavePath", save.file.absolutePath)
            .putExtra("loadSaveSlot", save.slot)
            .putExtra("loadSaveAdvanced", save.advanced)
        // If `getGameById` finds no entry for this id, nothing is recorded, but the launch still
        // goes ahead.
        GameInstallManager.getGameById(game.id)?.let {
            GameInstallManager.addPlayedGame(activity, it)
        }
        // Because the intent is built before this call, its extras hold the settings read at call
        // time, not at the moment the activity starts.
        GameLauncher.launchWithAd(activity) { activity.startActivity(intent) }
    }
}
