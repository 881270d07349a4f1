/*
 * Passes every Google login result straight to the settings activity's onDriveAuthorized handler.
 */
package app.norvinia.ps2.norvinia

//Google auth callback
private class CanSyncWithGoogleCallback(private val activity: SettingsActivity) : (GoogleLoginResult) -> Unit {
    override fun invoke(result: GoogleLoginResult) {
        activity.onDriveAuthorized(result)
    }
}
