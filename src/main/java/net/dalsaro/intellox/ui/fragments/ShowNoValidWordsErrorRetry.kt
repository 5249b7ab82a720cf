/*
 * Shows the same snackbar, with the same two strings, as showNoValidWordsError;
 * geocodeSearchIntent calls it when the lookup throws JSONException.
 */
package net.dalsaro.intellox.ui.fragments

import app.backup.AppUtils
import net.dalsaro.intellox.R

internal suspend fun showNoValidWordsErrorRetry(primaryFragment: PrimaryFragment) {
    // searchState and its rootView must be set, or the !! throws.
    val rootView = primaryFragment.searchState!!.rootView!!
    val message =
        primaryFragment.requireContext().getString(R.string.no_valid_w3w)
    val dismissLabel =
        primaryFragment.requireContext().getString(R.string.dismiss)
    AppUtils.showSnackbar(rootView, message, dismissLabel)
}
