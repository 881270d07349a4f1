package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import app.norvinia.ps2.R
import app.norvinia.ps2.Style.Color
import app.norvinia.ps2.norvinia.views.NotchConnector
import app.norvinia.ps2.user.views.PlanEnsign
import app.norvinia.ps2.user.views.ensignForSub
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {


    /**
     * This is created with its constructor, so it belongs to this activity instance and is not
     * shared with a recreated activity.
     */
    private val subscriptionViewModel = SubscriptionViewModel()


    companion object {
        // Reading this before it is assigned throws UninitializedPropertyAccessException. Only
        // this class can assign it.
        lateinit var subsIdList: List<String>
            private set
    }


    /**
     * When this list is empty, the selected plan shows no benefit rows and no spacer.
     */
    private val allBenefits = mutableListOf<BenefitItem>()


    /**
     * Draws one plan card: a clickable handle with the name, an optional recommended tag and the
     * price, plus the benefit list when the plan is selected.
     */
    @Composable
    fun PlanItem(
        productDetails: ProductDetails,
        isRecommended: Boolean = false
    ) {

        // Retrieving the left and right positions
        val leftPosition = remember { mutableFloatStateOf(Float.NaN) }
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
                        // Tapping anywhere on the handle selects the plan, the same as tapping the
                        // radio button.
                        subscriptionViewModel.setSelectedPlan(productDetails = productDetails)
                    },
                contentAlignment = Alignment.Center
            ) {

                // To make notch between name and price
                NotchConnector(
                    modifier = Modifier.width(20.dp),
                    color = Color.background,
                    height = 57.1.dp,
                    leftPosition = 48.dp,
                    rightPosition = 8.dp
                )

                // Containing plan name handle, selection radio and name
                Row(
                    modifier = Modifier
                        .fillMaxSize(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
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
                        val planEnsign = ensignForSub(productDetails.productId)
                        Row(
                            modifier = Modifier
                                .padding(end = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = subscriptionViewModel.selectedPlan?.name == productDetails.name,
                                onClick = {
                                    subscriptionViewModel.setSelectedPlan(productDetails = productDetails)
                                },
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = planEnsign?.let {
                                        // Falls back to yellow when ensignForSub has no ensign for
                                        // this productId.
                                        PlanEnsign.colorOf(it)
                                    } ?: Color.yellow,
                                    unselectedColor = Color.primary
                                )
                            )

                            // The ensign icon and its spacing appear only when an ensign exists
                            // for the product.
                            planEnsign?.let { ensign ->
                                PlanEnsign.Show(p = ensign, size = 32.dp)
                                Spacer(modifier = Modifier.width(6.dp))
                            }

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
                                // The tag's left and right come from the price row, not from the
                                // tag's own position.
                                Spacer(modifier = Modifier.width(6.dp))
                                RecommendedTag(
                                    left = leftPosition.floatValue,
                                    right = rightPosition.floatValue
                                )
                            }
                        }
                    }


                    // Only the first offer's first pricing phase is read, for both the currency
                    // and the amount.
                    val currencyCode =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(
                            0
                        )?.priceCurrencyCode
                    // priceAmountMicros counts millionths of the currency unit, so 4990000 stands
                    // for 4.99.
                    val price =
                        productDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(
                            0
                        )?.priceAmountMicros?.let {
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
                        // This records where the price row sits in root coordinates, in pixels,
                        // for RecommendedTag. For example, x = 300 with a width of 120 gives left
                        // 300 and right 420.
                        Row(
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .onGloballyPositioned { coordinates ->
                                    val position = coordinates.positionInRoot()
                                    leftPosition.floatValue = position.x
                                    // Right is derived from the freshly written left, so the two
                                    // must be set in this order.
                                    rightPosition.floatValue =
                                        leftPosition.floatValue + coordinates.size.width
                                },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The `!!` here and on price make every listed product require a
                            // subscription offer with at least one pricing phase. A product with
                            // no offers throws a NullPointerException, and empty offer or phase
                            // lists make get(0) throw IndexOutOfBoundsException.
                            Text(
                                text = currencyCode!!,
                                color = Color.primary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.size(4.dp))

                            Text(
                                text = price!!,
                                color = Color.primary,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.ExtraBold
                            )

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
                    productDetails.name in it.planNames
                }

                Box(
                    Modifier.padding(start = 8.dp, end = 8.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        for (benefit in sortedBenefits) {
                            BenefitItem(
                                title = benefit.title,
                                description = benefit.description,
                                included = productDetails.name in benefit.planNames
                            )
                        }

                        // The trailing gap is added only when at least one benefit is marked as
                        // not included.
                        if (sortedBenefits.any { productDetails.name !in it.planNames })
                            Spacer(modifier = Modifier.height(6.dp))
                    }
                }
            } // benefits

        }
    }

}
