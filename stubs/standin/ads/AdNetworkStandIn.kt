// Stand-in for the ad network SDK (interstitial, rewarded, banner and native ads), a service that
// cannot run here. Interstitial and rewarded ads load at once and, when shown, close at once
// (a rewarded ad always pays its reward), so the code after them runs. Banner and native ads are a
// plain placeholder box showing the word "Ad". Tests may read the counters and switch
// [failLoads] to see the no-ad paths.
package standin.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import java.util.concurrent.atomic.AtomicInteger

object AdNetworkStandIn {

    /** On: every load fails with "no fill". */
    @Volatile
    @JvmStatic
    var failLoads = false

    val interstitialsShown = AtomicInteger()
    val rewardedShown = AtomicInteger()

    @Volatile
    var initialized = false
        private set

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    fun initialize(@Suppress("UNUSED_PARAMETER") context: Context, onDone: () -> Unit) {
        initialized = true
        post(onDone)
    }

    fun loadInterstitial(
        @Suppress("UNUSED_PARAMETER") context: Context,
        onLoaded: (InterstitialAd) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        post { if (failLoads) onFailed("no fill") else onLoaded(InterstitialAd()) }
    }

    fun loadRewarded(
        @Suppress("UNUSED_PARAMETER") context: Context,
        onLoaded: (RewardedAd) -> Unit,
        onFailed: (String) -> Unit,
    ) {
        post { if (failLoads) onFailed("no fill") else onLoaded(RewardedAd()) }
    }

    /** Shows once: a second show of the same ad fails, as with the real SDK. */
    class InterstitialAd internal constructor() {
        private var used = false

        fun show(@Suppress("UNUSED_PARAMETER") activity: Activity, onDismissed: () -> Unit, onFailedToShow: () -> Unit) {
            if (used) { post(onFailedToShow); return }
            used = true
            interstitialsShown.incrementAndGet()
            post(onDismissed)
        }
    }

    class RewardedAd internal constructor() {
        private var used = false

        fun show(
            @Suppress("UNUSED_PARAMETER") activity: Activity,
            onEarnedReward: () -> Unit,
            onDismissed: () -> Unit,
            onFailedToShow: () -> Unit,
        ) {
            if (used) { post(onFailedToShow); return }
            used = true
            rewardedShown.incrementAndGet()
            post { onEarnedReward(); onDismissed() }
        }
    }

    /** A banner or native ad: a placeholder box with the word "Ad". */
    @Composable
    fun AdView(modifier: Modifier) {
        Box(modifier.background(Color(0xFF2E2E42)), contentAlignment = Alignment.Center) {
            Text("Ad", color = Color(0xFF9E9E9E), fontSize = 12.sp)
        }
    }
}
