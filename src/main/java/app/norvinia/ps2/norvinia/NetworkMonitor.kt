/*
 * Tracks whether a default network exists and publishes it as a StateFlow. init runs under the
 * object's lock, registers one default-network callback for the app's lifetime, and ignores later
 * calls.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the device has a connection to the internet, followed live once [init] has run. */
object NetworkMonitor {

    /**
     * Starts as true, so readers before init assume online.
     */
    private val connected = MutableStateFlow(true)
    private var registered = false

    fun isConnectedFlow(): StateFlow<Boolean> = connected.asStateFlow()

    @Synchronized
    fun init(context: Context) {
        if (registered) return
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        registered = true
        // Any active network counts as connected; whether it reaches the internet is not checked.
        connected.value = cm.activeNetwork != null
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                connected.value = true
            }

            override fun onLost(network: Network) {
                connected.value = false
            }
        })
    }
}
