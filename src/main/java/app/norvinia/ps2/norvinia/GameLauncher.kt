package app.norvinia.ps2.norvinia

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.ArmSX2V2EmulationActivity
import app.norvinia.ps2.emulation.GpuDriverManager
import app.norvinia.ps2.norvinia.models.GameManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Starts games: from the catalogue (open) and after an interstitial (launchWithAd). */
object GameLauncher {

    /**
     * Opens [game] for the OPEN action: an installed game starts in the engine chosen in the
     * settings; a game already downloading or installing is left to finish; any other is
     * downloaded (NewDownloadSystem, or GDownload when the new system is off).
     */
    suspend fun open(norvinia: MainActivityNorvinia, game: GameManager) = withContext(Dispatchers.Main) {
        if (game.gameFileName.isEmpty()) {
            norvinia.openGame(game)
            return@withContext
        }
        if (NewDownloadSystem.alreadyDownloadedPlay(norvinia, game)) {
            val installed = GameInstallManager.getGameById(game.id) ?: game
            GameInstallManager.addPlayedGame(norvinia, installed)
            launch(norvinia, installed)
            return@withContext
        }
        if (GameInstallManager.getGameById(game.id)?.status in listOf(1, 5, 6)) {
            Toast.makeText(norvinia, R.string.game_is_downloading, Toast.LENGTH_SHORT).show()
            return@withContext
        }
        if (AppSettings.useNewDownloadSystem) {
            // Downloads go on in the background; ask once to be spared by battery optimisation.
            MainActivityNorvinia.batteryOptimizeController.showIfNeeded(norvinia)
            NewDownloadSystem.startDownloadPlay(norvinia, game)
        } else {
            norvinia.openGame(game)
        }
    }

    /**
     * Starts an installed game: the ARMSX2 engine (chosen in the settings, or the game's emu 1)
     * gets the extras SaveLauncher passes it, else the default engine opens the image.
     */
    fun launch(norvinia: MainActivityNorvinia, game: GameManager) {
        val engine = AppSettings.getEmulatorEngine(norvinia)
        if (AppSettings.isArmSX2Engine(engine) || game.emu == 1) {
            norvinia.startActivity(
                Intent(norvinia, ArmSX2V2EmulationActivity::class.java)
                    .putExtra("gameFileName", game.gameFileName)
                    .putExtra("gameId", game.id)
                    .putExtra("gameTitle", game.title)
                    .putExtra("autoSave", AppSettings.isAutoSaveEnabled(norvinia))
                    .putExtra("gpuDriver", GpuDriverManager.extraFor(norvinia))
            )
        } else {
            norvinia.launchPlayGame(NewDownloadSystem.getFullPathGamePlay(norvinia, game))
        }
    }

    /** Shows the interstitial, then runs [onLaunch] (also when no ad could be shown). */
    fun launchWithAd(activity: Activity, onLaunch: () -> Unit) {
        AdsController.showInterstitial(activity, true) { onLaunch() }
    }
}
