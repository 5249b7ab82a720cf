/*
 * Handles an ordered-broadcast reply about speech-recognition languages and starts a free-form
 * recognition request through primaryFragment's speechLauncher. When the result extras list
 * supported languages, a request is sent only if a language preference is also present, and it
 * uses that preference. Otherwise the language comes from the system locale list or the default
 * locale. The supported-language path also fires an unawaited analytics event and opens a store
 * page when no recognizer activity exists. primaryFragment's activity, searchState and
 * speechLauncher must be set before a broadcast arrives.
 */
package net.dalsaro.intellox.ui.fragments

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.speech.RecognizerIntent
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.theme.AnalyticsLogger
import java.util.Locale
import net.dalsaro.intellox.R

/**
 * primaryFragment supplies the launcher, analytics and prompt text; fragment supplies the context
 * for the warning toast; logAnalytics gates the voice event.
 */
class SpeechResultReceiver(
    primaryFragment: PrimaryFragment,
    fragment: Fragment,
    logAnalytics: Boolean
    ) : BroadcastReceiver() {

    private val primaryFragment: PrimaryFragment = primaryFragment
    private val fragment: Fragment = fragment
    private val logAnalytics = logAnalytics

    override fun onReceive(context: Context, intent: Intent) {
        // This list starts empty, so this log always prints an empty list; the real list is read
        // later into shadowing locals.
        val supportedLanguages = ArrayList<String>()
        Log.i(TAG, "supportedLanguages - $supportedLanguages")
        // Passing true makes getResultExtras create an empty Bundle when none was set, so a
        // missing result lands in the missing-EXTRA_SUPPORTED_LANGUAGES branch.
        val bundle = this.getResultExtras(true)
        if (bundle != null) {
            Log.i(TAG, "bundle - $bundle")
            Log.i(
                TAG,
                "bundle.get(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES: " +
                    bundle.getString(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)
            )
            Log.i(
                TAG,
                "bundle.get(RecognizerIntent.EXTRALANGUAGE: " +
                    bundle.getString(RecognizerIntent.EXTRA_LANGUAGE)
            )
            Log.i(
                TAG,
                "bundle.get(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE: " +
                    bundle.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)
            )
            Log.i(
                TAG,
                "bundle.get(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE: " +
                    bundle.getString(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE)
            )
            if (bundle.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                Log.i(TAG, "onReceive: EXTRA_SUPPORTED_LANGUAGES present")
                // Without a language preference, this branch launches nothing and only logs the
                // supported-language list.
                if (bundle.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
                    // The !! throws if the key is present but mapped to null.
                    val languagePreference = bundle.getString(
                        RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE
                    )!!
                    Log.i(TAG, "languagePreference - $languagePreference")
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    // The preference is used both as the language and as the preference, e.g.
                    // "de-DE" for both.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePreference)
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languagePreference)
                    intent.putExtra(
                        RecognizerIntent.EXTRA_PROMPT,
                        primaryFragment.activity!!.resources.getString(R.string.speech_prompt)
                    )
                    try {
                        // Nothing awaits the analytics call on this new IO scope, so the launch
                        // below does not wait for it, and its exceptions never reach this catch.
                        CoroutineScope(Dispatchers.IO).launch {
                            if (logAnalytics) {
                                AnalyticsLogger.logContentSelect(
                                    primaryFragment.searchState!!.analytics!!,
                                    "Action",
                                    "Search",
                                    "voice"
                                )
                            }
                        }
                        primaryFragment.speechLauncher!!.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toasty.warning(
                            fragment.requireActivity(),
                            fragment.requireActivity().resources.getString(R.string.speech_not_supported),
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                        val searchIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "market://details?id=com.google.android.voicesearch"
                            )
                        )
                        primaryFragment.startActivity(searchIntent)
                    }
                }
                if (bundle.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                    val supportedLanguages = bundle.getStringArrayList(
                        RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES
                    )!!
                    Log.i(TAG, "!!!supportedLanguages - $supportedLanguages")
                }
                // The list is read again outside the nested check; the !! throws on a null value,
                // and only its size is logged.
                val supportedLanguages = bundle.getStringArrayList(
                    RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES
                )!!

                Log.i(TAG, "onReceive: EXTRA_SUPPORTED_LANGUAGES size: " + supportedLanguages.size)

            } else {
                Log.w(TAG, "onReceive: missing EXTRA_SUPPORTED_LANGUAGES")
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                // With two or more system locales, the second one wins, e.g. [en-US, fr-FR] gives
                // "fr-FR". With one locale, the default Locale's tag is used.
                val locales = Resources.getSystem().configuration.locales
                if (locales.size() > 1) {
                    if (locales[1].toLanguageTag() != null) {
                        val languageCode = locales[1].toLanguageTag()
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
                        Log.i(TAG, "onReceive: languageCode = $languageCode")
                    } else if (locales[0].toLanguageTag() != null) {
                        val languageCode = locales[0].toLanguageTag()
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
                        Log.i(TAG, "onReceive: languageCode = $languageCode")
                    }
                } else {
                    if (Locale.getDefault().toLanguageTag() != null) {
                        val languageCode = Locale.getDefault().toLanguageTag()
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode)
                        Log.i(TAG, "onReceive: languageCode = $languageCode")
                    }
                }
                intent.putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    primaryFragment.activity!!.resources.getString(R.string.speech_prompt)
                )
                // This path launches without the analytics event or an ActivityNotFoundException
                // handler.
                primaryFragment.speechLauncher!!.launch(intent)
            }
        } else {
            Log.w(TAG, "onReceive: Bundle null")
        }
    }

    private companion object {
        /**
         * This log tag is shared by every Log call in onReceive.
         */
        const val TAG = "TAG"
    }
}
