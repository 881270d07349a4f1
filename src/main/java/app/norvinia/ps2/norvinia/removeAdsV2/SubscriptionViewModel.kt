package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/** State of the subscription screen; every field is Compose state, so the screen follows it. */
class SubscriptionViewModel : ViewModel() {

    private val logged = mutableStateOf(false)

    /** Whether a Google account is signed in. */
    fun isLogged(): MutableState<Boolean> = logged

    /** The plans offered, in the order of SubscriptionActivity.subsIdList. */
    val subscriptionPlans = mutableStateListOf<ProductDetails>()

    var selectedPlan by mutableStateOf<ProductDetails?>(null)

    /** The newest subscription the account holds, or null. */
    var currentPurchase by mutableStateOf<Purchase?>(null)

    var loadedPlans by mutableStateOf(false)
    var loadedPurchases by mutableStateOf(false)
    var purchased by mutableStateOf(false)
    var pendingPurchase by mutableStateOf(false)
}
