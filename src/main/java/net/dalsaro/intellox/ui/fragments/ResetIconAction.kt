/*
 * Replaces the back image with the platform delete icon and a transparent color filter.
 */
package net.dalsaro.intellox.ui.fragments

import android.graphics.Color

suspend fun resetIconAction(fragment: PrimaryFragment) {
    fragment.backImage!!.setColorFilter(Color.TRANSPARENT)
    fragment.backImage!!.setImageResource(android.R.drawable.ic_delete)
}
