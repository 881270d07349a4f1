/*
 * Shows games as a titled horizontal row of cards, and opens a game's detail screen by passing the
 * game as JSON in the intent.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.norvinia.ps2.norvinia.GameActivity
import app.norvinia.ps2.norvinia.models.Game
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** A titled horizontal row of game cards (the Home tab's popular and recommended rows). */
@Composable
fun ShowGamesComposable(list: List<Game>, title: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Column(modifier = Modifier.padding(start = 8.dp, bottom = 4.dp)) { ContentTitles(title) }
        LazyRow(contentPadding = PaddingValues(horizontal = 4.dp)) {
            // Keys are game ids, so cards keep their state when the list changes; an id repeated
            // within one list makes LazyRow throw. isOdd alternates by position.
            itemsIndexed(list, key = { _, game -> game.id }) { index, game ->
                GameItem3(game = game, padding = 2.dp, isOdd = index % 2 == 1, width = 112.dp, height = 150.dp)
            }
        }
    }
}

/** Opens the details screen of [game]: the game goes as Jackson JSON in the "gameJson" extra. */
fun openGameDetails(game: Game, context: Context) {
    // The JSON is built only while gameJson is empty and is then stored on the game, so later
    // openings reuse it.
    if (game.gameJson == "") {
        val mapper = jacksonObjectMapper()
        // Field visibility ANY makes Jackson write fields directly, including private ones without
        // getters.
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
        game.gameJson = mapper.writeValueAsString(game)
    }
    context.startActivity(Intent(context, GameActivity::class.java).putExtra("gameJson", game.gameJson))
}
