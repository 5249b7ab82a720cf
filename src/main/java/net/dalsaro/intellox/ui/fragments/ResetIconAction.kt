package net.dalsaro.intellox.ui.fragments

import android.graphics.Color

suspend fun resetIconAction(fragment: PrimaryFragment) {
    // A transparent color filter leaves the drawable's own colors showing, which clears any
    // earlier tint.
    fragment.iconView.setColorFilter(Color.TRANSPARENT)
    fragment.iconView.setImageResource(android.R.drawable.ic_delete)
}
