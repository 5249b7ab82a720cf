/*
 * Sets the subtitle to three slashes followed by words[0]; a null element shows as "null".
 */
package net.dalsaro.intellox.ui.fragments

internal class ShowWordsLabel(private val fragment: PrimaryFragment, private val words: Array<String?>) {
	suspend operator fun invoke() {
		PrimaryFragment.getSearchState(fragment).subtitleView.text = "///${words[0]}"
	}
}
