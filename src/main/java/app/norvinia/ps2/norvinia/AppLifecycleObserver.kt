package app.norvinia.ps2.norvinia

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import java.lang.ref.WeakReference

/**
 * Follows the app's activities: keeps the application context and the resumed activity for code
 * that has no context of its own (toasts), starts [NetworkMonitor], and tells the downloader when
 * the app comes back to the foreground.
 */
class AppLifecycleObserver : Application.ActivityLifecycleCallbacks {

    companion object {
        @Volatile
        var appContext: Context? = null
            private set

        private var resumed: WeakReference<Activity>? = null

        /** The activity in front, if any. */
        val currentActivity: Activity? get() = resumed?.get()

        // Identities of the started activities. Kept here, not per instance, because the main
        // activity registers an observer on each create; adding or removing twice changes nothing.
        private val started = HashSet<Int>()
    }

    // The main activity registers this observer inside its own onCreate, so its creation is not
    // seen here: the application-wide set-up also runs on start.
    private fun track(activity: Activity) {
        appContext = activity.applicationContext
        NetworkMonitor.init(activity.applicationContext)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        track(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        track(activity)
        val cameToForeground = synchronized(started) {
            val wasEmpty = started.isEmpty()
            started.add(System.identityHashCode(activity)) && wasEmpty
        }
        if (cameToForeground) FetchDownloader.onAppForeground(activity.applicationContext)
    }

    override fun onActivityResumed(activity: Activity) {
        resumed = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumed?.get() === activity) resumed = null
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(started) { started.remove(System.identityHashCode(activity)) }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
