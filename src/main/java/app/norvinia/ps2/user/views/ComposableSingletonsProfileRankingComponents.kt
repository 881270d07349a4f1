package app.norvinia.ps2.user.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** List item adding 6dp of vertical space in the ranking list. */
@JvmField
internal val rankingSpacerItem: @Composable (LazyItemScope.() -> Unit) = {
    Spacer(Modifier.height(6.dp))
}
