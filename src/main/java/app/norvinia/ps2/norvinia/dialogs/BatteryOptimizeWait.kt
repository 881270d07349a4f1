package app.norvinia.ps2.norvinia.dialogs

import android.content.Context
import android.os.PowerManager
import kotlinx.coroutines.delay

// Polls once a second until the app is exempt from battery optimizations.
suspend fun waitForBatteryOptimizeAllowed(context: Context, batteryOptimizeController: BatteryOptimizeController){
    // Runs until exempt; only cancelling the calling coroutine stops it sooner, at the delay.
    while (true){
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

        if (powerManager.isIgnoringBatteryOptimizations(context.packageName)){
            // Called at most once per wait.
            batteryOptimizeController.onAllowed();
            break;
        }
        delay(1000)
    }
}
