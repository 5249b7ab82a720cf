/*
 * Decodes the image file and builds a palette of at most six colours. The bitmap, the dominant
 * swatch and its RGB value go into the caller's one-element arrays, which act as out-parameters.
 */
package net.dalsaro.intellox.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.palette.graphics.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun filePaletteCoroutine(scope: CoroutineScope, bitmap: Array<Bitmap?>, filePath: String, dominantSwatch: Array<Palette.Swatch?>, dominantColor: IntArray,activity: LocationDetailActivity) {
    try {
        bitmap[0] = BitmapFactory.decodeFile(filePath)
        // If the file cannot be decoded, the result is null and the function returns, leaving the
        // swatch and colour arrays unchanged.
        val source = bitmap[0] ?: return
        val palette = Palette.from(source).maximumColorCount(6).generate()
        dominantSwatch[0] = palette.dominantSwatch
        if (dominantSwatch[0] != null) {
            dominantColor[0] = dominantSwatch[0]!!.rgb
            if (dominantColor[0] != 0) {
                // Only a non-zero colour starts the tint, which runs on the main dispatcher.
                scope.launch(Dispatchers.Main) { filePaletteTintCoroutine(activity,dominantColor) }
            }
        }
    } catch (e: IllegalArgumentException) {
        e.printStackTrace()
    }
}
