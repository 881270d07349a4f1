/*
 * Wraps a NotificationCompat.Builder and its NotificationManager under one fixed id. The setters
 * only change the builder, and nothing shows until build() posts it, so callers change fields and
 * then call build() again to refresh it. Progress calls have no effect when hasProgress is false.
 */
package app.norvinia.ps2.norvinia

import android.app.NotificationManager
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat

class NotificationController(
    val id: Int,
    private val notificationManager: NotificationManager,
    private val notification: NotificationCompat.Builder,
    private val hasProgress: Boolean
) {

    private var iconPath : String? = null

    fun setText(text: String) {
        notification.setContentText(text)
    }

    fun setTitle(text: String) {
        notification.setContentTitle(text)
    }

    fun setSubText(text: String) {
        notification.setSubText(text)
    }

    fun setProgress(max: Int, progress: Int) {
        if (hasProgress) notification.setProgress(max, progress, false)
    }

    fun setIndeterminate(value: Boolean) {
        if (hasProgress) notification.setProgress(0, 0, value)
    }

    /**
     * Cancels the given id if there is one, otherwise this controller's own id.
     */
    fun dismissNotification(notificationId: Int? = null) {
        notificationManager.cancel(notificationId ?: id)
    }

    fun setImageIcon(filePath: String) {
        // Caching the path skips decoding the same file again; a failed decode leaves both the
        // icon and the cached path unchanged.
        if (filePath == iconPath) return
        val bitmap = BitmapFactory.decodeFile(filePath)
        if (bitmap != null) {
            notification.setLargeIcon(bitmap)
            iconPath = filePath
        }
    }

    fun build() {
        notificationManager.notify(id, notification.build())
    }
}
