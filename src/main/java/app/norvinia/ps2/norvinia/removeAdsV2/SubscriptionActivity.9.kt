package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.BillingConnection
import app.norvinia.ps2.norvinia.GoogleLoginResult
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.Style.Color
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.LoadingDialogController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {

    private val subscriptionViewModel = SubscriptionViewModel()

    private val loadingDialogController = LoadingDialogController()

    @Composable
    fun Loading(){
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.TopStart, ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.primary, strokeWidth = 4.dp)
            }
        }
    }

    // Función que maneja las actualizaciones de las compras
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                purchases.forEach { purchase ->
                    // Pasamos la compra a BillingConnection para procesarla
                    BillingConnection.handlePurchase(purchase)
                    // Luego pasamos la compra a SubscriptionActivity para actualizar la UI
                    handlePurchase(purchase)
                }
            }
        }
    }

    // Lógica que maneja una compra (ya sea previa o de una nueva suscripción)
    private fun handlePurchase(purchase: Purchase) {
        loadingDialogController.showDialog = false
        subscriptionViewModel.purchased = true

        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val plan = Utils.getPlanFromPurchase(purchase)

            val context = this@SubscriptionActivity
            AppSettings.getUser(context)?.apply {
                premium = true
                this.plan = plan
            }?.let { AppSettings.saveUser(context, it) }
            PremiumManager.onPurchaseConfirmed(context)
            AdsController.removeAds(context, type = "SUB", token = purchase.purchaseToken)

            CheckAdsRemoveV2.userIsPremium(context, true)
            subscriptionViewModel.selectedPlan = null
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // TODO: Handle #pending transactions == me manda un mensaje avisando que la transaccion no esta confirmada
            subscriptionViewModel.pendingPurchase = true
        }
    }

    // Función que devuelve el nombre del plan basado en el enum
    private fun getPlanName(plan: Plan): String{
        return when(plan){
            Plan.PlUS -> "PLUS"
            Plan.PRO -> "PRO"
            Plan.PREMIUM -> "PREMIUM"
        }
    }

    private var onLoginResult: (Boolean) -> Unit = {}

    private fun signIn(){
        LoginWithGoogle.signIn(this, false, { googleConsent.launch(it) }, null, ::onGoogleLogin)
    }

    private lateinit var googleConsent : ActivityResultLauncher<IntentSenderRequest>

    private fun onGoogleLogin(result: GoogleLoginResult){
        when(result){
            is GoogleLoginResult.Success -> {
                loadingDialogController.showDialog = false
                subscriptionViewModel.isLogged().value = true
                onLoginResult(true)
            }
            else ->{
                onLoginResult(false)
                errorToLoginWithGoogle(this@SubscriptionActivity)
            }
        }
    }

    companion object{
        val subsIdList = listOf(
            "ads_free_plus_monthly", "ads_free_pro_monthly", "ads_free_premium_monthly",
            "ads_free_plus_half_year", "ads_free_pro_half_year", "ads_free_premium_half_year",
            "ads_free_plus_annual", "ads_free_pro_annual", "ads_free_premium_annual",
            "ads_free_plus_trial", "ads_free_pro_trial"
        )
    }
}
