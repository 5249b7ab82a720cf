/*
 * Copies entries 1 and 2 of the activity's locarrlist into the title and body views, printing a
 * NullPointerException instead of letting it propagate.
 */
package net.dalsaro.intellox.ui.activities

import android.widget.TextView

fun listTextUpdater(activity: LocationDetailActivity, listViewTitle: TextView, listViewBody: TextView) {
    try {
        listViewTitle.text = activity.locarrlist!![1]
        listViewBody.text = activity.locarrlist!![2]
    } catch (e: NullPointerException) {
        e.printStackTrace()
    }
}
