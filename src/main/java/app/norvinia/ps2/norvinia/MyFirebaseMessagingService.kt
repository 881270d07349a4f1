/*
 * Receives push tokens and messages and turns each message into a notification. The token lives in
 * preferences under TOKEN_KEY: checkFirebaseMessagingToken fetches it on demand and onNewToken
 * stores a new one, and both go through storeToken, which writes only on change. onMessageReceived
 * creates the channel on first use, copies the message data into extras of an intent for the main
 * activity, and posts the notification under an id taken from the message.
 * registerNotificationClick reports a tap to the game server and does not use the reply.
 */
package app.norvinia.ps2.norvinia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.norvinia.ps2.R
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import standin.push.PushMessagingService
import standin.push.PushStandIn

/**
 * Push messages: keeps the device's push token (pref [TOKEN_KEY], sent to the user server at
 * sign-in) and shows incoming messages as notifications whose tap opens the main screen with the
 * message's data as extras.
 */
class MyFirebaseMessagingService : PushMessagingService() {

    companion object {
        private const val TAG = "Push"
        const val TOKEN_KEY = "user_fcm_token_key"
        private const val CHANNEL_ID = "push_messages"

        /** Types about the user's account; their tap opens the notifications screen. */
        val ACCOUNT_NOTIFICATION_TYPES: Set<String?> = setOf(
            "review_reply", "review_thread", "review_thread_owner",
            "follow_you", "follow_you_more", "user_playing", "winner_season",
        )

        /** Gets the current push token and stores it when it changed. */
        fun checkFirebaseMessagingToken(context: Context) {
            // The application context is kept so the callback, which may run later, holds no
            // activity.
            val app = context.applicationContext
            PushStandIn.getToken { token, error ->
                if (token == null) {
                    // On failure only a warning is logged, and the stored token stays as it was.
                    Log.w(TAG, "no push token: ${error?.message}")
                    return@getToken
                }
                storeToken(app, token)
            }
        }

        private fun storeToken(context: Context, token: String) {
            // Comparing first means an unchanged token causes no write; on first run the stored
            // value is null, so any token differs and is written.
            if (SharedPreferencesManager.getString(context, TOKEN_KEY) != token) {
                SharedPreferencesManager.setString(context, TOKEN_KEY, token)
            }
        }

        /** Tells the game server that the notification [notificationId] was opened. */
        fun registerNotificationClick(notificationId: Int) {
            // Ids of zero or below are not sent.
            if (notificationId <= 0) return
            ApiInterface.create().registerNotificationClick(notificationId).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The body is closed so the connection is released; its content is not read.
                    response.body()?.close()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.w(TAG, "notification click not sent: ${t.message}")
                }
            })
        }
    }

    override fun onNewToken(token: String) {
        storeToken(applicationContext, token)
    }

    override fun onMessageReceived(data: Map<String, String>) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(this, MainActivityNorvinia::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Every data pair becomes a string extra, so the main screen reads the same keys as the
        // message.
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        // For example "notification_id" = "42" gives 42. A missing or non-numeric id falls back to
        // the current time in milliseconds cut to an Int, so such messages rarely share an id.
        val id = data["notification_id"]?.toIntOrNull() ?: System.currentTimeMillis().toInt()
        // The id is also the request code, so messages with different ids keep separate pending
        // intents, and FLAG_UPDATE_CURRENT gives a repeated id the newest extras.
        val pending = PendingIntent.getActivity(
            this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_notify)
            .setColor(ContextCompat.getColor(this, R.color.primary))
            .setContentTitle(data["title"] ?: getString(R.string.app_name))
            .setContentText(data["body"] ?: data["content"])
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // Posting with an id already shown replaces that notification.
        nm.notify(id, notification)
    }
}
