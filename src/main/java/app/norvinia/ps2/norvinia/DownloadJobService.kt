/*
 * Keeps one user-initiated JobScheduler job alive while downloads run. schedule queues it unless
 * an instance is running or a job with the same id is pending. onStartJob attaches the download
 * notification and starts a main-thread loop that asks DownloadKeeper whether work remains. The
 * running instance sits in a volatile static so refresh can trigger an early check, and the job
 * ends itself once a check reports no work.
 */
package app.norvinia.ps2.norvinia

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * Android 14+ counterpart of DownloadService: a user-initiated data-transfer job that keeps the
 * process alive with the download notification while DownloadKeeper reports work, checked as often
 * as the service does, and finishes when idle.
 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
class DownloadJobService : JobService() {

    companion object {
        private const val TAG = "DownloadJobService"
        private const val JOB_ID = 7434

        @Volatile private var instance: DownloadJobService? = null

        fun schedule(context: Context) {
            if (instance != null) return
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (scheduler.getPendingJob(JOB_ID) != null) return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, DownloadJobService::class.java))
                .setUserInitiated(true)
                .setRequiredNetwork(NetworkRequest.Builder().build())
                .setEstimatedNetworkBytes(JobInfo.NETWORK_BYTES_UNKNOWN.toLong(), JobInfo.NETWORK_BYTES_UNKNOWN.toLong())
                .build()
            // The system can refuse a user-initiated job; the failure is only logged and nothing
            // retries it.
            try {
                scheduler.schedule(job)
            } catch (e: Exception) {
                Log.w(TAG, "schedule failed: ${e.message}")
            }
        }

        fun refresh() {
            // Posted to the main looper so checkWork runs on the thread that owns the handler;
            // instance is read when the post runs, not when refresh is called.
            Handler(Looper.getMainLooper()).post { instance?.checkWork() }
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var params: JobParameters? = null
    private val checkRunnable = Runnable { checkWork() }

    override fun onStartJob(params: JobParameters): Boolean {
        this.params = params
        instance = this
        // A user-initiated job has to supply its notification; the REMOVE policy takes it away
        // when the job ends.
        setNotification(params, DownloadKeeper.NOTIFICATION_ID, DownloadKeeper.buildNotification(this),
            JOB_END_NOTIFICATION_POLICY_REMOVE)
        handler.postDelayed(checkRunnable, DownloadKeeper.FIRST_CHECK_MS)
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        handler.removeCallbacksAndMessages(null)
        if (instance === this) instance = null
        // Asks to be run again while downloads are still going.
        return true
    }

    private fun checkWork() {
        // Clearing the pending timer first keeps a refresh and the timer from running two check
        // loops at once.
        handler.removeCallbacks(checkRunnable)
        DownloadKeeper.checkWork { alive, _, _ ->
            val p = params ?: return@checkWork
            if (alive) {
                handler.postDelayed(checkRunnable, DownloadKeeper.CHECK_INTERVAL_MS)
            } else {
                handler.removeCallbacksAndMessages(null)
                if (instance === this) instance = null
                params = null
                jobFinished(p, false)
            }
        }
    }
}
