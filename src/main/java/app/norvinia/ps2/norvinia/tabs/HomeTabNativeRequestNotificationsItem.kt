/*
 * Lazy list item that only calls the home tab's notification-request composable when composed.
 */
package app.norvinia.ps2.norvinia.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HomeTabNativeRequestNotificationsItem(
    private val homeTab: HomeTabNative
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        homeTab.RequestNotifications()
    }
}
