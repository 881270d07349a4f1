package app.norvinia.ps2.user

import app.norvinia.ps2.norvinia.AppLifecycleObserver

/** Whether one of the app's activities is in front (resumed), from the app's lifecycle observer. */
object AppForeground {
    val isForeground: Boolean
        get() = AppLifecycleObserver.currentActivity != null
}
