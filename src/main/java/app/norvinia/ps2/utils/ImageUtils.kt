package app.norvinia.ps2.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** Decodes an encoded image (PNG/JPEG, e.g. a save-state thumbnail); null when it is not one. */
fun imageFromBytes(bytes: ByteArray): Bitmap? =
    if (bytes.isEmpty()) null else runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
