// Stand-in for Firebase Cloud Messaging (push messages), which needs Google Play services and
// Firebase's servers. The device's registration token is the system property norvinia.push.token;
// with none set, asking for a token fails as on a device without Play services. A message "from
// the server" is handed to the app's messaging service with PushStandIn.deliver (tests).
package standin.push

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.io.IOException

object PushStandIn {

    const val TOKEN_PROPERTY = "norvinia.push.token"

    /** [onResult] gets the token, or null and the failure. */
    fun getToken(onResult: (String?, Exception?) -> Unit) {
        val token = System.getProperty(TOKEN_PROPERTY)?.takeIf { it.isNotBlank() }
        Handler(Looper.getMainLooper()).post {
            if (token != null) onResult(token, null) else onResult(null, IOException("SERVICE_NOT_AVAILABLE"))
        }
    }

    /** Delivers a data message to [service], as the push service does. */
    fun deliver(service: PushMessagingService, data: Map<String, String>) {
        service.onMessageReceived(data)
    }
}

/** Base of the app's messaging service: new tokens and incoming data messages. */
abstract class PushMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(data: Map<String, String>) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
