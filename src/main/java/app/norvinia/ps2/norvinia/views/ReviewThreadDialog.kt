/*
 * Shows one review thread in a modal dialog. ReviewThreadDialog loads the review and the game
 * header with Retrofit callbacks and writes the results into three remembered state values.
 * ReviewThreadDialogContent draws only from the values it is passed. A positive ratingId fetches
 * that rating; otherwise the signed-in user's own review for gameId is looked up. The game request
 * runs on its own, so the header can fill in before or after the review body, and a failed header
 * request leaves it blank.
 */
package app.norvinia.ps2.norvinia.views

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.norvinia.ps2.R
import app.norvinia.ps2.Style
import app.norvinia.ps2.norvinia.ApiInterface
import app.norvinia.ps2.norvinia.LoginWithGoogle
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GameRateResponse
import app.norvinia.ps2.norvinia.models.GameReview
import app.norvinia.ps2.norvinia.models.GameReviewResponse
import app.norvinia.ps2.user.GameNavigation
import coil.compose.rememberAsyncImagePainter
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response


/**
 * Диалог с веткой отзыва: загружает сам отзыв (по `ratingId` либо собственный
 * отзыв пользователя к игре) и шапку игры через `getGame(gameId)`.
 */
@Composable
fun ReviewThreadDialog(
    ratingId: Int,
    gameId: Int,
    onDismiss: () -> Unit,
) {
    // state and review are keyed on both ids, so changing either one resets the dialog to LOADING
    // with no review, while game is keyed only on gameId so the header survives a ratingId change.
    var state by remember(ratingId, gameId) { mutableStateOf(ThreadState.LOADING) }
    var review by remember(ratingId, gameId) { mutableStateOf<GameReview?>(null) }
    var game by remember(gameId) { mutableStateOf<Game?>(null) }

    LaunchedEffect(ratingId, gameId) {
        // With no signed-in account the id falls back to "0", and that value is still sent with
        // both requests.
        val myId = LoginWithGoogle.account?.id ?: "0"

        // A ratingId of zero or less selects own-review mode; for example ratingId 0 with gameId
        // 12 calls getRates(myId, 12) and keeps the first review whose isMine() is true.
        if (ratingId <= 0) {
            // Без ratingId показываем собственный отзыв пользователя к игре.
            if (gameId <= 0) {
                // With neither a rating nor a game id there is nothing to ask for, so NOT_FOUND is
                // set at once and no request is made.
                state = ThreadState.NOT_FOUND
                return@LaunchedEffect
            }
            ApiInterface
                .create()
                .getRates(myId, gameId)
                .enqueue(object : Callback<GameReviewResponse> {
                    override fun onResponse(
                        call: Call<GameReviewResponse>,
                        response: Response<GameReviewResponse>,
                    ) {
                        // If several reviews report isMine(), firstOrNull takes the earliest in
                        // the list.
                        val mine = response.body()?.reviews?.firstOrNull { it.isMine() }
                        if (mine != null) {
                            // seedReplies runs before review and state are assigned, so the READY
                            // render only ever receives the review after this call.
                            mine.seedReplies()
                            review = mine
                            state = ThreadState.READY
                        } else {
                            // A parsed body without the user's review means NOT_FOUND, while a
                            // null body, as Retrofit returns for a non-2xx response, means ERROR.
                            state = if (response.body() != null) ThreadState.NOT_FOUND else ThreadState.ERROR
                        }
                    }

                    override fun onFailure(call: Call<GameReviewResponse>, t: Throwable) {
                        state = ThreadState.ERROR
                    }
                })
            // Returning here keeps own-review mode from also firing the getRate request below.
            return@LaunchedEffect
        }

        ApiInterface
            .create()
            .getRate(myId, ratingId)
            .enqueue(object : Callback<GameRateResponse> {
                override fun onResponse(
                    call: Call<GameRateResponse>,
                    response: Response<GameRateResponse>,
                ) {
                    val body = response.body()
                    val rate = body?.rate
                    // Both success == true and a non-null rate are required; success true with a
                    // null rate falls through to the error checks.
                    if (body?.success == true && rate != null) {
                        rate.seedReplies()
                        review = rate
                        state = ThreadState.READY
                    } else if (body?.error == "rating_not_found") {
                        state = ThreadState.NOT_FOUND
                    } else {
                        state = ThreadState.ERROR
                    }
                }

                override fun onFailure(
                    call: Call<GameRateResponse>,
                    t: Throwable,
                ) {
                    // Network or parsing failures surface as the generic error message.
                    state = ThreadState.ERROR
                }
            })
    }

    // A separate effect keyed only on gameId avoids refetching the header when only ratingId
    // changes.
    LaunchedEffect(gameId) {
        if (gameId <= 0) return@LaunchedEffect
        // Sends the device locale's language code, such as "ru", so the game data comes back in
        // that language.
        val lang = Locale.getDefault().language
        ApiInterface
            .create()
            .getGame(gameId, lang)
            .enqueue(object : Callback<Game> {
                override fun onResponse(
                    call: Call<Game>,
                    response: Response<Game>,
                ) {
                    // A body with id 0 or less is ignored, so game stays null and the header keeps
                    // its blank title and empty logo box.
                    response.body()?.takeIf { it.id > 0 }?.let { game = it }
                }

                // Header failures are silent; the review area does not depend on the game loading.
                override fun onFailure(call: Call<Game>, t: Throwable) = Unit
            })
    }

    ReviewThreadDialogContent(
        state = state,
        review = review,
        game = game,
        gameId = gameId,
        onDismiss = onDismiss,
    )
}

