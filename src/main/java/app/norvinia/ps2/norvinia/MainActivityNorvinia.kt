/*
 * Runs the app's main screen: start-up wires in notifications, ads, downloads, the emulator, the
 * user services and the update check, then builds a five-page Compose pager of tabs and turns
 * game-open requests into an emulator launch or a download. Shared state sits in the companion
 * object (tab list, pager state, coroutine scope, dialog managers, the current activity) so other
 * classes can switch tabs and show dialogs. The dialog managers are assigned in initialize, while
 * pagerState and composableScope exist only once setContent's composition runs, so setTab,
 * onBackPressed and the dialog calls must come after onCreate. Notification extras, at launch or
 * through onNewIntent, may open the notifications screen or, after a delay, fetch a game and show
 * its review sheet.
 */
package app.norvinia.ps2.norvinia

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope

import app.norvinia.ps2.R
import app.norvinia.ps2.emulation.PlayEmuManager
import app.norvinia.ps2.norvinia.dialogs.BatteryOptimizeController
import app.norvinia.ps2.norvinia.dialogs.OpenGameDialog
import app.norvinia.ps2.norvinia.dialogs.ShareAppSocialNetworkController
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.norvinia.models.Category
import app.norvinia.ps2.norvinia.models.Game
import app.norvinia.ps2.norvinia.models.GameAction
import app.norvinia.ps2.norvinia.models.GameActionListener
import app.norvinia.ps2.norvinia.models.GameManager
import app.norvinia.ps2.norvinia.models.HomeTabs
import app.norvinia.ps2.norvinia.models.Tab
import app.norvinia.ps2.norvinia.removeAdsV2.Plan
import app.norvinia.ps2.norvinia.tabs.CategoriesTabNew
import app.norvinia.ps2.norvinia.tabs.controlles.GamesTabController
import app.norvinia.ps2.norvinia.tabs.controlles.HomeTabNativeController
import app.norvinia.ps2.user.NotificationsActivity
import app.norvinia.ps2.user.UserService

import coil.imageLoader
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.pelreno.lemuroid.app.norvinia.FetchDownloader
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.tanodxyz.gdownload.GDownload
import com.virtualapplications.play.BootablesInterop
import com.virtualapplications.play.VirtualMachineManager

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The only tab order used is the one setupTabs builds (Categories 0, Games 1, Home 2, Favorites 3,
 * Search 4), and several methods hard-code those indexes.
 */
