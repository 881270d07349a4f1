package app.norvinia.ps2.user.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.user.UserApi
import app.norvinia.ps2.user.UserGame
import app.norvinia.ps2.user.UserGamesResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Loads a profile's games and shows them in a scrolling list, a spinner while loading,
// or an empty message.
@Composable
fun GamesTab(
    profileGoogleId: String? = null,
    onGameClick: (gameId: Int) -> Unit = {}
) {
    val games = remember { mutableStateListOf<UserGame>() }
    // Keyed on the id, so a new profile starts back in the loading state. The games list is not
    // keyed, which is why the effect clears it.
    var loaded by remember(profileGoogleId) { mutableStateOf(false) }

    LaunchedEffect(profileGoogleId) {
        games.clear()
        loaded = false
        // A null or blank id sends no request and goes straight to the empty message.
        val resolvedUserId = profileGoogleId?.takeIf { it.isNotBlank() }
            ?: run {
                loaded = true
                return@LaunchedEffect
            }

        // enqueue returns at once, so the effect ends here and the callbacks fill the list later.
        UserApi.create()
            .getUserGames(resolvedUserId)
            .enqueue(
                object : Callback<UserGamesResponse> {
                    override fun onResponse(
                        call: Call<UserGamesResponse>,
                        response: Response<UserGamesResponse>
                    ) {
                        // Replaces the whole list, so a response never appends to earlier entries.
                        games.clear()
                        // Retrofit returns a null body for non-2xx responses, so an HTTP error
                        // shows the empty message rather than a spinner.
                        games.addAll(response.body()?.games ?: emptyList())
                        loaded = true
                    }

                    // A network failure also ends loading with an empty list, so it looks the same
                    // as a profile with no games.
                    override fun onFailure(call: Call<UserGamesResponse>, throwable: Throwable) {
                        loaded = true
                    }
                }
            )
    }

    val hasLoaded = loaded
    if (!hasLoaded) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier.size(52.dp),
                contentAlignment = Alignment.TopStart
            ) {
                LoadingAnimation()
            }
        }
    } else if (games.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.profile_games_empty),
                color = Style.Color.textColor3,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            games.forEach { game ->
                UserGameItem(
                    game,
                    { onGameClick(game.id) }
                )
            }
            Spacer(modifier = Modifier.height(10.dp))
        }
    }
}
