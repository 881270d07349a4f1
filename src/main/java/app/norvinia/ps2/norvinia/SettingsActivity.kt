/*
 * Shows the app's settings screen as a five-page swipeable pager under a tab bar of icons, and
 * controls whether Google Drive sync may be on. onCreate loads the Google login, points
 * settingsSaves at the "default" profile, reads the current engine and sets the Compose content.
 * onResume checks the subscription again through syncDriveToggleState. Turning Drive on goes
 * through canSyncWithGoogle; if Drive access is not ready it asks for consent through
 * driveConsent, and the result comes back to onDriveAuthorized. Drive state lives in the pref
 * DriveWork.PREF_ENABLED, in DriveWork.enabled and in the driveWork instance's ready, syncing and
 * lastSync fields.
 */
package app.norvinia.ps2.norvinia

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import app.norvinia.cleanpad.EditControllerDialogFragment
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.dialogs.BePlusProPremiumController
import app.norvinia.ps2.norvinia.dialogs.BePlusProPremiumDialog
import app.norvinia.ps2.norvinia.dialogs.EmulatorSwitchWarningController
import app.norvinia.ps2.norvinia.dialogs.EmulatorSwitchWarningDialog
import app.norvinia.ps2.norvinia.dialogs.LoadingDialogController
import app.norvinia.ps2.norvinia.lib.DriveWork
import app.norvinia.ps2.norvinia.views.BackToolbar
import app.norvinia.ps2.settings.SettingsSaves
import app.norvinia.ps2.user.dialogs.LoadingDialog
import app.norvinia.ps2.settings.views.EmulationPlaySettings
import app.norvinia.ps2.settings.views.EmulationSettings
import app.norvinia.ps2.settings.views.GameController
import app.norvinia.ps2.settings.views.OnScreenSettings
import kotlinx.coroutines.launch

class SettingsActivity : FragmentActivity() {
    //Variables
    internal val settingsSaves = SettingsSaves()
    /**
     * Each controller holds the state its dialog reads; PreviewMyPagerView composes the matching
     * dialogs.
     */
    internal val loadingDialogController = LoadingDialogController()
    /**
     * canSyncWithGoogle sets showDialog on this controller when a user without PRO or Premium
     * tries to use Drive.
     */
    internal val bePlusProPremiumController = BePlusProPremiumController()
    internal val emulatorSwitchWarningController = EmulatorSwitchWarningController()

    val defaultFontSize = 12.sp
    /**
     * Shared by the sync button, the toggle logic and onDriveAuthorized, so all of them see the
     * same ready, syncing and lastSync values.
     */
    internal val driveWork = DriveWork()

    //State for the emulator engine to force recomposition when changed
    internal var selectedEngine by mutableStateOf("")

    /**
     * Registered as a field initializer because Android requires result launchers to be registered
     * before the activity is started. LoginWithGoogle.onConsentResult reads the result of the
     * consent screen and forwards it to onDriveAuthorized.
     */
    private val driveConsent = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { res ->
        LoginWithGoogle.onConsentResult(this, res.resultCode, res.data) { onDriveAuthorized(it) }
    }
    //Lifecycle callbacks
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginWithGoogle.ensureLoaded(this)
        // Points the settings pages and the controller editor at the "default" profile before any
        // page is composed.
        settingsSaves.setGameFilename(this, "default")
        // Sets the engine value that the emulation page uses as its composition key.
        selectedEngine = AppSettings.getEmulatorEngine(this)
        Utils.setupStatusBarColor(this)

        setContent {
            Scaffold { paddingValues ->
                PreviewMyPagerView()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The Drive check below depends on PremiumManager.isPremiumNow, so the subscription is
        // refreshed each time the screen comes back.
        PremiumManager.refresh(this)
        syncDriveToggleState()
    }

    /**
     * The Drive switch can only be ON when the user is PRO/PREMIUM.
     * If the stored pref says enabled but the user no longer qualifies,
     * force it back off.
     */
    internal fun syncDriveToggleState() {
        // Example: the pref is true but the user no longer qualifies, so the pref is rewritten to
        // false and enabled becomes false. If the pref is false and the user qualifies, enabled is
        // false and the pref is left alone.
        val prefEnabled = SharedPreferencesManager.getBoolean(this, DriveWork.PREF_ENABLED)
        val allowed = getUserIsPROorPREMIUM(this)
        if (prefEnabled && !allowed) {
            SharedPreferencesManager.setBoolean(this, DriveWork.PREF_ENABLED, false)
        }
        DriveWork.enabled = prefEnabled && allowed
        // Reloads the last-sync time from its own pref key so the screen shows the stored value
        // after resuming.
        driveWork.lastSync = SharedPreferencesManager.getLong(this, "pref_drive_last_sync")
    }

    // Local "dd/MM/yyyy HH:mm" formatting for the last-sync time.
    internal fun formatSyncDate(millis: Long): String =
        java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
            .format(java.util.Date(millis))

    // Local capitalize replacement.
    internal fun capitalizeFirst(text: String): String =
        if (text.isNotEmpty()) text.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } else text

