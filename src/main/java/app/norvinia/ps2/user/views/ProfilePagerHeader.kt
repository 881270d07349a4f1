/*
 * Draws the own profile's tab header on the background2 color. The caller owns the current page
 * index and receives the chosen index through onSelect, so the selection state lives outside this
 * composable.
 */
package app.norvinia.ps2.user.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.norvinia.ps2.R
import app.norvinia.ps2.norvinia.Style

/** The own profile's two pages: Profile and My Games. */
@Composable
fun ProfilePagerHeader(currentPage: Int, onSelect: (Int) -> Unit) {
    Box(Modifier.background(Style.Color.background2)) {
        // The two lists are matched by position: index 0 is Profile and index 1 is My Games.
        TabsHeader(
            tabs = listOf(stringResource(R.string.profile_page_profile), stringResource(R.string.profile_page_my_games)),
            icons = listOf(R.drawable.ic_user_2, R.drawable.ic_gamepad),
            selected = currentPage,
            onSelect = onSelect
        )
    }
}
