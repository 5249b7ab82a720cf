/*
 * Puts the primary screen back into an empty search state, using the result text carried in a
 * Bundle. It shows that text as the title and a coordinates tag as the subtitle. It blanks the
 * zoom, elevation and distance readouts and returns the flag to its placeholder. It then wipes the
 * saved search from both the fragment's search state and SharedPreferences, writing through the
 * caller's editor and committing once with apply.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.preference.PreferenceManager
import net.dalsaro.intellox.R

internal class AddressReset(
    private val fragment: PrimaryFragment,
    private val bundle: Bundle,
    private val editor: SharedPreferences.Editor
) {
    operator fun invoke() {
        PrimaryFragment.getSearchState(fragment).titleView.visibility = View.VISIBLE
        PrimaryFragment.getSearchState(fragment).subtitleView.visibility = View.VISIBLE
        // The bundle's result text is shown as the title and is also stored under "resultdata"
        // further down.
        PrimaryFragment.getSearchState(fragment).titleView.text = bundle.getString("net.dalsaro.intellox.RESULT_DATA_KEY")
        PrimaryFragment.getSearchState(fragment).subtitleView.text = fragment.getString(R.string.coords_tag)
        PrimaryFragment.getLoadingView(fragment).visibility = View.INVISIBLE
        PrimaryFragment.getZoomView(fragment).text = ""
        PrimaryFragment.getElevationView(fragment).text = ""
        PrimaryFragment.getDistanceView(fragment).text = ""
        // activity!! throws if the fragment is detached; the flag is then tinted white only when
        // the "wallpaper" setting is on.
        val preferences = PreferenceManager.getDefaultSharedPreferences(fragment.activity!!)
        val wallpaper = preferences.getBoolean("wallpaper", false)
        PrimaryFragment.getFlagView(fragment).setImageResource(PrimaryFragment.getPlaceholderResource(fragment))
        // pageIndex is used as a drawable resource id.
        PrimaryFragment.getSearchState(fragment).iconView.setImageResource(PrimaryFragment.getSearchState(fragment).pageIndex)
        if (wallpaper) PrimaryFragment.getFlagView(fragment).setColorFilter(Color.WHITE)
        AppUtils.animateView(PrimaryFragment.getSearchState(fragment).subtitleView, "BounceInDown")
        AppUtils.animateView(PrimaryFragment.getSearchState(fragment).titleView, "BounceInDown")
        // Clears the saved search: most keys become null, but "coords" is set to the string "0"
        // and "id" to 0, and all of these writes land in the single apply below.
        editor.putString("country_code", null)
        editor.putString("coords", "0")
        editor.putString("what3words", null)
        editor.putString("resultdata", bundle.getString("net.dalsaro.intellox.RESULT_DATA_KEY"))
        editor.putBoolean("saved_launch", false)
        PrimaryFragment.getSearchState(fragment).addressQuery = null
        PrimaryFragment.getSearchState(fragment).searchLatitude = 0.0
        PrimaryFragment.getSearchState(fragment).searchLongitude = 0.0
        PrimaryFragment.getSearchState(fragment).countryCode = null
        editor.putString("address", null)
        editor.putString("zoom", null)
        editor.putString("use_url", null)
        editor.putString("type", null)
        editor.putLong("id", 0)
        editor.putString("name", null)
        editor.apply()
        PrimaryFragment.getSearchState(fragment).progressBar.visibility = View.INVISIBLE
    }
}

private typealias AppUtils = app.backup.AppUtils
