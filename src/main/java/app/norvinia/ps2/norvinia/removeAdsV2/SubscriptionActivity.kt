package app.norvinia.ps2.norvinia.removeAdsV2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.BillingConnection
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.LoadingDialogController
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Subscription screen. It loads subscription plans and the user's purchases from Play Billing and
 * handles Google login for the subscribe flow.
 */
class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {
    private var billingConnection = BillingConnection()
    private val subscriptionViewModel = SubscriptionViewModel()
    val loadingDialogController = LoadingDialogController()
    private val allBenefits = mutableListOf<BenefitItem>()

    private var preSelectedPlan: String = ""

    private var onLoginResult: (Boolean) -> Unit = {}

    /**
     * Registered as a property because an activity result launcher must be registered before the
     * activity is started. The result is passed to whatever onLoginResult holds at that time.
     */
    private val googleConsent =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { res ->
            LoginWithGoogle.onConsentResult(
                activity = this,
                resultCode = res.resultCode,
                data = res.data,
                callback = { onLoginResult(it) },
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setupStatusBarColor(this@SubscriptionActivity)

        // Login state is loaded before isLogged() is read on the next line.
        LoginWithGoogle.ensureLoaded(this)

        subscriptionViewModel.isLogged().value = LoginWithGoogle.isLogged()

        val preSelect = intent.getIntExtra("plan_id", -1)

        // plan_id is an index into subsIdList, not a product ID. A missing extra (-1) or an
        // out-of-range index falls back to RECOMMENDED_PLAN, so 2 gives "sub_premium" and no extra
        // gives "sub_pro".
        preSelectedPlan = subsIdList.getOrNull(preSelect) ?: RECOMMENDED_PLAN

        // availableIn uses the tier names PLUS, PRO and PREMIUM. Each benefit lists every tier
        // that includes it.
        allBenefits.addAll(
            listOf(
                BenefitItem(
                    availableIn = listOf("PLUS", "PRO", "PREMIUM"),
                    title = getString(R.string.no_ads),
                    description = getString(R.string.no_ads_description)
                ),
            BenefitItem(
                    availableIn = listOf("PRO", "PREMIUM"),
                    title = getString(R.string.cloud_saves),
                    description = getString(R.string.cloud_saves_desciption)
                ),
                BenefitItem(
                    availableIn = listOf("PREMIUM"),
                    title = getString(R.string.quick_savings),
                    description = getString(R.string.quick_savings_description)
                ),
                BenefitItem(
                    availableIn = listOf("PREMIUM"),
                    title = getString(R.string.quick_savings_2),
                    description = getString(R.string.quick_savings_description_2)
                ),
                BenefitItem(
                    availableIn = listOf("PREMIUM"),
                    title = getString(R.string.sub_benefit_rank_boost_premium_title),
                    description = getString(R.string.sub_benefit_rank_boost_premium_desc)
                )
            )
        )


        billingConnection.connect(
            context = this,
            onProductDetailsLoaded = { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Purchases may be null here. In that case loadedPurchases stays false and the
                    // plan list is not shown as loaded from this callback.
                    if (purchases != null) {
                        subscriptionViewModel.loadedPurchases = true
                        purchases.forEach { purchase -> handlePurchase(purchase) }
                        val sortedPurchases = purchases
                            .sortedByDescending { it.purchaseTime }
                        // The newest purchase by purchaseTime becomes the current one. An empty
                        // list sets it to null.
                        subscriptionViewModel.currentPurchase = sortedPurchases.firstOrNull()
                    }
                } else loadingDialogController.setShowDialog(false)

            },
            onPurchaseUpdated = {
                billingConnection.queryPurchases(
                    productType = BillingClient.ProductType.SUBS
                ) onPurchasesLoaded@{ result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        subscriptionViewModel.loadedPurchases = true
                        purchases.forEach { purchase -> handlePurchase(purchase) }
                        val sortedPurchases = purchases
                            .sortedByDescending { it.purchaseTime }
                        // Same rule as the initial load: the latest purchase wins, and no
                        // purchases means null.
                        subscriptionViewModel.currentPurchase = sortedPurchases.firstOrNull()
                    }
                }

                billingConnection.queryProducts(
                    productsId = subsIdList,
                    prodType = BillingClient.ProductType.SUBS,
                ) { result, productDetailsList ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Keep the plans in the order of subsIdList
                        val sortedDetails = subsIdList.mapNotNull { id ->
                            productDetailsList.find { it.productId == id }
                        }
                        sortedDetails.forEach {
                            // A plan is preselected only if no current purchase is known when the
                            // product details arrive, so existing subscribers do not get a default
                            // selection.
                            if (it.productId == preSelectedPlan && subscriptionViewModel.currentPurchase == null) {
                                subscriptionViewModel.selectedPlan = it
                            }
                        }
                        // Clearing first means a repeated callback replaces the plan list instead
                        // of adding the same plans twice.
                        subscriptionViewModel.subscriptionPlans.clear()
                        subscriptionViewModel.subscriptionPlans.addAll(sortedDetails)

                        subscriptionViewModel.loadedPlans = true
                    }
                }
            }
        )

        setContent {
            Scaffold { _ ->
                scaffoldContent(
                    activity = this@SubscriptionActivity,
                    context = LocalContext.current,
                    selectedPlan = subscriptionViewModel.selectedPlan,
                    currentPurchase = subscriptionViewModel.currentPurchase,
                    allBenefits = allBenefits,
                    subscriptionPlans = subscriptionViewModel.subscriptionPlans,
                    isSubActive = subscriptionViewModel.isSubActive().value,
                    isBackupActive = subscriptionViewModel.isBackupActive().value,
                    onPlanSelect = { subscriptionViewModel.selectedPlan = it },
                    isLogged = subscriptionViewModel.isLogged().value,
                    isLoading = loadingDialogController.showDialog,
                    loadedPlans = subscriptionViewModel.loadedPlans && subscriptionViewModel.loadedPurchases,
                    launchSub = { launchBilling(subscriptionViewModel.selectedPlan, this@SubscriptionActivity) },
                    onGoogleAuth = {
                        if (!LoginWithGoogle.isLogged() && !subscriptionViewModel.isACC) {
                            // Reassigned before each login attempt so the consent result reaches
                            // this handler rather than the empty default.
                            onLoginResult = { loginSuccess ->
                                subscriptionViewModel.isLogged().value = loginSuccess
                                if (loginSuccess) {
                                    Utils.fetchVideoAds(this)
                                    lifecycleScope.launch {
                                        delay(2000)
                                        // The inner launch runs the reward-point calls in their
                                        // own coroutine, so the toast and the game-name reset
                                        // below do not wait for them.
                                        lifecycleScope.launch {
                                            postTimeForRewardPoint()
                                            getRewardPointTime()
                                        }
                                        Utils.toast(getString(R.string.success_google_auth))
                                        getCurrentGame().name = this@SubscriptionActivity.getString(R.string.no_info)
                                    }
                                }
                            }
                            // Launch request with callback
                            LoginWithGoogle.logIn(
                                activity = this@SubscriptionActivity,
                                onConsentRequired = { intent ->
                                    googleConsent.launch(
                                        IntentSenderRequest.Builder(intent).build()
                                    )
                                },

                                callback = { err ->
                                    lifecycleScope.launch {
                                        // On failure the dialog is hidden here, because no success
                                        // path will hide it.
                                        if (err !== null) {
                                            Log.w("Sub", "err $err")
                                            loadingDialogController.setShowDialog(false)
                                            Utils.toast(err)
                                        } else {
                                            // On success the loading dialog is shown for one
                                            // second and hidden before the subscription request is
                                            // sent.
                                            loadingDialogController.setShowDialog(true)
                                            delay(1000)
                                            loadingDialogController.setShowDialog(false)
                                            Utils.toast(this@SubscriptionActivity.getString(R.string.success_google_auth))
                                            sendSubRequest(
                                                isSubActive = subscriptionViewModel.isSubActive().value,
                                                isBackupActive = subscriptionViewModel.isBackupActive().value,
                                                onShowDialog = { loadingDialogController.setShowDialog(true) }
                                            )
                                        }
                                    }                            },
                                onFinish = { loadingDialogController.setShowDialog(false) },
                                onSuccess = { loadingDialogController.setShowDialog(true) }
                            )
                        } else if (subscriptionViewModel.isACC) {
                            // With isACC set, the sign-up screen opens instead of Google login.
                            startActivity(Intent(this@SubscriptionActivity, SignUpActivity::class.java))
                        } else {
                            Utils.showSnackBar("Oops.. you are already logged in") {}
                        }
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        billingConnection.queryPurchases(
            productType = BillingClient.ProductType.SUBS
        ) onPurchasesLoaded@{ result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                subscriptionViewModel.loadedPurchases = true
                purchases.forEach { purchase -> handlePurchase(purchase) }
                val sorted = purchases
                    .sortedByDescending { it.purchaseTime }
                // Re-querying on every resume picks up purchases made while the activity was in
                // the background, such as in the Play purchase sheet.
                subscriptionViewModel.currentPurchase = sorted.firstOrNull()
            }
        }
    }

    companion object {

        /**
         * The order here sets both the display order of plans and the meaning of the plan_id
         * index.
         */
        val subsIdList = mutableListOf( "sub_plus", "sub_pro", "sub_premium", )


        // Plan ID to be applied by default
        const val RECOMMENDED_PLAN = "sub_pro"
    }
}
