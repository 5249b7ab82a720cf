/*
 * Shows a snackbar on the fragment's root view with the no_valid_w3w message and a dismiss label,
 * both read from string resources.
 */
package net.dalsaro.intellox.ui.fragments

import app.backup.AppUtils
import net.dalsaro.intellox.R

internal suspend fun showNoValidWordsError(primaryFragment: PrimaryFragment) {
    // searchState and its rootView must be set; geocodeSearchIntent posts this call on the main
    // thread.
    val rootView = primaryFragment.searchState!!.rootView!!
    val message =
        primaryFragment.requireContext().getString(R.string.no_valid_w3w)
    val dismissLabel =
        primaryFragment.requireContext().getString(R.string.dismiss)
    AppUtils.showSnackbar(rootView, message, dismissLabel)
}
