package app.norvinia.ps2.user.mygames

import java.io.File

/** One save slot of a game. */
data class MyGameSave(val slot: Int, val file: File, val advanced: Boolean, val savedAt: Long) {
    // Slot 7 holds the auto save.
    val isAuto: Boolean get() = slot == 7
}