    internal fun onDriveAuthorized(result: GoogleLoginResult) {
        // Drive is enabled only when login succeeded and Drive access was actually granted. A
        // successful login without Drive access falls through to the error toast.
        if (result is GoogleLoginResult.Success && result.driveGranted) {
            SharedPreferencesManager.setBoolean(this, DriveWork.PREF_ENABLED, true)
            DriveWork.enabled = true
            // Lists the Drive files right after the grant, with no need for the user to press
            // sync.
            driveWork.listFiles(this)
        } else {
            Toast.makeText(this, getString(R.string.error_sync), Toast.LENGTH_SHORT).show()
        }
    }


    // Pager pages
    val pages = listOf<@Composable () -> Unit>(
        { AppSetting() },
        { GameController(settingsSaves) { goToEditControllerFragment() } },
        {
            // On a device where deviceArc is "32", the third page shows EmulationPlaySettings in
            // place of the engine-specific settings.
            if (Utils.deviceArc == "32") {
                EmulationPlaySettings()
            } else {
                // Key forces recreation when engine changes
                key(selectedEngine) {
                    // When selectedEngine changes, key throws away this subtree and builds it
                    // again, so state remembered inside EmulationSettings is reset for the new
                    // engine.
                    EmulationSettings(settingsSaves, false)
                }
            }
        },
        { SavesScreen() },
        { OnScreenSettings(settingsSaves) }
    )

