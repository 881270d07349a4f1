package app.norvinia.ps2.norvinia

/** Requests passed between screens. */
object AppListeners {
    /** Set when the main screen should show the Games tab ("my games") on its next resume. */
    @Volatile
    var jumpToMyGames = false
}
