/*
 * Draws a plan-tier badge: a rounded outline around a centered icon, both tinted in the tier's
 * color. colorOf holds the fixed tier-to-color mapping that Show reuses, and Show also picks each
 * tier's drawable and scales every dimension from a single size.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

import app.norvinia.ps2.R

object PlanEnsign {

    enum class PlanType {
        PLUS, PRO, PREMIUM
    }

    object Color {
        val plus = androidx.compose.ui.graphics.Color(0xFFCC936F)
        val pro = androidx.compose.ui.graphics.Color(0xFFDCDCDC)
        val premium = androidx.compose.ui.graphics.Color(0xFFE1FA10)
    }

    fun colorOf(type: PlanType): androidx.compose.ui.graphics.Color {
        return when (type) {
            PlanType.PLUS -> Color.plus
            PlanType.PRO -> Color.pro
            PlanType.PREMIUM -> Color.premium
        }
    }

    @Composable
    fun Show(type: PlanType, size: Dp) {
        // A radius of half the size turns the square box into a circle, e.g. 40.dp gives 20.dp.
        val shape = RoundedCornerShape(size * 0.5f)
        val icon = when (type) {
            PlanType.PLUS -> R.drawable.ic_shield
            PlanType.PRO -> R.drawable.ic_kid_star
            PlanType.PREMIUM -> R.drawable.ic_crown
        }
        val color = colorOf(type)

        // Outline width is 6% of size, 2.4.dp for a 40.dp badge.
        Box(
            modifier = Modifier
                .size(size)
                .border(width = size * 0.06f, color = color, shape = shape),
            contentAlignment = Alignment.Center
        ) {
            // The icon spans 70% of size (28.dp at 40.dp) and has no content description.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(size * 0.7f),
                tint = color
            )
        }
    }
}
