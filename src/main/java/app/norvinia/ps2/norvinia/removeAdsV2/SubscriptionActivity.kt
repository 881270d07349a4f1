/*
 * Shows a Jetpack Compose screen where the user picks one of three subscription plans, signs in
 * with Google if needed, and buys or switches a subscription through the Google Play Billing
 * library. onCreate fills the benefit list and connects billingConnection. Its callbacks query
 * existing subscription purchases and the product details, and both results are written into one
 * SubscriptionViewModel. The view model's flags (loadedPlans, loadedPurchases, purchased,
 * pendingPurchase), the selected plan and the current purchase decide what Screen and
 * FooterComponents draw. Purchases from the connect callback, the queries, onResume and
 * onPurchasesUpdated all pass through handlePurchase, which saves the user's plan, hides the
 * loading dialog and records the current purchase. A tap on the buy button either buys at once or
 * first stores a continuation in onLoginResult and starts Google sign-in, whose handler
 * onGoogleLogin runs that continuation.
 */
package app.norvinia.ps2.norvinia.removeAdsV2

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.AdsController
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.BillingConnection
import app.norvinia.ps2.norvinia.GoogleLoginResult
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.PremiumManager
import app.norvinia.ps2.norvinia.Style.Color
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.LoadingDialogController
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.CrownIcon
import app.norvinia.ps2.norvinia.views.NotchConnector
import app.norvinia.ps2.norvinia.views.TicketDetails
import app.norvinia.ps2.user.views.PlanEnsign
import app.norvinia.ps2.user.views.ensignForSub
import coil.compose.AsyncImage
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.Locale

/**
 * The activity is itself a PurchasesUpdatedListener, so onPurchasesUpdated below receives the
 * purchase results delivered to it and passes each purchase on to handlePurchase.
 */
class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {
    /**
     * One instance per activity. Every billing call in this class goes through it: connect, both
     * queries, purchaseProduct and changeSubscription. The only exception is the acknowledgement
     * in handlePurchase, which is called on the class itself.
     */
    private var billingConnection = BillingConnection()
    /**
     * Holds the state shared between the billing callbacks and the composables: the plan list, the
     * selected plan, the current purchase, and the loaded, purchased and pending flags that choose
     * which branch Screen draws.
     */
    private val subscriptionViewModel = SubscriptionViewModel()
    /**
     * Shown when the buy button is tapped. It is hidden again by handlePurchase, by a failed
     * billing result, by a successful Google sign-in, or by the login continuation when sign-in
     * fails.
     */
    val loadingDialogController = LoadingDialogController()
    /**
     * Filled once in onCreate. PlanItem sorts these entries, and ChangePlan filters them, by
     * checking whether a plan name appears in each entry's planNames.
     */
    private val allBenefits = mutableListOf<BenefitItem>()

    /**
     * Product id of the plan to highlight first. onCreate sets it from the plan_id extra, and the
     * products callback selects the matching product only while no purchase is known.
     */
    private var preSelectedPlan: String = ""

    /**
     * Continuation run by onGoogleLogin with the sign-in outcome. It starts as a no-op, and the
     * buy button replaces it with a lambda that goes on to purchase the chosen offer once sign-in
     * succeeds.
     */
    private var onLoginResult: (Boolean) -> Unit = {}

