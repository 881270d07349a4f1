package app.norvinia.ps2.user.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.norvinia.Style

// A row of equally wide tabs, each with an icon, a label and an underline shown for the selected tab.
@Composable
fun TabsHeader(
    tabs: List<String>,
    icons: List<Int>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        // A selected value outside 0 until tabs.size highlights no tab; an empty tabs list draws
        // an empty row.
        tabs.forEachIndexed { index, label ->
            val isSelected = index == selected

            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable { onSelect(index) }
                    .padding(top = 14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(icons[index]),
                        contentDescription = null,
                        tint = if (isSelected) {
                            Style.Color.primary
                        } else {
                            Style.Color.textColor3
                        },
                        modifier = Modifier.size(19.dp)
                    )

                    Spacer(Modifier.width(10.dp))

                    Text(
                        text = label,
                        color = if (isSelected) {
                            Style.Color.primary
                        } else {
                            Style.Color.textColor3
                        },
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Spacer(Modifier.height(10.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(
                            if (isSelected) {
                                Style.Color.primary
                            } else {
                                // A transparent bar still takes its 2 dp, so every tab keeps the
                                // same height and the label doesn't shift when the selection
                                // changes.
                                Color.Transparent
                            }
                        )
                )
            }
        }
    }
}
