/*
 * Puts "///" before ss[0] as the subtitle text, so null becomes "///null"; being a view update, it
 * runs on the main thread.
 */
package net.dalsaro.intellox.ui.fragments

suspend fun showWhat3WordsLabelRetry(
    ss: Array<String?>,
    fragment: PrimaryFragment
) {
    val what3words2 = "///" + ss[0]
    fragment.searchState!!.subtitleView.text = what3words2
}
