/*
 * updateDistance posts the computed live distance into the distance view through this.
 */
package app.adapter

suspend fun showNameText(
    holder: CardAdapter.CardViewHolder,
    distance: String
) {
    holder.distanceLevelView.text = distance
}
