package app.norvinia.ps2.user.mygames

import app.norvinia.ps2.emulation.AutoSaveController
import java.io.File

/** One save slot of a game. */
data class MyGameSave(val slot: Int, val file: File, val advanced: Boolean, val savedAt: Long) {
    val isAuto: Boolean get() = slot == AutoSaveController.SLOT
}
