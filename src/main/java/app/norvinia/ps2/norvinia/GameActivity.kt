/*
 * Shows one game's detail page from a Game decoded out of the "gameJson" extra, and closes with a
 * toast when the extra is missing or does not parse. The page is one lazy column whose items are
 * added only when their data is present. A full-screen zoom dialog is driven by the activity-level
 * zoomedImage state, which a screenshot tap sets and dismissing clears. Reviews load through
 * Retrofit into remembered state, where null means loading and empty means none or failed. The
 * play button hands the game to the action listener, then brings the main screen forward.
 */
package app.norvinia.ps2.norvinia

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.GameDetailsText
import app.norvinia.ps2.norvinia.views.NorviniaSurface
import app.norvinia.ps2.norvinia.views.SmallRatingBar
import app.norvinia.ps2.norvinia.views.TotalUsersPlayingInGame
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.norvinia.lib.ShortYoutubePlayer
import app.norvinia.ps2.norvinia.models.GameReview
import app.norvinia.ps2.norvinia.models.GameReviewResponse
import app.norvinia.ps2.norvinia.views.LoadingAnimation
import app.norvinia.ps2.norvinia.views.ReviewItem
import app.norvinia.ps2.norvinia.views.VideoShortBox
import app.norvinia.ps2.norvinia.views.ZoomableImage
import app.norvinia.ps2.norvinia.views.ZoomableImageController
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import coil.compose.rememberAsyncImagePainter
import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.PropertyAccessor
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/**
 * Details of one game (extra "gameJson", the game as field-visibility Jackson JSON): cover, rating,
 * players now, size/region/languages, description, short video, screenshots (tap to zoom), reviews,
 * and play, which goes through the game action listener (interstitial, then download or launch).
 */
class GameActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setupStatusBarColor(this)
        // The mapper reads fields directly whatever their visibility and ignores unknown keys, so
        // extra properties do not fail the parse; any other parse error becomes null through
        // runCatching.
        val game = intent.getStringExtra("gameJson")?.let { json ->
            runCatching {
                jacksonObjectMapper()
                    .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(json, Game::class.java)
            }.getOrNull()
        }
        // Nothing below can run without a game, so the activity ends before setContent.
        if (game == null) {
            Toast.makeText(this, R.string.could_not_load_game, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContent {
            Scaffold { padding ->
                NorviniaSurface(this, padding) {
                    Column(Modifier.fillMaxSize()) {
                        BackToolbar(this@GameActivity)
                        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
                            item { Header(game) }
                            item { Details(game) }
                            if (game.description.isNotEmpty()) item {
                                Text(game.description, Modifier.padding(vertical = 8.dp), color = Style.Color.textColor2, fontSize = 14.sp)
                            }
                            // A null or empty video URL adds no item; the activity's videoPlayer
                            // is passed, so the same player instance is used across
                            // recompositions.
                            game.video?.takeIf { it.isNotEmpty() }?.let { url ->
                                item { Box(Modifier.fillMaxWidth(0.6f).padding(vertical = 6.dp)) { VideoShortBox(videoPlayer, url) } }
                            }
                            if (game.images.isNotEmpty()) item {
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    // Tapping a screenshot stores its URL in zoomedImage, which
                                    // makes the zoom dialog appear on the next recomposition.
                                    items(game.images) { url ->
                                        Image(
                                            painter = rememberAsyncImagePainter(url),
                                            contentDescription = stringResource(R.string.game_image),
                                            modifier = Modifier.height(140.dp).width(220.dp).clip(RoundedCornerShape(6.dp))
                                                .clickable { zoomedImage.value = url },
                                            contentScale = ContentScale.Crop
                                        )
                                    }
                                }
                            }
                            item { PlayButton(game) }
                            item { Reviews(game) }
                        }
                    }
                }
                // A tapped screenshot, full screen with double-tap/pinch zoom
                zoomedImage.value?.let { url ->
                    Dialog(
                        onDismissRequest = { zoomController.resetZoom(); zoomedImage.value = null },
                        properties = DialogProperties(usePlatformDefaultWidth = false)
                    ) {
                        // Dismissing resets the controller's zoom before clearing the URL, so the
                        // next image opens unzoomed; usePlatformDefaultWidth false lets this black
                        // box fill the whole screen.
                        Box(Modifier.fillMaxSize().background(Style.Color.black), contentAlignment = Alignment.Center) {
                            ZoomableImage(Modifier, url, stringResource(R.string.game_image), zoomableImageController = zoomController)
                        }
                    }
                }
            }
        }
    }

    /**
     * Held by the activity rather than remembered in composition, so they survive recomposition
     * and are shared by the lazy items and the dialog; property initializers run at construction,
     * before onCreate calls setContent.
     */
    private val videoPlayer = ShortYoutubePlayer()
    private val zoomController = ZoomableImageController()
    /**
     * Null hides the zoom dialog; any URL shows that image.
     */
    private val zoomedImage = mutableStateOf<String?>(null)

    /** The game's reviews from the server (the user's own marked as such). */
    @androidx.compose.runtime.Composable
    private fun Reviews(game: Game) {
        // Three states: null while the request is in flight, empty after a failure or when the
        // server has none, otherwise the reviews.
        val reviews = remember { mutableStateOf<List<GameReview>?>(null) }
        // Keyed on game.id, so the request goes out when the item enters composition and again
        // only if the id changes; with no signed-in account the user id sent is "0".
        LaunchedEffect(game.id) {
            ApiInterface.create().getRates(LoginWithGoogle.account?.id ?: "0", game.id).enqueue(object : Callback<GameReviewResponse> {
                override fun onResponse(call: Call<GameReviewResponse>, response: Response<GameReviewResponse>) {
                    // A missing body counts as an empty list, and each review has seedReplies
                    // called before the state is set; Retrofit on Android runs these callbacks on
                    // the main thread, so the state write happens there.
                    reviews.value = response.body()?.reviews.orEmpty().onEach { it.seedReplies() }
                }

                override fun onFailure(call: Call<GameReviewResponse>, t: Throwable) {
                    // A failed request shows the no-reviews text instead of leaving the loader
                    // spinning.
                    reviews.value = emptyList()
                }
            })
        }
        Column(Modifier.padding(bottom = 12.dp)) {
            val list = reviews.value
            when {
                list == null -> Box(Modifier.size(38.dp)) { LoadingAnimation() }
                list.isEmpty() -> Text(stringResource(R.string.no_reviews), color = Style.Color.textColor2)
                else -> list.forEach { review ->
                    ReviewItem(review, onUserClick = {}, onDelete = {}, isReply = false, showReplies = true, onLoadMore = null)
                }
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun Header(game: Game) {
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = rememberAsyncImagePainter(game.logo),
                contentDescription = game.title,
                modifier = Modifier.width(110.dp).height(160.dp).clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.padding(start = 10.dp)) {
                Text(game.title, color = Style.Color.textColor, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                SmallRatingBar(game.rating, 16.dp, Modifier.padding(vertical = 6.dp))
                TotalUsersPlayingInGame(game.id)
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun Details(game: Game) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Size and view count share one row pushed to opposite edges; views go in as text with
            // shortenViews on.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                GameDetailsText(tag = stringResource(R.string.size), value = game.size)
                GameDetailsText(tag = stringResource(R.string.game_views), value = game.views.toString(), shortenViews = true)
            }
            // The language row is left out when gameLang is null or empty; its value is passed
            // empty, and the whole game is handed over with extra = 1 at full width.
            if (!game.gameLang.isNullOrEmpty()) {
                GameDetailsText(tag = stringResource(R.string.language), value = "", extra = 1, game = game, fraction = 1f)
            }
        }
    }

    @androidx.compose.runtime.Composable
    private fun PlayButton(game: Game) {
        Box(
            Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Style.Color.primary)
                .clickable {
                    // the main screen shows the notices, the cool-down and the download: it comes back to
                    // the front and opens the Games tab on its resume
                    AppListeners.jumpToMyGames = true
                    // jumpToMyGames is set before the action runs, so the flag is already in place
                    // when the main screen resumes.
                    GameActionListener.onGameAction(game.getGameManager(), this@GameActivity, GameAction.OPEN)
                    // CLEAR_TOP with SINGLE_TOP reuses a main screen already in the task instead
                    // of creating a new one. It also finishes the activities above it, this detail
                    // page included.
                    startActivity(Intent(this@GameActivity, MainActivityNorvinia::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                },
            contentAlignment = Alignment.Center
        ) {
            Text(stringResource(R.string.play), color = Style.Color.darkTextColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
