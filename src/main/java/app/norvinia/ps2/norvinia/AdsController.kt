package app.norvinia.ps2.norvinia

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import standin.ads.AdNetworkStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Whether ads may be shown: false for premium users (set by [PremiumManager]). */
object AdsControllerViewModel {
    internal val canShowAds = mutableStateOf(true)
    val CAN_SHOW_ADS: State<Boolean> get() = canShowAds
}

/**
 * The app's ads over the ad network: one interstitial and one rewarded ad kept loaded, banner and
 * native slots. Nothing is shown to premium users; the code after an ad always runs.
 */
object AdsController {

    private const val TAG = "AdsController"
    private const val REWARDED_PER_DAY = 10
    private const val REWARDED_DAY_KEY = "ads_rewarded_day"
    private const val REWARDED_COUNT_KEY = "ads_rewarded_count"

    private var interstitialAd: AdNetworkStandIn.InterstitialAd? = null
    private var interstitialLoading = false

    /** The loaded rewarded ad, or null. */
    var rewardedAd: Any? = null
        private set
    val rewardedReady: MutableState<Boolean> = mutableStateOf(false)
    private var rewardedLoading = false

    private fun canShowAds() = AdsControllerViewModel.CAN_SHOW_ADS.value

    fun setupAdsConfigs(activity: Activity) {
        AdNetworkStandIn.initialize(activity.applicationContext) {
            loadAwardedAd(activity.applicationContext)
        }
    }

    fun loadInterstitial(activity: Activity) {
        if (!canShowAds() || interstitialAd != null || interstitialLoading) return
        interstitialLoading = true
        AdNetworkStandIn.loadInterstitial(activity.applicationContext, { ad ->
            interstitialLoading = false
            interstitialAd = ad
        }, { error ->
            interstitialLoading = false
            Log.w(TAG, "interstitial not loaded: $error")
        })
    }

    /**
     * Shows the loaded interstitial, then runs [onClosed]; with no ad (or for a premium user) it
     * runs [onClosed] at once. [loadNext]: load the next interstitial afterwards.
     */
    fun showInterstitial(activity: Activity, loadNext: Boolean = false, onClosed: () -> Unit) {
        val ad = interstitialAd
        if (!canShowAds() || ad == null) {
            onClosed()
            if (loadNext) loadInterstitial(activity)
            return
        }
        interstitialAd = null
        val after = {
            onClosed()
            if (loadNext) loadInterstitial(activity)
        }
        ad.show(activity, after, after)
    }

    fun loadAwardedAd(context: Context) {
        if (rewardedAd != null || rewardedLoading) return
        rewardedLoading = true
        AdNetworkStandIn.loadRewarded(context.applicationContext, { ad ->
            rewardedLoading = false
            rewardedAd = ad
            rewardedReady.value = true
        }, { error ->
            rewardedLoading = false
            Log.w(TAG, "rewarded ad not loaded: $error")
        })
    }

    /**
     * Shows the loaded rewarded ad; [onResult] gets true when the reward was earned, false when
     * no ad could be shown or it was closed early. [loadNext]: load the next one afterwards.
     */
    fun showAwardedAd(activity: Activity, loadNext: Boolean = true, onResult: (Boolean) -> Unit) {
        val ad = rewardedAd as? AdNetworkStandIn.RewardedAd
        if (ad == null) {
            onResult(false)
            loadAwardedAd(activity)
            return
        }
        rewardedAd = null
        rewardedReady.value = false
        var earned = false
        ad.show(activity, onEarnedReward = {
            earned = true
            countRewardedImpression(activity)
        }, onDismissed = {
            onResult(earned)
            if (loadNext) loadAwardedAd(activity)
        }, onFailedToShow = {
            onResult(false)
            if (loadNext) loadAwardedAd(activity)
        })
    }

    private fun today() = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    private fun countRewardedImpression(context: Context) {
        val count = if (SharedPreferencesManager.getString(context, REWARDED_DAY_KEY) == today())
            SharedPreferencesManager.getInt(context, REWARDED_COUNT_KEY) else 0
        SharedPreferencesManager.setString(context, REWARDED_DAY_KEY, today())
        SharedPreferencesManager.setInt(context, REWARDED_COUNT_KEY, count + 1)
    }

    /** Rewarded ads left today out of [REWARDED_PER_DAY]. */
    fun getRemainderAdRewardedImpression(context: Context): Int {
        val count = if (SharedPreferencesManager.getString(context, REWARDED_DAY_KEY) == today())
            SharedPreferencesManager.getInt(context, REWARDED_COUNT_KEY) else 0
        return (REWARDED_PER_DAY - count).coerceAtLeast(0)
    }

    /** A purchase removed the ads ([type] "SUB" with its purchase [token]). */
    fun removeAds(context: Context, type: String, token: String) {
        Log.i(TAG, "ads removed by $type purchase ${token.take(12)}")
        AdsControllerViewModel.canShowAds.value = false
        interstitialAd = null
    }

    @Composable
    fun ShowNativeAd(activity: Activity) {
        if (!AdsControllerViewModel.CAN_SHOW_ADS.value) return
        AdNetworkStandIn.AdView(Modifier.fillMaxWidth().height(90.dp))
    }

    /** A native ad filling a game-grid cell; [key] names the ad slot. */
    @Composable
    fun ShowInGamesNativeAd(context: Context, key: String) {
        if (!AdsControllerViewModel.CAN_SHOW_ADS.value) return
        AdNetworkStandIn.AdView(Modifier.fillMaxSize())
    }
}
