/*
 * Renders a small labeled tile for a game's detail panel: a caption above either a bold value or,
 * when extra is non-null, a row of up to three language flags taken from the game's
 * comma-separated language codes. Tapping a language tile sets a remembered flag that opens
 * ShowLanguagesSupportedDialog, which lists each recognized code with its flag and name.
 * Dismissing the dialog clears the flag again. getLanguageFlag and getLanguageName share one set
 * of two-letter codes, matched after trimming and lowercasing, so the tile and the dialog both
 * skip codes outside that set.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.Game

/**
 * Only whether extra is null matters: it switches the tile between value mode and language mode,
 * and its number is never read. fraction sets the tile's share of the parent width.
 */
@Composable
fun GameDetailsText(
    tag : String,
    value : String,
    extra : Int? = null,
    fraction : Float = 0.48f,
    game: Game? = null,
    shortenViews : Boolean = false
){
    // Dialog visibility, kept across recompositions by remember and reset to false when this tile
    // leaves the composition.
    var showDialog by remember { mutableStateOf(false) }
    Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start){
        // The tile is fixed at 34 dp high, so the caption and the value area share that height.
        // The value Box's fillMaxHeight gets whatever the caption leaves.
        Box (
            modifier = Modifier
                .height(34.dp)
                .fillMaxWidth(fraction = fraction)
                .clip(RoundedCornerShape(5.dp))
                .background(Style.Color.background2),
            contentAlignment = Alignment.TopStart
        ){
            Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart
                ){
                    Text(
                        text = tag.trim(),
                        modifier = Modifier
                            .padding(top = 3.dp)
                            .align(Alignment.Center),
                        color = Style.Color.textColor,
                        fontSize = 9.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
                // The whole lower area is clickable in both modes, but a click only opens the
                // dialog when extra is non-null.
                Box (
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .clickable {
                            if (extra != null) {
                                showDialog = true
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    Row (
                        modifier = Modifier.align(Alignment.Center),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ){
                        if (extra != null) {

                            // In language mode, game and its gameLang must both be non-null,
                            // because the !! throws otherwise. Split entries keep any surrounding
                            // spaces, so every comparison below trims them.
                            val listOfLanguages = game?.gameLang!!.split(",").toMutableList()
                            // Move Portuguese to the front of the list
                            for (i in 0 until listOfLanguages.size) {
                                if (listOfLanguages[i].trim().lowercase() == "pt") {
                                    listOfLanguages.add(0, listOfLanguages.removeAt(i))
                                    break
                                }
                            }

                            // count goes up for every entry, even one with no flag. So an unknown
                            // code still uses one of the three slots and just draws nothing.
                            var count = 0

                            for (it in listOfLanguages){
                                if (count < 3){
                                    val flag = getLanguageFlag(it)
                                    if (flag != null){
                                        Image(
                                            painter = painterResource(flag),
                                            contentDescription = null,
                                            modifier = Modifier.height(10.dp),
                                            contentScale = ContentScale.FillHeight
                                        )
                                        // The condition comes down to count != size-1: a 3 dp gap
                                        // follows each drawn flag except the one at the list's
                                        // last index. With four or more entries, all three drawn
                                        // flags get a gap, and the last gap separates them from
                                        // the plus badge.
                                        if ((count < 2 && count != (listOfLanguages.size - 1)) || count != (listOfLanguages.size -1)){
                                            Spacer(modifier = Modifier.size(3.dp))
                                        }
                                    }
                                }
                                count++
                            }

                            // After the loop, count equals the list size, so the plus badge shows
                            // whenever there are more than three entries. For example,
                            // "en,fr,de,es" shows three flags and then the badge.
                            if (count > 3){
                                Box (
                                    modifier = Modifier
                                        .size(10.dp)
                                        .clip(RoundedCornerShape(18.dp))
                                        .background(Style.Color.primary),
                                    contentAlignment = Alignment.TopStart
                                ){
                                    Image(
                                        painter = painterResource(id = R.drawable.add2_ic),
                                        contentDescription = "more languages",
                                        modifier = Modifier
                                            .size(10.dp)
                                            .align(Alignment.Center),
                                        colorFilter = ColorFilter.tint(Style.Color.darkTextColor)
                                    )
                                }
                            }

                        }else {
                            // Only strings that parse as Int go through roundViews. Text such as
                            // "1.2K", or a number too large for Int, is shown unchanged.
                            val tempValue = if (shortenViews){
                                if (value.toIntOrNull() != null){
                                    roundViews(value.toInt())
                                }else {
                                    value
                                }
                            }else {
                                value
                            }
                            // The negative offset lifts the value 2 dp toward the caption inside
                            // the fixed-height tile.
                            Text(
                                text = tempValue,
                                modifier = Modifier.offset(y = (-2).dp),
                                color = Style.Color.primary,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }
    }
    if (showDialog) {
        // The dialog splits gameLang again without moving "pt" to the front. It therefore lists
        // every language in its stored order, not just the first three.
        val listOfLanguages = game?.gameLang!!.split(",").toMutableList()
        // The callback copies back whatever the dialog reports, and the dialog only reports false,
        // on dismiss.
        ShowLanguagesSupportedDialog(listOfLanguages) {
            showDialog = it
        }
    }
}

/**
 * A modal list of the given codes. Tapping outside or pressing back calls setShowDialog(false);
 * the caller owns the visibility state.
 */
@Composable
fun ShowLanguagesSupportedDialog(
    languages : List<String>,
    setShowDialog : (Boolean) -> Unit
){
    Dialog(onDismissRequest = { setShowDialog(false) }) {
        Box (contentAlignment = Alignment.Center){
            Box (
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Style.Color.background)
                    .align(Alignment.Center),
                contentAlignment = Alignment.Center,
            ){
                Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally){
                    Text(
                        text = "Supported Languages",
                        modifier = Modifier
                            .padding(top = 10.dp, start = 14.dp, end = 14.dp),
                        color = Style.Color.white,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        lineHeight = 20.sp
                    )
                    Spacer(modifier = Modifier.size(10.dp))

                    // Each code is looked up twice, once for its name and once for its flag. Both
                    // lookups trim and lowercase, so " DE" and "de" give the same row.
                    for (it in languages){
                        val langName = getLanguageName(it)
                        val flag = getLanguageFlag(it)
                        // Both lookups cover the same codes, so a row is dropped only for an
                        // unrecognized code. A list that is empty or holds only unknown codes
                        // shows just the title and the spacers.
                        if (langName != null && flag != null){
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 10.dp, vertical = 3.dp)
                                    .fillMaxWidth()
                                    .height(32.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Style.Color.background2),
                                contentAlignment = Alignment.TopStart
                            ) {
                                // A fixed 150 dp row centered in each card keeps the flags lined
                                // up in one column across rows. The name Box takes the rest of the
                                // width through weight(1f).
                                Row (
                                    modifier = Modifier
                                        .width(150.dp)
                                        .align(Alignment.Center),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ){
                                    Box(
                                        modifier = Modifier.fillMaxHeight(),
                                        contentAlignment = Alignment.TopStart
                                    ){

                                        Image(
                                            painter = painterResource(flag),
                                            contentDescription = null,
                                            modifier = Modifier
                                                .height(15.dp)
                                                .align(Alignment.Center),
                                            contentScale = ContentScale.FillHeight
                                        )
                                    }
                                    Box(modifier = Modifier
                                        .fillMaxHeight()
                                        .weight(1f),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        Text(
                                            text = langName,
                                            modifier = Modifier.align(Alignment.Center),
                                            color = Style.Color.primary,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.size(10.dp))
                }
            }
        }
    }
}

/**
 * Maps a trimmed, lowercased two-letter code to a drawable resource id, or null if the code is not
 * listed. For example, " EN" becomes "en", which maps to R.drawable.eng. A null result makes both
 * the tile and the dialog skip that language.
 */
fun getLanguageFlag(code : String) : Int? {
    return when(code.trim().lowercase()){
        "ru" -> R.drawable.ru
        "ja" -> R.drawable.ja
        "en" -> R.drawable.eng
        "pl" -> R.drawable.pl
        "sv" -> R.drawable.sv
        "cs" -> R.drawable.cs
        "de" -> R.drawable.de
        "fr" -> R.drawable.fr
        "es" -> R.drawable.es
        "it" -> R.drawable.it
        "pt" -> R.drawable.pt
        "hu" -> R.drawable.hu
        "nl" -> R.drawable.nl
        else -> null
    }
}

/**
 * Returns an upper-case display name for the same codes getLanguageFlag accepts, or null for any
 * other code. Some entries are written directly in upper case with accented letters instead of
 * going through uppercase(). The result is only shown in the dialog rows.
 */
fun getLanguageName(code : String) : String? {
    return when(code.trim().lowercase()){
        "ru" -> "Russian".uppercase()
        "ja" -> "Japanese".uppercase()
        "en" -> "ENGLISH"
        "pl" -> "Polish".uppercase()
        "sv" -> "Swedish".uppercase()
        "cs" -> "Czech".uppercase()
        "de" -> "German".uppercase()
        "fr" -> "French".uppercase()
        "es" -> "ESPAÑOL"
        "it" -> "Italian".uppercase()
        "pt" -> "PORTUQUÊS"
        "hu" -> "Hungarian".uppercase()
        "nl" -> "Dutch".uppercase()
        else -> null
    }
}
