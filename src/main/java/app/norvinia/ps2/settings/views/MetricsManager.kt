package app.norvinia.ps2.settings.views

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.NativeAppBridge
import app.norvinia.ps2.settings.SettingsSaves
import java.io.File
import java.util.Timer
import kotlin.concurrent.timerTask

/**
 * The on-screen metrics overlay of a running game (`R.id.metrics_container` in [root]): FPS
 * (with the FPS cap when one is on), emulation speed, CPU and GPU use, CPU and battery
 * temperature. Which ones show follows the game's [SettingsSaves] (`showFPS`, `showSpeed`, ...),
 * handed over with [notifyChange] whenever the settings pages change them.
 */
class MetricsManager(private val root: View, private val activity: Activity) {

    private val main = Handler(Looper.getMainLooper())
    private var timer: Timer? = null

    /** Shows the overlay for the current settings and samples the counters every second. */
    fun init() {
        live = this
        applyVisibility()
        timer?.cancel()
        timer = Timer("metrics", true).apply {
            schedule(timerTask { sample() }, 0L, SAMPLE_MS)
        }
    }

    private fun applyVisibility() {
        val s = settings
        show(R.id.fps_metric, s?.showFPS == true)
        show(R.id.speed_metric, s?.showSpeed == true)
        show(R.id.cpu_use_metric, s?.showCPUUsage == true)
        show(R.id.gpu_use_metric, s?.showGPUUsage == true)
        show(R.id.cpu_metric, s?.showCPUTemperature == true)
        show(R.id.battery_metric, s?.showBatteryTemperature == true)
        val any = s != null && (s.showFPS || s.showSpeed || s.showCPUUsage || s.showGPUUsage ||
            s.showCPUTemperature || s.showBatteryTemperature)
        show(R.id.metrics_container, any)
    }

    private fun show(id: Int, visible: Boolean) {
        root.findViewById<View>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Reads the counters off the main thread, then writes the texts on it. */
    private fun sample() {
        if (activity.isFinishing || activity.isDestroyed) {
            timer?.cancel()
            if (live === this) live = null
            return
        }
        val s = settings ?: return
        val fps = runCatching { NativeAppBridge.getFPS() }.getOrDefault(0f).coerceAtLeast(0f)
        val stats = runCatching { NativeAppBridge.getPerformanceStats() }.getOrNull()
        val cpuTemp = if (s.showCPUTemperature) cpuTemperature() else null
        val batteryTemp = if (s.showBatteryTemperature) batteryTemperature() else null
        main.post {
            val fpsText = "%.0f".format(fps)
            setText(
                R.id.fps_value,
                activity.getString(
                    R.string.metrics_fps,
                    if (s.fpsCapEnabled && s.fpsCap > 0) "$fpsText/${s.fpsCap}" else fpsText,
                ),
            )
            setText(R.id.speed_value, activity.getString(R.string.metrics_speed, (stats?.getOrNull(0) ?: 0f).toInt()))
            setText(R.id.cpu_use_value, activity.getString(R.string.metrics_cpu_use, (stats?.getOrNull(1) ?: 0f).toInt()))
            setText(R.id.gpu_use_value, activity.getString(R.string.metrics_gpu_use, (stats?.getOrNull(2) ?: 0f).toInt()))
            setText(R.id.cpu_temperature, activity.getString(R.string.metrics_cpu_temperature, cpuTemp?.toString() ?: "--"))
            setText(R.id.battery_temperature, activity.getString(R.string.metrics_battery_temperature, batteryTemp?.toString() ?: "--"))
        }
    }

    private fun setText(id: Int, text: String) {
        root.findViewById<TextView>(id)?.text = text
    }

    /** Hottest CPU thermal zone in whole °C, or null when none is readable. */
    private fun cpuTemperature(): Int? {
        val zones = File("/sys/class/thermal").listFiles { f -> f.name.startsWith("thermal_zone") } ?: return null
        return zones.mapNotNull { zone ->
            val type = runCatching { File(zone, "type").readText().trim().lowercase() }.getOrNull() ?: return@mapNotNull null
            if ("cpu" !in type && "soc" !in type) return@mapNotNull null
            // Zones report millidegrees; a few report whole degrees.
            runCatching { File(zone, "temp").readText().trim().toInt() }.getOrNull()
                ?.let { if (it > 1000) it / 1000 else it }
        }.maxOrNull()
    }

    /** Battery temperature in whole °C from the sticky battery broadcast, or null. */
    private fun batteryTemperature(): Int? {
        val intent: Intent = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val tenths = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
        return if (tenths == Int.MIN_VALUE) null else tenths / 10
    }

    companion object {
        private const val SAMPLE_MS = 1_000L

        @Volatile
        private var settings: SettingsSaves? = null

        @Volatile
        private var live: MetricsManager? = null

        /** New metric settings: the overlay of the running game shows or hides metrics at once. */
        fun notifyChange(settingsSaves: SettingsSaves) {
            settings = settingsSaves
            live?.let { m -> m.main.post { m.applyVisibility() } }
        }
    }
}
