package app.norvinia.ps2.user.mygames

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import app.norvinia.ps2.emulation.SaveStateZip

//Reads `Screenshot.png` out of a `.p2s` save container (`SaveStateZip`) and decodes it to a
//Compose `ImageBitmap`, with a small decoded-bitmap LRU so the same file isn't re-read and
//re-decoded on every call.
object SaveScreenshots {

    /**
     * Capacity counts entries, not bytes: 48 decoded bitmaps at most.
     */
    private val cache = LruCache<String, ImageBitmap>(48)

    /** Returns `null` whenever there is no entry or the bytes don't decode as a bitmap. */
    //Decoded with power-of-two subsampling so the result stays at least `maxWidth` wide without
    //decoding the full-resolution image.
    fun load(save: MyGameSave, maxWidth: Int? = 320): ImageBitmap? {
        // `savedAt` in the key makes an overwritten save miss the cache; `maxWidth` keeps each
        // size separate.
        val key = "${save.file.absolutePath}@${save.savedAt}@$maxWidth"
        cache.get(key)?.let { return it }
        val bytes = SaveStateZip.read(save.file, "Screenshot.png") ?: return null
        // First pass reads only dimensions, allocating no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sampleSize = 1
        if (maxWidth != null) {
            // Example: 1280 wide, `maxWidth` 320 gives sample size 4, a 320-wide result; `null`
            // decodes full size.
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth) sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return null
        val image = bitmap.asImageBitmap()
        cache.put(key, image)
        return image
    }
}
