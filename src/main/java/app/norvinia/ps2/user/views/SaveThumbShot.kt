package app.norvinia.ps2.user.views

import androidx.compose.ui.graphics.ImageBitmap

import app.norvinia.ps2.user.mygames.MyGameSave
import app.norvinia.ps2.user.mygames.SaveScreenshots

/** Screenshot shown on a save's thumbnail. */
internal fun SaveThumbShot(save: MyGameSave): ImageBitmap? = SaveScreenshots.load(save)
