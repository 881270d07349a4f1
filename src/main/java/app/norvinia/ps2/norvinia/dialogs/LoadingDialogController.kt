package app.norvinia.ps2.norvinia.dialogs

/** The loading-dialog controller lives in the user area; this is its second name. */
typealias LoadingDialogController = app.norvinia.ps2.user.dialogs.LoadingDialogController
