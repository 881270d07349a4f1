/*
 * Holds shared pieces of the review dialog: a list of words for checking comments, the dialog's
 * full-width button, and sendReview. sendReview posts the signed-in user's review through the API
 * and reports a yes or no result on the main thread.
 */
package app.norvinia.ps2.norvinia.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.models.GameRateResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Words a review comment may not contain (matched case-insensitively inside the text). */
val offensiveWordList: List<String> = listOf(
    "fuck", "shit", "bitch", "asshole", "bastard", "cunt", "whore", "slut", "motherfucker",
    "porra", "caralho", "merda", "puta", "foda", "viado", "arrombado",
    "mierda", "cabron", "pendejo", "gilipollas", "joder",
)

/** Full-width button of the review dialog. */
@Composable
fun ReviewButton(text: String, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the touch ripple keep the
    // rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Style.Color.primary)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = Style.Color.darkTextColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Sends the signed-in user's review of game [gameId] to the game server (a new one replaces the
 * user's earlier review); [onResult] gets whether the server took it, on the main thread.
 */
fun sendReview(context: Context, gameId: Int, comment: String, stars: Int, onResult: (Boolean) -> Unit) {
    // Posting through this handler makes onResult run on the main thread, whichever thread
    // Retrofit calls back on.
    val main = Handler(Looper.getMainLooper())
    // With no signed-in account nothing is sent, and onResult(false) runs at once on the caller's
    // thread, not through the handler.
    val account = LoginWithGoogle.account ?: return onResult(false)
    // A missing display name or photo URL is sent as an empty string.
    ApiInterface.create()
        .sendRate(account.id, gameId, stars, comment, account.displayName ?: "", account.photoUrl ?: "")
        .enqueue(object : Callback<GameRateResponse> {
            override fun onResponse(call: Call<GameRateResponse>, response: Response<GameRateResponse>) {
                // Success needs both an HTTP 2xx status and success == true in the body; a missing
                // body counts as failure.
                val ok = response.isSuccessful && response.body()?.success == true
                main.post { onResult(ok) }
            }

            override fun onFailure(call: Call<GameRateResponse>, t: Throwable) {
                // Network errors and cancellations are reported as false, the same as a refusal by
                // the server.
                main.post { onResult(false) }
            }
        })
}
