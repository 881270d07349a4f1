package app.norvinia.ps2.user.dialogs

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.user.views.PlanEnsign

// Styling of a prize card.
internal data class PrizeCardStyle(
    val gradient: List<Color>,
    val contentColor: Color,
    val logoRes: Int?,
    val ensign: PlanEnsign.PlanType?,
    val wordmark: String?,
    val subtitle: String,
    val wordmarkSize: TextUnit = 18.sp,
    val wordmarkItalic: Boolean = false,
    val cornerLabel: String? = null,
    val cornerColor: Color? = null,
)
