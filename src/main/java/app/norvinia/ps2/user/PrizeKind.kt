package app.norvinia.ps2.user

/**
 * The kinds of prize a player can win.
 */
private enum class PrizeKind { GOOGLE_PLAY, PAYPAL, SUBSCRIPTION, OTHER }
