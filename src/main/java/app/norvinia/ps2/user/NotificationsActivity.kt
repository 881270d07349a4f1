/*
 * Shows the notifications screen in Compose and can open it with a review already selected. The
 * companion's start writes a rating id and a game id into intent extras. onCreate reads them back
 * and passes them to NotificationsScreen as a pair, or passes null when neither id is positive.
 */
package app.norvinia.ps2.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.views.NorviniaSurface

class NotificationsActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Utils.setupStatusBarColor(this)
        // Runs before setContent, so whatever SessionManager.load sets up is ready for the first
        // composition.
        SessionManager.load(this)

        setContent {
            Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                NorviniaSurface(this, innerPadding) {
                    // An absent extra reads as 0, so an intent without these ids, or with both at
                    // 0, opens no review.
                    val reviewRatingId = intent.getIntExtra(EXTRA_REVIEW_RATING_ID, 0)
                    val reviewGameId = intent.getIntExtra(EXTRA_REVIEW_GAME_ID, 0)
                    NotificationsScreen(
                        activity = this@NotificationsActivity,
                        openReview = if (reviewRatingId > 0 || reviewGameId > 0) {
                            // One positive id is enough: rating 0 with game 12 still yields the
                            // pair (0, 12).
                            reviewRatingId to reviewGameId
                        } else null
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_REVIEW_RATING_ID = "review_rating_id"
        private const val EXTRA_REVIEW_GAME_ID = "review_game_id"

        /**
         * Both ids default to 0, so start(context) opens the plain list; the extras are written
         * even when they are 0.
         */
        fun start(context: Context, reviewRatingId: Int = 0, reviewGameId: Int = 0) {
            context.startActivity(
                Intent(context, NotificationsActivity::class.java)
                    .putExtra(EXTRA_REVIEW_RATING_ID, reviewRatingId)
                    .putExtra(EXTRA_REVIEW_GAME_ID, reviewGameId)
            )
        }
    }
}
