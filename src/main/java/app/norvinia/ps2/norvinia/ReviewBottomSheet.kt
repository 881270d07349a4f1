/*
 * Shows a bottom dialog with a game's reviews and a button that opens the game. setGame stores the
 * game in a single field, and show reads it, so setGame must come first. show builds a
 * ComponentDialog on the main activity, hosts Compose content in it and pins the window to the
 * bottom. Sheet loads the reviews once per game id and shows a loader, an empty message or the
 * list.
 */
package app.norvinia.ps2.norvinia

import android.view.Gravity
import android.view.ViewGroup
import androidx.activity.ComponentDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.GameReview
import app.norvinia.ps2.norvinia.models.GameReviewResponse
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.SmallRatingBar
import app.norvinia.ps2.user.GameNavigation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sheet at the bottom of the main screen with a game's reviews (opened from a review
 * notification); "play" opens the game's details.
 */
object ReviewBottomSheet {
    /**
     * Stays set after the sheet closes, so a later show without setGame opens the same game again.
     */
    private var game: GameManager? = null

    fun setGame(gameManager: GameManager) {
        game = gameManager
    }

    fun show() {
        // With no game set, show does nothing.
        val game = game ?: return
        val activity = MainActivityNorvinia.mainActivity
        // Skips a dialog on an activity that is being torn down.
        if (activity.isFinishing) return
        val dialog = ComponentDialog(activity)
        // The close lambda captures this dialog, so the play button dismisses the sheet it sits
        // in.
        dialog.setContentView(ComposeView(activity).apply { setContent { Sheet(game) { dialog.dismiss() } } })
        dialog.window?.apply {
            setGravity(Gravity.BOTTOM)
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A transparent window lets the rounded top corners of the sheet show the screen
            // behind.
            setBackgroundDrawableResource(android.R.color.transparent)
        }
        dialog.show()
    }

    @Composable
    private fun Sheet(game: GameManager, close: () -> Unit) {
        // null means still loading, and an empty list means no reviews or a failed request. The
        // state lives in this composition, so each show loads again.
        val reviews = remember { mutableStateOf<List<GameReview>?>(null) }
        // Keyed on game.id, the request is sent once per id rather than on each recomposition;
        // enqueue returns at once and the callback fills the state.
        LaunchedEffect(game.id) {
            // Without a signed-in account the request sends "0" as the user id.
            val userId = LoginWithGoogle.account?.id ?: "0"
            ApiInterface.create().getRates(userId, game.id).enqueue(object : Callback<GameReviewResponse> {
                override fun onResponse(call: Call<GameReviewResponse>, response: Response<GameReviewResponse>) {
                    // A failed HTTP status or empty body gives a null body, which shows as no
                    // reviews.
                    reviews.value = response.body()?.reviews.orEmpty()
                }

                override fun onFailure(call: Call<GameReviewResponse>, t: Throwable) {
                    // A network failure shows the same "no reviews" text, not an error.
                    reviews.value = emptyList()
                }
            })
        }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                .background(Style.Color.background)
                .padding(12.dp)
        ) {
            Text(game.title, color = Style.Color.textColor, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            val list = reviews.value
            // The 60 to 360 dp range gives the loader room and lets a long list scroll inside
            // without pushing the play button off screen.
            Box(Modifier.fillMaxWidth().heightIn(min = 60.dp, max = 360.dp).padding(vertical = 8.dp)) {
                when {
                    list == null -> Box(Modifier.size(38.dp).align(Alignment.Center)) { LoadingAnimation() }
                    list.isEmpty() -> Text(stringResource(R.string.no_reviews), Modifier.align(Alignment.Center), color = Style.Color.textColor2)
                    else -> LazyColumn {
                        // Review ids are the keys, so they must be unique within the list, as
                        // LazyColumn rejects duplicate keys.
                        items(list, key = { it.id }) { review ->
                            Column(Modifier.padding(vertical = 6.dp)) {
                                // Shows the username, else the name.
                                Text(review.username ?: review.name, color = Style.Color.textColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                SmallRatingBar(review.stars, 12.dp)
                                // A review with stars only gets no comment line.
                                if (review.comment.isNotEmpty()) Text(review.comment, color = Style.Color.textColor2, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Style.Color.primary)
                    .clickable {
                        // Dismisses before navigating, so the sheet does not stay over the game's
                        // details.
                        close()
                        GameNavigation.openGameById(MainActivityNorvinia.mainActivity, game.id)
                    }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(stringResource(R.string.play), color = Style.Color.darkTextColor, fontWeight = FontWeight.Bold)
            }
        }
    }
}
