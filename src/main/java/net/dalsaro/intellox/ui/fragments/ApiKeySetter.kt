/*
 * Stores a given API key, prefixed with "key=", in slot zero of a shared array.
 */
package net.dalsaro.intellox.ui.fragments

internal class ApiKeySetter(private val keyHolder: Array<String?>) : (String) -> Unit {
	override fun invoke(apiKey: String) = setApiKey(apiKey)
	private fun setApiKey(apiKey: String) { keyHolder[0] = "key=$apiKey" }
}
