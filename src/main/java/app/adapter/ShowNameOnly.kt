/*
 * Writes the given text into the card's distance view, unchanged.
 */
package app.adapter

suspend fun showNameOnly(
    holder: CardAdapter.CardViewHolder,
    distance: String
) {
    holder.distanceLevelView.text = distance
}
