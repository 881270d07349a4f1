package app.norvinia.ps2.norvinia

import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.Font as ComposeFont
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.R

/**
 * The app's look: the colours (a dark theme, in step with res/values/colors.xml), the sizes of the
 * bars, the fonts, and the ids of the higher subscription products. The code also reaches this
 * object as `app.norvinia.ps2.Style`, which only points here.
 */
object Style {

    const val noAdsPlanProduct2Id = "sub_pro"
    const val noAdsPlanProduct3Id = "sub_premium"

    object Color {
        val primary = ComposeColor(0xFF3D5AFE)
        val background = ComposeColor(0xFF121212)
        val background2 = ComposeColor(0xFF1E1E1E)
        val background22 = ComposeColor(0xFF191919)
        val background3 = ComposeColor(0xFF2A2A2A)
        val background4 = ComposeColor(0xFF363636)
        val backgroundDialog = ComposeColor(0xCC000000)
        val textColor = ComposeColor(0xFFEEEEEE)
        val textColor2 = ComposeColor(0xFFBDBDBD)
        val textColor3 = ComposeColor(0xFF9E9E9E)
        val textColor4 = ComposeColor(0xFF616161)
        val darkTextColor = ComposeColor(0xFF121212)
        val adsBackground = ComposeColor(0xFF2E2E42)
        val adsTextColor = ComposeColor(0xFF9E9E9E)
        val blackSemiTransparent2 = ComposeColor(0xB3000000)
        val blackSemiTransparent4 = ComposeColor(0x66000000)
        val black = ComposeColor(0xFF000000)
        val white = ComposeColor(0xFFFFFFFF)
        val yellow = ComposeColor(0xFFFFEB3B)
        val green = ComposeColor(0xFF4CAF50)
        val red = ComposeColor(0xFFF44336)
        val red2 = ComposeColor(0xFFB71C1C)
        val transparent = ComposeColor.Transparent

        // Capitalised names used by some settings views; the same colours. Their getters need own
        // JVM names: `Primary` and `primary` would both compile to getPrimary().
        @get:JvmName("getPrimaryCapitalised") val Primary get() = primary
        @get:JvmName("getBackground2Capitalised") val Background2 get() = background2
        @get:JvmName("getBackground3Capitalised") val Background3 get() = background3
        @get:JvmName("getTextColorCapitalised") val TextColor get() = textColor
        @get:JvmName("getTextColor2Capitalised") val TextColor2 get() = textColor2
        @get:JvmName("getTextColor3Capitalised") val TextColor3 get() = textColor3
        @get:JvmName("getTextColor4Capitalised") val TextColor4 get() = textColor4
    }

    object Size {
        val mainToolbarHeight = 56.dp
        val tabsHeight = 48.dp
    }

    object Font {
        val audiowide = FontFamily(ComposeFont(R.font.audiowide_regular))
        val psFont = FontFamily(ComposeFont(R.font.ps_font))
    }
}
