/*
 * Retrofit callback that appends fetched user games to a Compose state list, then sets the loaded
 * flag on success and failure alike.
 */
package app.norvinia.ps2.user.views

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.norvinia.ps2.user.UserGame
import app.norvinia.ps2.user.UserGamesResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class GamesLoadCallback(
    private val loaded: MutableState<Boolean>,
    private val games: SnapshotStateList<UserGame>,
) : Callback<UserGamesResponse> {
    override fun onFailure(call: Call<UserGamesResponse>, t: Throwable) {
        loaded.value = true
    }

    override fun onResponse(call: Call<UserGamesResponse>, response: Response<UserGamesResponse>) {
        // A missing body, as on an error status, or a null games field leaves the list unchanged.
        response.body()?.games?.let(games::addAll)
        loaded.value = true
    }
}
