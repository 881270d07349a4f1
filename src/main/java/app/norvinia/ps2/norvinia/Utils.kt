package app.norvinia.ps2.norvinia

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorRes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.models.Category
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.removeAdsV2.Plan
import com.android.billingclient.api.Purchase
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/** Small helpers shared by the screens. */
object Utils {

    private const val DOWNLOAD_CHANNEL_ID = "game_downloads"
    private const val ICON_SIZE_PX = 192
    /** Width / height of a game cover, as the game cells draw it. */
    private const val COVER_ASPECT = 0.6875f

    private val main = Handler(Looper.getMainLooper())

    // ---- screen ----

    /** How many cells of [itemWidthDp] fit across the screen (at least 1). */
    fun calculateGridColumns(activity: Activity, itemWidthDp: Int): Int {
        val widthDp = activity.resources.configuration.screenWidthDp
        return (widthDp / itemWidthDp).coerceAtLeast(1)
    }

    /** Height of a game cover in a grid of [columns] columns with [padding] around each cell. */
    fun getLogoHeight(context: Context, padding: Dp, columns: Int): Dp {
        val widthDp = context.resources.configuration.screenWidthDp
        val cell = widthDp.toFloat() / columns.coerceAtLeast(1) - padding.value * 2
        return (cell / COVER_ASPECT).dp
    }

    fun setupStatusBarColor(activity: Activity) {
        val color = ContextCompat.getColor(activity, R.color.statusBarColor)
        activity.window.statusBarColor = color
        activity.window.navigationBarColor = color
    }

