package app.norvinia.ps2.norvinia.dialogs

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.models.GameReviewResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** State of the "rate this game" dialog: the game, and the stars and comment being written. */
object ReviewGameDialogController {
    val visible = mutableStateOf(false)
    val stars = mutableIntStateOf(0)
    val comment = mutableStateOf("")
    /** The user's earlier review is being loaded. */
    val loading = mutableStateOf(false)
    var gameId = 0
        private set

    private val main = Handler(Looper.getMainLooper())

    /** Opens the dialog for game [id], filled with the user's earlier review if any. */
    fun show(id: Int) {
        gameId = id
        stars.intValue = 0
        comment.value = ""
        visible.value = true
        loadMyReview()
    }

    fun hide() {
        visible.value = false
    }

    /** Puts the signed-in user's review of the game (if any) into [stars] and [comment]. */
    fun loadMyReview() {
        val account = LoginWithGoogle.account ?: return
        val id = gameId
        loading.value = true
        ApiInterface.create().getRates(account.id, id).enqueue(object : Callback<GameReviewResponse> {
            override fun onResponse(call: Call<GameReviewResponse>, response: Response<GameReviewResponse>) {
                val mine = response.body()?.reviews?.firstOrNull { it.isMine() }
                main.post {
                    loading.value = false
                    if (mine != null && id == gameId) {
                        stars.intValue = mine.stars
                        comment.value = mine.comment
                    }
                }
            }

            override fun onFailure(call: Call<GameReviewResponse>, t: Throwable) {
                main.post { loading.value = false }
            }
        })
    }
}
