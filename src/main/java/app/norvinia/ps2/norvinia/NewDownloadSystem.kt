/*
 * Enforces a cool-down between game downloads for non-premium users, shows a countdown for it, and
 * starts downloads. canDownloadGameNow and getLeftTime work out the remaining wait from a
 * timestamp kept in shared preferences. registerDownloadTime stores that timestamp and starts the
 * countdown. startDownTimer updates leftTimeText every second on the main thread and then runs
 * each onTimeEndListener callback. startDownloadPlay checks the cool-down, or the
 * watchedAdWaitingForDownload flag, before it records the time, creates the install entry and
 * hands the URL to FetchDownloader.
 */
package app.norvinia.ps2.norvinia

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.norvinia.ps2.norvinia.dialogs.NoTimeToDownloadController
import app.norvinia.ps2.norvinia.models.GameManager
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.TimeUnit

class NewDownloadSystem {
    companion object {

        private var timerJob: Job? = null
        /**
         * SupervisorJob keeps one failed countdown from cancelling the scope, and Dispatchers.Main
         * keeps the Compose state writes and the listener calls on the main thread.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        /**
         * Run in insertion order once a countdown reaches zero, including one that starts with no
         * time left.
         */
        val onTimeEndListener: MutableList<() -> Unit> = mutableListOf()
        /**
         * Remaining cool-down as minutes and seconds; it only changes while a countdown ticks.
         */
        var leftTimeText by mutableStateOf("00:00")
        var timeHasFinished by mutableStateOf(false)

        /**
         * When true, startDownloadPlay skips the cool-down check; registerDownloadTime clears it
         * again.
         */
        var watchedAdWaitingForDownload = false

        /** The cool-down dialog's state; shown when a download is asked inside the cool-down. */
        val noTimeToDownloadController = NoTimeToDownloadController()

        /** True when [game] is installed and its disc image is on the device. */
        fun alreadyDownloadedPlay(context: Context, game: GameManager): Boolean {
            // An entry counts as installed only with status 2; a missing entry or any other status
            // gives false before the file is checked.
            val installed = GameInstallManager.getGameById(game.id)?.takeIf { it.status == 2 } ?: return false
            return File(getFullPathGamePlay(context, installed)).isFile
        }

        /** Where the installed image of [game] is: filesDir/games/<file> of the device's entry. */
        fun getFullPathGamePlay(context: Context, game: GameManager): String {
            // Falls back to the passed game when the installer has no entry, so a path is always
            // returned even before install.
            val entry = GameInstallManager.getGameById(game.id) ?: game
            return File(File(context.filesDir, "games"), entry.gameFileName).absolutePath
        }

        /**
         * Downloads [game] from the game server into the games folder (FetchDownloader); the
         * installer takes over when it completes. Inside a free user's cool-down the cool-down
         * dialog is shown instead, and the download starts once it is unlocked (rewarded ad).
         */
        fun startDownloadPlay(activity: Activity, game: GameManager) {
            // The dialog's callback calls this method again, so the download starts by the same
            // path once the flag or the cool-down allows it.
            if (!canDownloadGameNow(activity).first && !watchedAdWaitingForDownload) {
                noTimeToDownloadController.show { startDownloadPlay(activity, game) }
                return
            }
            // Called before the entry is created; a download unlocked by an ad during the
            // cool-down only clears the flag, because the timestamp is stored only when no time is
            // left.
            registerDownloadTime(activity)
            val entry = GameInstallManager.addGame(activity, game)
            // Resets the entry so a retried download starts from zero progress.
            entry.status = 0
            entry.progress = 0f
            // Trimming the trailing slash avoids a double slash before "/files/", and the file
            // name is URL-encoded, so a space becomes %20.
            val url = ApiInterface.baseUrl.trimEnd('/') + "/files/" + Uri.encode(entry.gameFileName)
            // The previous downloadId is passed in; success stores the new id, failure marks the
            // entry with status 3, and the list is refreshed in both cases.
            FetchDownloader.retry(url, entry.gameFileName, entry.downloadId) { ok, downloadId ->
                if (ok) entry.downloadId = downloadId else entry.status = 3
                GameInstallManager.updateList(activity)
            }
        }

        fun init(context: Context) {
            // Resumes the countdown at startup while a cool-down is still running.
            val downloadCheck = canDownloadGameNow(context).first
            if (!downloadCheck) {
                startDownTimer(context)
            }
        }

        fun startDownTimer(context: Context) {
            // Example: with 65000 ms left, the first tick after one second gives 64000 ms, so 1
            // minute and 64 % 60 = 4 seconds, shown as "01:04". If the value is 0 or below, the
            // loop is skipped and the end listeners run at once.
            var intervalTime = getLeftTime(context)
            Log.d("NoTimeToDownloadController", intervalTime.toString())
            timeHasFinished = false
            timerJob = scope.launch {
                if (intervalTime > 0) {
                    delay(1000L)
                    while (true) {
                        // Clamping makes the last tick show "00:00" even when the time left is not
                        // a whole number of seconds, for example 500 ms.
                        intervalTime = (intervalTime - 1000L).coerceAtLeast(0L)
                        val minutes = TimeUnit.MILLISECONDS.toMinutes(intervalTime)
                        val seconds = TimeUnit.MILLISECONDS.toSeconds(intervalTime) % 60
                        leftTimeText = String.format("%02d:%02d", minutes, seconds)

                        if (intervalTime <= 0) break
                        delay(1000L)
                    }
                }
                timeHasFinished = true
                for (listener in onTimeEndListener) {
                    listener()
                }
            }
        }

        /**
         * Returns whether a download is allowed now and the remaining wait in milliseconds; the
         * wait is 0 when the feature is off or the user is premium, and negative once the limit
         * has passed. Example: a 30-minute limit is 1,800,000 ms, and 600,000 ms passed gives
         * (false, 1,200,000).
         */
        fun canDownloadGameNow(context: Context): Pair<Boolean, Long> {
            val downloadTimeLimit = AppSettings.newDownloadSystemTime
            val user = AppSettings.getUser(context)
            if (!AppSettings.useNewDownloadSystem || (user != null && user.isPremiumActive)) {
                return Pair(true, 0L)
            }
            // A stored value of 0 means no download has been recorded, which is treated as
            // allowed.
            val lastDownloadTime = SharedPreferencesManager.getLong(context, "LAST_DOWNLOAD_TIME_KEY")
            val currentTime = System.currentTimeMillis()
            val limitTime = TimeUnit.MINUTES.toMillis(downloadTimeLimit)
            val passedTime = currentTime - lastDownloadTime
            val left = limitTime - passedTime
            return if (lastDownloadTime == 0L || passedTime >= limitTime) Pair(true, left) else Pair(
                false,
                left
            )
        }

        /**
         * Same calculation without the premium check or the zero-timestamp case; a stored 0 makes
         * passedTime the whole epoch time, so the result falls far below zero.
         */
        fun getLeftTime(context: Context): Long {
            if (!AppSettings.useNewDownloadSystem) {
                return 0L
            }
            val downloadTimeLimit = AppSettings.newDownloadSystemTime
            val lastDownloadTime = SharedPreferencesManager.getLong(context, "LAST_DOWNLOAD_TIME_KEY")
            val currentTime = System.currentTimeMillis()
            val limitTime = TimeUnit.MINUTES.toMillis(downloadTimeLimit)
            val passedTime = currentTime - lastDownloadTime
            return limitTime - passedTime
        }

        fun registerDownloadTime(context: Context) {
            watchedAdWaitingForDownload = false
            // The timestamp is refreshed only when the previous cool-down is over, so downloads
            // inside it do not extend the wait.
            if (getLeftTime(context) <= 0L) {
                SharedPreferencesManager.setLong(
                    context, "LAST_DOWNLOAD_TIME_KEY", System.currentTimeMillis()
                )
                // The countdown starts 2.5 s later on the main looper, after the new timestamp is
                // saved.
                Handler(Looper.getMainLooper()).postDelayed({
                    startDownTimer(context)
                }, 2500)
            }
        }
    }
}
