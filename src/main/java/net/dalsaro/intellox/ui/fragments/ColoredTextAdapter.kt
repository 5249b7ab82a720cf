/*
 * Shows string maps as single-line rows using simple_list_item_1, and recolors each row's text
 * from preferences every time the row is bound.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.SimpleAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import net.dalsaro.intellox.R

class ColoredTextAdapter(
    mData: List<Map<String, String>>,
	from: Array<String>,
	to: IntArray,
	private val fragment: PrimaryFragment,
	context: Context?
) : SimpleAdapter(context, mData, android.R.layout.simple_list_item_1, from, to) {

	override fun getView(
		position: Int,
		convertView: View?,
		parent: ViewGroup
	): View {
		val view = super.getView(position, convertView, parent) as TextView
		val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.activity!!)
		// The stored int is used as a color resource id, not a color value, and defaults to
		// R.color.white; activity!! throws if the fragment is detached.
		val loadedColor = prefs.getInt("colorPrimaryLight", R.color.white)
		view.setTextColor(ContextCompat.getColor(fragment.activity!!, loadedColor))
		return view
	}
}
