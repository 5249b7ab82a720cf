/*
 * Writes the "--" placeholder that updateDistance also uses when no location is saved.
 */
package app.adapter

suspend fun resetNameText(
    holder: CardAdapter.CardViewHolder
) {
    holder.distanceLevelView.text = "--"
}
