package app.norvinia.ps2.norvinia.models

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.norvinia.ps2.R
import java.io.Serializable

/**
 * A page of the main screen's tab bar. Tabs are matched by [icon], so each has its own. Tabs are
 * also the keys of the pages' saved state, hence Serializable (the selection flag is not saved).
 */
sealed class Tab(val icon: Int, val title: String) : Serializable {
    @Transient
    private var activeState: MutableState<Boolean>? = mutableStateOf(false)

    val active: MutableState<Boolean>
        get() = activeState ?: mutableStateOf(false).also { activeState = it }

    object Home : Tab(R.drawable.home_icon, "Home") {
        private fun readResolve(): Any = Home
    }

    object Games : Tab(R.drawable.game_controller_ic, "My games") {
        private fun readResolve(): Any = Games
    }

    object Categories : Tab(R.drawable.category_icon, "Categories") {
        private fun readResolve(): Any = Categories
    }

    object Favorites : Tab(R.drawable.favorite_outline_icon, "Favorites") {
        private fun readResolve(): Any = Favorites
    }

    object Search : Tab(R.drawable.search_icon, "Search") {
        private fun readResolve(): Any = Search
    }

    class Settings : Tab(R.drawable.settings_icon, "Settings")
}
