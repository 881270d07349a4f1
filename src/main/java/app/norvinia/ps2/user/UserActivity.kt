/*
 * Shows a profile screen, either the signed-in user's own profile or another user's, depending on
 * an optional id carried in the launching intent. onCreate loads the session, seeds the shared
 * user state from cached settings when it is empty, and hosts Screen inside a blurrable container
 * with dialogs drawn above it. On first composition Screen starts loads through UserService. It
 * then reads shared values from UserMutables plus local states that callbacks fill, so the panel
 * recomposes when those results arrive. The own profile gets a two-page pager with a games page,
 * while a viewed profile shows only the profile panel.
 */
package app.norvinia.ps2.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch

import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.AppSettings
import app.norvinia.ps2.norvinia.MainActivityNorvinia
import app.norvinia.ps2.norvinia.NetworkMonitor
import app.norvinia.ps2.norvinia.Style
import app.norvinia.ps2.norvinia.Utils
import app.norvinia.ps2.norvinia.dialogs.BatteryOptimizeDialog
import app.norvinia.ps2.norvinia.models.User
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.norvinia.views.NorviniaSurface
import app.norvinia.ps2.user.dialogs.BoostAdDialog
import app.norvinia.ps2.user.dialogs.BoostAdDialogController
import app.norvinia.ps2.user.dialogs.LoadingDialog
import app.norvinia.ps2.user.dialogs.RedeemSubscriptionDialog
import app.norvinia.ps2.user.dialogs.RedeemSubscriptionDialogController
import app.norvinia.ps2.user.dialogs.SeasonPrizesDialog
import app.norvinia.ps2.user.dialogs.SeasonPrizesDialogController
import app.norvinia.ps2.user.dialogs.SetUsernameDialog
import app.norvinia.ps2.user.dialogs.SetUsernameDialogController
import app.norvinia.ps2.user.dialogs.UserOptionsDialog
import app.norvinia.ps2.user.dialogs.UserOptionsDialogController
import app.norvinia.ps2.user.dialogs.ViewProfileDialog
import app.norvinia.ps2.user.dialogs.ViewProfileDialogController
import app.norvinia.ps2.user.views.MyGamesPage
import app.norvinia.ps2.user.views.ProfilePagerHeader
import app.norvinia.ps2.user.views.SavePreviewDialog
import app.norvinia.ps2.user.views.SavePreviewDialogController
import app.norvinia.ps2.user.views.ProfileHeaderCard
import app.norvinia.ps2.user.views.ProfileTabsCard
import app.norvinia.ps2.user.views.StatsRow
import app.norvinia.ps2.user.views.UserBoostActivatedInfo
import app.norvinia.ps2.user.views.UserPlayingInfo
import app.norvinia.ps2.user.views.ensignForSub
import app.norvinia.ps2.user.views.formatPlayed
import app.norvinia.ps2.user.views.seasonDisplayPrizes

class UserActivity : ComponentActivity() {

    companion object {
        /**
         * start writes this key and Screen reads it, so both must use the same string or the
         * viewed id is lost and the own profile opens instead.
         */
        private const val EXTRA_GOOGLE_ID = "google_id"

        /** Opens the profile screen. When [googleId] is null, shows the logged-in user's
         *  profile. When provided, views the profile of the user with that id. */
        fun start(context: Context, googleId: String? = null) {
            val intent = Intent(context, UserActivity::class.java)
            // Null, empty and blank ids are left out of the intent, so start(ctx, "  ") opens the
            // own profile exactly like start(ctx).
            if (!googleId.isNullOrBlank()) intent.putExtra(EXTRA_GOOGLE_ID, googleId)
            context.startActivity(intent)
        }
    }


