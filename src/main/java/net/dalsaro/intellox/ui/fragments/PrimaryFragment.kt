/*
 * Runs the main search screen. Typed, spoken or pasted text is sorted into an Intel map URL,
 * decimal or DMS coordinates, a three-word address or a plain place name, and then sent to
 * GeocodeAddressIntentService or a helper. The Places autocomplete download and its parse run on
 * one background thread, and each step posts its result back to the main looper. Geocoding results
 * come back through AddressResultReceiver, which hands them to AddressSaver or AddressReset on the
 * main thread. The current result (address, coords, use_url, zoom, elevation, distance,
 * country_code and related keys) lives in the default shared preferences, and onViewCreated,
 * onResume and onStop redraw the result card from there, unless the saved_launch flag tells them
 * to wipe it. onDestroyView drops searchState and onCreateView fetches it again, so work that
 * finishes late checks it for null first.
 */
package net.dalsaro.intellox.ui.fragments

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.location.Address
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.LocaleManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import app.kml.LocationDatabase
import app.kml.SearchScreenState
import app.kml.SearchSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.abs
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.activities.IntelWebClient
import net.dalsaro.intellox.ui.activities.MainActivity
import org.json.JSONObject
import app.theme.CardMenu
import app.theme.KeyboardUtils
import app.theme.ThemeColorizer
import app.theme.ThemeLists
import app.theme.UiStyler
import app.backup.RemoteConfigKeys
import app.backup.AppUtils
import app.backup.DialogUtils
import app.backup.extractDecimalCoordinates
import app.backup.extractDmsCoordinates
import app.backup.isDecimalCoordinate
import app.backup.isDmsCoordinate
import app.backup.isThreeWordAddress
import utils.PlacesJsonParser
import app.backup.SpeedUnits
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Main search screen. The user can search for a place, an address, coordinates or an Intel URL,
 * or use the device's current location.
 */
class PrimaryFragment : Fragment() {
    /**
     * The view fields below are looked up in onCreateView and never cleared afterwards, so they
     * keep pointing at the last inflated layout; most code reaches them with !! and assumes
     * onCreateView has already run.
     */
    private var menuButton: ImageButton? = null
    private var speechButton: ImageButton? = null
    /**
     * The button at the end of the search bar. It shows backDefaultRes while there is nothing to
     * clear, and the platform delete icon once there is text or a stored result. Clicking it runs
     * onBackImageClicked, which clears everything. It is internal, so other code in the module can
     * reach it.
     */
    internal var backImage: ImageView? = null
    /**
     * The icon at the start of the search bar. It shows frontDefaultRes, or the country flag that
     * AppUtils.loadFlagImage draws into it when a country code is known.
     */
    private var frontImage: ImageView? = null
    /**
     * The result card. It is set INVISIBLE whenever there is no result or a new search starts;
     * onResume is the only place here that makes it VISIBLE again, and only when an address is
     * stored.
     */
    private var cardLayout: RelativeLayout? = null
    private var zoomLevel: TextView? = null
    private var elevationLevel: TextView? = null
    private var distanceLevel: TextView? = null
    /**
     * Registered in onCreate. The result of the speech activity it launches goes to
     * onSpeechResult.
     */
    internal var speechLauncher: ActivityResultLauncher<Intent>? = null
    private var progressDrawable: CircularProgressDrawable? = null
    /**
     * Set to null in onDestroyView and fetched again in onCreateView. Code that can run after the
     * view is gone (applyAutocomplete, fetchPlacesRaw, the receiver and onSaveInstanceState)
     * checks it for null. Everything else dereferences it with !!.
     */
    internal var searchState: SearchScreenState? = null
    private var uiHandler: ThemeColorizer? = null
    /**
     * A single worker thread, so autocomplete downloads and parses run one at a time, in the order
     * they were queued. While the user keeps typing, each request waits behind the ones before it.
     */
    private val executor: Executor = Executors.newSingleThreadExecutor()
    /**
     * Posts work from the executor back to the main thread, because the adapter and views may only
     * be touched there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These start as the black icons; onCreate and onResume switch both to the white set in night
     * mode, and every reset of the search bar draws from these two fields.
     */
    private var frontDefaultRes = R.drawable.ic_location_on_black_48dp
    private var backDefaultRes = R.drawable.ic_search_black_48dp

    /**
     * Restores the saved state and picks the icons for the current theme.
     *
     * @param savedInstanceState The saved instance state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The state is fetched before the bundle is read so the restore below can write into it.
        // registerForActivityResult has to be called before the fragment is started, which is why
        // the speech launcher is created here rather than on the first click.
        searchState = SearchScreenState.getInstance()
        // Set up the speech-to-text launcher
        speechLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onSpeechResult(
                result
            )
        }
        // Restore state if needed
        if (savedInstanceState != null) {
            // The bundle holds what onSaveInstanceState wrote. The two ints go back into
            // searchState, reading as 0 if absent, and the ten result strings are copied back into
            // the default preferences, because the result card is drawn from there. A key missing
            // from the bundle reads as null and is skipped, so a preference is only overwritten
            // here, never cleared.
            searchState!!.setImageTitle(savedInstanceState.getInt("selected_wallpaper"))
            searchState!!.setDefaultDistance(savedInstanceState.getInt("selected_distance"))
            val address = savedInstanceState.getString("address")
            val distance = savedInstanceState.getString("distance")
            val elevation = savedInstanceState.getString("elevation")
            val elevationText = savedInstanceState.getString("elevation_text")
            val coords = savedInstanceState.getString("coords")
            val what3Words = savedInstanceState.getString("what3words")
            val zoom = savedInstanceState.getString("zoom")
            val useUrl = savedInstanceState.getString("use_url")
            val type = savedInstanceState.getString("type")
            val countryCode = savedInstanceState.getString("country_code")
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = sharedPreferences.edit()
            // Write the saved data back to the preferences
            if (address != null) {
                editor.putString("address", address)
            }
            if (distance != null) {
                editor.putString("distance", distance)
            }
            if (elevation != null) {
                editor.putString("elevation", elevation)
            }
            if (elevationText != null) {
                editor.putString("elevation_text", elevationText)
            }
            if (coords != null) {
                editor.putString("coords", coords)
            }
            if (what3Words != null) {
                editor.putString("what3words", what3Words)
            }
            if (zoom != null) {
                editor.putString("zoom", zoom)
            }
            if (useUrl != null) {
                editor.putString("use_url", useUrl)
            }
            if (type != null) {
                editor.putString("type", type)
            }
            if (countryCode != null) {
                editor.putString("country_code", countryCode)
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // onCreateView and onViewCreated, which run next, already see the restored values.
            editor.apply()
        }

        // Set initial theme colors based on current theme
        val currentTheme =
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 16 means night mode is off
        searchState!!.isRefreshing =
            Integer.toString(currentTheme) != "16"

        // Initialize theme-based icons
        if (searchState!!.isRefreshing) {
            // isRefreshing holds whether night mode is on here. White icons go with night mode and
            // black ones otherwise; onResume repeats the same choice, so a mode change made while
            // the screen was away is picked up.
            frontDefaultRes = R.drawable.ic_location_on_white_48dp
            backDefaultRes = R.drawable.ic_search_white_48dp
        } else {
            frontDefaultRes = R.drawable.ic_location_on_black_48dp
            backDefaultRes = R.drawable.ic_search_black_48dp
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // onDestroyView sets searchState to null while the fragment object can stay alive, for
        // example on the back stack, so a recreated view fetches the state again before anything
        // below dereferences it.
        if (searchState == null) {
            searchState = SearchScreenState.getInstance()
        }
        // Initialize the UI handler
        uiHandler = ThemeColorizer()

        // setRootView must run before restoreViewState and every lookup below, because they all
        // find their views through getRootView().
        val rootView = inflater.inflate(R.layout.primary_layout, container, false)
        searchState!!.setRootView(rootView)
        val preferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // Both theme values are read once here and handed to applyTheme further down; the faction
        // defaults to "1", and a null from getString also falls back to "1" at the call.
        val dynamicColors = preferences.getBoolean("dynamic_color_palette", false)
        val theme = preferences.getString("ingress_faction", "1")
        SearchSettings.loader.restoreViewState(searchState!!, preferences)
        menuButton = searchState!!.getRootView()!!.findViewById(R.id.menu_button)
        speechButton = searchState!!.getRootView()!!.findViewById(R.id.speech_menu_button)
        cardLayout = searchState!!.getRootView()!!.findViewById(R.id.relativeLayout)
        zoomLevel = searchState!!.getRootView()!!.findViewById(R.id.zoom_level)
        elevationLevel = searchState!!.getRootView()!!.findViewById(R.id.elevation_level)
        distanceLevel = searchState!!.getRootView()!!.findViewById(R.id.distance_level)
        frontImage = searchState!!.getRootView()!!.findViewById(R.id.front_image)
        backImage = searchState!!.getRootView()!!.findViewById(R.id.imageView1)

        // Draws the current screen image into the icon view before the theme is applied;
        // onOptionsItemSelected and onResume call this again when the choice may have changed.
        SearchSettings.loader.applyFlagImage(this, searchState!!)
        // Without this the fragment gets no onOptionsItemSelected calls, and the flag image and
        // preferences would not be reloaded when a menu item is picked.
        setHasOptionsMenu(true)

        // Apply the theme
        uiHandler!!.applyTheme(this, searchState!!, theme ?: "1", dynamicColors)

        // Initialize the progress drawable
        progressDrawable = CircularProgressDrawable(requireActivity())
        // The drawable is configured and started once here and then passed to every
        // AppUtils.loadFlagImage call, so it has to exist before onViewCreated and onResume load a
        // flag.
        progressDrawable!!.strokeWidth = 5f
        progressDrawable!!.centerRadius = 30f
        progressDrawable!!.start()

        // FirebaseAnalytics.getInstance needs an initialized default FirebaseApp, so one is
        // created here when the process has none yet.
        if (FirebaseApp.getApps(requireContext()).isEmpty()) {
            FirebaseApp.initializeApp(requireContext())
        }
        searchState!!.setAnalytics(FirebaseAnalytics.getInstance(requireContext()))
        // With a threshold of 1, the dropdown filters the current adapter after one typed
        // character. A new download only starts at three characters, in afterTextChanged.
        searchState!!.getSearchInput()!!.threshold = 1
        // No address query means no result to show, so the card is hidden and the subtitle shows
        // the coordinate placeholder; onBackImageClicked compares against that same placeholder.
        if (searchState!!.getAddressQuery() == null) {
            cardLayout!!.visibility = View.INVISIBLE
            searchState!!.getSubtitleView()!!.text = getString(R.string.coords_tag)
        }
        // Both ends of the search bar start on the default icons; onViewCreated and onResume may
        // then replace the front one with a flag and the back one with the delete icon.
        frontImage!!.setImageResource(frontDefaultRes)
        backImage!!.setImageResource(backDefaultRes)

        // Initialize the address result receiver
        searchState!!.setAddressReceiver(AddressResultReceiver())

        // Speech button
        val btnSpeak = searchState!!.getRootView()!!.findViewById<ImageButton>(R.id.btnSpeak)

        // get whether wallpaper mode is enabled from shared preferences
        val wallpaper = preferences.getBoolean("wallpaper", false)

        //layout to make the search bar transparent if the wallpaper mode is enabled
        if (wallpaper) {
            // make the search bar transparent and make the elements of the search bar white
            UiStyler.styleSearchBar(
                searchState!!.getRootView()!!,
                frontImage!!,
                backImage!!,
                menuButton!!,
                speechButton!!,
                searchState!!.getTitleView()!!,
                searchState!!.getSubtitleView()!!,
                searchState!!.getSearchInput()!!,
                btnSpeak
            )
        }
        // Called last, because the listeners dereference the views, the address receiver and the
        // host activity's FAB, all of which must already be in place.
        setupListeners(this, btnSpeak, wallpaper)
        return searchState!!.getRootView()
    }

    /**
     * The preferences, the editor and reportData are read once here and captured by every
     * listener. A change to the analytics setting is therefore only seen after the view is created
     * again, while values read through sharedPreferences inside a listener stay current.
     */
    private fun setupListeners(
        ignoredFragment: Fragment,
        btnSpeak: ImageButton,
        wallpaper: Boolean
    ) {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = sharedPreferences.edit()
        val reportData = sharedPreferences.getBoolean("analytics", false)
        // Requires the host to be MainActivity; with any other host the cast throws
        // ClassCastException before a single listener is set.
        val mainActivity = activity as MainActivity
        val fab = mainActivity.extendedFab

        // A long press on the screen icon gives a short vibration and opens the theme dialog; a
        // normal tap is not handled here.
        searchState!!.getIconView()!!.setOnLongClickListener { v -> onLongPressMenu(v) }

        // ignoredFragment and reportData are only passed through to SpeechResultReceiver.
        btnSpeak.setOnClickListener { v -> onSpeechClicked(v, ignoredFragment, reportData) }

        searchState!!.getSearchInput()!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // This space intentionally left blank
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any text shows the delete icon with its tint removed. Empty text only brings
                // back the search icon when there is no stored address query, so a shown result
                // keeps its delete icon while the box is empty.
                if (s.isNotEmpty()) {
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                } else if (s.isEmpty() && searchState!!.getAddressQuery() == null) {
                    backImage!!.setImageResource(backDefaultRes)
                }
            }

