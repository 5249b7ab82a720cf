/*
 * Writes the given distance text into the elevation view; updateDistance passes the formatted
 * stored distance here.
 */
package app.adapter

suspend fun showTitleText(
    holder: CardAdapter.CardViewHolder,
    distance: String
) {
    holder.elevationLevelView.text = distance
}
