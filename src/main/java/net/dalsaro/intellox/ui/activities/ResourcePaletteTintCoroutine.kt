/*
 * Applies the flag resource's dominant colour to the same card layouts and icon images as the file
 * variant, each as a translucent background. resourcePaletteCoroutine launches it on the main
 * dispatcher, and only for a non-zero colour.
 */
package net.dalsaro.intellox.ui.activities

import android.widget.ImageView
import androidx.core.graphics.ColorUtils
import net.dalsaro.intellox.R

suspend fun resourcePaletteTintCoroutine(activity: LocationDetailActivity, dominantColor: IntArray) {
    // Alpha is forced to 63 while the RGB is kept. For example, 0xFFD32F2F becomes 0x3FD32F2F,
    // about a quarter opaque. A null card layout here throws, and no later view is tinted.
    LocationDetailActivity.getNavCardLayout(activity)!!.setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
    // Every icon gets the same colour as the card tinted just before it. dominantColor[0] is read
    // fresh for each call.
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
    // rem_image is tinted without a matching card layout.
    activity.findViewById<ImageView>(R.id.rem_image).setBackgroundColor(
        ColorUtils.setAlphaComponent(
            dominantColor[0],
            63
        )
    )
}