            override fun afterTextChanged(s: Editable) {
                // Autocomplete needs three or more characters: "Lon" starts a download and "Lo"
                // does not. The typed text is also stored as "name", which AddressResultReceiver
                // then leaves in place instead of building a name from the geocoded address.
                if (sharedPreferences.getBoolean("search_autocomplete", true) && s.length > 2) {
                    editor.putString("name", s.toString())
                    editor.apply()
                    //Perform The Autocomplete Search
                    fetchPlace(s.toString())
                }
                // The FAB pulses on every edit, whether or not a download was started.
                AppUtils.animateView(fab, "Pulse")
            }
        })

        searchState!!.getSearchInput()!!.setOnClickListener { v: View? -> onSearchBoxClicked(v) }

        searchState!!.getSearchInput()!!
            .setOnItemClickListener(object : AdapterView.OnItemClickListener {
                // Each listener creates its own Intent once, when it is set up, and passes that
                // same object to startSearch on every call.
                private val intent =
                    Intent(activity, GeocodeAddressIntentService::class.java)

                override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                    // By the time this runs, the dropdown has already put the chosen suggestion
                    // into the box, so startSearch searches for the picked text after the keyboard
                    // is closed and focus is dropped.
                    searchState!!.getSearchInput()!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
                    KeyboardUtils.hideKeyboard(context!!, searchState!!.getRootView()!!)
                    searchState!!.getSearchInput()!!.clearFocus()
                    startSearch(intent, reportData)
                }
            })
        searchState!!.getSearchInput()!!
            .setOnKeyListener(object : View.OnKeyListener {
                private val intent =
                    Intent(activity, GeocodeAddressIntentService::class.java)

                override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                    // Only the key-down of Enter or the D-pad centre starts a search; returning
                    // true stops that key from being handled further, and every other key event is
                    // passed on.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                        startSearch(intent, reportData)
                        return true
                    }
                    return false
                }
            })

        // The menu and speech-menu buttons open the same card menu; the boolean passed in
        // onMenuClicked and onSpeechMenuClicked is the only difference.
        menuButton!!.setOnClickListener { v -> onMenuClicked(v) }

        speechButton!!.setOnClickListener { v -> onSpeechMenuClicked(v) }

        searchState!!.getSwipeRefresh()!!
            .setOnRefreshListener { onRefreshRequested() }

        // Handle clicks on the back image to clear the search input
        backImage!!.setOnClickListener { v -> onBackImageClicked(wallpaper, editor, reportData, v) }

        // Handle clicks on floating action button
        fab.setOnClickListener(object : View.OnClickListener {
            // The FAB runs the same search as Enter, with its own Intent held for the life of this
            // listener.
            private val intent =
                Intent(activity, GeocodeAddressIntentService::class.java)

            override fun onClick(v: View) {
                startSearch(intent, reportData)
            }
        })

        // Handle clicks on the card view
        searchState!!.getRootView()!!.findViewById<RelativeLayout>(R.id.cardView)
            .setOnClickListener { v -> onCardClicked(sharedPreferences, editor, reportData, v) }
    }

    /**
     * The vibration is 10 ms. VibrationEffect needs Android 8.0 (API 26), so older devices use the
     * plain duration call. Returning true consumes the long press, so no click follows it.
     */
    private fun onLongPressMenu(v: View): Boolean {
        // Vibrate when button long pressed
        val v1 =
            requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v1.vibrate(
                VibrationEffect.createOneShot(
                    10,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            v1.vibrate(10)
        }

        // Change the theme
        showThemeDialog()
        return true
    }

    /**
     * Closes the keyboard and vibrates first, then tries voice input through a bound recognition
     * service. All of it is skipped when the audio permission check fails, or quietly after the
     * vibration when findRecognitionService finds no service that can be bound.
     */
    private fun onSpeechClicked(v: View, ignoredFragment: Fragment, reportData: Boolean) {
        KeyboardUtils.hideKeyboard(requireActivity(), searchState!!.getRootView()!!)
        // Vibrate and launch the speech recognition activity when pressed
        val v = requireActivity()
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(
                VibrationEffect.createOneShot(
                    10,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            v.vibrate(10)
        }
        // When AppUtils.checkAudioPermission returns false, nothing more happens in this method.
        if (AppUtils.checkAudioPermission(requireActivity())) {
            val recognitionServiceName =
                findRecognitionService(activity) ?: return
            Log.d(
                "recognitionServiceName",
                "recognitionServiceName - $recognitionServiceName"
            )
            // The recognizer is created for the exact component that findRecognitionService
            // managed to bind, rather than for the system default.
            val speechRecognizer =
                SpeechRecognizer.createSpeechRecognizer(
                    activity,
                    ComponentName.unflattenFromString(recognitionServiceName)
                )
            Log.d(
                "speechRecognizer",
                "speechRecognizer - $speechRecognizer"
            )

            // Vérification de la langue système
            val supportedLocales =
                LocaleManagerCompat.getSystemLocales(
                    requireContext()
                )
            Log.i("TAG", "getSystemLocales - $supportedLocales")

            // Intent explicite vers le service
            val recognizerIntent =
                Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS)
            // The intent is pinned to one package, so both the recognizer calls and the ordered
            // broadcast below go only to that package.
            recognizerIntent.setPackage("com.google.android.googlequicksearchbox")

            // Démarrage de l'écoute
            speechRecognizer.startListening(recognizerIntent)

            // Déclenche téléchargement hors-ligne pour Android 13+
            if (Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.TIRAMISU
            ) {
                // triggerModelDownload only exists from Android 13 (API 33), hence the version
                // check.
                speechRecognizer.triggerModelDownload(recognizerIntent)
            }

            // Envoi d'un broadcast ordonné
            requireContext().sendOrderedBroadcast(
                recognizerIntent,
                null,
                SpeechResultReceiver(this, ignoredFragment, reportData),
                null,
                1234,
                null,
                null
            )
        }
    }

    /**
     * Tapping the box opens the dropdown with the suggestions already in the adapter, without
     * waiting for new typing.
     */
    private fun onSearchBoxClicked(v: View?) {
        searchState!!.getSearchInput()!!.showDropDown()
    }

    private fun onMenuClicked(v: View?) {
        CardMenu.showCardMenu(menuButton, true, this, searchState!!)
    }

    private fun onSpeechMenuClicked(v: View?) {
        CardMenu.showCardMenu(speechButton, false, this, searchState!!)
    }

    private fun onRefreshRequested() {
        fetchPlaceOnRefresh()
    }

    /**
     * Clears the search box, the result card, the searched point and every stored result key. The
     * bounce and vibration only happen when there was something to clear.
     */
    private fun onBackImageClicked(
        wallpaper: Boolean,
        editor: SharedPreferences.Editor,
        reportData: Boolean,
        view: View?
    ) {
        // The feedback is skipped only in the already-empty state, where the subtitle shows the
        // coordinate placeholder and the box is empty. Any other case, such as a shown result or
        // typed text, bounces and vibrates.
        if (!(searchState!!.getSubtitleView()!!.text == getString(R.string.coords_tag) && searchState!!.getSearchInput()!!.text
                .isEmpty())
        ) {
            BounceView.addAnimTo(backImage)
            // Vibrate when search button is pressed
            val v = requireActivity()
                .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(
                    VibrationEffect.createOneShot(
                        10,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )
            } else {
                v.vibrate(10)
            }
        }
        searchState!!.getSearchInput()!!.text.clear()
        searchState!!.getSearchInput()!!.clearFocus()
        searchState!!.getTitleView()!!
            .text = getString(R.string.address_tag)
        searchState!!.getSubtitleView()!!
            .text = getString(R.string.coords_tag)
        zoomLevel!!.text = ""
        elevationLevel!!.text = ""
        distanceLevel!!.text = ""

        frontImage!!.setImageResource(frontDefaultRes)
        // getPageIndex holds the drawable resource chosen by applyFlagSelection, so the icon goes
        // back to the current screen image rather than to a fixed default.
        searchState!!.getIconView()!!
            .setImageResource(searchState!!.getPageIndex())

        backImage!!.setImageResource(backDefaultRes)
        cardLayout!!.visibility = View.INVISIBLE
        // In wallpaper mode both icons are tinted white again, because the reset images above
        // carry no tint of their own.
        if (wallpaper) {
            frontImage!!.setColorFilter(Color.WHITE)
            backImage!!.setColorFilter(Color.WHITE)
        }

        // Reset variables
        searchState!!.setAddressQuery(null)
        // A latitude of 0.0 is what onCardClicked treats as "no searched point", so zeroing these
        // stops that branch from reopening the cleared result.
        searchState!!.searchLatitude = 0.0
        searchState!!.searchLongitude = 0.0
        searchState!!.setCountryCode(null)

        // Reset shared preference string values
        editor.putBoolean("saved_launch", false)
        editor.putString("address", null)
        editor.putString("distance", null)
        editor.putString("elevation", null)
        editor.putString("elevation_text", null)
        editor.putString("coords", null)
        editor.putString("what3words", null)
        editor.putString("zoom", null)
        editor.putString("use_url", null)
        editor.putString("type", null)
        editor.putString("resultdata", null)
        editor.putString("country_code", null)
        editor.putString("name", null)
        editor.apply()
        // The analytics call runs on an IO coroutine, so it never holds up the main thread;
        // reportData is passed on to it.
        CoroutineScope(Dispatchers.IO).launch {
            logClearSearchResultAnalytics(reportData, this@PrimaryFragment)
        }
    }

    /**
     * Opens the current result on the map when the network is up. It picks, in this order, stored
     * coords other than "0", the point last set by AddressResultReceiver, a stored Intel URL, or
     * the device's current location. With auto-add on, the first three also save the place into
     * LocationDatabase. Any branch that sets "image" leads to IntelWebClient being started.
     */
    private fun onCardClicked(
        sharedPreferences: SharedPreferences,
        editor: SharedPreferences.Editor,
        reportData: Boolean,
        view: View?
    ) {
        KeyboardUtils.hideKeyboard(requireActivity(), searchState!!.getRootView()!!)
        val context = requireContext()
        val isConnected = AppUtils.isNetworkAvailable(context)
        if (isConnected) {
            searchState!!.getSearchInput()!!.clearFocus()

            val activity = requireActivity()
            val database = LocationDatabase.getInstance(activity)
            // All values are read before any edit below, so the branches work on what was stored
            // when the card was tapped.
            val address = sharedPreferences.getString("address", null)
            val name = sharedPreferences.getString("name", null)
            val coords = sharedPreferences.getString("coords", null)
            val what3Words = sharedPreferences.getString("what3words", null)
            val useUrl = sharedPreferences.getString("use_url", null)
            // The database row gets global_zoom, which defaults to "17", not the per-result "zoom"
            // key.
            val zoom = sharedPreferences.getString("global_zoom", "17")
            val countryCode = sharedPreferences.getString("country_code", null)
            var id = sharedPreferences.getLong("id", 0)
            val autoAdd =
                sharedPreferences.getBoolean("auto_add_current_location", false)
            val overrideUrlZoom =
                sharedPreferences.getBoolean("override_ingress_url_zoom_level", false)
            // Reset image in preferences before launch
            editor.putString("image", null)
            editor.apply()
            // A coords value of "0" counts as unset here, so the check falls through to the
            // searched point.
            if (coords != null && coords != "0") {
                // Card clicked event
                CoroutineScope(Dispatchers.IO).launch {
                    logIntelSearchAnalytics(reportData, this@PrimaryFragment)
                }
                if (autoAdd && database != null) {
                    // "51.5,-0.12" splits into "51.5" and "-0.12". Parsing both throws
                    // NumberFormatException on anything else, before the database is touched.
                    val results = coords.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    // Make sure the coordinates are valid numbers
                    results[0].toDouble()
                    results[1].toDouble()
                    // An id of 0 means the result has no row yet, so one is inserted; otherwise
                    // the row saved earlier for this result is updated under that id.
                    if (id == 0L) {
                        val retId = database.insertLocation(address, coords, zoom)
                        id = retId.toLong()
                    }
                    if (name != null) {
                        // The long id is narrowed with toInt for these calls, and the rows are
                        // written under the "his" key.
                        database.setLocationName("his", id.toInt(), name)
                    }
                    database.setWhat3words("his", id.toInt(), what3Words)
                    if (countryCode != null) {
                        database.setCountryCode(id.toInt(), countryCode, "his")
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        // The elevation is fetched and saved on an IO coroutine against the same
                        // id; the rest of this method does not wait for it.
                        saveElevation(this@PrimaryFragment, editor, database, id)
                    }
                    // type "search" and the id tell the map screen which saved row this result is;
                    // without auto-add, type "none" and id 0 mark it as not saved.
                    editor.putString("type", "search")
                    editor.putLong("id", id)
                } else {
                    editor.putString("type", "none")
                    editor.putLong("id", 0)
                }
                editor.putString("image", "his")
            } else if (searchState!!.getSearchLatitude()
                    .toString() != "0.0"
            ) {
                // searchLatitude is written by AddressResultReceiver. Comparing its text with
                // "0.0" is the same test as "not reset", since onBackImageClicked and
                // resetSearchCard set it to exactly 0.0.
                CoroutineScope(Dispatchers.IO).launch {
                    this@PrimaryFragment.logIntelSearch(reportData)
                }
                // Built the same way as the stored coords. For example 51.5 and -0.12 give
                // "51.5,-0.12". It is stored as the coords, so the map opens at that point.
                val latLong = searchState!!.getSearchLatitude()
                    .toString() + "," + searchState!!.getSearchLongitude()
                editor.putString("coords", latLong)
                if (autoAdd && database != null) {
                    val results =
                        latLong.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    // Make sure the coordinates are valid numbers
                    results[0].toDouble()
                    results[1].toDouble()
                    if (id == 0L) {
                        val retId = database.insertLocation(
                            searchState!!.getAddressQuery(),
                            latLong, zoom
                        )
                        id = retId.toLong()
                    }
                    if (name != null) {
                        database.setLocationName("his", id.toInt(), name)
                    }
                    database.setWhat3words("his", id.toInt(), what3Words)
                    if (countryCode != null) {
                        database.setCountryCode(id.toInt(), countryCode, "his")
                    }
                    CoroutineScope(Dispatchers.IO).launch {
                        this@PrimaryFragment.saveElevation(editor, database, id)
                    }
                    editor.putString("type", "search")
                    editor.putLong("id", id)
                } else {
                    editor.putString("type", "none")
                    editor.putLong("id", 0)
                }
                editor.putString("image", "his")
            } else if (useUrl != null) {
                // A stored Intel URL without coordinates; the latitude branch is not reached for
                // it because the URL branch of startSearch resets the searched point to 0.0.
                CoroutineScope(Dispatchers.IO).launch {
                    this@PrimaryFragment.logUrlAction(reportData)
                }
                if (autoAdd && database != null) {
                    var currentUrl = useUrl
                    // Any zoom parameter is cut out and the chosen zoom appended. A URL ending
                    // ?ll=51.5,-0.12&z=15 with zoom "17" becomes ?ll=51.5,-0.12&z=17, and the new
                    // URL is also stored as "use_url".
                    if (overrideUrlZoom) {
                        // update the url if override url zoom level is true
                        currentUrl = currentUrl.replace("[&?]z.*?(?=&|\\?|$)".toRegex(), "")
                        currentUrl = "$currentUrl&z=$zoom"
                        editor.putString("use_url", currentUrl)
                    }
                    if (id == 0L) {
                        val foundAddress = requireContext().getString(
                            R.string.ingress_adr_found
                        )
                        id = database.insertLocation(foundAddress, currentUrl, zoom).toLong()
                    }
                    editor.putString(
                        "address",
                        requireContext().getString(R.string.ingress_adr_found)
                    )
                    editor.putString("type", "url")
                    editor.putLong("id", id)
                    editor.putString("image", "his")
                    val pattern = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                    val matcher = pattern.matcher(currentUrl)
                    // A one-element array holding the "unknown" string; contentToString stores it
                    // wrapped in square brackets, and the same array is handed to reverseGeocode
                    // below.
                    val address = arrayOf(requireContext().getString(R.string.unknown))
                    database.setAddress("his", id.toInt(), address.contentToString())
                    database.setCountryCode(
                        id.toInt(),
                        if (countryCode != null) countryCode else "",
                        "his"
                    )

                    // The first ll parameter is taken up to the next & or ?, or the end. For
                    // ?ll=51.5,-0.12&z=17 that is "?ll=51.5,-0.12". If the URL has no ll
                    // parameter, no reverse geocode is started.
                    if (matcher.find()) {
                        var llString = matcher.group(0)
                        Objects.requireNonNull(llString)
                        // substring(4) drops the four characters "?ll=" or "&ll=", leaving
                        // "51.5,-0.12", which then splits into latitude 51.5 and longitude -0.12.
                        llString = llString!!.substring(4)
                        val results =
                            llString.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        val latitude = results[0].toDouble()
                        val longitude = results[1].toDouble()
                        CoroutineScope(Dispatchers.IO).launch {
                            this@PrimaryFragment.reverseGeocode(
                                address,
                                latitude,
                                longitude,
                                database,
                                id
                            )
                        }
                    }
                } else {
                    editor.putString("type", "none")
                    editor.putLong("id", 0)
                    editor.putString("image", "his")
                }
            } else {
                // Nothing is stored yet, so the current location is loaded and its result reaches
                // AddressResultReceiver; "image" stays null and no map is opened on this tap.
                CoroutineScope(Dispatchers.IO).launch {
                    this@PrimaryFragment.logCurrentAction(reportData)
                }
                AppUtils.loadCurrentLocation(
                    requireActivity(),
                    searchState!!.getRootView()!!,
                    searchState!!.getProgressBar()!!,
                    searchState!!.getAddressReceiver()!!
                )
            }
            // The map view for this launch is copied from default_intel_view, defaulting to "m",
            // and is read back below as "intel_view".
            editor.putBoolean("saved_launch", false)
            editor.putString(
                "intel_view", sharedPreferences.getString(
                    "default_intel_view", "m"
                )
            )
            editor.apply()
            // apply() has already updated the in-memory preferences, so these reads see the values
            // the branches above just wrote.
            val cardImage = sharedPreferences.getString("image", null)
            // The network is checked a second time, right before the map is launched.
            val cardConnected =
                AppUtils.isNetworkAvailable(requireContext())
            if (cardConnected && cardImage != null) {
                val coords = sharedPreferences.getString("coords", null)
                val searchUrl = sharedPreferences.getString("use_url", null)
                val zoom = sharedPreferences.getString("zoom", "17")
                val mapTheme = sharedPreferences.getString("intel_view", "m")
                // Stored coords are turned into an Intel URL. Coords "51.5,-0.12", zoom "17" and
                // view "m" give ll=51.5,-0.12&z=17&vp=m. A stored URL only gets the vp parameter
                // added.
                val url: String = if (searchUrl == null && coords != null) {
                    "https://intel.ingress.com/intel?ll=$coords&z=$zoom&vp=$mapTheme"
                } else {
                    "$searchUrl&vp=$mapTheme"
                }
                val myWebView =
                    WebView(requireContext())
                myWebView.loadUrl(url)
                startActivity(
                    Intent(activity, IntelWebClient::class.java),
                    ActivityOptions.makeSceneTransitionAnimation(
                        activity
                    ).toBundle()
                )
            } else {
                // The two branches clear the same result keys; they differ only in whether the
                // no-network snackbar is shown first.
                if (cardImage != null) {
                    AppUtils.showSnackbar(
                        searchState!!.getRootView()!!,
                        requireContext().getString(R.string.no_network),
                        requireContext().getString(R.string.dismiss)
                    )
                    searchState!!.setCountryCode(null)
                    editor.putString("address", null)
                    editor.putString("coords", null)
                    editor.putString("what3words", null)
                    editor.putString("zoom", null)
                    editor.putString("use_url", null)
                    editor.putString("type", null)
                    editor.putLong("id", 0)
                    editor.putString("country_code", null)
                } else {
                    searchState!!.setCountryCode(null)
                    editor.putString("address", null)
                    editor.putString("coords", null)
                    editor.putString("what3words", null)
                    editor.putString("zoom", null)
                    editor.putString("use_url", null)
                    editor.putString("type", null)
                    editor.putLong("id", 0)
                    editor.putString("country_code", null)
                }
                editor.putString("name", null)
                editor.apply()
            }
        } else {
            // Inform the user that there is no network connection
            AppUtils.showSnackbar(
                searchState!!.getRootView()!!,
                requireContext().getString(R.string.no_network),
                requireContext().getString(R.string.dismiss)
            )
        }
    }

    /**
     * Shows the autocomplete predictions in the search input's dropdown.
     *
     * @param predictions The predictions to show.
     */
    private fun applyAutocomplete(predictions: List<MutableMap<String, String>>?) {
        // As in a SimpleAdapter, the "description" value of each prediction map is shown in the
        // row's text1 view.
        val from = arrayOf("description")
        val to = intArrayOf(android.R.id.text1)
        // Null predictions (failed download or parse) keep the current adapter. Predictions that
        // arrive after the view has gone are dropped.
        if (predictions != null && searchState != null) {
            // A new adapter replaces the old one for each batch of predictions, so the dropdown
            // always shows only the latest batch.
            val adapter = ColoredTextAdapter(
                predictions, from, to, this,
                context
            )
            searchState!!.getSearchInput()!!.setAdapter(adapter)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Parses the autocomplete JSON returned by the Places API.
     *
     * @param jsonData The downloaded JSON.
     * @return The predictions, or null if parsing failed.
     */
    private fun fetchPredictions(jsonData: String): List<MutableMap<String, String>>? {
        // An empty or malformed download makes the JSONObject constructor throw, so those cases
        // return null and applyAutocomplete keeps the old suggestions.
        val parser = PlacesJsonParser()
        return try {
            parser.parse(JSONObject(jsonData))
        } catch (e: Exception) {
            Log.d("Exception", e.toString())
            Log.e("Exception", "Raised an exception during doInBackground Method", e)
            null
        }
    }

    /**
     * Downloads autocomplete predictions for the given text from the Places API.
     *
     * @param place The text typed by the user.
     * @return The downloaded JSON, or an empty string on failure.
     */
    private fun fetchPlacesRaw(place: String): String {
        // A queued download can run after the screen has gone. It then answers "", which parses
        // to no predictions.
        val activity = activity ?: return ""
        // Runs on the executor thread. The location bias and radius come from preferences,
        // defaulting to "0.0" and "50000", and the radius is copied into searchState only while
        // that still exists.
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val currentLocation = preferences.getString("current_location", "0.0")
        val searchRadius = preferences.getString("search_radius", "50000")
        searchState?.setSearchRadius(searchRadius)
        val searchTypes = preferences.getString("search_types", "everything")
        var data = ""
        val apiKey = arrayOf<String?>("")
        // ApiKeySetter wraps the one-element array, which gives RemoteConfigKeys a slot to write
        // the key into. apiKey[0] is read when the URL is built just below and appended as it
        // stands.
        RemoteConfigKeys.fetchAutocompleteKey(activity, ApiKeySetter(apiKey))
        var input: String
        try {
            // The text is form-encoded, so "new york" becomes "input=new+york".
            input = "input=" + URLEncoder.encode(place, "utf-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            input = ""
        }
        val location = "location=$currentLocation&radius=$searchRadius"
        val url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?" +
                if (searchTypes == "everything") {
                    input + "&" + location + "&sensor=false&" + apiKey[0]
                } else {
                    input + "&types=" + searchTypes + "&" + location + "&sensor=false&" + apiKey[0]
                }
        try {
            // A failed download is only logged and "" is returned, which the parse step turns into
            // null.
            data = AppUtils.downloadString(url)
        } catch (e: Exception) {
            Log.d("Background Task", e.toString())
        }
        return data
    }

    /**
     * Reloads the current location and updates the result card.
     **/
    private fun fetchPlaceOnRefresh() {
        // Without fine location permission nothing is cleared and a snackbar offers the app
        // settings instead; without network only the no-network snackbar is shown. Every path
        // turns the refresh spinner off.
        val gotPermission = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (gotPermission) {
            val context = requireContext()
            val isConnected = AppUtils.isNetworkAvailable(context)
            if (isConnected) {
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(requireActivity())
                val editor = sharedPreferences.edit()
                val reportData = sharedPreferences.getBoolean("analytics", false)

                // Clear the previous results
                searchState!!.getProgressBar()!!.visibility = View.VISIBLE
                searchState!!.getTitleView()!!.text = ""
                searchState!!.getSubtitleView()!!.text = ""

                cardLayout!!.visibility = View.INVISIBLE
                zoomLevel!!.text = ""
                elevationLevel!!.text = ""
                distanceLevel!!.text = ""
                searchState!!.getSearchInput()!!.text.clear()
                searchState!!.getSearchInput()!!.clearFocus()
                searchState!!.setCountryCode(null)
                editor.putString("country_code", null)
                editor.putString("elevation", null)
                editor.putString("elevation_text", null)
                editor.putString("name", null)
                editor.apply()

                // The preference reads below run as soon as this call returns, so they see
                // whatever it, or earlier searches, had stored by then.
                AppUtils.loadCurrentLocation(
                    requireActivity(),
                    searchState!!.getRootView()!!,
                    searchState!!.getProgressBar()!!,
                    searchState!!.getAddressReceiver()!!
                )
                val wallpaper = sharedPreferences.getBoolean("wallpaper", false)

                // Gets data from Shared Preferences
                val address = sharedPreferences.getString("address", null)
                val coordinates = sharedPreferences.getString("coords", null)
                val useUrl = sharedPreferences.getString("use_url", null)
                searchState!!.setCountryCode(
                    sharedPreferences.getString(
                        "country_code", null
                    )
                )

                //update icon
                showDefaultIcons(wallpaper)
                // Any stored result (address, coords or URL) brings back the delete icon; the flag
                // is shown only when a country code is also known.
                var showFlag = false
                if (address != null) {
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                } else if (coordinates != null) {
                    // When coords hold the "0" marker, the title shows the "resultdata" text
                    // instead of an address.
                    if (coordinates == "0") {
                        val name = sharedPreferences.getString("resultdata", null)
                        searchState!!.getTitleView()!!.text = name
                    }
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                } else if (useUrl != null) {
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                } else {
                    searchState!!.getTitleView()!!
                        .text = requireContext().getString(R.string.address_tag)
                    searchState!!.getSubtitleView()!!.text =
                        requireContext().getString(R.string.coords_tag)
                    cardLayout!!.visibility = View.INVISIBLE
                    zoomLevel!!.text = ""
                    elevationLevel!!.text = ""
                    distanceLevel!!.text = ""
                }
                // The flag replaces the front icon with a flip animation; the tint is cleared
                // first so the flag keeps its own colours.
                if (showFlag) {
                    frontImage!!.setColorFilter(Color.TRANSPARENT)
                    AppUtils.animateImage(frontImage!!, "flip")
                    AppUtils.loadFlagImage(
                        requireActivity(),
                        searchState!!.getCountryCode()!!,
                        frontImage!!,
                        progressDrawable!!
                    )
                }

                //refresh the swipe refresh layout
                searchState!!.getSwipeRefresh()!!.setRefreshing(false)
                CoroutineScope(Dispatchers.IO).launch {
                    logSwipeRefreshAnalytics(reportData, this@PrimaryFragment)
                }
            } else {
                searchState!!.getSwipeRefresh()!!.setRefreshing(false)
                // Inform the user that there is no network connection
                AppUtils.showSnackbar(
                    searchState!!.getRootView()!!,
                    requireContext().getString(R.string.no_network),
                    requireContext().getString(R.string.dismiss)
                )
            }
        } else {
            // The snackbar gets a rounded background and white text, and its "fix it" action opens
            // this app's system settings page.
            searchState!!.getSwipeRefresh()!!.setRefreshing(false)
            // Show a snackbar to inform the user that they need to grant location permission
            val snackBar = Snackbar
                .make(
                    searchState!!.getRootView()!!,
                    requireContext().getString(R.string.no_permission), Snackbar.LENGTH_LONG
                )
                .setAction(R.string.fix_it) { v -> openAppSettings(v) }
                .setActionTextColor(Color.WHITE)
            val snackbarView = snackBar.view
            snackbarView.setBackground(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.snackbar_rounded
                )
            )
            val textView =
                snackbarView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            snackBar.show()
        }
    }

    /**
     * This method is called when the user clicks the "Fix it" button in the snackbar.
     */
    private fun openAppSettings(v: View?) {
        // The "package" scheme with this app's package name opens the system details page for this
        // app, where the location permission can be granted.
        val intent = Intent()
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", requireContext().packageName, null)
        intent.setData(uri)
        requireContext().startActivity(intent)
    }

    /**
     * This method is called when the user either clicks the search button or
     * taps the enter button.
     *
     * @param intent       The intent for the search service.
     * @param reportData   Whether analytics reporting is enabled.
     */
    private fun startSearch(
        intent: Intent,
        reportData: Boolean
    ) {
        // requireView throws IllegalStateException if the fragment has no view.
        KeyboardUtils.hideKeyboard(requireActivity(), requireView())
        val isConnected =
            AppUtils.isNetworkAvailable(requireContext())
        if (isConnected) {
            searchState!!.getSearchInput()!!
                .clearFocus()
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = sharedPreferences.edit()
            // Each new search clears the country code, the elevation and the saved id, so a result
            // saved earlier is not updated by the new one.
            searchState!!.setCountryCode(null)
            editor.putString("country_code", null)
            editor.putString("elevation", null)
            editor.putString("elevation_text", null)
            // reset the database id on a new search
            editor.putLong("id", 0)
            editor.apply()
            val mAutoAdd =
                sharedPreferences.getBoolean("auto_add_current_location", false)
            // These extras go on the Intent the caller passed in, which the name and three-word
            // branches below use; the coordinate branches build their own Intent instead.
            intent.putExtra(
                "net.dalsaro.intellox.RECEIVER", searchState!!.getAddressReceiver()
            )
            intent.putExtra(
                "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
                1
            )

            // Empty input starts nothing: the phone vibrates, the box bounces and no analytics are
            // sent.
            val activeLocationName = searchState!!.getSearchInput()!!.text

            if (activeLocationName.length == 0) {
                // Vibrate when the search input is empty
                val v =
                    requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(
                        VibrationEffect.createOneShot(
                            10,
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    )
                } else {
                    v.vibrate(10)
                }
                AppUtils.animateView(searchState!!.getSearchInput()!!, "Bounce")
            } else {
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                val inputText =
                    searchState!!.getSearchInput()!!.text.toString()
                // find() looks for either prefix anywhere in the text, so a pasted sentence that
                // contains an Intel link is also treated as a URL.
                val ingressPattern1 = "https://intel.ingress.com/intel"
                val p1 = Pattern.compile(ingressPattern1)
                val m1 = p1.matcher(inputText)
                val ingressPattern2 =
                    "https://ingress.com/intel"
                val p2 = Pattern.compile(ingressPattern2)
                val m2 = p2.matcher(inputText)
                // Both extractions run up front. When one returns null, the branch that uses it
                // falls back to the raw input.
                val latLonExtractedInput =
                    extractDecimalCoordinates(inputText)
                val filteredInput = extractDmsCoordinates(inputText)
                // The label passed to logSearchQueryAnalytics at the end. Only the URL branch and
                // the plain-address branch with auto-add change it from "none".
                var info = "none"
                if (m1.find() || m2.find()) {
                    // The zoom parameter is cut out, encoded commas are decoded and a "?ll?" typo
                    // is repaired. ?ll=51.5%2C-0.12&z=17 becomes ?ll=51.5,-0.12.
                    val urlWithoutZoom = inputText.replace("[&?]z.*?(?=&|\\?|$)".toRegex(), "")
                    val urlWithCommas =
                        urlWithoutZoom.replace("%2C".toRegex(), ",")
                    val cleanedUrl =
                        urlWithCommas.replace("\\?ll\\?".toRegex(), "?ll=")

                    // No geocoding runs for a URL, so the title and subtitle are filled in here
                    // directly and made visible.
                    searchState!!.getTitleView()!!.visibility = View.VISIBLE
                    searchState!!.getSubtitleView()!!.visibility = View.VISIBLE
                    searchState!!.getTitleView()!!
                        .text = getString(R.string.ingress_adr_found)
                    searchState!!.getSubtitleView()!!
                        .text = cleanedUrl

                    //Update the shared Preferences
                    val autoAdd = sharedPreferences.getBoolean(
                        "auto_add_current_location", false
                    )

                    editor.putString("use_url", cleanedUrl)
                    editor.putString(
                        "address",
                        requireContext().getString(R.string.ingress_adr_found)
                    )
                    editor.putString("coords", null)
                    // With auto-add, type "url" makes onCardClicked save the link to the database;
                    // otherwise type "none" leaves it unsaved.
                    if (autoAdd) {
                        editor.putString("type", "url")
                        info = "url"
                    } else {
                        editor.putString("type", "none")
                        info = "none"
                    }
                    editor.apply()
                    // Resetting the searched point to 0.0 makes onCardClicked skip its latitude
                    // branch and reach the URL branch, since coords were just removed.
                    searchState!!.searchLatitude = 0.0
                    searchState!!.searchLongitude = 0.0
                } else if (!isDmsCoordinate(inputText) && !isDmsCoordinate(
                        filteredInput
                    )
                ) {
                    // input string is not a DMS coordinate
                    if (isDecimalCoordinate(inputText) || isDecimalCoordinate(
                            latLonExtractedInput
                        )
                    ) {
                        // input string is a decimal coordinate
                        var latLonExtractedInput =
                            latLonExtractedInput ?: inputText

                        // Reset the drawables
                        resetResultViews()
                        // Decimal input such as "51.5,-0.12" splits at the comma into latitude
                        // 51.5 and longitude -0.12.
                        val results =
                            latLonExtractedInput.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        val latitude = results[0].toDouble()
                        val longitude = results[1].toDouble()
                        // Coordinate searches use their own Intent with fetch type 2 and the two
                        // numbers as extras, instead of the listener's Intent that carries fetch
                        // type 1.
                        val mServiceFromMapFragment = Intent(
                            activity,
                            GeocodeAddressIntentService::class.java
                        )
                        mServiceFromMapFragment.putExtra(
                            "net.dalsaro.intellox.RECEIVER",
                            searchState!!.getAddressReceiver()
                        )
                        mServiceFromMapFragment.putExtra(
                            "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
                            2
                        )
                        mServiceFromMapFragment.putExtra(
                            "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA",
                            latitude
                        )
                        mServiceFromMapFragment.putExtra(
                            "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA",
                            longitude
                        )
                        requireActivity().startService(mServiceFromMapFragment)
                        // The stored text is rebuilt from the parsed doubles, so "51.50,-0.120" is
                        // stored as "51.5,-0.12".
                        editor.putString("coords", "$latitude,$longitude")
                        editor.putString("image", "his")
                        if (mAutoAdd) {
                            editor.putString("type", "search")
                        } else {
                            editor.putString("type", "none")
                        }
                        editor.apply()
                        info = "none"
                    } else {
                        if (isThreeWordAddress(inputText)) {
                            // input string is a three word address like apple.orange.banana
                            resetResultViews()
                            // The three-word lookup and its analytics run on IO coroutines.
                            // geocodeSearchIntent receives the editor, the auto-add flag and the
                            // listener's Intent, so it can finish the search there.
                            CoroutineScope(Dispatchers.IO).launch {
                                logSearchWhatThreeWordsAnalytics(reportData, this@PrimaryFragment)
                            }
                            CoroutineScope(Dispatchers.IO).launch {
                                geocodeSearchIntent(
                                    inputText,
                                    this@PrimaryFragment,
                                    editor,
                                    mAutoAdd,
                                    intent
                                )
                            }
                        } else {
                            // input string is an address
                            resetResultViews()
                            // Plain place names go to the service with the box text as the
                            // location name, using the listener's Intent with the receiver and
                            // fetch type already set.
                            intent.putExtra(
                                "net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA",
                                searchState!!.getSearchInput()!!.text.toString()
                            )
                            if (mAutoAdd) {
                                editor.putString("type", "search")
                                info = "search"
                            } else {
                                editor.putString("type", "none")
                            }
                            editor.apply()
                            requireActivity().startService(intent)
                        }
                    }
                } else {
                    // input string is a DMS coordinate
                    var filteredInput = filteredInput ?: inputText
                    // Prime and double-prime marks become ' and ", which are the marks the indexOf
                    // lookups below search for; the backslash in the replacement text stands for a
                    // literal quote.
                    val repDegree = filteredInput.replace("′".toRegex(), "'")
                    val repDoubleSign = repDegree.replace("″".toRegex(), "\\\"")

                    // All whitespace is removed. For example "51° 30' 26", 0° 7' 39"" becomes
                    // "51°30'26",0°7'39"". That text is written back into the box and then split
                    // after the N or S, and its comma if any, into latitude and longitude.
                    val finalResult = repDoubleSign.replace("\\s".toRegex(), "")
                    // The normalized text is written back into the box, so the user sees the form
                    // that was parsed.
                    searchState!!.getSearchInput()!!.setText(finalResult)

                    val expSpaces = finalResult.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    if (expSpaces.size < 2) {
                        // The split happens after each N or S and swallows an optional comma, so
                        // 51°30'26"N,0°7'39"W becomes 51°30'26"N and 0°7'39"W, with the hemisphere
                        // letter kept at the end of each part.
                        val parts =
                            finalResult.split("(?<=[NS]),?".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()

                        try {
                            // Each part must read D°M'S" and contain all three marks. If one mark
                            // is missing, indexOf returns -1 and substring throws
                            // StringIndexOutOfBoundsException; an empty number, as in 51°30'"N,
                            // throws NumberFormatException. The catches below only log them, so no
                            // search starts.
                            var degrees = parts[0].substring(0, parts[0].indexOf("°"))
                                .toInt().toDouble()
                            var minutes = parts[0].substring(parts[0].indexOf("°") + 1, parts[0].indexOf("'"))
                                .toInt().toDouble()
                            var seconds = parts[0].substring(parts[0].indexOf("'") + 1, parts[0].indexOf("\""))
                                .toDouble()
                            // Degrees, minutes and seconds add up to decimal degrees. For example
                            // 51°30'26" gives 51 + 30/60 + 26/3600 = 51.507222. Degrees and
                            // minutes must be whole numbers because they go through toInt, while
                            // seconds may have a fraction. A leading minus or an S makes the whole
                            // value negative, so -33°52'10" and 33°52'10"S both give -33.869444.
                            var result = (abs(degrees) + minutes / 60 + seconds / 3600) *
                                    (if (parts[0].startsWith("-") || parts[0].endsWith("S")) -1 else 1)
                            val latitudes: String = String.format(
                                Locale.ROOT,
                                "%.6f", result
                            )

                            // The longitude goes through the same D°M'S" parse. Here a leading
                            // minus or a trailing W makes the value negative, so 0°7'39"W gives
                            // -0.1275.
                            degrees = parts[1].substring(0, parts[1].indexOf("°"))
                                .toInt().toDouble()
                            minutes = parts[1].substring(parts[1].indexOf("°") + 1, parts[1].indexOf("'"))
                                .toInt().toDouble()
                            seconds = parts[1].substring(parts[1].indexOf("'") + 1, parts[1].indexOf("\""))
                                .toDouble()
                            result = (abs(degrees) + minutes / 60 + seconds / 3600) *
                                    (if (parts[1].startsWith("-") || parts[1].endsWith("W")) -1 else 1)
                            val longitudes: String = String.format(
                                Locale.ROOT,
                                "%.6f", result
                            )

                            // Reset the drawables
                            resetResultViews()
                            val mServiceFromMapFragment = Intent(
                                activity,
                                GeocodeAddressIntentService::class.java
                            )
                            mServiceFromMapFragment.putExtra(
                                "net.dalsaro.intellox.RECEIVER",
                                searchState!!.getAddressReceiver()
                            )
                            mServiceFromMapFragment.putExtra(
                                "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
                                2
                            )
                            mServiceFromMapFragment.putExtra(
                                "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA",
                                latitudes.toDouble()
                            )
                            mServiceFromMapFragment.putExtra(
                                "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA",
                                longitudes.toDouble()
                            )

                            // Both values keep six decimals, for example "51.507222,-0.127500".
                            editor.putString("coords", "$latitudes,$longitudes")
                            editor.putString("image", "his")
                            if (mAutoAdd) {
                                editor.putString("type", "search")
                            } else {
                                editor.putString("type", "none")
                            }
                            editor.apply()
                            requireActivity().startService(mServiceFromMapFragment)
                        } catch (e: StringIndexOutOfBoundsException) {
                            Log.e("tag", e.toString())
                        } catch (e: NumberFormatException) {
                            Log.e("tag", e.toString())
                        }
                    }
                    info = "none"
                }
                // Every non-empty search reports its info label once, including DMS input that
                // failed to parse.
                CoroutineScope(Dispatchers.IO).launch {
                    logSearchQueryAnalytics(reportData, this@PrimaryFragment, info)
                }
            }
        } else {
            // Offline, the input is left as typed and only the snackbar is shown.
            AppUtils.showSnackbar(
                searchState!!.getRootView()!!,
                requireContext().getString(R.string.no_network),
                requireContext().getString(R.string.dismiss)
            )
        }
    }

    /**
     * Set up the app when the search is being performed
     */
    private fun resetResultViews() {
        // Reset the drawables
        searchState!!.getProgressBar()!!.visibility = View.VISIBLE
        searchState!!.getTitleView()!!.text = ""
        searchState!!.getSubtitleView()!!.text = ""

        cardLayout!!.visibility = View.INVISIBLE
        zoomLevel!!.text = ""
        elevationLevel!!.text = ""
        distanceLevel!!.text = ""
        // The title and subtitle stay hidden while the service works; the URL branch of
        // startSearch makes them visible again itself.
        searchState!!.getTitleView()!!.visibility = View.INVISIBLE
        searchState!!.getSubtitleView()!!.visibility = View.INVISIBLE
    }

    /**
     * Change Theme
     */
    private fun showThemeDialog() {
        // The analytics flag here defaults to true when unset, while setupListeners reads it with
        // false as the default.
        val mReportData = PreferenceManager
            .getDefaultSharedPreferences(requireActivity()).getBoolean("analytics", true)
        // The labels come from the string resources in getScreenImageOptions, so a list position
        // maps straight back to the same option in the callback.
        val mDownLoadKeys = ArrayList<CharSequence>()
        for (themeImageKey in searchState!!.getScreenImageOptions()!!) {
            mDownLoadKeys.add(getString(themeImageKey))
        }
        // Apply blur only on Android 12 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // RenderEffect exists from Android 12 (API 31), so older devices get the dialog
            // without the blur.
            val blurEffect =
                RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
            searchState!!.getRootView()!!.setRenderEffect(blurEffect)
        }
        val dialogBuilder = MaterialDialog.Builder(requireActivity())
        val builder = dialogBuilder
            .theme(if (searchState!!.isRefreshing) Theme.DARK else Theme.LIGHT)
            .iconRes(if (searchState!!.isRefreshing) R.drawable.ic_wallpaper_white_48dp else R.drawable.ic_wallpaper_black_48dp)
            .limitIconToDefaultSize()
            .content(getString(R.string.themes_desc))
            .negativeText(R.string.cancel)
            .items(*mDownLoadKeys.toTypedArray())

        // getSpanCount is passed as the preselected position, and applyFlagSelection sets it to
        // the chosen option's index. Picking an item stores its title, applies the image and logs
        // the choice on IO.
        val dialog = builder.itemsCallbackSingleChoice(
            searchState!!.getSpanCount()
        ) { dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence? ->
            searchState!!.setImageTitle(
                searchState!!.getScreenImageOptions()!![position]
            )
            applyFlagSelection()
            CoroutineScope(Dispatchers.IO).launch {
                this@PrimaryFragment.logFlagImageAction(mReportData)
            }
            true
        }.show()

        // Remove blur when dialog is dismissed (only for Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur is removed on both cancel and dismiss, so it goes away whichever way the
            // dialog closes.
            dialog.setOnCancelListener(DialogInterface.OnCancelListener { dialog: DialogInterface? ->
                searchState!!.getRootView()!!.setRenderEffect(null)
            })
            dialog.setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? ->
                searchState!!.getRootView()!!.setRenderEffect(null)
            })
        }

        // Set the width of the dialog depending on the screen size
        DialogUtils.setDialogWidth(requireActivity(), dialog, 0.95)

        // Apply rounded background to dialog
        val dialogBackground = ContextCompat.getDrawable(
            requireContext(), R.drawable.rounded_dialog_corners
        )
        if (dialog.window != null) {
            dialog.window!!.setBackgroundDrawable(dialogBackground)
        }
        // Add bounce animation to the dialog
        BounceView.addAnimTo(dialog)
    }

    /**
     * Callback for when a theme is selected from the dialog
     */
    private fun applyFlagSelection() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = sharedPreferences.edit()
        // The drawable list is only used by the random option, which indexes into it.
        val imageTypesConstants = ThemeLists().getDrawableResIds()
        val selected = searchState!!.getImageTitle()
        // Each option sets three things: the type key stored as "flag_image", the span count that
        // becomes the dialog's preselected position, and the page index drawable shown in the icon
        // view and stored as "flagImageInt".
        if (selected == R.string.enlightened) {
            searchState!!.setSearchInputType("enlightened")
            searchState!!.setSpanCount(1)
            searchState!!.setPageIndex(R.drawable.enl_hq)
        } else if (selected == R.string.random) {
            // The random draw is then used as an index into the drawable list, and a draw of 0 is
            // replaced by 1.
            val randomImageType = AppUtils.randomInRange(0, 18)
            val mChosenVibrationInt =
                if ((randomImageType == 0)) 1 else randomImageType
            searchState!!.setPageIndex(
                (imageTypesConstants[mChosenVibrationInt] as Number).toInt()
            )
            searchState!!.setSearchInputType("random")
            searchState!!.setSpanCount(0)
        } else if (selected == R.string.resistance) {
            searchState!!.setSearchInputType("resistance")
            searchState!!.setSpanCount(2)
            searchState!!.setPageIndex(R.drawable.res_hq)
        } else {
            // An image title that matches no option returns here, before anything is broadcast or
            // saved.
            when (selected) {
                R.string.ingress_1 -> {
                    searchState!!.setSearchInputType("ingress")
                    searchState!!.setSpanCount(3)
                    searchState!!.setPageIndex(R.drawable.ingress)
                }
                R.string.ingress_2 -> {
                    searchState!!.setSearchInputType("ingress_2")
                    searchState!!.setSpanCount(4)
                    searchState!!.setPageIndex(R.drawable.ingress_2)
                }
                R.string.ingress_3 -> {
                    searchState!!.setSearchInputType("ingress_3")
                    searchState!!.setSpanCount(5)
                    searchState!!.setPageIndex(R.drawable.ingress_3)
                }
                R.string.ingress_4 -> {
                    searchState!!.setSearchInputType("ingress_4")
                    searchState!!.setSpanCount(6)
                    searchState!!.setPageIndex(R.drawable.ingress_4)
                }
                R.string.ingress_5 -> {
                    searchState!!.setSearchInputType("ingress_5")
                    searchState!!.setSpanCount(7)
                    searchState!!.setPageIndex(R.drawable.ingress_5)
                }
                R.string.ingress_6 -> {
                    searchState!!.setSearchInputType("ingress_6")
                    searchState!!.setSpanCount(8)
                    searchState!!.setPageIndex(R.drawable.ingress_6)
                }
                R.string.search_screen_image_earth -> {
                    searchState!!.setSearchInputType("search_screen_image_earth")
                    searchState!!.setSpanCount(9)
                    searchState!!.setPageIndex(R.drawable.earth)
                }
                R.string.search_screen_image_galaxy -> {
                    searchState!!.setSearchInputType("search_screen_image_galaxy")
                    searchState!!.setSpanCount(10)
                    searchState!!.setPageIndex(R.drawable.galaxy)
                }
                R.string.search_screen_image_heaven -> {
                    searchState!!.setSearchInputType("search_screen_image_heaven")
                    searchState!!.setSpanCount(11)
                    searchState!!.setPageIndex(R.drawable.heaven)
                }
                R.string.search_screen_image_jodrell_bank -> {
                    searchState!!.setSearchInputType("search_screen_image_jodrell_bank")
                    searchState!!.setSpanCount(12)
                    searchState!!.setPageIndex(R.drawable.jodrell_bank)
                }
                R.string.search_screen_image_lightning -> {
                    searchState!!.setSearchInputType("search_screen_image_lightning")
                    searchState!!.setSpanCount(13)
                    searchState!!.setPageIndex(R.drawable.lightning)
                }
                R.string.search_screen_image_polar_lights -> {
                    searchState!!.setSearchInputType("search_screen_image_polar_lights")
                    searchState!!.setSpanCount(14)
                    searchState!!.setPageIndex(R.drawable.polar_lights)
                }
                R.string.search_screen_image_shine_blue -> {
                    searchState!!.setSearchInputType("search_screen_image_shine_blue")
                    searchState!!.setSpanCount(15)
                    searchState!!.setPageIndex(R.drawable.shine_blue)
                }
                R.string.search_screen_image_shine_green -> {
                    searchState!!.setSearchInputType("search_screen_image_shine_green")
                    searchState!!.setSpanCount(16)
                    searchState!!.setPageIndex(R.drawable.shine_green)
                }
                R.string.search_screen_image_space_halo -> {
                    searchState!!.setSearchInputType("search_screen_image_space_halo")
                    searchState!!.setSpanCount(17)
                    searchState!!.setPageIndex(R.drawable.space_halo)
                }
                R.string.search_screen_image_street_lights -> {
                    searchState!!.setSearchInputType("search_screen_image_street_lights")
                    searchState!!.setSpanCount(18)
                    searchState!!.setPageIndex(R.drawable.street_lights)
                }
                else -> return
            }
        }
        // The local broadcast goes out after the new image is set, so receivers can read the
        // updated searchState.
        val broadcast = Intent(
            "net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"
        )
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(broadcast)
        searchState!!.getIconView()!!.setImageResource(searchState!!.getPageIndex())

        // Update the shared preferences
        editor.putInt("flagImageInt", searchState!!.getPageIndex())
        editor.putString("flag_image", searchState!!.getSearchInputType())
        editor.apply()
    }

    /**
     * Parses downloaded autocomplete data on a background thread and shows the predictions.
     *
     * @param string The downloaded JSON.
     */
    private fun fetchAutocomplete(string: String) {
        // This is the second hop of the autocomplete chain: the downloaded JSON is parsed on the
        // same single executor, so a parse waits behind any download queued before it.
        executor.execute { fetchAutocompleteBackground(string) }
    }

    private fun fetchAutocompleteBackground(jsonData: String) {
        val result = fetchPredictions(jsonData)
        // Only the posted part touches views, because applyAutocomplete replaces the input's
        // adapter.
        handler.post { fetchAutocompleteUi(result) }
    }

    private fun fetchAutocompleteUi(result: List<MutableMap<String, String>>?) {
        applyAutocomplete(result)
    }

    /**
     * Downloads autocomplete predictions for the typed text on a background thread.
     *
     * @param place The text typed by the user.
     */
    private fun fetchPlace(place: String) {
        // Start of the autocomplete chain: download on the executor, back to the main thread,
        // parse on the executor, then back to the main thread to show the result.
        executor.execute { fetchPlaceBackground(place) }
    }

    private fun fetchPlaceBackground(place: String) {
        val result = fetchPlacesRaw(place)
        // The download result is posted to the main thread before the parse is queued.
        handler.post { fetchPlaceUi(result) }
    }

    private fun fetchPlaceUi(result: String) {
        handlePlaceResult(result)
    }

    /**
     * Hands the downloaded text back to the executor for parsing.
     */
    private fun handlePlaceResult(result: String) {
        fetchAutocomplete(result)
    }

    @Suppress("deprecation")
    private fun onSpeechResult(result: ActivityResult) {
        // A cancelled or failed recognition does nothing, and so does an OK result that carries no
        // data.
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            if (data == null) {
                return
            }
            val sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(requireActivity())
            val editor = sharedPreferences.edit()
            val mData = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // The first entry of EXTRA_RESULTS is the recognizer's best guess; the other guesses
            // are ignored.
            var resultString = mData!![0]
            // Spaces are removed only when the text is made of letters and digits that also
            // contain a "+" or "." inside a word. "apple. orange. banana" becomes the three-word
            // address apple.orange.banana, while "hello world" is kept as spoken.
            val p = Pattern.compile("^(\\s?\\.?[a-zA-Z\\d+.]+)+$")
            val m = p.matcher(resultString)
            val p2 = Pattern.compile("^(\\s?\\.?[a-zA-Z\\d]+)+$")
            val m2 = p2.matcher(resultString)
            if (m.find() && !m2.find()) {
                resultString =
                    resultString.replace("\\s".toRegex(), "")
            }
            // The spoken text is stored as the name and searched straight away. Analytics are
            // always off for this search, whatever the setting says.
            searchState!!.getSearchInput()!!.setText(resultString)
            editor.putString("name", resultString)
            editor.putString("type", "search")
            editor.apply()
            val intent =
                Intent(activity, GeocodeAddressIntentService::class.java)
            startSearch(intent, false)
        }
    }

    /**
     * Shows the default location, flag and search icons, white in wallpaper mode.
     */
    private fun showDefaultIcons(wallpaper: Boolean) {
        // The white tint is only added in wallpaper mode; code that then shows a flag or the
        // delete icon clears it with TRANSPARENT.
        frontImage!!.setImageResource(frontDefaultRes)
        searchState!!.getIconView()!!.setImageResource(searchState!!.getPageIndex())
        backImage!!.setImageResource(backDefaultRes)
        if (wallpaper) {
            frontImage!!.setColorFilter(Color.WHITE)
            backImage!!.setColorFilter(Color.WHITE)
        }
    }

    /**
     * Clears the search input and the result card and resets the stored search result.
     */
    private fun resetSearchCard(wallpaper: Boolean) {
        // Only resets the views and searchState; the callers in the saved_launch paths clear the
        // preference keys themselves.
        searchState!!.getSearchInput()!!.text.clear()
        searchState!!.getTitleView()!!.text = getString(R.string.address_tag)
        searchState!!.getSubtitleView()!!.text = getString(R.string.coords_tag)
        cardLayout!!.visibility = View.INVISIBLE
        zoomLevel!!.text = ""
        elevationLevel!!.text = ""
        distanceLevel!!.text = ""
        showDefaultIcons(wallpaper)
        searchState!!.setAddressQuery(null)
        searchState!!.searchLatitude = 0.0
        searchState!!.searchLongitude = 0.0
        searchState!!.setCountryCode(null)
    }

    /**
     * Converts "latitude,longitude" to degrees, minutes and seconds.
     */
    private fun toDms(coords: String): String {
        // "51.5,-0.12" is split at the comma and the two numbers are formatted by
        // AppUtils.formatCoordinates.
        val parts = coords.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return AppUtils.formatCoordinates(parts[0].toDouble(), parts[1].toDouble())
    }

    /**
     * Shows the elevation in feet or metres, or "--" when it is unknown.
     */
    private fun showElevation(elevation: String?) {
        if (elevation != null) {
            if (searchState!!.isImperial()) {
                // In imperial mode the value in metres is converted and shown as whole feet with
                // no grouping. In metric mode the stored text is shown as it is, so "35.2" becomes
                // "35.2 m".
                val format: NumberFormat = DecimalFormat("######")
                val feet = SpeedUnits.metersToFeet(elevation.toDouble())
                elevationLevel!!.text = format.format(feet) + " ft"
            } else {
                elevationLevel!!.text = "$elevation m"
            }
        } else {
            elevationLevel!!.text = "--"
        }
    }

    /**
     * Formats a distance in metres as feet or miles, or as metres or kilometres.
     */
    private fun formatDistance(distance: String): String {
        // Metric: up to 1000 m stays in metres ("800 m", and "1000 m" at exactly 1000), above that
        // it is shown as whole kilometres, so 1800 m gives "2 km". Imperial: up to 5280 feet is
        // shown in feet, above that in miles from SpeedUnits.feetToMiles, also without decimals.
        val meters = distance.toDouble()
        val format: NumberFormat = DecimalFormat("######")
        val wideFormat: NumberFormat = DecimalFormat("#####")
        return if (searchState!!.isImperial()) {
            val feet = SpeedUnits.metersToFeet(meters)
            if (!(feet > 5280.0)) {
                format.format(feet) + " ft"
            } else {
                wideFormat.format(SpeedUnits.feetToMiles(feet)) + " miles"
            }
        } else if (!(meters > 1000.0)) {
            format.format(meters) + " m"
        } else {
            wideFormat.format(meters / 1000) + " km"
        }
    }

    override fun onDestroyView() {
        // The state is cleaned up and dropped before super, so late callbacks find searchState
        // null instead of reaching views that are being destroyed.
        searchState!!.cleanup()
        searchState = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu item first reapplies the screen image and reloads the preferences through
        // SearchSettings; the item itself is left to the default handling.
        SearchSettings.loader.applyFlagImage(this, searchState!!)
        SearchSettings.loader.loadPreferences(this, searchState!!)
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        searchState!!.getSearchInput()!!.clearFocus()
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        // The unit setting is read before the card is drawn, because showElevation and
        // formatDistance below depend on it.
        searchState!!.setImperial(preferences.getBoolean("imperial", false))
        val currentTheme = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // 16 means night mode is off
        searchState!!.isRefreshing = Integer.toString(currentTheme) != "16"
        if (searchState!!.isRefreshing) {
            frontDefaultRes = R.drawable.ic_location_on_white_48dp
            backDefaultRes = R.drawable.ic_search_white_48dp
        } else {
            frontDefaultRes = R.drawable.ic_location_on_black_48dp
            backDefaultRes = R.drawable.ic_search_black_48dp
        }
        val wallpaper = preferences.getBoolean("wallpaper", false)
        val address = preferences.getString("address", null)
        val distance = preferences.getString("distance", null)
        val elevation = preferences.getString("elevation", null)
        val coords = preferences.getString("coords", null)
        val what3Words = preferences.getString("what3words", null)
        val useUrl = preferences.getString("use_url", null)
        val savedLaunch = preferences.getBoolean("saved_launch", false)
        val intentSearch = preferences.getBoolean("intent_search", false)
        val coordinatesView = preferences.getString("default_coordinates_view", null)
        searchState!!.setCountryCode(preferences.getString("country_code", null))
        searchState!!.setSearchRadius(preferences.getString("search_radius", "50000"))
        searchState!!.setPlaceTypes(preferences.getString("search_types", "everything"))
        showDefaultIcons(wallpaper)
        // The options menu is rebuilt on every resume, so it reflects settings changed elsewhere.
        requireActivity().invalidateOptionsMenu()
        // updateFlagImage works as a one-shot flag: it is set back to 0 before the image is
        // applied, so later resumes skip this block.
        if (preferences.getInt("updateFlagImage", 0) == 1) {
            searchState!!.setSearchInputType(preferences.getString("flag_image", "random"))
            editor.putInt("updateFlagImage", 0)
            editor.apply()
            SearchSettings.loader.applyFlagImage(this, searchState!!)
            applyFlagSelection()
        }
        // saved_launch wipes the card and every stored result key, including the type, the id and
        // the name.
        if (savedLaunch) {
            resetSearchCard(wallpaper)
            editor.putString("address", null)
            editor.putString("distance", null)
            editor.putString("elevation", null)
            editor.putString("elevation_text", null)
            editor.putString("coords", null)
            editor.putString("what3words", null)
            editor.putString("zoom", null)
            editor.putString("use_url", null)
            editor.putString("type", null)
            editor.putLong("id", 0)
            editor.putString("resultdata", null)
            editor.putString("country_code", null)
            editor.putString("name", null)
            editor.apply()
        } else {
            var showFlag = false
            // onResume is the only place here that shows the card, and only when an address is
            // stored. What the subtitle gets then depends on default_coordinates_view.
            if (address != null) {
                cardLayout!!.visibility = View.VISIBLE
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                if (coords != null) {
                    searchState!!.getTitleView()!!.text = address
                    val coordsText = arrayOf<String?>(coords)
                    // Only the "dms" and "w3w" views fill in zoom and elevation here. Any other
                    // view shows the raw coords and leaves those fields as they were.
                    if (coordinatesView == "dms") {
                        coordsText[0] = toDms(coords)
                        searchState!!.getSubtitleView()!!.text = coordsText[0]
                        zoomLevel!!.text = preferences.getString("global_zoom", "17")
                        showElevation(elevation)
                        if (distance != null) {
                            distanceLevel!!.text = formatDistance(distance)
                        }
                    } else if (coordinatesView != "w3w") {
                        searchState!!.getSubtitleView()!!.text = coordsText[0]
                    } else {
                        if (what3Words == null) {
                            // The three-word address is looked up on IO when it is missing;
                            // whatThreeWordsLookup gets the same one-element array and the editor,
                            // so it can store the answer.
                            CoroutineScope(Dispatchers.IO).launch {
                                whatThreeWordsLookup(preferences, coords, coordsText, this@PrimaryFragment, editor)
                            }
                        } else {
                            coordsText[0] = what3Words
                            searchState!!.getSubtitleView()!!.text = "///" + coordsText[0]
                        }
                        if (distance == null) {
                            CoroutineScope(Dispatchers.Main).launch {
                                zoomLevel!!.text = preferences.getString("global_zoom", "17")
                                showElevation(elevation)
                            }
                        } else {
                            val distanceText = formatDistance(distance)
                            zoomLevel!!.text = preferences.getString("global_zoom", "17")
                            showElevation(elevation)
                            distanceLevel!!.text = distanceText
                        }
                    }
                } else if (useUrl != null) {
                    searchState!!.getTitleView()!!.text = address
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                } else if (intentSearch) {
                    // Run the search that was started from an external intent
                    val reportData = preferences.getBoolean("analytics", true)
                    searchState!!.getSearchInput()!!.setText(address)
                    editor.putBoolean("intent_search", false)
                    editor.apply()
                    val intent = Intent(activity, GeocodeAddressIntentService::class.java)
                    searchState!!.getSearchInput()!!.onEditorAction(EditorInfo.IME_ACTION_DONE)
                    KeyboardUtils.hideKeyboard(requireContext(), searchState!!.getRootView()!!)
                    searchState!!.getSearchInput()!!.clearFocus()
                    startSearch(intent, reportData)
                }
                showFlag = searchState!!.getCountryCode() != null
            } else if (coords == null) {
                if (useUrl != null) {
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                }
            } else {
                // Coords of "0" show the "resultdata" text as the title instead of coordinates.
                if (coords != "0") {
                    val coordsText = if (coordinatesView == "dms") {
                        toDms(coords)
                    } else if (coordinatesView == "w3w") {
                        "///$what3Words"
                    } else {
                        coords
                    }
                    searchState!!.getSubtitleView()!!.text = coordsText
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                } else {
                    searchState!!.getTitleView()!!.text = preferences.getString("resultdata", null)
                }
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                showFlag = searchState!!.getCountryCode() != null
            }
            // The flag is only loaded when a country code was read from preferences at the top of
            // this method.
            if (showFlag) {
                frontImage!!.setColorFilter(Color.TRANSPARENT)
                AppUtils.loadFlagImage(
                    requireActivity(),
                    searchState!!.getCountryCode()!!,
                    frontImage!!,
                    progressDrawable!!
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onSaveInstanceState can run after onDestroyView has set searchState to null, so the two
        // ints are only saved while the state exists.
        val state = searchState
        if (state != null) {
            outState.putInt("selected_wallpaper", state.getImageTitle())
            outState.putInt("selected_distance", state.getDefaultDistance())
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        // These are the same ten keys that onCreate writes back from the bundle; keys that are
        // unset are left out, and onCreate then skips them.
        val keys = arrayOf(
            "address", "distance", "elevation", "elevation_text", "coords",
            "what3words", "zoom", "use_url", "type", "country_code"
        )
        // Only store the values that are set
        for (key in keys) {
            val value = preferences.getString(key, null)
            if (value != null) {
                outState.putString(key, value)
            }
        }
    }

    /**
     * Redraws the card from preferences the same way onViewCreated does. Its saved_launch reset
     * leaves "type" and "id" in place, which the other two resets also clear.
     */
    override fun onStop() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val wallpaper = preferences.getBoolean("wallpaper", false)
        val address = preferences.getString("address", null)
        val distance = preferences.getString("distance", null)
        val elevation = preferences.getString("elevation", null)
        val coords = preferences.getString("coords", null)
        val what3Words = preferences.getString("what3words", null)
        val useUrl = preferences.getString("use_url", null)
        val savedLaunch = preferences.getBoolean("saved_launch", false)
        val coordinatesView = preferences.getString("default_coordinates_view", null)
        searchState!!.setImperial(preferences.getBoolean("imperial", false))
        searchState!!.setCountryCode(preferences.getString("country_code", null))
        showDefaultIcons(wallpaper)
        if (savedLaunch) {
            resetSearchCard(wallpaper)
            val editor = preferences.edit()
            editor.putString("address", null)
            editor.putString("distance", null)
            editor.putString("elevation", null)
            editor.putString("elevation_text", null)
            editor.putString("coords", null)
            editor.putString("what3words", null)
            editor.putString("zoom", null)
            editor.putString("use_url", null)
            editor.putString("resultdata", null)
            editor.putString("country_code", null)
            editor.putString("name", null)
            editor.apply()
        } else {
            var showFlag = false
            if (address != null) {
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                searchState!!.getTitleView()!!.text = address
                if (coords != null) {
                    val coordsText = arrayOf(coords)
                    if (coordinatesView == "dms") {
                        coordsText[0] = toDms(coords)
                    } else if (coordinatesView == "w3w") {
                        coordsText[0] = "///$what3Words"
                    }
                    searchState!!.getSubtitleView()!!.text = coordsText[0]
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                    showElevation(elevation)
                    if (distance != null) {
                        distanceLevel!!.text = formatDistance(distance)
                    }
                } else if (useUrl != null) {
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                }
                showFlag = searchState!!.getCountryCode() != null
            } else if (coords == null) {
                if (useUrl != null) {
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                }
            } else {
                if (coords != "0") {
                    val coordsText = arrayOf(coords)
                    if (coordinatesView == "dms") {
                        coordsText[0] = toDms(coords)
                    } else if (coordinatesView == "w3w") {
                        coordsText[0] = "///$what3Words"
                    }
                    searchState!!.getSubtitleView()!!.text = coordsText[0]
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                } else {
                    searchState!!.getTitleView()!!.text = preferences.getString("resultdata", null)
                }
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                showFlag = searchState!!.getCountryCode() != null
            }
            if (showFlag) {
                frontImage!!.setColorFilter(Color.TRANSPARENT)
                AppUtils.loadFlagImage(
                    requireActivity(),
                    searchState!!.getCountryCode()!!,
                    frontImage!!,
                    progressDrawable!!
                )
            }
        }
        super.onStop()
    }

    /**
     * Runs after onCreateView and before onResume. When intent_search is set, the stored address
     * is not drawn here, because onResume is about to run that search.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity())
        val editor = preferences.edit()
        val wallpaper = preferences.getBoolean("wallpaper", false)
        val address = preferences.getString("address", null)
        val distance = preferences.getString("distance", null)
        val elevation = preferences.getString("elevation", null)
        val coords = preferences.getString("coords", null)
        val what3Words = preferences.getString("what3words", null)
        val useUrl = preferences.getString("use_url", null)
        val savedLaunch = preferences.getBoolean("saved_launch", false)
        val intentSearch = preferences.getBoolean("intent_search", false)
        val coordinatesView = preferences.getString("default_coordinates_view", null)
        searchState!!.setCountryCode(preferences.getString("country_code", null))
        showDefaultIcons(wallpaper)
        if (savedLaunch) {
            resetSearchCard(wallpaper)
            editor.putString("address", null)
            editor.putString("distance", null)
            editor.putString("elevation", null)
            editor.putString("elevation_text", null)
            editor.putString("coords", null)
            editor.putString("what3words", null)
            editor.putString("zoom", null)
            editor.putString("use_url", null)
            editor.putString("type", null)
            editor.putLong("id", 0)
            editor.putString("resultdata", null)
            editor.putString("country_code", null)
            editor.apply()
        } else {
            var showFlag = false
            // A pending external search skips this branch even though an address is stored, and
            // falls through to the coords checks below.
            if (address != null && !intentSearch) {
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                searchState!!.getTitleView()!!.text = address
                if (coords != null) {
                    val coordsText = if (coordinatesView == "dms") {
                        toDms(coords)
                    } else if (coordinatesView == "w3w") {
                        "///$what3Words"
                    } else {
                        coords
                    }
                    searchState!!.getSubtitleView()!!.text = coordsText
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                    showElevation(elevation)
                    if (distance != null) {
                        distanceLevel!!.text = formatDistance(distance)
                    }
                } else if (useUrl != null) {
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                }
                showFlag = searchState!!.getCountryCode() != null
            } else if (coords == null) {
                if (useUrl != null) {
                    searchState!!.getSubtitleView()!!.text = useUrl
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                    backImage!!.setColorFilter(Color.TRANSPARENT)
                    backImage!!.setImageResource(android.R.drawable.ic_delete)
                    showFlag = searchState!!.getCountryCode() != null
                }
            } else {
                if (coords != "0") {
                    val coordsText = if (coordinatesView == "dms") {
                        toDms(coords)
                    } else if (coordinatesView == "w3w") {
                        "///$what3Words"
                    } else {
                        coords
                    }
                    searchState!!.getSubtitleView()!!.text = coordsText
                    zoomLevel!!.text = preferences.getString("global_zoom", "17")
                } else {
                    searchState!!.getTitleView()!!.text = preferences.getString("resultdata", null)
                }
                backImage!!.setColorFilter(Color.TRANSPARENT)
                backImage!!.setImageResource(android.R.drawable.ic_delete)
                showFlag = searchState!!.getCountryCode() != null
            }
            if (showFlag) {
                frontImage!!.setColorFilter(Color.TRANSPARENT)
                AppUtils.loadFlagImage(
                    requireActivity(),
                    searchState!!.getCountryCode()!!,
                    frontImage!!,
                    progressDrawable!!
                )
            }
        }
    }

    companion object {
        // Static accessors for the fragment's private fields, used by AddressSaver and the other
        // helpers in this package.
        fun getSearchState(fragment: PrimaryFragment): SearchScreenState = fragment.searchState!!
        /**
         * These throw NullPointerException if called before onCreateView has set the view fields,
         * and getSearchState also throws after onDestroyView. Only the progress drawable may be
         * returned as null.
         */
        fun getLoadingView(fragment: PrimaryFragment): RelativeLayout = fragment.cardLayout!!
        fun getZoomView(fragment: PrimaryFragment): TextView = fragment.zoomLevel!!
        fun getElevationView(fragment: PrimaryFragment): TextView = fragment.elevationLevel!!
        fun getDistanceView(fragment: PrimaryFragment): TextView = fragment.distanceLevel!!
        fun getFlagView(fragment: PrimaryFragment): ImageView = fragment.frontImage!!
        fun getPlaceholderResource(fragment: PrimaryFragment): Int = fragment.frontDefaultRes
        fun getProgressDrawable(fragment: PrimaryFragment): CircularProgressDrawable? = fragment.progressDrawable

        /**
         * Finds a speech recognition service that can be bound.
         *
         * @return The flattened component name of the service, or null if none is usable.
         */
        fun findRecognitionService(activity: Activity?): String? {
            // Requires a non-null activity. The services found are tried in the order the package
            // manager lists them.
            val recognitionServices: List<ResolveInfo> =
                activity!!.packageManager.queryIntentServices(
                    Intent(RecognitionService.SERVICE_INTERFACE),
                    0
                )

            for (info in recognitionServices) {
                val serviceInfo = info.serviceInfo

                // The component is flattened and then parsed back, so the returned text is exactly
                // what onSpeechClicked later unflattens.
                val component = ComponentName(
                    serviceInfo.packageName,
                    serviceInfo.name
                ).flattenToString()

                // Check that the service can actually be bound
                val connection: ServiceConnection = NoOpServiceConnection()
                val intent = Intent(RecognitionService.SERVICE_INTERFACE)
                val componentName = ComponentName.unflattenFromString(component) ?: continue
                intent.setComponent(componentName)
                try {
                    // A bind that succeeds proves the service can be used; it is unbound at once
                    // and the first such service wins. A false result or a SecurityException moves
                    // on to the next service.
                    if (activity.bindService(
                            intent,
                            connection,
                            Context.BIND_AUTO_CREATE
                        )
                    ) {
                        activity.unbindService(connection)
                        return component
                    }
                } catch (e: SecurityException) {
                    // Pas de permission BIND → considérer comme non permis
                    e.printStackTrace()
                }
            }
            // Reached when no service could be bound, including when none is installed.
            return null
        }
    }

    /**
     * Receives the results of GeocodeAddressIntentService. An instance is stored in the
     * search state and passed to the service as an extra in the Intent.
     *
     * @see ResultReceiver
     */
    inner class AddressResultReceiver
        : ResultReceiver(null) {
        // Preferences used to read and store the search results
        val preferences: SharedPreferences

        // Must be constructed while the fragment is attached, because activity!! throws otherwise;
        // onCreateView creates the receiver.
        init {
            preferences = PreferenceManager
                .getDefaultSharedPreferences(activity!!)
        }

        /**
         * Receives data sent from GeocodeAddressIntentService and updates the views displayed in the main
         * layout accordingly.
         *
         * @param resultCode A result code passed from the service.
         * @param resultData The data sent from the service, either an address or error message.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // With a null handler, onReceiveResult runs on the thread that delivers the result, so
            // every view change here is moved onto Main coroutines.
            CoroutineScope(Dispatchers.Main).launch {
                resetIconAction(this@PrimaryFragment)
            }
            val editor = preferences.edit()
            // Read once per result and passed on to AddressSaver: the coordinate view, the
            // three-word language (default "en") and the zoom.
            val coordinateFormat = preferences.getString("default_coordinates_view", null)
            val w3wLang = preferences.getString("default_w3w_language", "en")
            val zoomDefault = preferences.getString("global_zoom", null)
            val nameValue = preferences.getString("name", null)

            // Display the address or an error message sent from the intent service.
            if (resultCode == 0) {
                // A result code of 0 carries an Address under RESULT_ADDRESS; any other code goes
                // to AddressReset with the whole bundle.
                val address =
                    resultData.getParcelable<Address?>("net.dalsaro.intellox.RESULT_ADDRESS")

                // Store the name of the location.
                if (address!!.getFeatureName() != null) {
                    // The name is only built when none is stored, so typed or spoken text wins. It
                    // grows from the feature name: "10", "Main Street" and "Old Town" give "10,
                    // Main Street, Old Town", and a missing street gives "10, Old Town".
                    if (nameValue == null) {
                        editor.putString("name", address.getFeatureName())
                        if (address.thoroughfare != null) {
                            editor.putString(
                                "name",
                                address.getFeatureName() + ", " + address.thoroughfare
                            )
                            if (address.subLocality != null) {
                                editor.putString(
                                    "name",
                                    address.getFeatureName() + ", " + address.thoroughfare + ", " + address.subLocality
                                )
                            }
                        } else if (address.subLocality != null) {
                            editor.putString(
                                "name",
                                address.getFeatureName() + ", " + address.subLocality
                            )
                        }
                        editor.apply()
                    }
                }
                // These feed the latitude/longitude branch of onCardClicked. They are set on the
                // main thread, and a result that arrives after the view has gone is dropped.
                CoroutineScope(Dispatchers.Main).launch {
                    if (searchState == null) return@launch
                    searchState!!.searchLatitude = address.getLatitude()
                    searchState!!.searchLongitude = address.getLongitude()
                    AddressSaver(
                        this@PrimaryFragment,
                        address,
                        this@AddressResultReceiver,
                        editor,
                        coordinateFormat,
                        zoomDefault,
                        w3wLang
                    )()
                }
            } else {
                // A failure result is handed to AddressReset only while the view still exists.
                CoroutineScope(Dispatchers.Main).launch {
                    if (searchState != null) AddressReset(
                        this@PrimaryFragment,
                        resultData,
                        editor
                    )()
                }
            }
        }
    }
}
