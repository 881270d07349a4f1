package app.norvinia.ps2.norvinia.removeAdsV2

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import com.android.billingclient.api.PurchasesUpdatedListener

class SubscriptionActivity : ComponentActivity(), PurchasesUpdatedListener {

    // Draws one benefit row with an icon, a title and, when included, a description.
    @Composable
    fun BenefitItem(title: String, description: String, included: Boolean = true) {
        // This one colour tints both the icon and the title, so a row's icon and title always
        // change colour together.
        val textColor = if (included) Style.Color.background else Style.Color.background3

        // Excluded rows get 2 dp bottom padding instead of 8 dp because they show no description
        // below the title.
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
                    // An excluded row gets the close vector icon and the strike-through title. Its
                    // description argument is never shown.
                    val icon = if (included)
                        painterResource(R.drawable.star_full)
                    else
                        rememberVectorPainter(image = Icons.Default.Close)

                    // Width stays 16.5 dp in both states, so titles line up across included and
                    // excluded rows. Only the height shrinks to 13 dp for the close icon.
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
                    // The 20.5 dp start padding equals the icon's 16.5 dp width plus its 4 dp end
                    // padding, so the description lines up under the title. Change it with either
                    // icon value.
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
}
