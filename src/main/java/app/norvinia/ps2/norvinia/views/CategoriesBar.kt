/*
 * Renders a horizontally scrollable, centered row of outlined pill labels, one for each category
 * in the given list. The list is a SnapshotStateList that is read during composition, so adding or
 * removing categories recomposes the row. Every label uses the theme's primary color for both its
 * text and its border.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Category

import java.util.Locale

@Composable
fun CategoriesView(
    categories: SnapshotStateList<Category>
) = Box(Modifier.fillMaxWidth(), Alignment.TopStart) {
    // Read once and used for both the text and the border, so the two always match.
    val highlightColor = Style.Color.primary
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState(0), enabled = true),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center
    ) {
        // An empty list leaves the full-width box in place with no labels inside it.
        categories.forEach {
            // Modifier order matters here: the first padding is the gap outside the border, and
            // the second is the space between the border and the uppercased name, which
            // Locale.ROOT keeps independent of the device language.
            Text(
                text = it.name.uppercase(Locale.ROOT),
                color = highlightColor,
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 6.dp)
                    .border(2.dp, highlightColor, RoundedCornerShape(30.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