/**
 * Holds no loading logic of its own: the body is chosen from the passed state, and gameId decides
 * only whether the open-game button appears.
 */
@Composable
fun ReviewThreadDialogContent(
    state: ThreadState,
    review: GameReview?,
    game: Game?,
    gameId: Int,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current

    // usePlatformDefaultWidth = false lets the inner Box span the whole window; the card's width
    // limit comes from widthIn below instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // This full-size Box acts as the backdrop: a tap anywhere outside the card calls
        // onDismiss, with no ripple shown.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
            contentAlignment = Alignment.Center,
        ) {
            val interactionSource = remember { MutableInteractionSource() }
            // Padding before clip leaves a 16dp/32dp margin outside the rounded card; widthIn(max
            // = 520.dp) then fillMaxWidth makes it 520dp wide on wide screens and full width minus
            // margins on narrow ones.
            Column(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 32.dp)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Style.Color.background)
                    // Перехватываем тапы, чтобы клик по карточке не закрывал диалог.
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = {},
                    ).padding(16.dp),
            ) {
                ThreadHeader(game = game)

                // weight(1f, fill = false) lets this scrolling area shrink so the header and
                // buttons stay on screen for a long review, without stretching it when the content
                // is short.
                Column(
                    modifier =
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState()),
                ) {
                    when (state) {
                        ThreadState.LOADING -> {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(140.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(Modifier.size(48.dp)) { LoadingAnimation() }
                            }
                        }

                        ThreadState.READY -> {
                            // Nothing is drawn if READY ever arrives with a null review.
                            if (review != null) {
                                // The thread is view-only here: user taps and delete are no-ops
                                // and onLoadMore is null, while showReplies = true renders the
                                // replies under the review.
                                ReviewItem(
                                    review = review,
                                    onUserClick = {},
                                    onDelete = {},
                                    isReply = false,
                                    showReplies = true,
                                    onLoadMore = null,
                                )
                            }
                        }

                        ThreadState.NOT_FOUND -> {
                            ThreadMessage(
                                text = stringResource(R.string.review_thread_not_found),
                            )
                        }

                        ThreadState.ERROR -> {
                            ThreadMessage(
                                text = stringResource(R.string.review_thread_error),
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The open-game button appears only for a positive gameId; its click closes
                    // the dialog first and then navigates with the composition's context.
                    if (gameId > 0) {
                        ThreadButton(
                            text = stringResource(R.string.my_games_open_game),
                            primary = true,
                            onClick = {
                                onDismiss()
                                GameNavigation.openGameById(context, gameId)
                            },
                        )
                        // The 8dp gap is added only together with the open-game button, so Close
                        // alone sits flush at the end.
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    ThreadButton(
                        text = stringResource(R.string.profile_close),
                        primary = false,
                        onClick = onDismiss,
                    )
                }
            }
        }
    }
}

@Composable
private fun ThreadHeader(game: Game?) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier =
                Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Style.Color.background4),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank logo leaves the 52dp tinted square empty instead of loading an
            // image.
            val logo = game?.logo?.takeIf { it.isNotBlank() }
            if (logo != null) {
                Image(
                    painter = rememberAsyncImagePainter(logo),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Shows an empty string until the game arrives, and long titles are cut to two lines
            // with an ellipsis.
            Text(
                text = game?.title.orEmpty(),
                color = Style.Color.textColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.review_thread_subtitle),
                color = Style.Color.textColor3,
                fontSize = 12.5.sp,
            )
        }
    }
}

@Composable
private fun ThreadMessage(text: String) {
    // Used for both NOT_FOUND and ERROR; the 32dp vertical padding gives the message some height
    // inside the scroll area.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 32.dp),
        color = Style.Color.textColor3,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

@Composable
private fun ThreadButton(
    text: String,
    primary: Boolean,
    onClick: () -> Unit,
) {
    // A clickable Text serves as the button; clip comes before clickable so the press ripple stays
    // inside the rounded shape, and primary switches both the background and the text colour.
    Text(
        text = text,
        modifier =
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(if (primary) Style.Color.primary else Style.Color.background3)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (primary) Style.Color.darkTextColor else Style.Color.textColor,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}