    fun changeStatusBarColor(activity: Activity, @ColorRes color: Int) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, color)
    }

    /** "64" on a device with 64-bit ABIs, else "32". */
    fun getDeviceArc(): String = if (Build.SUPPORTED_64_BIT_ABIS.isNotEmpty()) "64" else "32"

    /** The same as [getDeviceArc]. */
    @get:JvmName("deviceArcValue")
    val deviceArc: String get() = getDeviceArc()

    // ---- messages ----

    /** A toast on the activity in front (or the application); callable from any thread. */
    fun toast(message: String) {
        val context = AppLifecycleObserver.currentActivity ?: AppLifecycleObserver.appContext ?: return
        main.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() }
    }

    fun copyTextToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, e.message ?: intent.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    fun sendEmail(context: Context, subject: String, to: String) {
        start(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, subject))
    }

    fun shareText(context: Context, message: String, title: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, message)
        start(context, Intent.createChooser(send, title))
    }

    fun openUrl(context: Context, url: String) {
        start(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // ---- notifications ----

    fun areNotificationsEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private val permissionRequests = AtomicInteger()

    /**
     * Asks to allow notifications; [onResult] gets whether they are on afterwards. Where they are
     * on, or the permission is already given but they are off, it opens the app's notification
     * settings, where the user turns them off or on, and answers whether they are on once the user
     * is back (without an activity to come back to: answers false at once).
     */
    fun requestNotificationPermission(context: Context, onResult: (Boolean) -> Unit) {
        val activity = context as? ComponentActivity
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (areNotificationsEnabled(context) || (permitted && activity != null)) {
            if (activity == null) return onResult(true)
            var launcher: ActivityResultLauncher<Intent>? = null
            launcher = activity.activityResultRegistry.register(
                "notification_settings_" + permissionRequests.incrementAndGet(),
                ActivityResultContracts.StartActivityForResult()
            ) {
                launcher?.unregister()
                onResult(areNotificationsEnabled(context))
            }
            launcher.launch(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
            return
        }
        if (!permitted && activity != null) {
            var launcher: ActivityResultLauncher<String>? = null
            launcher = activity.activityResultRegistry.register(
                "notification_permission_" + permissionRequests.incrementAndGet(),
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                launcher?.unregister()
                onResult(granted && areNotificationsEnabled(context))
            }
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        start(context, Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
        onResult(false)
    }

    /** The progress notification of a game download (posted by its build()). */
    fun createDownloadNotification(context: Context, title: String, id: Int, progress: Int): NotificationController {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(DOWNLOAD_CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    DOWNLOAD_CHANNEL_ID,
                    context.getString(R.string.download_service_title),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { setShowBadge(false) }
            )
        }
        val intent = Intent(context, MainActivityNorvinia::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pending = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.icon_notify)
            .setContentTitle(title)
            .setColor(ContextCompat.getColor(context, R.color.primary))
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pending)
            .setProgress(100, progress, false)
        return NotificationController(id, nm, builder, true)
    }

    fun dismissGameNotification(context: Context, id: Int) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }

    // ---- files ----

    fun createFolder(path: String) {
        File(path).mkdirs()
    }

    private val cropping = HashSet<String>()

    /**
     * Downloads the cover [logo], crops its centre square and stores it as a PNG at [iconPath];
     * then [onOk] (or [onError]) runs on the main thread. A crop already running for the same
     * path is not started again.
     */
    fun cropGameIcon(activity: Activity, logo: String, iconPath: String, onOk: () -> Unit, onError: () -> Unit) {
        if (logo.isEmpty() || iconPath.isEmpty()) {
            onError()
            return
        }
        synchronized(cropping) { if (!cropping.add(iconPath)) return }
        Thread {
            val ok = try {
                val connection = URL(logo).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 20_000
                val source = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
                if (source == null) false else {
                    val side = minOf(source.width, source.height)
                    val square = Bitmap.createBitmap(source, (source.width - side) / 2, (source.height - side) / 2, side, side)
                    val icon = Bitmap.createScaledBitmap(square, ICON_SIZE_PX, ICON_SIZE_PX, true)
                    val target = File(iconPath)
                    target.parentFile?.mkdirs()
                    val temp = File(iconPath + ".tmp")
                    temp.outputStream().use { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    temp.renameTo(target)
                }
            } catch (e: Exception) {
                false
            } finally {
                synchronized(cropping) { cropping.remove(iconPath) }
            }
            activity.runOnUiThread(if (ok) onOk else onError)
        }.start()
    }

    // ---- games and catalogue ----

    /** Download progress (0-100) as shown beside the bar. */
    fun formatProgress(progress: Float): String = String.format(Locale.US, "%.0f", progress)

    /** A category name as the server sends it, with its HTML entities ("&amp;") decoded. */
    fun fixCategoryNames(name: String): String =
        Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY).toString().trim()

    /** The category as shown to the user. */
    fun translateCategory(category: Category): Category = category.copy(name = fixCategoryNames(category.name))

    /**
     * A game without a file name cannot be opened: asks the game server for the game again and,
     * once it has a file name, opens it. Returns the request, or null when the game cannot be
     * asked for (no id).
     */
    fun fixGameNameFileEmpty(activity: Activity, game: GameManager): Any? {
        if (game.id <= 0) return null
        val call = ApiInterface.create().getGame(game.id, Locale.getDefault().language)
        call.enqueue(object : Callback<Game> {
            override fun onResponse(call: Call<Game>, response: Response<Game>) {
                val fresh = response.body()
                activity.runOnUiThread {
                    if (fresh == null || fresh.gameFileName.isEmpty()) {
                        Toast.makeText(activity, activity.getString(R.string.could_not_load_game), Toast.LENGTH_LONG).show()
                        return@runOnUiThread
                    }
                    game.gameFileName = fresh.gameFileName
                    game.gameType = fresh.gameType
                    game.consoleType = fresh.consoleType
                    GameActionListener.onGameAction(game, activity, GameAction.OPEN)
                }
            }

            override fun onFailure(call: Call<Game>, t: Throwable) {
                activity.runOnUiThread {
                    Toast.makeText(activity, activity.getString(R.string.could_not_load_game), Toast.LENGTH_LONG).show()
                }
            }
        })
        return call
    }

    /** An id for an anonymous online user. */
    fun generateRandomId(): String = UUID.randomUUID().toString().replace("-", "")

    // ---- purchases and ads ----

    /** The plan of a subscription purchase, by its product id. */
    fun getPlanFromPurchase(purchase: Purchase): Plan = when (purchase.products.firstOrNull()) {
        Style.noAdsPlanProduct3Id -> Plan.PREMIUM
        Style.noAdsPlanProduct2Id -> Plan.PRO
        else -> Plan.PlUS
    }
}