class MainActivityNorvinia : ComponentActivity() {
    /**
     * The same instance is registered on the application in onCreate and unregistered in
     * onDestroy; unregistering needs this reference to remove it.
     */
    private val myCallbacks = AppLifecycleObserver()
    val homeMenuOpen = mutableStateOf(false)
    private val homeTabNativeController = HomeTabNativeController()
    val gamesTabController: GamesTabController = GamesTabController()
    // Connects this device to the online-users service, so the toolbar shows the live counts.
    private val onlineUsersCount = OnlineUsersCount()

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity reaches STARTED; checkAppUpdates hands it to the Play update flow, and a result
     * other than RESULT_OK only produces a toast.
     */
    private val appUpdateLauncher =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, "Update failed or canceled", Toast.LENGTH_SHORT).show()
            }
        }

    @OptIn(ExperimentalStdlibApi::class, ExperimentalFoundationApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyFirebaseMessagingService.checkFirebaseMessagingToken(this)
        // Seeds the grid column count; onConfigurationChanged repeats the same calculation into
        // newColumnSize when the orientation changes.
        AppSettings.Mutable.columnSize = Utils.calculateGridColumns(this, 110)
        AppSettings.Mutable.isVertical = (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        // Registered on the application rather than the activity, so it receives lifecycle events
        // from every activity until onDestroy removes it.
        application.registerActivityLifecycleCallbacks(myCallbacks)
        Utils.setupStatusBarColor(this)

        // Handle notification intent on app launch
        handleNotificationIntent(intent)


        // Has to come before setContent, because the composition below reads deleteDialogManager
        // and openGameDialogManager, which initialize assigns; reading them earlier would throw
        // for an uninitialized lateinit.
        initialize()
        // Paired with setUserOffline in onDestroy.
        onlineUsersCount.setUserOnline(this)
        var user = AppSettings.getUser(this)
        Log.d("DOWNLOD_XX", "${user?.myPlan() == Plan.PREMIUM} : ${AppSettings.useNewDownloadSystem}") //TODO REMOVER LOG

        // Fills the companion tab list before composition, because the pager indexes tabs by page
        // number.
        setupTabs()

        setContent {

            // Five pages match the five tabs added in setupTabs, and page 2 is Home, so the app
            // opens on Home; rememberPagerState returns the same instance on recomposition, so
            // reassigning the companion field keeps it stable.
            pagerState = rememberPagerState(initialPage = 2) {
                5
            }
            // setTab launches its scrolls in this scope, so tab switches from outside the
            // composition need it assigned first.
            composableScope = rememberCoroutineScope()

            deleteDialogManager.setVisibilityRemember(remember { mutableStateOf(false) })

            // The remembered state starts from the manager's current visibility, so a visibility
            // set before the first composition carries over into it.
            openGameDialogManager.setVisibilityRemember(remember { mutableStateOf(openGameDialogManager.visibility.value) })

            Scaffold { MainScreenContent(this).invoke(it) }
        }


        // initializeAsync starts its 2500 ms timer only after setContent has been called.
        initializeAsync()

        debugOpenHomeMenu()

    }

    fun initializeAsync() {
        // Posted to the main looper, so both initializers run on the UI thread 2500 ms after
        // onCreate.
        Handler(Looper.getMainLooper()).postDelayed({
            NewDownloadSystem.init(this@MainActivityNorvinia)
            AppSettings.initDialogVariables(this@MainActivityNorvinia)
        }, 2500)
    }

    fun initialize() {
        // GDownload is set up only for the old download system; openGame picks between the two
        // systems with the same flag.
        if (!AppSettings.useNewDownloadSystem) {
            GDownload.init(lifecycle)
        }
        AdsController.setupAdsConfigs(this)
        checkAppUpdates()

        PlayEmuManager.initialize(this)
        // The Google account signed in on an earlier run (with its Drive access, once given), the
        // user's start-up (session, profile, unread count, prize reminder, pending play time), one
        // automatic Drive sync per run while sync is on and the last one is a day old, and the Drive
        // upload of pad-layout changes.
        LoginWithGoogle.ensureLoaded(applicationContext)
        UserService.init(this)
        DriveWork.autoSyncIfDue(applicationContext)
        DriveWork().setup(applicationContext)
        // The device's games, and the download queue, which resumes unfinished downloads.
        GameInstallManager.getGameList(this)
        FetchDownloader.initFetch(this)
        // Only an intent that carries extras changes isTv; without extras the companion keeps
        // whatever value an earlier activity instance left.
        intent.extras?.let { extras ->
            isTv = extras.getBoolean("use_leanback", false)
        }

        openGameDialogManager =  DialogManager(false, this)
        // The interstitial load is deferred by 3000 ms.
        Handler(mainLooper).postDelayed({ AdsController.loadInterstitial(this) }, 3000)
        deleteDialogManager = DialogManager(true, this)

        supportDialogManager = DialogManager(true, this)

        // Keeps the most recently created instance reachable from static code.
        mainActivity = this

        // Runs asynchronously; the category lists fill in whenever the response arrives.
        getCategories()
        // One listener serves the whole app: an OPEN first passes through a one-time
        // social-network notice or an interstitial, then dispatchOpenGame runs.
        GameActionListener.setListener { game, activity, action ->
            when(action){
                GameAction.OPEN -> {
                    // A local function, so the notice callback and the interstitial callbacks can
                    // all end in the same launch.
                    fun dispatchOpenGame() {
                        lifecycleScope.launch(
                            Dispatchers.IO,
                            block = MainActivityNorviniaOpenGameLambda(
                                this@MainActivityNorvinia,
                                game.apply {
                                    // Evaluated as an argument, so the favorite flag is read and
                                    // written onto the caller's game object on the calling thread,
                                    // before the IO coroutine starts.
                                    this.isFavorite = GamesApi.isPlayFavorite(
                                        this@MainActivityNorvinia,
                                        this.gameFileName
                                    )
                                }
                            )
                        )
                    }

                    // Until the notice has been acknowledged, the share prompt comes first; its
                    // callback records the acknowledgement, shows an interstitial only when it
                    // reports success, and opens the game either way.
                    if (!AppSettings.noticedSocialNetworksToPlay) {
                        ShareAppSocialNetworkController.setOnOpenGame { success ->
                            AppSettings.noticedSocialNetworksOk(this)
                            if (success) {
                                AdsController.showInterstitial(activity, true) {
                                    dispatchOpenGame()
                                }
                            } else {
                                dispatchOpenGame()
                            }
                        }
                        ShareAppSocialNetworkController.show()
                    } else {
                        AdsController.showInterstitial(activity, true) {
                            dispatchOpenGame()
                        }
                    }
                }
                GameAction.FAVORITE -> {
                }
                GameAction.UNFAVORITE -> {

                }
                GameAction.DELETE -> {

                }
            }
        }
    }

    /**
     * Requests update info from Play; only an available update that allows the IMMEDIATE type
     * starts the flow, with its result going to appUpdateLauncher.
     */
    fun checkAppUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
            ) {
                // Start the immediate in-app update flow
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    appUpdateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Another screen sets this flag to ask for My Games; a short timer postpones the switch
        // until the resumed UI is in place.
        if(AppListeners.jumpToMyGames){
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() = runOnUiThread {
                    // Index 1 is Games in setupTabs order; the size check guards that index.
                    if(tabs.isNotEmpty() && tabs.size > 1) {
                        setTab(tabs[1])
                        gamesTabController.scrollToTop()
                    }
                    // The flag is cleared even when the tab could not be switched, and the timer
                    // is cancelled so its thread ends after this single run.
                    AppListeners.jumpToMyGames = false
                    timer.cancel()
                }
            }, 150)
        }
        PremiumManager.refresh(this)
    }

    override fun onDestroy() {
        // Marks the user offline before the activity is torn down.
        onlineUsersCount.setUserOffline()
        application.unregisterActivityLifecycleCallbacks(myCallbacks)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Any page other than Home (index 2 in setupTabs order) goes back to Home first; back on
        // Home leaves.
        if(pagerState.currentPage != 2) setTab(Tab.Home) else super.onBackPressed()
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles;
     * orientations other than landscape and portrait leave both values unchanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                // Writes newColumnSize, not the columnSize seeded in onCreate.
                AppSettings.Mutable.newColumnSize = Utils.calculateGridColumns(this, 110)
                AppSettings.Mutable.isVertical = false
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                AppSettings.Mutable.newColumnSize = Utils.calculateGridColumns(this, 110)
                AppSettings.Mutable.isVertical = true
            }
        }
    }

    @Composable
    fun TabsContent(
        tabs: List<Tab>,
        pagerState: PagerState
    ) {
        // Gives each tab its own saved-state slot, so rememberSaveable values inside a page
        // survive when the pager drops that page from composition.
        val stateHolder = rememberSaveableStateHolder()

        // When the user swipes, the settled page marks its tab active; setPage is false so setTab
        // does not start another scroll back onto the same page.
        LaunchedEffect(pagerState.currentPage) {
            setTab(tabs[pagerState.currentPage], false)
        }

        // One page on each side of the visible one stays composed, so neighbouring tabs are ready
        // before a swipe.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            beyondViewportPageCount = 1
        ) { page ->
            when (tabs[page]) {
                Tab.Categories -> {
                    // Each branch keys its saved state on the tab object, which keeps the states
                    // of different pages apart.
                    stateHolder.SaveableStateProvider(tabs[page]) {
                        CategoriesTabNew().Show()
                    }
                }

                Tab.Search -> {
                    stateHolder.SaveableStateProvider(tabs[page]) {
                        homeTabs.searchTabController.Content(this@MainActivityNorvinia)
                    }
                }

                Tab.Games -> {
                    stateHolder.SaveableStateProvider(tabs[page]) {
                       gamesTabController.Content()
                    }
                }

                Tab.Home -> {
                    stateHolder.SaveableStateProvider(tabs[page]) {
                        homeTabNativeController.Content(this@MainActivityNorvinia, imageLoader)
                    }
                }
                Tab.Favorites -> {
                    stateHolder.SaveableStateProvider(tabs[page]) {
                        homeTabs.favoritesTabController.Content()
                    }
                }
                is Tab.Settings -> {
                    // Marks Home active without scrolling the pager.
                    setTab(Tab.Home, false)
                }
            }
        }
    }

    private fun setupTabs() {
        // tabs lives in the companion and outlives the activity, so a recreated activity would
        // otherwise append a second set and the pager would index past its five pages.
        tabs.clear()
        val homeTab = Tab.Home
        // Home starts active, matching the pager's initial page 2.
        homeTab.active.value = true
        tabs.add(Tab.Categories)
        tabs.add(Tab.Games)
        tabs.add(homeTab)
        tabs.add(Tab.Favorites)
        tabs.add(Tab.Search)
    }

    /**
     * Chooses between launching a file the new system has already downloaded, starting a download
     * with whichever system is enabled, or letting GDownload open a game it already has.
     */
    fun openGame(game: GameManager) {
        // An empty file name is first passed to Utils.fixGameNameFileEmpty; a non-null result ends
        // the call without opening anything, and a null result shows an error toast.
        if(game.gameFileName.isEmpty()){
            if(Utils.fixGameNameFileEmpty(this, game) != null) return
            else{
                // Sent through runOnUiThread, so the toast is created on the main thread whichever
                // thread calls openGame.
                runOnUiThread { Toast.makeText(this, "Error to open game! try again.", Toast.LENGTH_LONG).show() }
                return
            }
        }

        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                // Checked before anything else; a launch failure is logged and toasted, and
                // return@withContext skips the download checks.
                if (NewDownloadSystem.alreadyDownloadedPlay(this@MainActivityNorvinia, game)) {
                    try {
                        launchPlayGame(
                            NewDownloadSystem.getFullPathGamePlay(
                                this@MainActivityNorvinia,
                                game
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("ERROR", e.message, e)
                        @SuppressLint("SetTextI18n")
                        runOnUiThread {
                            Toast.makeText(
                                this@MainActivityNorvinia,
                                "Error to play Game!",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    return@withContext
                }

                if (!GDownload.alreadyDownloaded(game)) {
                    if (AppSettings.useNewDownloadSystem) {
                        NewDownloadSystem.startDownloadPlay(
                            this@MainActivityNorvinia,
                            game
                        )
                    } else {
                        // Archive type and extraction follow the game: a gameType containing "BUP"
                        // in any case gives "zip" with "bup" extraction, unless the console is
                        // PS2_PSU, which always extracts ".psu". For example a non-PSU "PS2-Bup"
                        // gives zip and bup, while a plain PS2 game gives 7z and no extraction.
                        GDownload.startDownloadPlay(
                            this@MainActivityNorvinia,
                            game = game,
                            userNotifications = true,
                            type = if (game.gameType.contains(
                                    "BUP",
                                    ignoreCase = true
                                )
                            ) "zip" else "7z",
                            isBios = false,
                            autoExtractFileType = if (game.consoleType == ConsoleType.PS2_PSU) ".psu" else if (game.gameType.contains(
                                    "BUP",
                                    ignoreCase = true
                                )
                            ) "bup" else ""
                        )
                    }
                } else {
                    GDownload.openGamePlay(this@MainActivityNorvinia, game)
                }
            }
        }
    }

    /**
     * The OK button has no listener, so pressing it only dismisses the dialog.
     */
    private fun displaySimpleMessage(title: String, message: String) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)

        val alert = alertDialogBuilder.create()
        alert.show()
    }


    fun launchPlayGame(path: String) {
        // An unknown path shows an error dialog instead of launching.
        if (BootablesInterop.DoesBootableExist(path)) {
            // The boot time is recorded before the launch, so it is kept even if launchGame
            // throws.
            BootablesInterop.setLastBootedTime(path, System.currentTimeMillis())
            try {
                VirtualMachineManager.launchGame(this@MainActivityNorvinia, path, null)
            } catch (e: Exception) {
                // Falls back to toString when the exception has no message, so the dialog always
                // has text.
                val exceptionMsg: String = e.message ?: e.toString()
                displaySimpleMessage("Error", exceptionMsg)
            }
        } else {
            displaySimpleMessage("Error", "jogo não encontrado")
        }
    }

    /**
     * Fetches the categories and replaces both the GameCategories list and globalCategories with
     * the result.
     */
    private fun getCategories() {
        val apiInterface = ApiInterface.create()
        apiInterface.getCategories().enqueue(object : retrofit2.Callback<List<Category>> {
            override fun onResponse(
                response: Call<List<Category>?>,
                data: Response<List<Category>?>
            ) {
                if(data.isSuccessful) {
                    // Drops any category whose slug matches a CategoryEnum entry's slug; for
                    // example, if the enum slugs were a and b, a response with a and c would keep
                    // only c. A null body gives an empty list, which still clears
                    // globalCategories.
                    val categories = data.body().orEmpty().filter { it.slug !in CategoryEnum.entries.map { it.slug } }
                    GameCategories.categories = categories
                    globalCategories.clear()
                    globalCategories.addAll(categories)
                }
            }

            override fun onFailure(call: Call<List<Category>?>, t: Throwable) {

            }
        })
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent return the newest one.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    /**
     * Account notification types open the notifications screen and return early, so they are never
     * counted as clicks. Only "review_reply" passes an id: "content" becomes the review's rating id,
     * whose thread is opened. A missing or non-numeric value becomes 0.
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // Only extras are read; an intent without extras does nothing.
        intent?.extras?.let { data ->
                // Check for notification type for account notifications
                val type = data.getString("type")
                if (type in MyFirebaseMessagingService.ACCOUNT_NOTIFICATION_TYPES) {
                    NotificationsActivity.start(
                        this,
                        reviewRatingId = if (type == "review_reply") data.getString("content")?.toIntOrNull() ?: 0 else 0
                    )
                    return
                }

                // Register notification click for tracking (for non-account notifications)
                data.getString("notification_id")?.let { idStr ->
                    val notificationId = idStr.toIntOrNull() ?: 0
                    MyFirebaseMessagingService.registerNotificationClick(notificationId)
                }

                // Handle the post opening logic with a slight delay
                val handler = Handler(Looper.getMainLooper())
                // The captured extras are read when the callback runs, 2500 ms after this call.
                handler.postDelayed({
                    // Check if we should open the post
                    if (data.containsKey("action") && data.getString("action") == "open_post") {
                        // Get the game/post name from the data
                        val gameName = data.getString("title", "")
                        // A missing or non-numeric id becomes 0, which skips the fetch and the
                        // loading dialog.
                        val gameId = data.getString("id")?.toIntOrNull() ?: 0

                        // Only proceed if we have a valid game ID
                        if (gameId != 0) {
                            // Show a loading dialog
                            OpenGameDialog.setGameName(gameName)

                            openGameDialogManager.setVisibility(true)

                            // Fetch the game data using the ApiInterface
                            val language = Locale.getDefault().language
                            val apiInterface = ApiInterface.create()
                            // The loading dialog is hidden on both response and failure, so it
                            // never stays open after the request ends.
                            apiInterface.getGame(gameId, language).enqueue(object : Callback<Game> {

                                override fun onResponse(call: Call<Game?>, response: Response<Game?>) {
                                    // Hide the loading dialog
                                    openGameDialogManager.setVisibility(false)

                                    // An error status or empty body leaves only the dialog hidden.
                                    if (response.isSuccessful) {
                                        val gameResponse = response.body()
                                        gameResponse?.let { post ->
                                            val gameManager = post.getGameManager()

                                            ReviewBottomSheet.setGame(gameManager)
                                            // The sheet is a dialog: built on the main thread whatever thread answers
                                            runOnUiThread { ReviewBottomSheet.show() }

                                        }
                                    }
                                }

                                override fun onFailure(call: Call<Game?>, t: Throwable) {
                                    openGameDialogManager.setVisibility(false)
                                }
                            })
                        }
                    }
                }, 2500) // 2500ms delay
            }
        }

    private fun debugOpenHomeMenu() {
    }

    /**
     * Static state shared by this activity and other classes for the life of the process; the
     * lateinit fields throw if read before onCreate assigns them.
     */
    companion object{
        val batteryOptimizeController = BatteryOptimizeController()
        /**
         * Page order of the pager; setupTabs fills it, and TabsContent and setTab index it by page
         * number.
         */
        var tabs = mutableStateListOf<Tab>()
        /**
         * Filled by getCategories with the server categories that remain after the enum filter.
         */
        var globalCategories = mutableStateListOf<Category>()
        val homeTabs = HomeTabs()
        /**
         * Assigned inside the composition; onBackPressed and setTab read it.
         */
        lateinit var pagerState: PagerState
        lateinit var composableScope: CoroutineScope
        lateinit var mainActivity: MainActivityNorvinia

        /**
         * Taken from the launching intent's use_leanback extra, false by default.
         */
        var isTv = false

        lateinit var deleteDialogManager: DialogManager
        lateinit var supportDialogManager: DialogManager
        lateinit var openGameDialogManager:  DialogManager

        /**
         * Tabs are matched by icon, not by identity: every tab is deactivated, and each one whose
         * icon equals the requested tab's is activated. The search icon shows the keyboard and any
         * other hides it. For example, setTab(Tab.Home) with the setupTabs order matches index 2
         * and scrolls to page 2.
         */
        fun setTab(tab: Tab, setPage: Boolean = true) {
            for (i in tabs.indices) {
                tabs[i].active.value = false
                if (tab.icon == tabs[i].icon) {
                    tabs[i].active.value = true

                    // inputService can be null, and then the keyboard is left as it is.
                    if(R.drawable.search_icon == tabs[i].icon){
                        homeTabs.searchTabController.inputService?.showSoftwareKeyboard()
                    }
                    else{
                        homeTabs.searchTabController.inputService?.hideSoftwareKeyboard()
                    }
                    if(setPage) {
                        // A request made while the pager is scrolling is dropped rather than
                        // queued, so a drag or animation is not interrupted.
                        if(!pagerState.isScrollInProgress) {
                            composableScope.launch {
                                pagerState.scrollToPage(i)
                            }
                        }
                    }
                }
            }
        }
    }



}