    @Composable
    fun PreviewMyPagerView() {
        // The toolbar and pager are stacked in a column. The three dialogs are composed after it
        // at the same level.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Style.Color.background)
        ) {
            BackToolbar(this@SettingsActivity, false)
            SettingsPager()
        }
        BePlusProPremiumDialog(bePlusProPremiumController)
        EmulatorSwitchWarningDialog(emulatorSwitchWarningController)
        LoadingDialog()
    }

    @Composable
    fun SettingsPager() {
        // The count is fixed at 5. It must match the sizes of both pages and icons, or pages[page]
        // or icons[i] goes out of bounds.
        val pagerState = rememberPagerState(pageCount = { 5 })
        val scope = rememberCoroutineScope()
        val icons = listOf(
            R.drawable.settings_icon,
            R.drawable.game_controller_ic,
            R.drawable.dislay_settings,
            R.drawable.memory_card_ic,
            R.drawable.metrics_ic
        )
        Column {
            // Tab bar with one icon per page
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(Style.Size.tabsHeight)
                    .background(Style.Color.adsBackground),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each tab takes an equal share of the width through weight(1f), so five tabs each
                // get a fifth.
                for (i in 0 until pagerState.pageCount) {
                    // The selected tab gets a primary-colored pill with a dark icon, and the other
                    // tabs get the reverse tint on background3.
                    val color = if (pagerState.currentPage == i) Style.Color.primary else Style.Color.background3
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // The clickable pill is 70% of its cell's width. Passing indication as
                        // null turns off the ripple.
                        Box(
                            modifier = Modifier
                                .padding(4.dp)
                                .fillMaxWidth(0.7f)
                                .height(24.dp)
                                .background(color, CircleShape)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null
                                ) {
                                    // animateScrollToPage is a suspend function, so it runs in the
                                    // composition's scope. currentPage then updates as the pager
                                    // moves, which recolors the tabs.
                                    scope.launch { pagerState.animateScrollToPage(i) }
                                }
                        ) {
                            Image(
                                painter = painterResource(icons[i]),
                                contentDescription = "",
                                modifier = Modifier
                                    .size(18.dp)
                                    .align(Alignment.Center),
                                colorFilter = ColorFilter.tint(
                                    if (pagerState.currentPage == i) Style.Color.darkTextColor else Style.Color.primary
                                )
                            )
                        }
                    }
                }
            }
            // The pager calls the page lambda only for pages it lays out, so a page's settings are
            // composed only when it comes near the screen.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
            ) { page ->
                pages[page]()
            }
        }
    }

    @Composable
    fun AppSetting() {
        val context = LocalContext.current
        // The engine is read from AppSettings once and kept across recompositions. It is passed as
        // MutableState so the emulator section can change it in place.
        val engine = remember { mutableStateOf(AppSettings.getEmulatorEngine(context)) }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp)
        ) {
            // General (notifications, Google account, Drive sync), then the emulator section.
            item(key = "general") {
                // Content is called on an AppSettingGeneralItem receiver created inside the item.
                // The fixed item keys keep each section's identity stable in the list.
                with(AppSettingGeneralItem(this@SettingsActivity, context)) { Content() }
            }
            item(key = "emulator") {
                EmulatorSectionItem(this@SettingsActivity, context, engine)
            }
        }
    }

    @Composable
    fun SyncButton() {
        val context = LocalContext.current
        var background = Style.Color.primary
        var tint = Style.Color.darkTextColor
        // When Drive is disabled, the button is grayed out. Clicks are also ignored in that state
        // by the guard below.
        if (!driveWork.enabled) {
            background = Style.Color.textColor2
            tint = Style.Color.background3
        }
        // Spins the icon while a sync is running
        val rotation by rememberInfiniteTransition(label = "rotation").animateFloat(
            initialValue = 0f,
            targetValue = -360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 800, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "rotation"
        )
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(30.dp)
                .clip(CircleShape)
                .background(background)
                .graphicsLayer {
                    // Rotation is set only while driveWork.syncing is true, so the icon stays
                    // still when no sync is running.
                    if (driveWork.syncing) {
                        rotationZ = rotation
                    }
                }
                .clickable {
                    // Stops the user from starting a second sync while one is running, or any sync
                    // while Drive is disabled.
                    if (driveWork.enabled && !driveWork.syncing) {
                        driveWork.syncFiles(context) { success ->
                            if (success) {
                                Toast.makeText(context, getString(R.string.succes_sync), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, getString(R.string.error_sync), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_sync),
                contentDescription = "",
                modifier = Modifier.size(23.dp),
                colorFilter = ColorFilter.tint(tint)
            )
        }
    }


    /**
     * Toggles Drive sync for PRO/PREMIUM users. If Drive access is not ready yet,
     * asks for the Drive permission; non-subscribers get the upgrade dialog.
     * Returns the resulting switch state.
     */
    internal fun canSyncWithGoogle(context: Context, newCheckedState: Boolean): Boolean {
        // Non-subscribers never change the pref. They only see the upgrade dialog, and the switch
        // value they passed is returned unchanged.
        val validated = getUserIsPROorPREMIUM(context)
        if (validated) {
            if (driveWork.ready) {
                // The stored value is the opposite of the argument. Example: passing true writes
                // false to the pref and to DriveWork.enabled, and returns false.
                val state = !newCheckedState
                SharedPreferencesManager.setBoolean(context, DriveWork.PREF_ENABLED, state)
                DriveWork.enabled = state
                return state
            } else {
                // In this branch nothing is written yet and the argument is returned unchanged.
                // Drive turns on later only if onDriveAuthorized gets a successful result with
                // Drive access granted.
                LoginWithGoogle.requestDrivePermission(this, { driveConsent.launch(it) }, ::onDriveAuthorized)
            }
        } else {
            bePlusProPremiumController.showDialog = true
        }
        return newCheckedState
    }

    // true if the user has a PRO or Premium subscription
    private fun getUserIsPROorPREMIUM(context: Context): Boolean {
        // Both conditions must hold: the premium check must pass and the stored user's planId must
        // be one of the two ids below.
        if (!PremiumManager.isPremiumNow()) return false
        val user = AppSettings.getUser(context)
        // A missing user or a null planId counts as not qualified.
        val planId = user?.planId ?: return false
        // Example: with premium active and planId "sub_basic", this returns false. Only "sub_pro"
        // or "sub_premium" returns true.
        return planId == "sub_pro" || planId == "sub_premium"
    }

    //Auxiliary methods
    private fun goToEditControllerFragment(){
        // Opens the editor on settingsSaves.currentGameFilename, which onCreate set through
        // setGameFilename("default") before any page could call this.
        val fragment = EditControllerDialogFragment.newInstance(settingsSaves.currentGameFilename)
        fragment.show(supportFragmentManager, "editController")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Show an interstitial ad, then go back
        AdsController.showInterstitial(this) {
            // Back navigation happens only when showInterstitial invokes this callback. If the
            // callback never runs, the activity stays open.
            super.onBackPressed()
        }
    }

    // Formats a byte count as megabytes
    internal fun bytesToMB(bytes: Long): String {
        // Divides by 1,048,576 bytes. Example: 5,242,880 bytes gives "5.00 MB" and 1,572,864 bytes
        // gives "1.50 MB".
        val mb = bytes / (1024.0 * 1024.0)
        // Locale.US keeps a dot as the decimal separator whatever the device's locale is.
        return String.format(java.util.Locale.US, "%.2f MB", mb)
    }

}
