package app.norvinia.ps2.norvinia.models

import app.norvinia.ps2.norvinia.tabs.controlles.FavoritesTabController
import app.norvinia.ps2.norvinia.tabs.controlles.SearchTabController

/** Controllers of the Favorites and Search pages of the main screen. */
class HomeTabs {
    val favoritesTabController = FavoritesTabController()
    val searchTabController = SearchTabController()
}
