/*
 * Sets the subtitle to "///" plus ss[0], so null shows "///null"; touches a view, so it runs on
 * the main thread.
 */
package net.dalsaro.intellox.ui.fragments

suspend fun showWhat3WordsLabel(
    ss: Array<String?>,
    fragment: PrimaryFragment
) {
    val what3words2 = "///" + ss[0]
    fragment.searchState!!.subtitleView.text = what3words2
}
