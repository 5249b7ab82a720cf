/*
 * Prefixes ss[0] with "///" for the subtitle, and a null gives "///null"; it sets view text, so it
 * needs the main thread.
 */
package net.dalsaro.intellox.ui.fragments

suspend fun showWhat3WordsLabelFallback(
    ss: Array<String?>,
    fragment: PrimaryFragment
) {
    val what3words2 = "///" + ss[0]
    fragment.searchState!!.subtitleView.text = what3words2
}
