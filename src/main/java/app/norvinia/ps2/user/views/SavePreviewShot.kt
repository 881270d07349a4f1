package app.norvinia.ps2.user.views

import androidx.compose.ui.graphics.ImageBitmap

import app.norvinia.ps2.user.mygames.MyGameSave
import app.norvinia.ps2.user.mygames.SaveScreenshots

/** Screenshot shown in the save preview dialog. */
internal fun SavePreviewShot(save: MyGameSave): ImageBitmap? = SaveScreenshots.load(save, null)
