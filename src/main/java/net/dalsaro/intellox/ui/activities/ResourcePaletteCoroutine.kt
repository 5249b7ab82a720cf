package net.dalsaro.intellox.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.palette.graphics.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Same as the file variant, but decodes the flag from an app resource. A missing swatch leaves
 * the colour at zero, and there is no catch.
 */
suspend fun resourcePaletteCoroutine(scope: CoroutineScope, bitmap: Array<Bitmap?>, activity: LocationDetailActivity, dominantSwatch: Array<Palette.Swatch?>, dominantColor: IntArray) {
    bitmap[0] =
        BitmapFactory.decodeResource(activity.resources, LocationDetailActivity.getFlagImageRes(activity))
    val palette = Palette.from(bitmap[0]!!)
        .maximumColorCount(6)
        .generate()
    dominantSwatch[0] = palette.dominantSwatch
    // Zero if the palette finds no dominant swatch.
    dominantColor[0] = dominantSwatch[0]?.rgb ?: 0
    // A zero colour would be fully transparent, so no tint is applied.
    if (dominantColor[0] != 0) {
        scope.launch(Dispatchers.Main) { resourcePaletteTintCoroutine(activity,dominantColor) }
    }
}
