package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import com.android.billingclient.api.PurchasesUpdatedListener
import java.util.Locale

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {
	/**
	 * Before the first layout both edges are NaN, and any comparison with NaN is false, so the tag
	 * starts unlifted. The lift is only vertical, so it never changes the measured x and cannot
	 * trigger itself again.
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
				.offset(y = if (recommendedTagLambda51(recommendedTagRight) + with(LocalDensity.current) { 6.dp.toPx() } > overlapLeftX &&
					recommendedTagLambda48(recommendedTagX) - with(LocalDensity.current) { 6.dp.toPx() } < overlapRightX) -17.dp else 0.dp)
				.onGloballyPositioned { coordinates ->
					recommendedTagLambda49(recommendedTagX, coordinates.positionInRoot().x)
					// The right edge is the stored left edge plus the measured width. At density
					// 2, a tag at x 100 px and 60 px wide ends at 160 px, and the 6 dp margin
					// gives 12 px on each side.
					recommendedTagLambda52(recommendedTagRight, recommendedTagLambda48(recommendedTagX) + coordinates.size.width)
				}
				.height(16.dp)
				.background(Style.Color.yellow, RoundedCornerShape(8.dp))
				.padding(horizontal = 5.dp),
			contentAlignment = Alignment.Center,
		) {
			// Locale.ROOT keeps the uppercase result independent of the device locale.
			Text(
				stringResource(R.string.subscription_recommended).uppercase(Locale.ROOT),
				color = Style.Color.background,
				fontSize = 8.5.sp,
				fontWeight = FontWeight.Black,
				maxLines = 1
			)
		}
	}

	private fun planItemLambda20(mutableFloatState: MutableFloatState): Float {
		return mutableFloatState.floatValue
	}

	private fun planItemLambda23(mutableFloatState: MutableFloatState): Float {
		return mutableFloatState.floatValue
	}


	/**
	 * Reading floatValue during composition subscribes to the state, so a new position recomposes
	 * the offset.
	 */
	private fun recommendedTagLambda48(mutableFloatState: MutableFloatState): Float {
		return mutableFloatState.floatValue
	}

	private fun recommendedTagLambda51(mutableFloatState: MutableFloatState): Float {
		return mutableFloatState.floatValue
	}
}