    /**
     * Registered as a field initializer, because the Activity Result API requires launchers to be
     * registered before the activity reaches STARTED. signIn hands LoginWithGoogle a lambda that
     * launches this launcher. The consent result is returned to LoginWithGoogle.onConsentResult,
     * which reports back through onGoogleLogin.
     */
    private val googleConsent =
        registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { res ->
            LoginWithGoogle.onConsentResult(
                activity = this,
                resultCode = res.resultCode,
                data = res.data,
                callback = { onGoogleLogin(it) },
            )
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setupStatusBarColor(this@SubscriptionActivity)

        // Called before isLogged is read on the next line, so the initial login flag is taken
        // after LoginWithGoogle has been given this activity.
        LoginWithGoogle.ensureLoaded(this)

        // Seeds the view model's login flag. After this it changes only in onGoogleLogin and in
        // the buy button's login continuation.
        subscriptionViewModel.isLogged().value = LoginWithGoogle.isLogged()

        // plan_id is read as an index into subsIdList. It is -1 when the extra is absent.
        val preSelect = intent.getIntExtra("plan_id", -1)

        // getOrNull turns a missing or out-of-range index into null, which then falls back to the
        // recommended plan. For example, plan_id 2 selects "sub_premium", while -1 or 7 both
        // select "sub_pro".
        preSelectedPlan = subsIdList.getOrNull(preSelect) ?: RECOMMENDED_PLAN

        // The order of this list is the order ChangePlan shows benefits in. It is also the tie
        // order inside PlanItem's sorted list, because sortedByDescending is a stable sort.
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


        // connect takes two callbacks. The first receives a billing result and a possibly null
        // purchase list. The second queries subscription purchases again and loads the product
        // details for every id in subsIdList. The two queries are started one after the other
        // without waiting for each other.
        billingConnection.connect(
            context = this,
            onProductDetailsLoaded = { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A null list on an OK result changes nothing. A non-OK result only hides the
                    // loading dialog, and loadedPurchases stays false.
                    if (purchases != null) {
                        subscriptionViewModel.loadedPurchases = true
                        // Each purchase is handled first, then the newest by purchaseTime becomes
                        // currentPurchase, replacing whatever handlePurchase stored. For example,
                        // purchases made at times 100 and 300 leave the one at 300 current. An
                        // empty list sets currentPurchase to null and leaves purchased false, so
                        // the plan list is shown.
                        purchases.forEach { purchase -> handlePurchase(purchase) }
                        val sortedPurchases = purchases
                            .sortedByDescending { it.purchaseTime }
                        subscriptionViewModel.currentPurchase = sortedPurchases.firstOrNull()
                    }
                } else loadingDialogController.setShowDialog(false)

            },
            onPurchaseUpdated = {
                billingConnection.queryPurchases(
                    productType = BillingClient.ProductType.SUBS
                ) onPurchasesLoaded@{ result, purchases ->
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Same handling as the connect callback, so both paths leave
                        // loadedPurchases, purchased and currentPurchase in the same state.
                        subscriptionViewModel.loadedPurchases = true
                        purchases.forEach { purchase -> handlePurchase(purchase) }
                        val sortedPurchases = purchases
                            .sortedByDescending { it.purchaseTime }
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
                            // The preselected plan becomes selectedPlan only if no current
                            // purchase is known when the product details arrive. Otherwise nothing
                            // is selected and the buy button stays hidden until the user taps a
                            // plan.
                            if (it.productId == preSelectedPlan && subscriptionViewModel.currentPurchase == null) {
                                subscriptionViewModel.selectedPlan = it
                            }
                        }
                        // Clearing first keeps a repeated query from adding the plans twice. The
                        // list ends in subsIdList order: details returned as premium, plus, pro
                        // are shown as plus, pro, premium, and an id that Play does not return is
                        // simply dropped.
                        subscriptionViewModel.subscriptionPlans.clear()
                        subscriptionViewModel.subscriptionPlans.addAll(sortedDetails)

                        // Set only on an OK result. After a failed product query, Screen stays on
                        // Loading and the footer never shows the buy button.
                        subscriptionViewModel.loadedPlans = true
                    }
                }
            }
        )


        // The Scaffold's content padding is discarded, so Screen lays itself out from the top edge
        // with its own toolbar.
        setContent {
            Scaffold { _ ->
                Screen()
            }
        }
    }

    /**
     * Queries subscription purchases again on every resume, which also runs right after onCreate.
     * The result goes through the same handling as the onCreate paths, so currentPurchase and the
     * flags are refreshed each time the screen comes back.
     */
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
                subscriptionViewModel.currentPurchase = sorted.firstOrNull()
            }
        }
    }

    /** Main Screen */
    @Composable
    fun Screen() {
        // Remembered so the scroll position survives recompositions caused by the view model
        // changing.
        val scrollState = rememberScrollState()
        Box(
            Modifier
                .fillMaxSize()
                .background(Style.Color.background)
        ) {
            Column {
                BackToolbar(this@SubscriptionActivity, false)
                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the scrolling middle all the height left after the toolbar and
                // the footer, which keeps the footer pinned at the bottom however long the plan
                // list gets.
                Box(Modifier.weight(1f)) {
                    Column(
                        Modifier
                            .padding(bottom = 7.dp)
                            .fillMaxSize()
                            .verticalScroll(scrollState),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Before a purchase, the plans are shown once they have loaded. After a
                        // purchase, either the pending message or ChangePlan is shown once
                        // purchases have loaded. Either branch shows Loading while its data is
                        // missing.
                        if (!subscriptionViewModel.purchased) {
                            if (subscriptionViewModel.loadedPlans) {
                                HeaderItems()
                                Spacer(Modifier.height(10.dp))
                                subscriptionViewModel.subscriptionPlans.forEach {
                                    // Only the product with the literal id "sub_pro" gets the
                                    // recommended tag. That id happens to equal RECOMMENDED_PLAN,
                                    // but the two are not linked.
                                    PlanItem(it, it.productId == "sub_pro")
                                }
                            } else Loading()
                        } else {
                            if (subscriptionViewModel.loadedPurchases) {
                                if (subscriptionViewModel.pendingPurchase) {
                                    // PaymentStatus draws nothing while currentPurchase is null,
                                    // so this branch can be empty for a moment.
                                    PaymentStatus(getString(R.string.pending_payment), true)
                                } else {
                                    ChangePlan()
                                }
                            } else Loading()
                        }
                    }
                }
                // Drawn outside the scrolling box in every state. The footer decides for itself
                // whether the buy button appears.
                FooterComponents()
            }
        }
    }

    /**
     * Shown both when the login continuation receives false and when onGoogleLogin gets a
     * non-success result.
     */
    private fun errorToLoginWithGoogle(context: Context) {
        Toast.makeText(
            context,
            getString(R.string.error_login_with_google),
            Toast.LENGTH_SHORT
        ).show()
    }

    @Composable
    fun HeaderItems() {
        // These items are emitted into the caller's Column, so they stack vertically and are
        // centred by that Column's alignment.
        CrownIcon()
        Text(
            text = getString(R.string.support_project).uppercase(),
            color = Style.Color.textColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = getString(R.string.subscribe_to_get_benefits),
            color = Style.Color.textColor,
            fontSize = 11.sp
        )
    }

    @Composable
    fun PlanItem(
        productDetails: ProductDetails,
        isRecommended: Boolean = false
    ) {

        // Retrieving the left and right positions
        val leftPosition = remember { mutableFloatStateOf(Float.NaN) }
        // Left and right x of the price row in root pixels, passed to RecommendedTag. They are NaN
        // until the first layout, and every comparison with NaN is false, so the tag is never
        // lifted on the first frame.
        val rightPosition = remember { mutableFloatStateOf(Float.NaN) }

        Column(
            Modifier
                .padding(start = 8.dp, end = 8.dp, bottom = 10.dp)
                .fillMaxWidth()
                .background(
                    color = Color.primary,
                    shape = RoundedCornerShape(8.dp)
                )
        ) {
            Box(
                Modifier
                    .padding(4.dp)
                    .fillMaxWidth()
                    .height(57.dp)
                    .clickable {
                        // The whole 57dp handle selects the plan, the same as the radio button
                        // does, and selecting it expands the benefits below.
                        subscriptionViewModel.selectedPlan = productDetails
                    },
                contentAlignment = Alignment.Center
            ) {

                // To make notch between name and price
                NotchConnector(
                    modifier = Modifier.width(20.dp),
                    color = Color.background,
                    height = 57.1.dp,
                    notchHeight = 48.dp,
                    depth = 8.dp
                )

                // Containing plan name handle, selection radio and name
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left half is drawn above its sibling (zIndex 1). Content that overflows
                    // it, such as the unbounded-width recommended tag, therefore paints over the
                    // price box instead of under it.
                    Box(
                        Modifier
                            .fillMaxWidth(0.5f)
                            .fillMaxHeight()
                            .zIndex(1f)
                            .background(
                                color = Color.background,
                                shape = RoundedCornerShape(
                                    topStart = 8.dp,
                                    topEnd = 0.dp,
                                    bottomEnd = 0.dp,
                                    bottomStart = 8.dp
                                )
                            ),
                        contentAlignment = Alignment.CenterStart

                    ) {
                        // Nullable. Without an ensign, the radio button uses yellow and no badge
                        // or spacer is drawn before the name.
                        val planEnsign = ensignForSub(productDetails.productId)
                        Row(
                            modifier = Modifier
                                .padding(end = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Selection is matched by product name rather than productId, both
                            // here and in the benefits check below. Two products sharing a name
                            // would both appear selected.
                            RadioButton(
                                selected = subscriptionViewModel.selectedPlan?.name == productDetails.name,
                                onClick = {
                                    subscriptionViewModel.selectedPlan = productDetails
                                },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = planEnsign?.let {
                                        PlanEnsign.colorOf(it)
                                    } ?: Color.yellow,
                                    unselectedColor = Color.primary
                                )
                            )

                            planEnsign?.let { ensign ->
                                PlanEnsign.Show(type = ensign, size = 32.dp)
                                Spacer(modifier = Modifier.width(6.dp))
                            }

                            // A single line with an ellipsis keeps long plan names inside the
                            // fixed 57dp handle.
                            Text(
                                text = productDetails.name,
                                color = Color.primary,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.Bold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )


                            // Recommended tag
                            if (isRecommended) {
                                Spacer(modifier = Modifier.width(6.dp))
                                // Receives the price row's horizontal range so the tag can decide
                                // whether it has to move up out of the way.
                                RecommendedTag(
                                    overlapLeftX = leftPosition.floatValue,
                                    overlapRightX = rightPosition.floatValue
                                )
                            }
                        }
                    }


                    // Both the currency and the amount come from the first pricing phase of the
                    // first subscription offer, the same place FooterComponents reads them from.
                    val currencyCode =
                        productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode
                    // For example, 2990000 micros becomes "2.99", or "2,99" in a locale that uses
                    // a decimal comma, because formatPriceMicros uses the default locale.
                    val price =
                        productDetails.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceAmountMicros?.let {
                            formatPriceMicros(
                                it
                            )
                        }


                    // Price column
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .background(color = Color.background, shape = RoundedCornerShape(6.dp)),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        // After each layout, this records the price row's left and right edges in
                        // root coordinates. For example, x 240 px with width 110 px gives the
                        // range 240..350, which RecommendedTag reads on its next composition.
                        Row(
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .onGloballyPositioned { coordinates ->
                                    val position = coordinates.positionInRoot()
                                    // These are snapshot state writes, so a changed position
                                    // recomposes the tag that reads them.
                                    leftPosition.floatValue = position.x
                                    rightPosition.floatValue =
                                        leftPosition.floatValue + coordinates.size.width
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A product without an offer or pricing phase shows an empty price.
                            Text(
                                text = currencyCode.orEmpty(),
                                color = Color.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.size(4.dp))

                            Text(
                                text = price.orEmpty(),
                                color = Color.primary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold
                            )

                            // The same monthly suffix is appended for every plan. It is not
                            // derived from the offer's billing period.
                            Text(
                                text = " / ${getString(R.string.monthly)}",
                                color = Color.primary,
                                fontSize = 18.sp
                            )
                        }
                    } // price column

                }
            } // plan handle box


            // Benefits
            if (subscriptionViewModel.selectedPlan?.name == productDetails.name) {
                // Sort benefits to show current plans in top
                val sortedBenefits = allBenefits.sortedByDescending {
                    // A Boolean key sorts true above false, so descending order puts benefits that
                    // include this plan first. For example, [A included, B excluded, C included]
                    // becomes A, C, B.
                    productDetails.name in it.planNames
                }

                Box(
                    Modifier.padding(start = 8.dp, end = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        for (benefit in sortedBenefits) {
                            // Included benefits get a star and a description. Excluded ones get a
                            // close icon and struck-through title text.
                            BenefitItem(
                                title = benefit.title,
                                description = benefit.description,
                                included = productDetails.name in benefit.planNames
                            )
                        }

                        // Excluded rows carry only 2dp of bottom padding against 8dp for included
                        // ones, so this spacer is added only when the list ends in at least one
                        // excluded row.
                        if (sortedBenefits.any { productDetails.name !in it.planNames })
                            Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            } // benefits

        }
    }

	/**
	 * Moves the tag up by 17dp when its horizontal range, widened by 6dp on each side, overlaps
	 * the given range. For example, at 3x density 6dp is 18 px: a tag at 200..260 px widens to
	 * 182..278, which crosses a price range of 240..350, so it is lifted. The offset changes only
	 * y, so lifting the tag never changes the x values it measures.
	 */
	@Composable
	private fun RecommendedTag(overlapLeftX: Float, overlapRightX: Float) {
		// Left edge and right edge of the tag in root coordinates, NaN until first layout
		val recommendedTagX = remember { mutableFloatStateOf(Float.NaN) }
		val recommendedTagRight = remember { mutableFloatStateOf(Float.NaN) }
		// The tag is lifted when it would overlap the range [overlapLeftX, overlapRightX]
		Box(
			modifier = Modifier
				.wrapContentWidth(align = Alignment.Start, unbounded = true)
				.offset(y = if (recommendedTagRight.floatValue + with(LocalDensity.current) { 6.dp.toPx() } > overlapLeftX &&
					recommendedTagX.floatValue - with(LocalDensity.current) { 6.dp.toPx() } < overlapRightX) -17.dp else 0.dp)
				.onGloballyPositioned { coordinates ->
					recommendedTagX.floatValue = coordinates.positionInRoot().x
					// Both edges are in pixels. Width comes from the measured size, which includes
					// the 5dp horizontal padding applied after this modifier.
					recommendedTagRight.floatValue = recommendedTagX.floatValue + coordinates.size.width
				}
				.height(16.dp)
				.background(Style.Color.yellow, RoundedCornerShape(8.dp))
				.padding(horizontal = 5.dp),
			contentAlignment = Alignment.Center,
		) {
			// Locale.ROOT keeps the upper-casing independent of the device language, avoiding
			// locale-specific mappings such as the Turkish dotted i.
			Text(
				stringResource(R.string.subscription_recommended).uppercase(Locale.ROOT),
				color = Style.Color.background,
				fontSize = 8.5.sp,
				fontWeight = FontWeight.Black,
				maxLines = 1
			)
		}
	}

	/** 4990000 micros gives "4.99". */
	private fun formatPriceMicros(micros: Long): String =
		String.format(Locale.getDefault(), "%.2f", micros / 1_000_000.0)

    // Draws one benefit row with an icon, a title and, when included, a description.
    @Composable
    fun BenefitItem(title: String, description: String, included: Boolean = true) {
        // Included rows use the background color and excluded rows use background3. The same color
        // tints the icon and the title.
        val textColor = if (included) Style.Color.background else Style.Color.background3

        // The bottom padding also sets the row spacing: 8dp under an included row and 2dp under an
        // excluded one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = if (included) 8.dp else 2.dp)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The star is a drawable resource, while the close mark is a Material vector
                    // wrapped in a remembered painter, so both can go to the same Icon call.
                    val icon = if (included)
                        painterResource(R.drawable.star_full)
                    else
                        rememberVectorPainter(image = Icons.Default.Close)

                    // Excluded rows use a shorter 13dp icon to match their smaller 11.5sp,
                    // 13sp-line-height title.
                    Icon(
                        painter = icon,
                        contentDescription = if (included) "star" else "not included",
                        modifier = Modifier
                            .padding(end = 4.dp)
                            .width(16.5.dp)
                            .height(if (included) 16.5.dp else 13.dp),
                        tint = textColor
                    )

                    // Texte principal
                    Text(
                        text = title,
                        color = textColor,
                        fontSize = if (included) 13.sp else 11.5.sp,
                        fontWeight = FontWeight.Bold,
                        textDecoration = if (included) null else TextDecoration.LineThrough,
                        lineHeight = if (included) TextUnit.Unspecified else 13.sp
                    )
                }

                // Description
                if (included) {
                    Text(
                        text = description,
                        modifier = Modifier.padding(start = 20.5.dp), // Correspond à la largeur de l'icône + espacement
                        color = Style.Color.background,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    /*Show from login with google to purchase product button*/

    @Composable
    fun FooterComponents() {

        // Captured during composition so the click lambda below can show a toast after sign-in
        // fails.
        val context = LocalContext.current

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            // The buy button needs three things: no pending purchase, loaded plans and a selected
            // plan. After a PURCHASED result, handlePurchase clears selectedPlan, so the button
            // disappears until the user taps another plan.
            if (!subscriptionViewModel.pendingPurchase) {
                if (subscriptionViewModel.loadedPlans) {
                    if (subscriptionViewModel.selectedPlan != null) {

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 8.dp, end = 8.dp, bottom = 10.dp)
                                .background(Style.Color.yellow, RoundedCornerShape(8.dp))
                                .clickable {

                                    // A plan without a subscription offer cannot be bought, so
                                    // the tap does nothing. The first offer's token is captured
                                    // here so the post-login handler below buys the same offer.
                                    val offerToken =
                                        subscriptionViewModel.selectedPlan?.subscriptionOfferDetails?.firstOrNull()?.offerToken
                                            ?: return@clickable

                                    // Shown before any branching. Each branch relies on a later
                                    // callback (handlePurchase, onPurchasesUpdated, onGoogleLogin
                                    // or the login continuation) to hide it.
                                    loadingDialogController.setShowDialog(true)

                                    if (LoginWithGoogle.isLogged()) {
                                        // With no current purchase, a new subscription is bought
                                        // with the captured offer token. Otherwise
                                        // changeSubscription receives the old purchase token and
                                        // the selected product, without the offer token.
                                        if (subscriptionViewModel.currentPurchase == null)
                                            billingConnection.purchaseProduct(
                                                this@SubscriptionActivity,
                                                subscriptionViewModel.selectedPlan!!,
                                                offerToken
                                            )
                                        else {
                                            val oldToken = subscriptionViewModel.currentPurchase!!.purchaseToken
                                            billingConnection.changeSubscription(
                                                this@SubscriptionActivity,
                                                oldToken,
                                                subscriptionViewModel.selectedPlan!!
                                            )
                                        }
                                    } else {
                                        // Stored before signIn so onGoogleLogin can run it. It
                                        // uses the offer token captured at tap time but reads
                                        // selectedPlan when it runs. A successful login always
                                        // goes to purchaseProduct, even if a current purchase
                                        // exists.
                                        onLoginResult = { success ->
                                            subscriptionViewModel.isLogged().value = success

                                            if (success) {
                                                billingConnection.purchaseProduct(
                                                    this@SubscriptionActivity,
                                                    subscriptionViewModel.selectedPlan!!,
                                                    offerToken
                                                )
                                            } else {
                                                errorToLoginWithGoogle(context)
                                                loadingDialogController.setShowDialog(false)

                                            }
                                        }
                                        // Starts the same Google sign-in as the footer's login
                                        // button. The stored continuation is what turns this
                                        // particular sign-in into a purchase.
                                        signIn()
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {

                            // Remembered across recompositions, then overwritten on each
                            // composition with the change_to text whenever a current purchase
                            // exists.
                            var subscribeText: String = remember { getString(R.string.subscribe) }

                            if (subscriptionViewModel.currentPurchase != null)
                                subscribeText = stringResource(R.string.change_to)

                            // Read from the same first offer and first pricing phase as PlanItem,
                            // so the button repeats the price shown in the selected row.
                            val currency =
                                subscriptionViewModel.selectedPlan?.subscriptionOfferDetails?.firstOrNull()
                                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()?.priceCurrencyCode

                            val price =
                                subscriptionViewModel.selectedPlan?.subscriptionOfferDetails?.firstOrNull()
                                    ?.pricingPhases?.pricingPhaseList?.firstOrNull()
                                    ?.let { formatPriceMicros(it.priceAmountMicros) }

                            // The product name is printed as-is after the upper-cased action text.
                            val planName = subscriptionViewModel.selectedPlan?.name

                            Column(
                                Modifier.padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {

                                Text(
                                    text = "${
                                        subscribeText.uppercase(
                                            Locale.ROOT
                                        )
                                    } ${planName}",
                                    color = Style.Color.background,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold
                                )

                                // Currency and price are the nullable values from above,
                                // interpolated directly into the charge line.
                                Text(
                                    text = "$currency $price ${getString(R.string.charged_next_billing_cycle)}",
                                    color = Style.Color.background,
                                    fontSize = 11.sp
                                )
                            }


                        }


                    }
                }
            }

            // Drawn in every state, below the buy button and above the login bar.
            Box(
                modifier = Modifier
                    .height(60.dp)
                    .padding(start = 10.dp, end = 10.dp, bottom = 8.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Color.blackSemiTransparent2)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    modifier = Modifier.padding(horizontal = 30.dp, vertical = 5.dp),
                    text = getString(R.string.cancel_subscription_msg),
                    color = Color.adsTextColor,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center

                )
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .background(Color.background2),
                contentAlignment = Alignment.Center
            ) {

                // The view model's login flag chooses between a Google sign-in button and the
                // signed-in account's photo and name. It does not query LoginWithGoogle directly.
                if (!subscriptionViewModel.isLogged().value)

                //Box 1: Only Show if user dont login with google
                    Box(
                        modifier = Modifier
                            .padding(start = 30.dp, top = 10.dp, end = 30.dp, bottom = 10.dp)
                            .fillMaxWidth()
                            .height(49.dp)
                            .background(Color.white, RoundedCornerShape(6.dp))
                            .clickable {
                                // Starts sign-in with whatever continuation is currently stored.
                                // On success, onGoogleLogin sets the login flag and this box is
                                // replaced by the account view.
                                signIn()
                            },

                        contentAlignment = Alignment.Center
                    ) {

                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {

                            Image(
                                painter = painterResource(id = R.drawable.google_icon),
                                contentDescription = "google",
                                modifier = Modifier.size(24.dp)
                            )

                            Spacer(modifier = Modifier.size(8.dp))

                            Text(
                                modifier = Modifier.offset(y = 1.dp),
                                text = "${getString(R.string.login_with_google)}",
                                color = Color.background,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                        }


                    }
                else
                    Box(
                        modifier = Modifier
                            .padding(start = 30.dp, top = 10.dp, end = 30.dp, bottom = 10.dp)
                            .fillMaxWidth()
                            .height(49.dp),

                        contentAlignment = Alignment.Center
                    ) {

                        // Assumes that when the login flag is true, LoginWithGoogle.account is
                        // set. Its photo URL is loaded asynchronously, cropped and clipped to a
                        // circle.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {

                            //Use Coil library to load the image from its url
                            AsyncImage(
                                model = LoginWithGoogle.account!!.photoUrl, // The image URL
                                contentDescription = "account image", // Content description for accessibility
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(18.dp)),
                                contentScale = ContentScale.Crop
                            )


                            Spacer(modifier = Modifier.size(8.dp))

                            Text(
                                modifier = Modifier.offset(y = 8.dp),
                                text = "${LoginWithGoogle.account?.displayName!!}",
                                color = Color.white,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center
                            )

                        }


                    }


            }


        }


    }

    /**
     * The whole body is guarded by currentPurchase, so nothing is drawn until a purchase is known.
     * showBackground only adds fillMaxSize, and both callers here pass true or the default.
     */
    @Composable
    fun PaymentStatus(message: String, showBackground: Boolean = true) {
        if (subscriptionViewModel.currentPurchase != null) {
            // The plan comes from the current purchase through Utils, and getPlanName turns it
            // into the display label shown in the badge.
            val planName =
                getPlanName(Utils.getPlanFromPurchase(subscriptionViewModel.currentPurchase!!))
            var modifier = Modifier.padding(horizontal = 10.dp, vertical = 0.dp)
            if (showBackground) modifier = modifier.fillMaxSize()

            Box(
                contentAlignment = Alignment.Center,
                modifier = modifier,
            ) {

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {

                    CrownIcon()

                    Text(
                        text = message,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Bold,
                        color = app.norvinia.ps2.norvinia.Style.Color.primary,
                        modifier = Modifier.padding(8.dp),
                        textAlign = TextAlign.Center
                    )


                    // A 190dp by 34dp yellow badge with perforated edges drawn on both sides. It
                    // holds the plan name.
                    Box(
                        modifier = Modifier
                            .width(190.dp)
                            .height(34.dp)
                            .background(Style.Color.yellow),
                        contentAlignment = Alignment.Center, // Ensures text is centered within the Box
                    ) {
                        // Draw the perforated edges
                        TicketDetails().TicketEdgeCanvas(
                            modifier = Modifier.align(Alignment.CenterStart),
                            5,
                            Style.Color.yellow,
                            true
                        ) // Left edge
                        TicketDetails().TicketEdgeCanvas(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            5,
                            Style.Color.yellow
                        ) // Right edge

                        // Plan name
                        Text(
                            text = planName,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            color = app.norvinia.ps2.norvinia.Style.Color.background,
                            modifier = Modifier,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }
    }

    // Shows the active subscription, the benefits of its plan and the other plans the user may switch to.
    @Composable
    fun ChangePlan(

    ) {
        Spacer(modifier = Modifier.height(6.dp))
        // Both the purchased branch and this one call PaymentStatus. Here the message is the
        // activation text and the layout goes on to list benefits and other plans.
        val statusText = getString(R.string.subscription_activated)
        PaymentStatus(statusText)
        Spacer(modifier = Modifier.height(14.dp))

        if (subscriptionViewModel.currentPurchase != null) {
            val currentPlan =
                Utils.getPlanFromPurchase(subscriptionViewModel.currentPurchase!!)
            val planName = getPlanName(currentPlan)

            // Keeps only the benefits whose planNames contain the current plan's label, in their
            // original onCreate order.
            val benefits =
                allBenefits.filter { benefit -> planName in benefit.planNames }
            Box(
                modifier = Modifier
                .padding(start = 24.dp, end = 24.dp)
                    .background(color = Style.Color.primary, shape = RoundedCornerShape(8.dp)),
                contentAlignment =  Alignment.TopStart,
            ) {
                Column(
                    modifier = Modifier
                        .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = stringResource(R.string.your_benefits),
                        color = app.norvinia.ps2.norvinia.Style.Color.background,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // Uses BenefitItem's default included = true, so every row gets a star and a
                    // description.
                    benefits.forEach { benefitItem ->
                        BenefitItem(
                            title = benefitItem.title,
                            description = benefitItem.description,
                        )
                    }

                }
            }

        }
        Spacer(
            modifier = Modifier
                .height(14.dp)
        )
        // Shown even when no current purchase is known, above the list of other plans.
        Text(
            text = stringResource(R.string.change_your_subscription),
            modifier = Modifier
                .padding(horizontal = 14.dp),
            color = app.norvinia.ps2.norvinia.Style.Color.textColor2,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(
            modifier = Modifier.height(12.dp)
        )
        if (subscriptionViewModel.currentPurchase != null && subscriptionViewModel.loadedPlans) {
            // Only the first product of the purchase is compared, so just that one plan is left out
            // below. first() throws if the purchase lists no product.
            val sku = subscriptionViewModel.currentPurchase!!.products.first()
            // Other plans are drawn with PlanItem's default isRecommended = false, so no
            // recommended tag appears here. Tapping one selects it and reveals the change button
            // in the footer.
            subscriptionViewModel.subscriptionPlans.forEach { subscription ->
                if (subscription.productId != sku) {
                    PlanItem(productDetails = subscription)
                }
            }
        }

    }

    @Composable
    fun Loading(){
        // Fills the space it is given and centres a 28dp spinner. Screen uses it while plans or
        // purchases are still loading.
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
            Box(contentAlignment = Alignment.TopStart, ) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Color.primary, strokeWidth = 4.dp)
            }
        }
    }

    // Función que maneja las actualizaciones de las compras
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        when {
            // Each delivered purchase goes through handlePurchase, which also hides the loading
            // dialog.
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                purchases.forEach { purchase ->
                    // Pasamos la compra a SubscriptionActivity para actualizar la UI
                    handlePurchase(purchase)
                }
            }
            // Cancelled or failed: nothing was bought, so the loading shown by the buy button ends.
            else -> loadingDialogController.setShowDialog(false)
        }
    }

    // Lógica que maneja una compra (ya sea previa o de una nueva suscripción)
    private fun handlePurchase(purchase: Purchase) {
        // Acknowledged here, so purchases found by a query are acknowledged as well as new ones.
        BillingConnection.handlePurchase(purchase)
        // This runs for every purchase whatever its state, so Screen switches to the purchased
        // branch even for a pending one.
        loadingDialogController.showDialog = false
        subscriptionViewModel.purchased = true

        // Only a PURCHASED purchase updates the stored user, grants premium, removes ads and
        // becomes currentPurchase. PENDING only raises pendingPurchase, which shows the pending
        // message and hides the buy button. Any other state gets only the flags set above.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val plan = Utils.getPlanFromPurchase(purchase)

            val context = this@SubscriptionActivity
            // If getUser returns null, nothing is saved. Otherwise apply changes the user and let
            // writes that same object back.
            AppSettings.getUser(context)?.apply {
                premium = true
                this.plan = plan
            }?.let { AppSettings.setUser(context, it) }
            PremiumManager.onPurchaseConfirmed(context)
            // Receives the purchase token along with the "SUB" type.
            AdsController.removeAds(context, type = "SUB", token = purchase.purchaseToken)

            subscriptionViewModel.currentPurchase = purchase
            // Clearing the selection collapses every plan's benefit list and hides the buy button.
            subscriptionViewModel.selectedPlan = null
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // TODO: Handle #pending transactions == me manda un mensaje avisando que la transaccion no esta confirmada
            subscriptionViewModel.pendingPurchase = true
        }
    }

    // Función que devuelve el nombre del plan basado en el enum
    private fun getPlanName(plan: Plan): String{
        // A when used as an expression over the enum must be exhaustive, so adding a Plan constant
        // stops compilation here until it is mapped. The returned labels are the same strings used
        // in the benefits' availableIn lists.
        return when(plan){
            Plan.PlUS -> "PLUS"
            Plan.PRO -> "PRO"
            Plan.PREMIUM -> "PREMIUM"
        }
    }


    private fun signIn(){
        // LoginWithGoogle receives a lambda that launches googleConsent for consent, and
        // onGoogleLogin as the result callback. Results that go through consent also come back to
        // onGoogleLogin, via onConsentResult.
        LoginWithGoogle.signIn(this, false, { googleConsent.launch(it) }, null, ::onGoogleLogin)
    }


    private fun onGoogleLogin(result: GoogleLoginResult){
        // On success, the dialog is hidden and the login flag set before the continuation runs, so
        // a continuation that buys does so with the flag already true. Any other result runs the
        // continuation with false and shows the error toast.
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

    companion object {

        /**
         * Its order fixes both the plan_id index (0 is plus, 1 is pro, 2 is premium) and the order
         * PlanItem rows are displayed in.
         */
        val subsIdList = mutableListOf( "sub_plus", "sub_pro", "sub_premium", )


        // Plan ID to be applied by default
        const val RECOMMENDED_PLAN = "sub_pro"
    }
}
