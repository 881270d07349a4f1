package app.norvinia.pads

/** What a pad event does to its key (press, keep held, release): the physical controller's enum. */
typealias PadAction = app.norvinia.cleanpad.input.CleanPadPhysicalController.PadAction

/** Direction of a stick or D-pad, in eight sectors: the physical controller's enum. */
typealias PadDirection = app.norvinia.cleanpad.input.CleanPadPhysicalController.PadDirection

/** Which dial PadConfigs' resetPads callback asks the host to reset. */
enum class ResetPadType {
    CROSS
}

/**
 * Key codes of the stick directions sent to the native side. Only Int properties: PadConfigs
 * reads all of them by reflection.
 */
object JoyStickKeyCodes {
    val PAD_L_UP = 110
    val PAD_L_RIGHT = 111
    val PAD_L_DOWN = 112
    val PAD_L_LEFT = 113
    val PAD_R_UP = 120
    val PAD_R_RIGHT = 121
    val PAD_R_DOWN = 122
    val PAD_R_LEFT = 123
}
