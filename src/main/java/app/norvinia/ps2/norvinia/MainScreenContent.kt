/*
 * Builds the main screen as a composable that takes the caller's padding and hands it to
 * NorviniaSurface. Inside the surface, a column stacks the toolbar, the tab row, the pager content
 * and, in vertical mode only, a native ad. The toolbar and the home menu share the activity's
 * homeMenuOpen flag: the toolbar sets it and the menu's dismiss clears it. The tab row and pager
 * read state kept on MainActivityNorvinia's companion. The dialogs are composed after the surface,
 * outside it.
 */
package app.norvinia.ps2.norvinia

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.norvinia.ps2.norvinia.dialogs.AppReviewDialog
import app.norvinia.ps2.norvinia.dialogs.AppUpdateNoticeDialog
import app.norvinia.ps2.norvinia.dialogs.BatteryOptimizeDialog
import app.norvinia.ps2.norvinia.dialogs.DeleteGame
import app.norvinia.ps2.norvinia.dialogs.NoTimeToDownloadDialog
import app.norvinia.ps2.norvinia.dialogs.OpenGameDialog
import app.norvinia.ps2.norvinia.dialogs.ShareAppSocialNetworkDialog
import app.norvinia.ps2.norvinia.dialogs.SupportDialog
import app.norvinia.ps2.norvinia.dialogs.UpdateAppDialog
import app.norvinia.ps2.norvinia.views.HomeMenu
import app.norvinia.ps2.norvinia.views.NorviniaSurface
import app.norvinia.ps2.norvinia.views.MainToolBar
import app.norvinia.ps2.norvinia.views.Tabs
import app.norvinia.ps2.user.dialogs.PrizeWonDialog
import app.norvinia.ps2.user.views.SavePreviewDialog

/**
 * Main screen content: toolbar, tabs, the current tab page, the home menu
 * and all dialogs shown on top of it.
 */
internal class MainScreenContent(
    private val norvinia: MainActivityNorvinia,
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(it: PaddingValues) {
        NorviniaSurface(
            activity = norvinia,
            paddings = it
        ) {
            Column {
                // The trailing lambda only sets homeMenuOpen to true; HomeMenu below reads the
                // same flag, so this is how the menu opens.
                MainToolBar(activity = norvinia) {
                    norvinia.homeMenuOpen.value = true
                }
                Tabs {
                    tab -> MainActivityNorvinia.setTab(tab)
                }
                // weight(1f) gives this box the column's height left over after the toolbar, the
                // tabs and the optional ad, so the pager shrinks rather than pushing the ad off
                // screen.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    norvinia.TabsContent(
                        tabs = MainActivityNorvinia.tabs,
                        pagerState = MainActivityNorvinia.pagerState
                    )
                }
                if (AppSettings.Mutable.isVertical) {
                    AdsController.ShowNativeAd(norvinia)
                }
            }
            // Dismissing sets homeMenuOpen back to false, the only path shown here that closes the
            // menu.
            HomeMenu(
                visible = norvinia.homeMenuOpen.value,
                onDismiss = {
                    norvinia.homeMenuOpen.value = false
                }
            )
        }
        ShareAppSocialNetworkDialog()
        AppUpdateNoticeDialog()
        // Where a manager or controller is passed, the dialog takes its state from that holder, so
        // showing or hiding it means changing the holder, not this method.
        DeleteGame.ShowDialog(MainActivityNorvinia.deleteDialogManager, norvinia)
        UpdateAppDialog().Show(norvinia)
        SupportDialog(MainActivityNorvinia.supportDialogManager)
        OpenGameDialog.ShowDialog(MainActivityNorvinia.openGameDialogManager)
        BatteryOptimizeDialog(MainActivityNorvinia.batteryOptimizeController)
        SavePreviewDialog(0.6f)
        PrizeWonDialog()
        AppReviewDialog(norvinia)
        NoTimeToDownloadDialog(NewDownloadSystem.noTimeToDownloadController)
    }
}
