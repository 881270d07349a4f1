package app.norvinia.ps2.user.views

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** List item showing the login hint on the My Games page. */
@JvmField
internal val myGamesLoginHintItem: @Composable (LazyItemScope.() -> Unit) = {
    MyGamesLoginHint()
}