    @Composable
    fun Screen() {
        // null → the logged-in user's own profile; otherwise the distinct user being viewed.
        val viewedGoogleId = remember {
            // remember keeps the id fixed across recompositions, which also keeps isOwnProfile and
            // the layout branch below from flipping; takeIf repeats the blank check for intents
            // not built by start.
            intent.getStringExtra(EXTRA_GOOGLE_ID)?.takeIf { it.isNotBlank() }
        }
        val isOwnProfile = viewedGoogleId == null

        val viewedUser = remember { mutableStateOf<User?>(null) }
        val viewedFollowing = remember { mutableStateOf(false) }

        // Keyed on Unit, so these loads run once when Screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            if (isOwnProfile) {
                val user = UserMutables.user.value
                // The public profile is fetched only for a non-anonymous user with a non-blank id
                // and a loaded session; a guest still gets the boost refresh and the season fetch.
                if (user != null && !user.isAnonym && !user.googleId.isNullOrBlank() && SessionManager.hasSession()) {
                    UserService.fetchPublicProfile(this@UserActivity, user.googleId)
                }
                UserService.refreshBoost()
            } else {
                // viewedGoogleId is non-null in this branch because isOwnProfile is false; both
                // results land in the local states declared above.
                UserService.loadProfile(viewedGoogleId!!) { viewedUser.value = it }
                UserService.isFollowing(viewedGoogleId) { viewedFollowing.value = it }
            }
            // The season is fetched on both branches, and its result feeds the prizes dialog in
            // onCreate.
            UserService.fetchSeason(this@UserActivity)
        }

        val activity = this
        val user = if (isOwnProfile) UserMutables.user.value else viewedUser.value
        val logged = UserMutables.isLogged
        val boostDeadline = UserMutables.boostDeadlineElapsed
        // A viewed profile never shows a boost, even when the shared deadline is set, because that
        // deadline belongs to the signed-in user.
        val boostActive = isOwnProfile && boostDeadline.value != null
        // A profile that has not loaded yet counts as 0 time played.
        val played = formatPlayed(activity, user?.totalTimePlayed ?: 0L)

        // Own profile follows the live connection state; other profiles use their reported flag.
        val net by NetworkMonitor.isConnectedFlow().collectAsState()
        val online = if (isOwnProfile) net else user?.online == true
        // Fallback order is username, then name, then the guest string; a blank username with a
        // name of "N1" shows "N1".
        val displayName = user?.username?.takeIf { it.isNotBlank() } ?: user?.name?.takeIf { it.isNotBlank() }
            ?: stringResource(R.string.profile_guest_name)

        // Stats/boost details only render for a logged own profile or a loaded viewed profile.
        val showPanel = if (isOwnProfile) logged.value else (user != null)


        // The controller decides whether the own profile needs a username prompt.
        LaunchedEffect(isOwnProfile, user?.googleId, user?.username, logged.value) {
            // The keys rerun the check after login, after a username change, or once the user id
            // appears.
            if (isOwnProfile) SetUsernameDialogController.maybeShowFor(user)
        }

        // A lambda lets the pager page and the single-profile layout share one panel, built from
        // values read in the current composition.
        val profilePanel: @Composable (Modifier) -> Unit = { mod ->
            Column(
                modifier = mod.padding(10.dp),
                   verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                ProfileHeaderCard(
                    name = displayName,
                    imageUrl = user?.imageUrl ?: "",
                    planType = if (isOwnProfile) UserService.currentPlan(activity) else ensignForSub(user?.sub),
                    isOnline = online,
                    followersCount = user?.followers ?: 0,
                    followingCount = user?.following ?: 0,
                    isOwn = isOwnProfile,
                    boostActive = boostActive,
                    userId = viewedGoogleId,
                    initiallyFollowing = viewedFollowing.value
                )

                if (showPanel) {
                    Spacer(Modifier.height(10.dp))
                    if (user != null && user.playing) {
                        UserPlayingInfo(gameId = user.gameIdPlaying)
                        Spacer(Modifier.height(10.dp))
                    }
                    if (boostActive) {
                        // The !! holds because boostActive was computed from the same non-null
                        // deadline read.
                        UserBoostActivatedInfo(deadlineElapsed = boostDeadline.value!!)
                        Spacer(Modifier.height(10.dp))
                    }
                    StatsRow(reviewCount = user?.reviews ?: 0, playedText = played)
                }

                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the tabs card the column's remaining height, which needs a
                // bounded parent: fillMaxSize in the pager, weight(1f) in the single layout.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    ProfileTabsCard(
                        profileGoogleId = user?.googleId,
                        isSelf = isOwnProfile
                    )
                }
            }
        }



        Box(
            modifier = Modifier.fillMaxSize().background(Style.Color.background),
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                BackToolbar(activity = activity, showUser = !isOwnProfile)

                if (isOwnProfile) {
                    val scope = rememberCoroutineScope()
                    val pagerState = rememberPagerState(pageCount = { 2 }) // 0 = Profile, 1 = My Games
                    val current = pagerState.currentPage
                    ProfilePagerHeader(
                        currentPage = current,
                        onSelect = { page -> scope.launch { pagerState.animateScrollToPage(page) } }
                    )
                    androidx.compose.foundation.pager.HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.weight(1f).fillMaxWidth()
                    ) { page ->
                        if (page == 0) profilePanel(Modifier.fillMaxSize())
                        else MyGamesPage()
                    }
                } else {
                    // Weight bounds the panel's height here, as the pager does for the own
                    // profile.
                    profilePanel(Modifier.weight(1f))
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before the status bar color is applied.
        enableEdgeToEdge()
        Utils.setupStatusBarColor(this)

        // The session loads before setContent, so the hasSession check in Screen's first effect
        // sees it.
        SessionManager.load(this)

        // Seed from the cached user when none is loaded yet.
        if (UserMutables.user.value == null) {
            // Cached settings are used only when nothing is in memory, so a user already loaded
            // this run is not overwritten.
            AppSettings.getUser(this)?.let { UserMutables.setUser(it) }
        }


        setContent {

            // This flag is recomputed on each recomposition from every controller's visibility
            // state; any one of them being open blurs the screen.
            val modalOpen = SetUsernameDialogController.visible.value || // any dialog/overlay
                    SeasonPrizesDialogController.visible.value ||  // opened over it
                    UserOptionsDialogController.visible.value ||
                    ViewProfileDialogController.visible.value ||
                    BoostAdDialogController.visible.value ||
                    RedeemSubscriptionDialogController.visible.value ||
                    SavePreviewDialogController.preview.value != null

            // The blur radius animates between 0 and 16 dp instead of jumping when a dialog opens
            // or closes.
            val blur by animateDpAsState(
                targetValue = if (modalOpen) 16.dp else 0.dp,
                label = "profileBlur"
            )

            Scaffold(modifier = Modifier.fillMaxSize()) { pad ->
                NorviniaSurface(this@UserActivity, pad) {
                    // Only the screen content is blurred, not the overlays composed after the
                    // Scaffold.
                    Box(modifier = Modifier.blur(blur)) {
                        Screen()
                    }
                }
            }

            // Overlays render OUTSIDE the Scaffold → topmost layer, full-bleed over everything.
            SetUsernameDialog()
            UserOptionsDialog()
            RedeemSubscriptionDialog()
            ViewProfileDialog()
            BoostAdDialog()
            SavePreviewDialog()
            // This controller belongs to MainActivityNorvinia and is not part of modalOpen, so it
            // does not blur the screen; the same goes for LoadingDialog.
            BatteryOptimizeDialog(MainActivityNorvinia.batteryOptimizeController)
            LoadingDialog()

            // The prizes are recomputed whenever the season state changes, for example when the
            // fetch started in Screen completes.
            SeasonPrizesDialog(
                prizes = seasonDisplayPrizes(UserMutables.season.value)
            )

        }
    }




}
