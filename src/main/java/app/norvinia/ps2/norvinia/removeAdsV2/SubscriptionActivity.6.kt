package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.BillingConnection
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.Style.Color
import app.norvinia.ps2.norvinia.dialogs.LoadingDialogController
import coil.compose.AsyncImage
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.Locale

/**
 * Subscription screen. Its footer shows the plan summary,
 * the purchase or sign-in button and the signed-in account.
 */
class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {

    private var billingConnection = BillingConnection()

    private val subscriptionViewModel = SubscriptionViewModel()

    /**
     * The default does nothing, so a login result arriving before any purchase tap has no effect.
     */
    private var onLoginResult: (Boolean) -> Unit = { success -> }

    val loadingDialogController = LoadingDialogController()

    companion object {
        // Product ids of the three no-ads subscription plans offered on this screen.
        val subsIdList = listOf<String>(
            Style.noAdsPlanProduct1Id,
            Style.noAdsPlanProduct2Id,
            Style.noAdsPlanProduct3Id
        )
    }


    /*Show from login with google to purchase product button*/

    @Composable
    fun FooterComponents() {

        val context = LocalContext.current

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            // The plan button appears only while no purchase is pending, the plans have loaded and
            // a plan is selected.
            if (!subscriptionViewModel.pendingPurchase) {
                if (subscriptionViewModel.loadedPlans) {
                    if (subscriptionViewModel.selectedPlan != null) {

                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 8.dp, end = 8.dp, bottom = 10.dp)
                                .background(Style.Color.yellow, RoundedCornerShape(8.dp))
                                .clickable {

                                    // Shown before any billing or sign-in work starts. In this
                                    // block it is hidden only when login fails.
                                    loadingDialogController.setShowDialog(true)

                                    // Requires the selected plan to have at least one subscription
                                    // offer. The first offer's token is captured here so the
                                    // post-login handler below buys the same offer.
                                    val offerToken =
                                        subscriptionViewModel.selectedPlan?.subscriptionOfferDetails!!.first().offerToken

                                    // When signed in, a user with no current purchase buys the
                                    // selected plan. A user who already holds one switches to it
                                    // instead, passing the old purchase token so the existing
                                    // subscription is replaced rather than duplicated.
                                    if (LoginWithGoogle.isLogged()) {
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
                                        // Assigned before signIn() so that whatever reports the
                                        // sign-in outcome through onLoginResult resumes this
                                        // purchase. The login flag is updated on both success and
                                        // failure.
                                        onLoginResult = { success ->
                                            subscriptionViewModel.isLogged().value = success

                                            if (success) {
                                                billingConnection.purchaseProduct(
                                                    this@SubscriptionActivity,
                                                    subscriptionViewModel.selectedPlan!!,
                                                    offerToken
                                                )
                                            } else {
                                                // The loading dialog was shown at the start of the
                                                // tap, so it must be hidden here; otherwise a failed
                                                // login leaves it on screen.
                                                errorToLoginWithGoogle(context)
                                                loadingDialogController.setShowDialog(false)

                                            }
                                        }
                                        signIn()
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {

                            // remember keeps the first lookup across recompositions. While a
                            // current purchase exists, the label is replaced on every
                            // recomposition with the "change to" text.
                            var subscribeText: String = remember { getString(R.string.subscribe) }

                            if (subscriptionViewModel.currentPurchase != null)
                                subscribeText = stringResource(R.string.change_to)

                            // Currency and price both come from the first pricing phase of the
                            // first offer, the same offer whose token is bought on tap.
                            val currency =
                                subscriptionViewModel.selectedPlan?.subscriptionOfferDetails?.get(
                                    0
                                )?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode

                            // priceAmountMicros is the price times 1,000,000, so 4990000 stands
                            // for 4.99.
                            val price =
                                subscriptionViewModel.selectedPlan?.subscriptionOfferDetails?.get(
                                    0
                                )?.pricingPhases?.pricingPhaseList?.get(0)
                                    ?.let { formatPriceMicros(it.priceAmountMicros) }

                            val planName = subscriptionViewModel.selectedPlan?.name

                            Column(
                                Modifier.padding(8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {

                                // Locale.ROOT keeps upper-casing independent of the device
                                // language. For example, the Turkish locale would map "i" to a
                                // dotted capital.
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

            // This cancellation notice is shown in every state, with or without plans or login.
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

                // Reads the login flag that the sign-in handler above sets, so the footer switches
                // from the sign-in button to the account view after a successful login.
                if (!subscriptionViewModel.isLogged().value)

                //Box 1: Only Show if user dont login with google
                    Box(
                        modifier = Modifier
                            .padding(start = 30.dp, top = 10.dp, end = 30.dp, bottom = 10.dp)
                            .fillMaxWidth()
                            .height(49.dp)
                            .background(Color.white, RoundedCornerShape(6.dp))
                            .clickable {
                                // Leaves onLoginResult unchanged. A sign-in from here runs either
                                // the default no-op or the handler left by an earlier purchase
                                // tap.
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

                            // The row aligns children to the top, so this 1dp shift lowers the
                            // label slightly against the 24dp icon.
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

                        // This branch relies on LoginWithGoogle.account being set whenever
                        // isLogged() is true, because the avatar and name read it with !!. The
                        // 18dp corner radius is half the 36dp avatar size, which clips the photo
                        // to a circle.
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

                            // With top alignment in the row, the 8dp offset moves the name toward
                            // the vertical middle of the 36dp avatar.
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
}
