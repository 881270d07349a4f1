/*
 * Checks the id, shows the shared loading dialog and requests the game in the device language.
 * When the asynchronous callback arrives, it either starts GameActivity or shows a toast. Both
 * callback paths hide the loading dialog before doing anything else.
 */
package app.norvinia.ps2.user

import android.content.Context
import android.content.Intent
import android.widget.Toast

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.GameActivity
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.user.dialogs.LoadingDialogController

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared "open a game by id" helper: fetches the full game record from the norvinia API,
 * serialises it with a FIELD-visibility jackson mapper into `gameJson` and launches
 * `GameActivity` with that string as the `gameJson` extra.
 */
object GameNavigation {
    fun openGameById(context: Context, gameId: Int) {
        // Non-positive ids return at once, with no dialog or request.
        if (gameId <= 0) return
        LoadingDialogController.show()
        val ai = ApiInterface.create()
        // Only the language code of the default locale is sent, for example en rather than en_US.
        val lang = Locale.getDefault().language
        ai.getGame(gameId, lang).enqueue(object : Callback<Game> {
            override fun onFailure(call: Call<Game>, t: Throwable) {
                LoadingDialogController.hide()
                Toast.makeText(context, context.getString(R.string.could_not_load_game), Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<Game>, response: Response<Game>) {
                LoadingDialogController.hide()
                val game = response.body()
                // A 200 with a missing body or an id of 0 or less is handled like a failure.
                if (response.code() == 200 && game != null && game.id > 0) {
                    val mapper = jacksonObjectMapper()
                    // Field visibility ANY lets Jackson write fields directly, including private
                    // ones that have no getters.
                    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                    game.gameJson = mapper.writeValueAsString(game)
                    context.startActivity(Intent(context, GameActivity::class.java).putExtra("gameJson", game.gameJson))
                } else {
                    Toast.makeText(context, context.getString(R.string.could_not_load_game), Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
