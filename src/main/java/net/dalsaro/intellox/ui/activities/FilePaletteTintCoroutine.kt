/*
 * Gives every card layout on the detail screen, and each card's icon image, a translucent
 * background in the file's dominant colour. It runs on the main dispatcher, where
 * filePaletteCoroutine launches it, so it may touch views. Each card layout is tinted first and
 * then its icon, both with the same colour value.
 */
package net.dalsaro.intellox.ui.activities

import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import net.dalsaro.intellox.R

suspend fun filePaletteTintCoroutine(activity: LocationDetailActivity, dominantColor: IntArray) {
    // setAlphaComponent keeps the RGB and replaces only the alpha byte with 63 of 255, about 25%
    // opacity. For example, 0xFF3366CC becomes 0x3F3366CC. Each getter's !! throws if that card
    // layout is unset, and any tints after it are skipped.
    LocationDetailActivity.getNavCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    // The value is read from dominantColor[0] again for each view, so all views get the colour
    // that the array holds while this runs.
    activity.findViewById<ImageView>(R.id.nav_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getMapCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.map_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getStreetCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.street_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getNotesCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.notes_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getFavCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.fav_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getLabelCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.label_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    LocationDetailActivity.getEditCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    activity.findViewById<ImageView>(R.id.edit_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    // rem_image is the only icon here without a card layout tinted before it.
    activity.findViewById<ImageView>(R.id.rem_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
}
