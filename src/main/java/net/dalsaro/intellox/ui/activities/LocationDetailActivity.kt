/*
 * Shows one saved location, either a favourite ("fav") or a history entry ("his"), on a
 * collapsing-toolbar screen of detail cards, colored from the user's faction or the dynamic
 * palette. onCreate reads the id and type from the intent, loads the row as a list of strings from
 * LocationDatabase, applies theme and window settings, and registers an enter-transition listener.
 * onResume reloads the row, using the id and type that onCreate saved to preferences, and fills
 * coordinates, address, weather, what3words, distance and elevation. The card bindings and menu
 * buttons are wired once, in the listener's onTransitionEnd, which runs when the transition ends
 * or through wireWithoutTransition once both the menu and the address exist. Camera, gallery,
 * export and permission results return through three ActivityResultLaunchers and
 * onRequestPermissionsResult, and slow lookups run on coroutines that post their view updates back
 * to Main.
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.app.ActivityManager
import android.content.ContextWrapper
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.AnimationDrawable
import android.location.Address
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.transition.Transition
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.preference.PreferenceManager
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.github.hariprasanths.bounceview.BounceView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.firebase.analytics.FirebaseAnalytics
import app.kml.LocationDatabase
import app.kml.LocationState as DialogHolder
import app.kml.KmlExporter.exportSingleLocation as exportKml
import app.theme.ThemeLists as FactionColors
import app.theme.UiStyler.styleNavCards as applyWallpaper
import app.theme.WeatherUpdater.updateWeather as loadWeather
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import app.peek.LocationCardBinder as DetailCards
import app.peek.LocationCardMenu as LocationMenu
import app.peek.LocationDialogs.showShareLocationDialog as showShareDialog
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.views.LocationShot
import org.json.JSONException
import app.backup.SpeedUnits as UnitConverter
import app.backup.AppUtils as Utils
import app.backup.DialogUtils.setDialogWidth as adjustDialogWidth
import app.backup.fetchElevation
import java.io.File
import java.io.IOException
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Displays details about a single location.
 */
class LocationDetailActivity : AppCompatActivity() {
    /**
     * Main-dispatched scope owned by this screen and cancelled in onDestroy, so only jobs launched
     * through it stop with the activity; the many CoroutineScope(...) objects created inline
     * elsewhere in this class are separate scopes and are not cancelled there.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * One-slot array so the long distance label can be shared by reference with
     * DetailCards.bindNavCard and rewritten later. onResume clears it to null, calculateDistance
     * fills it, a fallback text replaces a null, and appendElevation extends it, for example
     * "<distance> 2 km - <elevation> 120 m".
     */
    val distanceLabels = arrayOfNulls<String>(1)
    /**
     * Short companion of distanceLabels holding only the value, such as "2 km" or "850 m", which
     * onResume puts into the distance_level view; it is set to "" when no distance could be
     * calculated.
     */
    private val distanceValues = arrayOfNulls<String>(1)
    /**
     * Row of the current location as strings. Index meanings differ by type: the code reads index
     * 0 as the title, index 1 as either "lat,lng" text or an Intel link, and index 2 as the
     * zoom-level text; favourites keep elevation at 4 and what3words at 5, history entries at 3
     * and 4. onResume replaces it and onDestroy nulls it.
     */
    private var locationData: ArrayList<String>? = null
    /**
     * Read-only public access to the current row; it reflects each replacement of locationData,
     * including null after onDestroy.
     */
    val locarrlist get() = locationData
    /**
     * Set only in onResume. wireWithoutTransition waits until it is non-null, because the card
     * wiring passes it with a non-null assertion to bindNavCard.
     */
    private var address: String? = null
    private var notes: String? = null
    /**
     * Row id from the intent extra "id", defaulting to 0 when the extra is missing; onResume later
     * reads the same id back from preferences.
     */
    private var locationId: Long = 0
    /**
     * Intent extra "type": "fav", "his" or null. It picks the database getter in onCreate, decides
     * which cards are hidden, and names the screenshot file together with locationIdInt.
     */
    private var locationType: String? = null
    /**
     * Color string handed to every card and LocationShot call; either the faction's entry from the
     * transparent color list or the dynamic accent with its alpha rewritten.
     */
    private var accentColor: String? = null
    private var vibrator: Vibrator? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    /**
     * Preference "nightMode"; it selects the dark or light MaterialDialog theme and icons and is
     * passed to the cards.
     */
    private var nightMode = false
    /**
     * Assigned in onCreateOptionsMenu. The transition-end wiring dereferences it with !!, which is
     * why wireWithoutTransition requires it to be non-null first.
     */
    private var menu: Menu? = null
    /**
     * Parsed from index 8 only for favourites; history entries keep 0. updatedTime is given the
     * same value, and both are passed to the label card and the card menu.
     */
    private var createdTime: Long = 0
    private var updatedTime: Long = 0
    /**
     * Index 2 of the row, the same value onResume shows in the zoom-level view; it is passed to
     * the card menu under this name.
     */
    private var coordinates: String? = null
    /**
     * locationId narrowed to Int; it is used in the screenshot file name, the database setters and
     * the card bindings. Ids beyond the Int range would wrap.
     */
    private var locationIdInt = 0
    /**
     * Coordinate text in the user's chosen format (DMS string, what3words words, or raw index 1);
     * the IO jobs also overwrite it, and bindNavCard receives its current value, or "" when null.
     */
    private var locationString: String? = null
    /**
     * Checked once in onCreate; a permission granted later on this screen does not update it.
     */
    private var hasLocationPermission = false
    /**
     * Stays null when the "analytics" preference is off, and until the IO job in onCreate has
     * assigned it, so every user treats it as nullable.
     */
    var analytics: FirebaseAnalytics? = null
    /**
     * Drawable id from the "flagImageInt" preference, default R.drawable.ingress. It is the
     * palette source when no screenshot file exists and is passed to every image and card helper.
     */
    private var flagImageRes = 0
    /**
     * Set to "folder" by the export dialog's OK button; the request code 2 branch of
     * onRequestPermissionsResult only opens the document picker while it holds exactly that value.
     */
    private var folderName: String? = null
    /**
     * These eight card layouts are looked up in onCreate, bound in onTransitionEnd and exposed to
     * helpers through the companion accessors.
     */
    private var labelCardLayout: RelativeLayout? = null
    private var favCardLayout: RelativeLayout? = null
    private var notesCardLayout: RelativeLayout? = null
    private var editCardLayout: RelativeLayout? = null
    private var remCardLayout: RelativeLayout? = null
    private var navCardLayout: RelativeLayout? = null
    private var mapCardLayout: RelativeLayout? = null
    private var streetCardLayout: RelativeLayout? = null
    /**
     * Document-creation launcher for the KML export; its result goes to onExportResult.
     */
    private var createDocumentLauncher: ActivityResultLauncher<Intent>? = null
    private var galleryLauncher: ActivityResultLauncher<Intent>? = null
    private var cameraLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Horizontal progress bar, tinted in onCreate and handed to the weather loader in onResume.
     */
    private var progressBar: MaterialProgressBar? = null
    /**
     * Preference "dynamic_color_palette"; every use also requires API 31 (S) or newer, so on older
     * devices the faction colors apply even when it is true.
     */
    private var dynamicColor = false
    /**
     * Set only when the animated background is applied; onResume starts it and onPause stops it,
     * and both skip when it is null.
     */
    private var animationDrawable: AnimationDrawable? = null
    /**
     * Value from repo.getCountryCode, or later set by countryCodeCoroutine through the receiver.
     * While null, onResume starts the geocode service; when non-empty, onResume loads the flag
     * image for it.
     */
    var addressText: String? = null
    /**
     * Shared holder fetched in onCreate. Its dialog is passed to LocationShot and the cards, its
     * receiver keeps the AddressResultReceiver created in the Intel-link branch of onResume, and
     * onDestroy clears it.
     */
    private var dialogHolder: DialogHolder? = null
    /**
     * Kept so wireWithoutTransition can call onTransitionEnd directly when no enter transition
     * will end.
     */
    private var enterListener: Transition.TransitionListener? = null
    /**
     * Guard that makes the card wiring run once, although onTransitionEnd can be reached from the
     * real transition, from onCreateOptionsMenu and from every onResume.
     */
    private var detailsWired = false

    /**
     * The status bar color is read on an IO job and applied on Main, while super.onBackPressed
     * runs at once without waiting for it. The job belongs to coroutineScope, so it is cancelled
     * if onDestroy comes first.
     */
    public override fun onBackPressed() {
        coroutineScope.launch(Dispatchers.IO) {
            val color = ContextCompat.getColor(applicationContext, R.color.colorBackground)
            val db = LocationDatabase.getInstance(this@LocationDetailActivity)
            launch(Dispatchers.Main) {
                // Window attributes may only be changed on the main thread, hence the nested
                // launch on Dispatchers.Main.
                window.statusBarColor = color
            }
        }
        super.onBackPressed()
    }

    /**
     * The order of steps matters: the theme is set before setContentView, the launchers are
     * registered before the activity starts, and the transition listener is added before vibrator
     * is assigned, which works because the listener only runs after onCreate has finished.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        /*
         * =======================================================================
         * SET UP: Permissions, Preferences, Detail Layout
         * =======================================================================
         */

        super.onCreate(savedInstanceState)

        // Fetched first because the transition listener, LocationShot.setupCards and the image
        // results all use its dialog.
        dialogHolder = DialogHolder.companion.instance

        // =================
        // PERMISSIONS
        // =================

        // Determine whether user has granted us full location access.
        hasLocationPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        // =================
        // PREFERENCES
        // =================

        // Get the shared preferences editor.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // One editor serves the whole method: the "new_screenshot" flag on recreation and the id,
        // type and what3words reset near the end, each written with apply.
        val preferencesEditor = preferences.edit()

        // Get the user's analytics preference.
        val analyticsEnabled = preferences.getBoolean("analytics", false)

        // Get preference for the user's faction, from the shared preferences which
        // were applied on the Preferences screen.
        val preferenceFaction = preferences.getString("ingress_faction", "1")

        // Get the night mode preference.
        nightMode = preferences.getBoolean("nightMode", false)

        // Get the Ingress logo from the shared preferences.
        flagImageRes = preferences.getInt("flagImageInt", R.drawable.ingress)

        // Get preference for dynamic color palette, from the shared preferences
        // which were applied on the Preferences screen.
        dynamicColor = preferences.getBoolean("dynamic_color_palette", false)

        // Get theme resource for the user's faction.
        val factionTheme = FactionColors().getDetailsStyles()
        // Dynamic color wins only on API 31 (S) or newer; otherwise the faction preference,
        // default "1", is parsed to an Int and used as an index, so "1" selects factionTheme[1]. A
        // non-numeric value makes toInt throw NumberFormatException, and the same parse is
        // repeated for every faction list below.
        val selectedFactionTheme = if (dynamicColor &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            R.style.DetailsTheme_DYNAMIC
        } else factionTheme[preferenceFaction!!.toInt()]

        // Set detail layout and theme.
        setTheme(selectedFactionTheme)

        // Register activity results.
        createDocumentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            onExportResult(result)
        }
        // All three launchers are registered inside onCreate; the Activity Result API throws
        // IllegalStateException if registerForActivityResult is called once the activity has
        // reached STARTED, so this cannot move into a click handler.
        galleryLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            onGalleryImageResult(result)
        }
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            onCameraImageResult(result)
        }

        // Follow the system night mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        // Get preference for use of translucent wallpaper, from the shared
        // preferences which were applied on the Preferences screen.
        val windowTranslucency = preferences.getBoolean("wallpaper", false)

        // setTheme ran just before this call, so the chosen style applies to the inflated layout;
        // every findViewById below depends on this layout.
        setContentView(R.layout.location_details)

        // List of translucent hex color strings, indexed by the faction number like the themes.
        val factionPeek = FactionColors().getTransparentHexColors()
        accentColor =
            if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The accent is formatted as eight ARGB hex digits; masking with 0xFFFFFFFF turns
                // the Int's sign bit into an ordinary digit, so 0xFF6750A4 becomes "#FF6750A4"
                // instead of a negative number.
                accentColor = String.format(
                    "#%08X",
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.colorAccent_peek_DYNAMIC
                    )
                        .toLong() and 0xFFFFFFFFL
                )
                // The if-expression's last value is what accentColor finally holds. Replacing
                // "#FF" lowers an opaque alpha to 0x44, so "#FF6750A4" becomes "#446750A4"; a
                // color whose alpha is not FF stays unchanged.
                accentColor!!.replace("#FF", "#44")
            } else {
                factionPeek[preferenceFaction!!.toInt()]
            }

        // The ARGB list colors the bar and its indeterminate animation, while the second list
        // colors the track behind it, both indexed by faction.
        val factionBaseProgress = FactionColors().getArgbColors()
        val factionProgressInt = factionBaseProgress[preferenceFaction!!.toInt()]
        val factionBackgroundProgress = FactionColors().getIngressColors()
        val factionProgressBackgroundInt = factionBackgroundProgress[preferenceFaction.toInt()]
        progressBar = findViewById(R.id.progressBar)
        // The indeterminate drawable is replaced before tinting, so the color filters below apply
        // to this new drawable.
        progressBar!!.indeterminateDrawable = IndeterminateHorizontalProgressDrawable(this)
        if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // SRC_IN paints the filter color into the drawable's own pixels and keeps their alpha,
            // so the animation shape stays while its color changes.
            progressBar!!.indeterminateDrawable.colorFilter =
                BlendModeColorFilter(
                    getColor(R.color.colorPrimary_DYNAMIC),
                    BlendMode.SRC_IN
                )
            progressBar!!.progressTintList =
                ColorStateList.valueOf(getColor(R.color.colorPrimary_DYNAMIC))
            progressBar!!.progressBackgroundTintList =
                ColorStateList.valueOf(getColor(R.color.colorAccent_DYNAMIC))
        } else {
            // BlendModeColorFilter exists from API 29 (Q); older devices use the PorterDuff form
            // of setColorFilter with the same SRC_IN effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                progressBar!!.indeterminateDrawable.colorFilter =
                    BlendModeColorFilter(
                        factionProgressInt,
                        BlendMode.SRC_IN
                    )
            } else {
                progressBar!!.indeterminateDrawable
                    .setColorFilter(factionProgressInt, PorterDuff.Mode.SRC_IN)
            }
            progressBar!!.progressTintList = ColorStateList.valueOf(factionProgressInt)
            progressBar!!.progressBackgroundTintList =
                ColorStateList.valueOf(factionProgressBackgroundInt)
        }

        // Preference "streetview_indoor"; it is captured here and passed to the card menus and the
        // street card.
        val showIndoorMap = preferences.getBoolean("streetview_indoor", false)

        // Set up analytics when the user allows it.
        CoroutineScope(Dispatchers.IO).launch {
            // This runs in a separate IO scope, so analytics may still be null when the first card
            // or menu uses it.
            if (analyticsEnabled) {
                analytics = FirebaseAnalytics.getInstance(this@LocationDetailActivity)
            }
        }

        collapsingToolbar = findViewById(R.id.collapsing_toolbar)

        val extra = intent.extras
        // The extras are asserted non-null, so starting this screen without any extras throws; a
        // missing "id" falls back to 0.
        locationId = extra!!.getLong("id", 0L)
        locationType = extra.getString("type")

        // The database instance is asserted non-null; it is captured by the elevation jobs, the
        // menu buttons and the card bindings.
        val repo = LocationDatabase.getInstance(this@LocationDetailActivity)!!

        // Favourites read their creation time from index 8 as a Long; a non-numeric value there
        // throws NumberFormatException.
        if (locationType == "fav") {
            locationData = repo.getFavouriteDetails(locationId)
            createdTime = locationData!![8].toLong()
            updatedTime = createdTime

            // An empty index 4 means no stored elevation for this favourite, so the position is
            // parsed from index 1 and an elevation fetch starts in the background.
            if (locationData!![4] == "") {
                // find() searches anywhere in index 1, so either link host found inside the text
                // selects the link-parsing path.
                val intelPattern = Pattern.compile("https://intel.ingress.com/intel")
                val intelMatcher = intelPattern.matcher(locationData!![1])

                val ingressPattern = Pattern.compile("https://ingress.com/intel")
                val ingressMatcher = ingressPattern.matcher(locationData!![1])

                var latitude = 0.0
                var longitude = 0.0

                if(intelMatcher.find() || ingressMatcher.find()) {
                    val positionPattern = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                    val positionMatcher = positionPattern.matcher(locationData!![1])
                    if (positionMatcher.find()) {
                        val coordinates = positionMatcher.group(0)
                        val datas = coordinates?.substring(4)?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        latitude = datas!![0].toDouble()
                        longitude = datas[1].toDouble()
                        println("DEBUGTab - updating elevation (fav)")
                        // The elevation is fetched on IO, stored for this favourite, then shown on
                        // Main as "<value> m"; this path always shows metres, unlike the
                        // stored-value path in onResume.
                        CoroutineScope(Dispatchers.IO).launch {
                            val elevation = fetchElevation(this@LocationDetailActivity, latitude, longitude)
                            repo.setElevation("fav", locationId.toInt(), elevation)
                            println("DEBUGTab - updating layout for elevation (fav)")
                            CoroutineScope(Dispatchers.Main).launch {
                                findViewById<TextView>(R.id.elevation_level).text = "$elevation m"
                            }
                        }
                    }
                } else { // Get latitude and longitude from the location object.
                    // Plain "lat,lng" text: "45.1,7.6" splits into two numbers, and dropLastWhile
                    // removes trailing empty parts, so "45.1,7.6," still yields two.
                    val datas = locationData!![1].split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    latitude = datas[0].toDouble()
                    longitude = datas[1].toDouble()
                    println("DEBUGTab - updating elevation (fav)")
                    CoroutineScope(Dispatchers.IO).launch {
                        val elevation = fetchElevation(this@LocationDetailActivity, latitude, longitude)
                        repo.setElevation("fav", locationId.toInt(), elevation)
                        println("DEBUGTab - updating layout for elevation (fav)")
                        CoroutineScope(Dispatchers.Main).launch {
                            findViewById<TextView>(R.id.elevation_level).text = "$elevation m"
                        }
                    }
                }
            }
        } else {
            // History rows come from getLocationDetails and, unlike favourites, leave createdTime
            // and updatedTime at 0.
            locationData = repo.getLocationDetails(locationId)

            // Same parsing and background fetch as for favourites, except that a history entry
            // keeps its elevation at index 3 and stores it under "his".
            if (locationData!![3] == "") {
                val intelPattern = Pattern.compile("https://intel.ingress.com/intel")
                val intelMatcher = intelPattern.matcher(locationData!![1])

                val ingressPattern = Pattern.compile("https://ingress.com/intel")
                val ingressMatcher = ingressPattern.matcher(locationData!![1])

                var latitude = 0.0
                var longitude = 0.0

                if(intelMatcher.find() || ingressMatcher.find()) {
                    val positionPattern = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                    val positionMatcher = positionPattern.matcher(locationData!![1])
                    if (positionMatcher.find()) {
                        val coordinates = positionMatcher.group(0)
                        val datas = coordinates?.substring(4)?.split(",".toRegex())
                            ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                        latitude = datas!![0].toDouble()
                        longitude = datas[1].toDouble()
                        println("DEBUGTab - updating elevation (his)")
                        CoroutineScope(Dispatchers.IO).launch {
                            val elevation = fetchElevation(this@LocationDetailActivity, latitude, longitude)
                            repo.setElevation("his", locationId.toInt(), elevation)
                            println("DEBUGTab - updating layout for elevation (his)")
                            CoroutineScope(Dispatchers.Main).launch {
                                findViewById<TextView>(R.id.elevation_level).text = "$elevation m"
                            }
                        }
                    }
                } else { // Get latitude and longitude from the location object.
                    val datas = locationData!![1].split(",".toRegex())
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    latitude = datas[0].toDouble()
                    longitude = datas[1].toDouble()
                    println("DEBUGTab - updating elevation (his)")
                    CoroutineScope(Dispatchers.IO).launch {
                        val elevation = fetchElevation(this@LocationDetailActivity, latitude, longitude)
                        repo.setElevation("his", locationId.toInt(), elevation)
                        println("DEBUGTab - updating layout for elevation (his)")
                        CoroutineScope(Dispatchers.Main).launch {
                            findViewById<TextView>(R.id.elevation_level).text = "$elevation m"
                        }
                    }
                }
            }
        }
        // Taken after either branch, so it reads index 2 of whichever row was loaded.
        coordinates = locationData!![2]

        // With a null type no country code is read and addressText stays null, which makes
        // onResume start the geocode service.
        addressText = locationType?.let { repo.getCountryCode(locationId.toInt(), it) }
        locationIdInt = locationId.toInt()

        // These are looked up once here; onTransitionEnd binds them and the companion accessors
        // hand them to helpers.
        labelCardLayout = findViewById(R.id.label_card_layout)
        favCardLayout = findViewById(R.id.fav_card_layout)
        notesCardLayout = findViewById(R.id.notes_card_layout)
        editCardLayout = findViewById(R.id.edit_card_layout)
        remCardLayout = findViewById(R.id.rem_card_layout)
        navCardLayout = findViewById(R.id.nav_card_layout)
        mapCardLayout = findViewById(R.id.map_card_layout)
        streetCardLayout = findViewById(R.id.street_card_layout)

        val labelCard: CardView = findViewById(R.id.label_card)
        val favCard: CardView = findViewById(R.id.fav_card)
        val notesCard: CardView = findViewById(R.id.notes_card)

        // Cards follow the type: without a type the label, favourite and notes cards are hidden; a
        // favourite hides the favourite card; a history entry hides the label and notes cards.
        if(locationType == null) {
            labelCard.visibility = View.GONE
            favCard.visibility = View.GONE
            notesCard.visibility = View.GONE
        } else if(locationType == "fav") {
            favCard.visibility = View.GONE
        } else if(locationType == "his") {
            labelCard.visibility = View.GONE
            notesCard.visibility = View.GONE
        }

        /*
         * =======================================================================
         * Layout activity transitions
         * =======================================================================
         */

        if (savedInstanceState != null) {
            // On recreation, onCreate skips LocationShot.setupCards, so this flag makes onResume
            // load the screenshot cards instead.
            preferencesEditor.putBoolean("new_screenshot", true)
            preferencesEditor.apply() // apply performs IO on a background thread
        }
        run {
            // The enter transition waits until the first pre-draw pass, when the layout is
            // measured; the listener then calls resumePostponedTransition and returns true so
            // drawing continues.
            postponeEnterTransition()
            val decorView = window.decorView
            decorView.viewTreeObserver.addOnPreDrawListener {
                resumePostponedTransition()
                true
            }
            // The collapsing toolbar scrolls away with the content but stops at its collapsed
            // height instead of leaving the screen.
            val collapsingToolbarParams = collapsingToolbar!!.layoutParams as AppBarLayout.LayoutParams
            collapsingToolbarParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

            val window = window
            // Both shared-element transitions last 300 ms, and the return transition also
            // decelerates.
            window.sharedElementEnterTransition.duration = 300
            window.sharedElementReturnTransition.setDuration(300).interpolator = DecelerateInterpolator()

            // Remove screen faction colors to prepare for layout transitions.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // statusBarColor only takes effect while the window draws the system bar backgrounds
            // and the translucent status flag is cleared, so both flags change before any color is
            // set.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // Determine color scheme for the status bar of the user's faction.
            val factionStatusBar = FactionColors().getPrimaryDarkColorIds()
            // The list holds color resource ids, not colors, so every use resolves it with
            // ContextCompat.getColor.
            val statusBarColor = factionStatusBar[preferenceFaction.toInt()]
            val statusBarColorPeek =
                if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    R.color.colorPrimaryDark_DYNAMIC
                } else {
                    statusBarColor
                }

            // Set layout transition listeners to provide faction-specific
            // detail layout, color scheme, and animation effects.
            val detailsListener = object : Transition.TransitionListener {
                // While the transition plays, the title is blanked and the status bar takes the
                // faction or dynamic dark color; onTransitionEnd then sets the bar transparent and
                // restores a title.
                override fun onTransitionStart(p0: Transition) {
                    collapsingToolbar!!.title = ""
                    window.statusBarColor = ContextCompat.getColor(this@LocationDetailActivity,
                        statusBarColorPeek)
                }

                // Most of the screen is finished here, after onCreate and onResume have run.
                // Because of that, vibrator (assigned later in onCreate), menu (from
                // onCreateOptionsMenu) and address (from onResume) are expected to be set. This
                // listener runs once; without an enter transition wireWithoutTransition runs it.
                override fun onTransitionEnd(p0: Transition) {
                    if (detailsWired) return
                    detailsWired = true
                    CoroutineScope(Dispatchers.Main).launch {
                        println("DEBUGTab - transition ended")
                    }
                    // Reset status bar color.
                    window.statusBarColor = Color.TRANSPARENT

                    // Removes any hardware or software layer from the decor view now that the
                    // animation is finished.
                    decorView.setLayerType(View.LAYER_TYPE_NONE, null)

                    // One-slot holders that the IO jobs below write into, since a lambda cannot
                    // reassign a captured local val.
                    val colors = intArrayOf(0)
                    val bitmaps = arrayOfNulls<Bitmap>(1)

                    // Pre-load map screenshots to optimize layout transition.
                    val cw = ContextWrapper(this@LocationDetailActivity)
                    val directory = cw.getDir("imageDir", MODE_PRIVATE)
                    // The screenshot file is the type followed by the id, for example "fav12.png",
                    // inside the app-private directory returned by getDir("imageDir").
                    val myPath = directory.absolutePath + "/" + locationType + locationIdInt + ".png"
                    val screenShotFile = File(directory.absolutePath + "/" + locationType +
                            locationIdInt + ".png")
                    val swatches = arrayOfNulls<Palette.Swatch>(1)
                    // A palette is only computed without the wallpaper: from the screenshot when
                    // its file exists, otherwise from the flag drawable. A missing dominant swatch
                    // or an undecodable file leaves colors[0] at 0.
                    if (screenShotFile.exists() && !windowTranslucency) {
                        coroutineScope.launch(Dispatchers.IO) {
                            println("DEBUGTab - in image if and colorisProvider")
                            bitmaps[0] = BitmapFactory.decodeFile(myPath)
                            if (bitmaps[0] != null) {
                                swatches[0] = Palette.from(bitmaps[0]!!).generate().dominantSwatch
                                colors[0] = swatches[0]?.rgb ?: 0
                            }
                        }
                    } else if (!windowTranslucency) {
                        coroutineScope.launch(Dispatchers.IO) {
                            println("DEBUGTab - in image else and colorisProvider")
                            bitmaps[0] = BitmapFactory.decodeResource(resources, flagImageRes)
                            if (bitmaps[0] != null) {
                                swatches[0] = Palette.from(bitmaps[0]!!).generate().dominantSwatch
                                colors[0] = swatches[0]?.rgb ?: 0
                            }
                        }
                    }

                    // Reveal the location details to the user and apply faction-specific
                    // details for the color scheme.
                    val locationDetailsLayout = findViewById<LinearLayout>(R.id.location_details_layout)
                    // The details layout becomes visible only here, once the transition is over or
                    // wireWithoutTransition has run.
                    locationDetailsLayout.visibility = View.VISIBLE

                    // The share, image and export items are shown only after the wiring, so they
                    // cannot be used while the transition is still running.
                    menu!!.findItem(R.id.menu_share).isVisible = true
                    menu!!.findItem(R.id.menu_image).isVisible = true
                    menu!!.findItem(R.id.menu_export).isVisible = true

                    if (supportActionBar != null) {
                        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                    }
                    // Trimming with it <= ' ' also strips control characters, so a title of only
                    // spaces or tabs shows no_adr_found.
                    if (!locationData!![0].isEmpty() && !locationData!![0].trim { it <= ' ' }.isEmpty()) {
                        collapsingToolbar!!.title = locationData!![0]
                    } else {
                        collapsingToolbar!!.title = getString(R.string.no_adr_found)
                    }
                    // Preference "animated_background" defaults to true, unlike most of the flags
                    // read here.
                    val animatedBackground = preferences.getBoolean("animated_background", true)
                    val pLayout = findViewById<LinearLayout>(R.id.ll_bg)
                    val factionSplashBackground = FactionColors().getFlowDrawables()
                    val mobileSplashBackground = factionSplashBackground[preferenceFaction.toInt()]
                    val mobileSplashBackgroundPeek =
                        if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            R.drawable.flow_dynamic
                        } else {
                            mobileSplashBackground
                        }

                    // Determine the toolbar background of the user's faction.
                    val factionThemes = FactionColors().getFlowingDrawables()
                    val factionTheme = factionThemes[preferenceFaction.toInt()]
                    val factionThemePeek =
                        if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            R.drawable.flowing_dynamic
                        } else {
                            factionTheme
                        }

                    // Set the background of the collapsing toolbar.
                    collapsingToolbar!!.background = ContextCompat.getDrawable(
                        applicationContext,
                        factionThemePeek
                    )
                    // The same drawable serves as background and content scrim, so the toolbar
                    // looks the same expanded and collapsed.
                    collapsingToolbar!!.setContentScrim(
                        ContextCompat.getDrawable(
                            applicationContext,
                            factionThemePeek
                        )
                    )

                    // Determine the primary color of the user's faction.
                    val factionPrimaryColors = FactionColors().getPrimaryColorIds()
                    val factionPrimaryColor = factionPrimaryColors[preferenceFaction.toInt()]
                    val factionPrimaryColorPeek =
                        if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            R.color.colorPrimary_DYNAMIC
                        } else {
                            factionPrimaryColor
                        }

                    // Obtain a bitmap of the Intellox launch icon for the task manager.
                    val intelloxIcon = BitmapFactory
                        .decodeResource(resources, R.mipmap.intellox)
                    // The recents entry gets the launcher icon and the primary color; the null
                    // label leaves the title to the system.
                    val taskDescription = ActivityManager.TaskDescription(
                        null, intelloxIcon,
                        ContextCompat.getColor(
                            applicationContext, factionPrimaryColorPeek)
                    )

                    // Determine color scheme for the status bar of the user's faction.
                    collapsingToolbar!!.setStatusBarScrimColor(ContextCompat.getColor(
                        applicationContext, statusBarColorPeek))

                    // Animate the app faction background when wallpaper is not enabled and
                    // animated background is enabled.
                    if (!windowTranslucency && animatedBackground) {
                        // The background of pLayout is then cast to AnimationDrawable, so this
                        // branch relies on Utils.animateBackground leaving one there; the saved
                        // drawable is what onResume starts and onPause stops.
                        Utils.animateBackground(this@LocationDetailActivity, mobileSplashBackgroundPeek,
                            pLayout, null, null, 2000, "ll")
                        animationDrawable = pLayout.background as AnimationDrawable
                    } else if (!animatedBackground && windowTranslucency) {
                        pLayout.setBackgroundResource(0)
                    }

                    setTaskDescription(taskDescription)

                    val menuButton = findViewById<ImageButton>(R.id.menu_button)
                    val locationMenu = LocationMenu(this@LocationDetailActivity)
                    menuButton.setOnClickListener {
                        // Each card's menu button calls showMenu with its own mode name: map,
                        // streetview, notes, label or edit. The listeners capture the row and repo
                        // as they are at this moment.
                        showMenu(locationMenu, menuButton, "map", repo, showIndoorMap, locationData!!, it)
                    }

                    val streetMenuButton = findViewById<ImageButton>(R.id.street_menu_button)
                    streetMenuButton.setOnClickListener {
                        showMenu(locationMenu, streetMenuButton, "streetview", repo, showIndoorMap,
                            locationData, it)
                    }

                    val notesMenuButton = findViewById<ImageButton>(R.id.notes_menu_button)
                    notesMenuButton.setOnClickListener {
                        showMenu(locationMenu, notesMenuButton, "notes", repo, showIndoorMap,
                            locationData, it)
                    }

                    val labelMenuButton = findViewById<ImageButton>(R.id.label_menu_button)
                    labelMenuButton.setOnClickListener {
                        showMenu(locationMenu, labelMenuButton, "label", repo, showIndoorMap,
                            locationData, it)
                    }

                    val editMenuButton = findViewById<ImageButton>(R.id.edit_menu_button)
                    editMenuButton.setOnClickListener {
                        showMenu(locationMenu, editMenuButton, "edit", repo, showIndoorMap,
                            locationData, it)
                    }

                    // Set up the detail cards.
                    val detailCards = DetailCards(
                        this@LocationDetailActivity
                    )
                    // Only favourites get a bound label card, matching the visibility rules set
                    // earlier in onCreate.
                    if (locationType != null && locationType == "fav") {
                        detailCards.bindLabelCard(detailCards, labelCardLayout!!, accentColor, vibrator!!,
                            locationId.toInt(), locationType, nightMode, locationIdInt, repo,
                            analytics, updatedTime)
                    }
                    // The remaining cards are bound for every type. vibrator is assigned later in
                    // onCreate, but this code only runs after onCreate has finished, so it is set
                    // by then.
                    detailCards.bindFavCard(detailCards, favCardLayout!!, accentColor, vibrator!!,
                        locationType, locationIdInt,
                        repo.getLocationName(locationType!!, locationId.toInt()), analytics)
                    detailCards.bindNotesCard(detailCards, notesCardLayout!!, accentColor, vibrator!!,
                        nightMode, repo, locationIdInt, analytics)
                    detailCards.bindEditCard(detailCards, editCardLayout!!, collapsingToolbar!!,
                        accentColor, vibrator!!, nightMode, repo, locationType!!, locationIdInt,
                        analytics)
                    detailCards.bindRemoveImageCard(detailCards, remCardLayout!!, accentColor, vibrator!!,
                        nightMode, locationType!!, locationIdInt, analytics, flagImageRes,
                        dialogHolder!!.dialog)
                    // address comes from onResume; when this runs through wireWithoutTransition,
                    // that method has already checked it is non-null.
                    detailCards.bindNavCard(detailCards, navCardLayout!!, accentColor, vibrator!!,
                        locationData!!, address!!, distanceLabels, locationString ?: "",
                        analytics, addressText, flagImageRes)
                    detailCards.bindMapCard(detailCards, mapCardLayout!!, accentColor, vibrator!!,
                        locationData!!, address, flagImageRes, hasLocationPermission)
                    detailCards.bindStreetCard(detailCards, streetCardLayout!!, accentColor,
                        vibrator!!, locationData!!, address, flagImageRes, nightMode, analytics,
                        hasLocationPermission, showIndoorMap)
                }

                // The remaining callbacks are empty; they are required by
                // Transition.TransitionListener.
                override fun onTransitionResume(p0: Transition) {

                }

                override fun onTransitionPause(p0: Transition) {

                }

                override fun onTransitionCancel(p0: Transition) {
                }
            }
            // The listener is also stored so wireWithoutTransition can call it when no transition
            // will end.
            window.enterTransition.addListener(detailsListener)
            enterListener = detailsListener
        }

        // Add Vibrator services to the activity.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }

        // Load the screenshot of the location.
        if (savedInstanceState == null) {
            // Only on first creation; after recreation the "new_screenshot" flag makes onResume
            // run the same call.
            LocationShot.setupCards(this@LocationDetailActivity, locationIdInt,
                locationType, flagImageRes, dialogHolder!!.dialog, accentColor, vibrator!!)
        }

        // Set a Toolbar to replace the ActionBar of the Activity.
        setSupportActionBar(findViewById<Toolbar>(R.id.location_details_toolbar))

        // Set the window appearance.
        val window = window

        // Add immersive mode and translucent wallpaper functionalities.
        if (windowTranslucency) {

            // Show the wallpaper behind the window.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
            // LAYOUT_STABLE with LAYOUT_FULLSCREEN lets the content draw behind the status bar,
            // which together with the transparent bars shows the wallpaper to the top of the
            // screen.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

            // Tint the system bars.
            Utils.setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                false)

            // Set transparency for the status and navigation bars.
            window.statusBarColor = Color.TRANSPARENT
            // With the status and navigation bars transparent, the wallpaper shows through both
            // bars.
            window.navigationBarColor = Color.TRANSPARENT

            // Called with this activity after the window has been set up for the wallpaper.
            applyWallpaper(this)

            // Set background to transparent. Use to avoid a black window background
            // between activity transitions.
            window.setBackgroundDrawableResource(R.drawable.transparent)

            // Remove the wallpaper from behind the window.
        } else {
            // Without the wallpaper preference the flag is cleared, so the window draws its own
            // background.
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER)
        }

        // Save the data to preferences.
        preferencesEditor.putInt("updates_in_effect_fav_repeat", 0)
        // Clears any what3words text left from an earlier location; the what3words display in
        // onResume writes it again.
        preferencesEditor.putString("what3words_details", null)
        // onResume reads the id and type back from these keys instead of the intent. apply updates
        // the in-memory preferences at once, so onResume, which runs after onCreate, already sees
        // the new values.
        preferencesEditor.putLong("id", locationIdInt.toLong())
        preferencesEditor.putString("image", locationType)
        preferencesEditor.apply()

        // Collection is switched on or off to match the preference every time the screen is
        // created, independently of the analytics field.
        CoroutineScope(Dispatchers.IO).launch {
            FirebaseAnalytics.getInstance(this@LocationDetailActivity)
                .setAnalyticsCollectionEnabled(analyticsEnabled)
        }
    } // END onCreate()

    /*
     * =======================================================================
     * Implement Menus for the overview pane.
     * =======================================================================
     */

    /**
     * {@inheritDoc}
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is kept for the transition-end wiring, which shows three of its items.
        this.menu = menu
        menuInflater.inflate(R.menu.detailsmenu_overflow, menu)

        // setOptionalIconsVisible is only available on the appcompat MenuBuilder, so the icons
        // appear in the overflow only when the menu has that type.
        if (menu is MenuBuilder) {
            val menuBuilder = menu
            menuBuilder.setOptionalIconsVisible(true)
        }
        // The menu now exists, so the wiring can run if onResume has already set the address; when
        // it has not, onResume runs wireWithoutTransition again later.
        wireWithoutTransition()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A restored screen, or one started without a scene transition, gets no enter-transition end.
     * The listener's end step then runs once the menu and the address are both set.
     */
    private fun wireWithoutTransition() {
        // Runs only when both menu and address exist and, on API 26 (O) or newer, no activity
        // transition is running. On a first launch with a transition both calls are skipped and
        // the real transition end does the wiring; on a restore, onResume sets the address first
        // and onCreateOptionsMenu then triggers it.
        if (menu != null && address != null &&
            !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isActivityTransitionRunning)) {
            enterListener?.onTransitionEnd(window.enterTransition)
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onDestroy() {
        // The row and drawable are released and the holder cleared; cancel stops only jobs
        // launched in coroutineScope.
        animationDrawable = null
        locationData = null
        dialogHolder!!.clear()
        coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * {@inheritDoc}
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every item except home also falls through to super.onOptionsItemSelected.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        when (item.itemId) {
            android.R.id.home -> {
                // finishAfterTransition plays the shared-element return transition before
                // finishing, instead of closing at once.
                finishAfterTransition()
                return true
            }
            R.id.menu_export -> {

                // Show an Export Location dialog.
                showExportDialog(nightMode)
            }
            R.id.menu_image -> {

                // Get the original state of the source.
                val originalSource = preferences.getInt("selectedSource", 0)

                // The resource ids double as choice values: index 0 is the camera and index 1 the
                // phone gallery, matching the "selectedSource" values saved in launchImageSource.
                val sourceItems = intArrayOf(
                    R.string.camera,
                    R.string.phone
                )

                // Capture the selection.
                val selectedSource = IntArray(1)

                // Two slots, one per source, filled with the resolved strings the dialog lists.
                val items = arrayOfNulls<CharSequence>(2)
                for (i in sourceItems.indices) {
                    items[i] = getString(sourceItems[i])
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31 (S) or newer the details layout is blurred by 10 px in both
                    // directions while the dialog is open; the cancel and dismiss listeners remove
                    // the effect.
                    val effect = RenderEffect.createBlurEffect(10f, 10f, Shader.TileMode.CLAMP)
                    findViewById<LinearLayout>(R.id.location_details_layout)
                        .setRenderEffect(effect)
                }
                // Show a dialog to allow the user to select the photo source.
                val dialog = MaterialDialog.Builder(this)
                    .theme(
                        if (nightMode) {
                            Theme.DARK
                        } else {
                            Theme.LIGHT
                        }
                    )
                    .iconRes(
                        if (nightMode) {
                            R.drawable.ic_add_a_photo_white_48dp
                        } else {
                            R.drawable.ic_add_a_photo_black_48dp
                        }
                    )
                    .limitIconToDefaultSize()
                    .title(R.string.select_source)
                    .positiveText(android.R.string.ok)
                    .negativeText(R.string.cancel)
                    .items(*items)
                    .itemsCallbackSingleChoice(originalSource) { _: MaterialDialog?, view: View?, i: Int, _: CharSequence? ->
                        // Start the activity for the user's new source choice.
                        onSourceItemSelected(selectedSource, sourceItems,
                            this@LocationDetailActivity, view, i)
                        // Returning true accepts the choice; onSourceItemSelected has already
                        // launched the source, so picking an item acts at once and OK adds
                        // nothing.
                        true
                    }
                    .onPositive { d: MaterialDialog, which: DialogAction ->
                        onSourceDialogDismissed(d, which)
                    }
                    .show()
                // The listeners are only needed where the blur was applied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val layout = findViewById<LinearLayout>(R.id.location_details_layout)
                    dialog.setOnCancelListener {
                        clearRenderEffectOnCancel(layout, it)
                    }
                    dialog.setOnDismissListener {
                        clearRenderEffectOnDismiss(layout, it)
                    }
                }
                // The width, rounded background and bounce animation are applied after show(),
                // once the dialog has a window.
                adjustDialogWidth(this, dialog)
                val drawable =
                    ContextCompat.getDrawable(applicationContext, R.drawable.rounded_dialog_corners)
                dialog.window?.setBackgroundDrawable(drawable)
                BounceView.addAnimTo(dialog)
            }
            // The share dialog receives the location name freshly read from the database, so a
            // rename made on this screen is included.
            R.id.menu_share -> {
                // Get the location data from the database.
                val db = LocationDatabase.getInstance(this)

                // Show a Share Location dialog.
                showShareDialog(this, locationType!!, locationData!!,
                    db!!.getLocationName(locationType!!, locationId.toInt()),
                    address, nightMode, analytics)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * {@inheritDoc}
     */
    public override fun onPause() {
        // The animation stops while the screen is not visible; onResume restarts it.
        val drawable = animationDrawable
        if (drawable != null) {
            if (drawable.isRunning) {
                drawable.stop()
            }
        }
        super.onPause()
    }

    /**
     * {@inheritDoc}
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // "colorPrimaryLight" holds a color resource id, not a color value, so it is resolved with
        // ContextCompat.getColor, with R.color.white as fallback.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Get theme icon resource for the user's faction, from the shared
        // preferences which were applied on the Preferences screen.
        val mobileIconThemes = preferences.getInt(
            "colorPrimaryLight", R.color.white)
        // Each icon and title in the menu gets the same color.
        for (i in 0 until menu.size()) {
            val menuItem = menu.getItem(i)
            val drawable = menu.getItem(i).icon
            if (drawable != null) {
                // mutate() gives this item its own drawable state, so the filter does not change
                // other users of the same drawable.
                drawable.mutate()
                val iconTheme = ContextCompat.getColor(this, mobileIconThemes)
                // SRC_ATOP draws the color only over the icon's visible pixels;
                // BlendModeColorFilter needs API 29 (Q).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    drawable.colorFilter = BlendModeColorFilter(
                        iconTheme,
                        BlendMode.SRC_ATOP
                    )
                } else {
                    drawable.setColorFilter(iconTheme, PorterDuff.Mode.SRC_ATOP)
                }
            }
            val menuItemTitle = menu.getItem(i).title
            if (menuItemTitle != null) {
                // The span covers the whole title text.
                val title = SpannableString(menuItemTitle)
                title.setSpan(ForegroundColorSpan(ContextCompat.getColor(this,
                    mobileIconThemes)), 0, title.length, 0)
                menuItem.title = title
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * {@inheritDoc}
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Code 2 continues the KML export and is also called directly by showExportDialog; 99
        // opens the camera and 66 the gallery. firstOrNull treats an empty result array, as
        // delivered for an interrupted request, as not granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            2 -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Continue for a kmlFile.
                    if (folderName != null && "folder" == folderName) {
                        // Get the location data from the database.
                        val db = LocationDatabase.getInstance(this)

                        // Set up the data to be included in the export files.
                        val timeStamp = SimpleDateFormat("yyyy-MM-dd_HHmm",
                            Locale.US).format(Date())
                        // The suggested name joins the app filename string, the location name and
                        // a yyyy-MM-dd_HHmm stamp with " - " and ends in ".kml"; Locale.US keeps
                        // the digits ASCII whatever the device language.
                        val filename =
                            applicationContext.getString(R.string.app_filename) + " - " +
                                    db!!.getLocationName(locationType!!, locationId.toInt()) + " - " +
                                    timeStamp + ".kml"

                        // Start a system activity for the user to create a document at the
                        // user-chosen location.
                        val createDocIntent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                        createDocIntent.addCategory(Intent.CATEGORY_OPENABLE)
                        createDocIntent.type = "*/*"
                        createDocIntent.putExtra(Intent.EXTRA_TITLE, filename)
                        this.createDocumentLauncher!!.launch(createDocIntent)
                    }
                }
            }
            99 -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Start an activity to take a picture.
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Without an app that handles ACTION_IMAGE_CAPTURE, nothing is launched and
                    // nothing is shown.
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        cameraLauncher!!.launch(takePictureIntent)
                    }
                }
            }
            66 -> {
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    // Get the image picked by the user.
                    val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    // The chosen image comes back through galleryLauncher to onGalleryImageResult.
                    photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    galleryLauncher!!.launch(photoPickerIntent)
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    override fun onResume() {
        // A background animation stopped in onPause starts again here.
        super.onResume()
        val drawable = animationDrawable
        if (drawable != null) {
            if (!drawable.isRunning) {
                drawable.start()
            }
        }

        // Get the shared preferences editor.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val preferencesEditor = preferences.edit()

        // Access the shared preferences data.
        val id = preferences.getLong("id", 0)
        val image = preferences.getString("image", null)
        val newScreenshot = preferences.getBoolean("new_screenshot", false)
        // Defaults when the preference is unset: DMS coordinates, English what3words, metric
        // temperature, "ms" wind speed and non-imperial distances.
        val coordinateView = preferences.getString("default_coordinates_view", "dms")
        val language = preferences.getString("default_w3w_language", "en")
        val weatherKey = preferences.getString("weather_api_key", null)
        val weatherUnits = preferences.getString("weather_temperature", "metric")
        val speedUnits = preferences.getString("weather_wind_speed", "ms")
        val weatherImperial = preferences.getBoolean("imperial", false)

        // Get a reference to the database.
        val db = LocationDatabase.getInstance(this)!!
        // Cleared on every resume, so a label from an earlier visit cannot survive when no
        // distance is computed this time.
        distanceLabels[0] = null
        // The history row is always loaded first and then replaced by the favourite row when the
        // saved type is "fav".
        val whichDataSet = db.getLocationDetails(id)
        locationData = whichDataSet
        if (image != null && image == "fav") {
            val whichDataSet2 = db.getFavouriteDetails(id)
            locationData = whichDataSet2
        }

        // Access the views.
        // Location information views.
        val navDetailsInfo = findViewById<TextView>(R.id.nav_details_info)
        val detailsMap = findViewById<TextView>(R.id.map_details_info)
        val zoomLevel = findViewById<TextView>(R.id.zoom_level)
        val elevationLevel = findViewById<TextView>(R.id.elevation_level)
        val distanceLevel = findViewById<TextView>(R.id.distance_level)
        val weatherButton = findViewById<ImageButton>(R.id.weather_button)
        val weatherLevel = findViewById<TextView>(R.id.weather_level)
        val windSpeedButton = findViewById<ImageButton>(R.id.wind_speed_button)
        val windSpeedLevel = findViewById<TextView>(R.id.wind_speed_level)
        val windDegreeButton = findViewById<ImageButton>(R.id.wind_degree_button)

        // Label information view.
        val labelDetailsInfo = findViewById<TextView>(R.id.label_details_info)

        // Notes information view.
        val notesDetailsInfo = findViewById<TextView>(R.id.notes_details_info)

        // Edit information view.
        val editDetailsInfo = findViewById<TextView>(R.id.edit_details_info)

        // Set the address depending on location type.
        address = if (image != null && image == "fav" &&
            locationData!![6].trim { it <= ' ' }.isNotEmpty()) {
            // Favourites: when index 6 is non-blank, index 7 is the address. History: a blank
            // index 5 gives no_adr_found, otherwise index 6. Any other type shows no_adr_found.
            locationData!![7]
        } else if (image != null && image == "his") {
            if (locationData!![5].trim { it <= ' ' }.isEmpty()) {
                getString(R.string.no_adr_found)
            } else {
                locationData!![6]
            }
        } else {
            getString(R.string.no_adr_found)
        }

        // Same link test as in onCreate: text containing neither host is treated as "lat,lng".
        val intelPattern = Pattern.compile("https://intel.ingress.com/intel")
        val intelMatcher = intelPattern.matcher(locationData!![1])

        val ingressPattern = Pattern.compile("https://ingress.com/intel")
        val ingressMatcher = ingressPattern.matcher(locationData!![1])

        // One-slot arrays so the coroutines and helpers below share the parsed values; they stay
        // 0.0 when a link has no ll parameter.
        val latitude = doubleArrayOf(0.0)
        val longitude = doubleArrayOf(0.0)

        // && short-circuits, so the second matcher only searches when the first finds nothing.
        if (!intelMatcher.find() && !ingressMatcher.find()) {
            // Get latitude and longitude from the location object.
            val datas = locationData!![1].split(",".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            latitude[0] = datas[0].toDouble()
            longitude[0] = datas[1].toDouble()

            // Check for an existing weather key.
            if (!weatherKey.isNullOrEmpty()) {
                // Weather needs a stored API key; without one, the weather and wind views show the
                // prompts to get a key.
                loadWeather(this, db, id, image, latitude, longitude, weatherKey, weatherUnits!!,
                    speedUnits, weatherButton, weatherLevel, nightMode, progressBar!!,
                    windSpeedButton, windSpeedLevel, windDegreeButton)
            } else {
                weatherLevel.text = getString(R.string.weather_api_key_missing)
                windSpeedLevel.text = getString(R.string.weather_api_key_get)
            }

            // Fetch the address when it is not known yet.
            if (addressText == null) {
                // Create the address result receiver.
                val resultReceiver = AddressResultReceiver()

                // Fetch the geocoding data from the geocode service.
                val locationIntent = Intent(this, GeocodeAddressIntentService::class.java)
                locationIntent.putExtra("net.dalsaro.intellox.RECEIVER", resultReceiver)
                // Fetch type 2 and the latitude and longitude travel as extras, with the receiver,
                // to GeocodeAddressIntentService.
                locationIntent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
                locationIntent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA",
                    latitude[0])
                locationIntent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA",
                    longitude[0])
                startService(locationIntent)
            }

            // Only saved favourites and history entries get their what3words stored. The catches
            // cover IO, JSON and null failures, so a null lookup result stops at words!! and
            // leaves locationData unchanged.
            if (image != null && image == "fav" || image != null && image == "his") {
                println("DEBUGTab - updating w3w (his)")
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The what3words lookup runs on IO. The stored entry is replaced on the
                        // main thread.
                        val words = Utils.convertToWords(latitude[0], longitude[0], language,
                            this@LocationDetailActivity)
                        locationString = words
                        println("DEBUGTab - locationString = $locationString")
                        db.setWhat3words(image, id.toInt(), words)
                        val newWords = words!!
                        launch(Dispatchers.Main) {
                            if (image == "fav") {
                                locationData?.set(5, newWords)
                            } else {
                                locationData?.set(4, newWords)
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: NullPointerException) {
                        e.printStackTrace()
                    }
                }
            }

            // Stored current position text, or null when none has been saved; without it no
            // distance is computed.
            val currentLocation = preferences.getString("current_location", null)

            // Display the location in the user's default coordinate view.
            when (coordinateView) {
                "dec" -> {
                    // "dec" shows the raw index-1 text as it is stored.
                    detailsMap.text = locationData!![1]
                    zoomLevel.text = locationData!![2]
                }
                "dms" -> {
                    // "dms" formats the parsed numbers with Utils.formatCoordinates and keeps the
                    // result in locationString for the navigation card.
                    latitude[0] = datas[0].toDouble()
                    longitude[0] = datas[1].toDouble()
                    locationString = Utils.formatCoordinates(latitude[0], longitude[0])
                    detailsMap.text = locationString
                    zoomLevel.text = locationData!![2]
                }
                "w3w" -> {
                    // The stored words are shown at once, and a fresh lookup also runs and
                    // replaces the text when it returns.
                    println("DEBUGTab - updating w3w")
                    latitude[0] = datas[0].toDouble()
                    longitude[0] = datas[1].toDouble()
                    val lat = latitude[0]
                    val lng = longitude[0]
                    // The outer scope is Main but launch(Dispatchers.IO) moves the lookup to IO;
                    // only the text update is posted back to Main.
                    CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                        try {
                            locationString = Utils.convertToWords(lat, lng, language,
                                this@LocationDetailActivity)
                            if (locationString != null) {
                                println("DEBUGTab - locationString = $locationString")
                                val w3wText = "///$locationString"
                                launch(Dispatchers.Main) {
                                    detailsMap.text = w3wText
                                }
                                // The new words are written to the database and to the
                                // "what3words_details" preference.
                                db.setWhat3words(image!!, id.toInt(), locationString)
                                preferencesEditor.putString("what3words_details", locationString)
                                if (image == "fav") {
                                    locationData!!.add(5, locationString!!)
                                } else {
                                    locationData!!.add(4, locationString!!)
                                }
                                preferencesEditor.apply()
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    }
                    // For saved entries the stored words show immediately with a "///" prefix,
                    // before the background lookup finishes.
                    if (image != null && image == "fav") {
                        locationString = locationData!![5]
                        detailsMap.text = "///$locationString"
                        zoomLevel.text = locationData!![2]
                    } else if (image != null && image == "his") {
                        locationString = locationData!![4]
                        detailsMap.text = "///$locationString"
                        zoomLevel.text = locationData!![2]
                    } else {
                        // For other types nothing is stored to show, so the text appears only when
                        // this lookup returns.
                        coroutineScope.launch(Dispatchers.IO) {
                            try {
                                locationString = Utils.convertToWords(lat, lng, language,
                                    this@LocationDetailActivity)
                                launch(Dispatchers.Main) {
                                    detailsMap.text = "///$locationString"
                                    zoomLevel.text = locationData!![2]
                                }
                                if (locationString != null) {
                                    db.setWhat3words(image!!, id.toInt(), locationString)
                                    if (image == "fav") {
                                        locationData!!.add(5, locationString!!)
                                    } else {
                                        locationData!!.add(4, locationString!!)
                                    }
                                    preferencesEditor.putString("what3words_details", locationString)
                                    preferencesEditor.apply()
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            } catch (e: NullPointerException) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
                else -> {
                    // Any other coordinate view falls back to the raw index-1 text, which also
                    // becomes locationString.
                    locationString = locationData!![1]
                    detailsMap.text = locationData!![1]
                    zoomLevel.text = locationData!![2]
                }
            }

            // Determine the distance from the current location of the user.
            if (currentLocation != null) {
                // The distance is measured to the raw index-1 text, which in this branch is the
                // "lat,lng" form.
                calculateDistance(currentLocation, locationData!![1], weatherImperial)
            }
            // Without a current location, or when no label was produced, the label falls back to
            // no_distance_calculated and the value to "".
            if (distanceLabels[0] == null) {
                distanceLabels[0] = getString(R.string.no_distance_calculated)
                distanceValues[0] = ""
            }
        } else {
            // Intel link: the ll parameter is extracted as in onCreate, so "?ll=45.1,7.6" gives
            // the position "45.1,7.6".
            val positionPattern = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
            val positionMatcher = positionPattern.matcher(locationData!![1])
            if (positionMatcher.find()) {
                val position = positionMatcher.group(0)!!.substring(4)
                val datas = position.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                latitude[0] = datas[0].toDouble()
                longitude[0] = datas[1].toDouble()

                // Check for an existing weather key.
                if (!weatherKey.isNullOrEmpty()) {
                    loadWeather(this, db, id, image, latitude, longitude, weatherKey, weatherUnits!!,
                        speedUnits, weatherButton, weatherLevel, nightMode, progressBar!!,
                        windSpeedButton, windSpeedLevel, windDegreeButton)
                } else {
                    weatherLevel.text = getString(R.string.weather_api_key_missing)
                    windSpeedLevel.text = getString(R.string.weather_api_key_get)
                }

                // Fetch the address when it is not known yet.
                if (addressText == null) {
                    // The receiver is kept in the shared holder here, unlike the local receiver in
                    // the "lat,lng" branch.
                    dialogHolder!!.receiver = AddressResultReceiver()
                    val locationIntent = Intent(this, GeocodeAddressIntentService::class.java)
                    locationIntent.putExtra("net.dalsaro.intellox.RECEIVER", dialogHolder!!.receiver)
                    locationIntent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
                    locationIntent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA",
                        latitude[0])
                    locationIntent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA",
                        longitude[0])
                    startService(locationIntent)
                }

                // As in the "lat,lng" branch, the words are looked up on IO and written to the
                // database for saved entries.
                if (image != null && image == "fav" || image != null && image == "his") {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val words = Utils.convertToWords(latitude[0], longitude[0], language,
                                this@LocationDetailActivity)
                            locationString = words
                            db.setWhat3words(image, id.toInt(), words)
                            if (image == "fav") {
                                locationData!!.add(5, words!!)
                            } else {
                                locationData!!.add(4, words!!)
                            }
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                        }
                    }
                }

                // Display the location in the user's default coordinate view.
                when (coordinateView) {
                    "dms" -> {
                        // The DMS text is asserted non-null before it is shown.
                        val dms = Utils.formatCoordinates(latitude[0], longitude[0])
                        locationString = dms
                        detailsMap.text = dms!!
                        zoomLevel.text = locationData!![2]
                    }
                    "w3w" -> {
                        // With any other type the what3words view leaves the map text unchanged.
                        if (image != null && image == "fav") {
                            locationString = locationData!![5]
                            detailsMap.text = "///$locationString"
                            zoomLevel.text = locationData!![2]
                        } else if (image != null && image == "his") {
                            locationString = locationData!![4]
                            detailsMap.text = "///$locationString"
                            zoomLevel.text = locationData!![2]
                        }
                    }
                    else -> {
                        // In this branch "dec" also falls through to here and shows the full link
                        // text.
                        detailsMap.text = locationData!![1]
                        zoomLevel.text = locationData!![2]
                    }
                }

                // Determine the distance from the current location of the user.
                val currentLocation = preferences.getString("current_location", null)
                if (currentLocation != null) {
                    // Here the distance uses the extracted "lat,lng" string instead of the full
                    // link.
                    calculateDistance(currentLocation, position, weatherImperial)
                }
                if (distanceLabels[0] == null) {
                    distanceLabels[0] = getString(R.string.no_distance_calculated)
                    distanceValues[0] = ""
                }
            } else {
                // Hide the details which need coordinates.
                detailsMap.text = locationData!![1]
                findViewById<ImageButton>(R.id.zoom_button).visibility = View.GONE
                zoomLevel.visibility = View.GONE
                findViewById<ImageButton>(R.id.elevation_button).visibility = View.GONE
                elevationLevel.visibility = View.GONE
                val distanceButton = findViewById<ImageButton>(R.id.distance_button)
                distanceLevel.visibility = View.GONE
                distanceButton.visibility = View.GONE
                zoomLevel.visibility = View.GONE
                weatherLevel.visibility = View.GONE
                windSpeedLevel.visibility = View.GONE
                weatherButton.visibility = View.GONE
                windSpeedButton.visibility = View.GONE
                windDegreeButton.visibility = View.GONE
            }
        }

        // Set the title, either the location name or a default.
        val title = if (locationData!![0].isNotEmpty() &&
            locationData!![0].trim { it <= ' ' }.isNotEmpty()) {
            locationData!![0]
        } else {
            getString(R.string.no_adr_found)
        }
        // The title is set here as well as in onTransitionEnd, so it also updates on resumes after
        // the wiring has run.
        collapsingToolbar!!.title = title

        // Set the views for the distance between the location
        // and the current location of the user.
        editDetailsInfo.text = title
        navDetailsInfo.text = address
        // distanceValues[0] is still null when the link had no coordinates, and a null text shows
        // as empty.
        distanceLevel.text = distanceValues[0]

        // Show the flag of the location.
        if (addressText != null && addressText != "") {
            val flag = findViewById<ImageView>(R.id.external_nav)
            val progressDrawable = CircularProgressDrawable(this)
            progressDrawable.strokeWidth = 5.0f
            progressDrawable.centerRadius = 30.0f
            progressDrawable.start()
            Utils.loadFlagImage(this, addressText!!, flag, progressDrawable)
        }

        // Show the stored elevation, or fetch it when it is missing.
        if (image != null && image == "fav" && locationData!![4].isNotEmpty() &&
            locationData!![4].trim { it <= ' ' }.isNotEmpty()) {
            // A stored elevation is shown through appendElevation, which also extends the distance
            // label; distance was computed above, so the label reads "<distance> 2 km -
            // <elevation> 120 m".
            elevationLevel.text = appendElevation(locationData!![4], weatherImperial)
        } else if (image != null && image == "his" && locationData!![3].isNotEmpty() &&
            locationData!![3].trim { it <= ' ' }.isNotEmpty()) {
            elevationLevel.text = appendElevation(locationData!![3], weatherImperial)
        } else if (latitude[0] != 0.0 && longitude[0] != 0.0) {
            coroutineScope.launch(Dispatchers.IO) {
                val elevation = fetchElevation(this@LocationDetailActivity, latitude[0], longitude[0])
                if (image != null) {
                    db.setElevation(image, id.toInt(), elevation)
                }
                launch(Dispatchers.Main) {
                    elevationLevel.text = "$elevation m"
                }
            }
        }

        // Set and initialize the Notes information,
        // either the user-set Notes or a default.
        if (image != null && image == "fav" && locationData!![3].isNotEmpty() &&
            locationData!![3].trim { it <= ' ' }.isNotEmpty()) {
            notes = locationData!![3]
        } else if (image != null && image == "fav") {
            notes = getString(R.string.no_notes_found)
        }
        notesDetailsInfo.text = notes

        // Set the Label information.
        if (image != null && image == "fav") {
            labelDetailsInfo.text =
                db.getLabelName(db.getFavouriteLabel(id.toInt()).toInt())
        }

        // Load the screenshot of the location again when a new one was taken.
        if (newScreenshot) {
            // Triggered by the "new_screenshot" flag, which onCreate sets after recreation.
            LocationShot.setupCards(this, id.toInt(), image, flagImageRes,
                dialogHolder!!.dialog, accentColor, vibrator!!)
        }
        // The address is now set, so the card wiring can run here when the menu already exists and
        // no transition is pending.
        wireWithoutTransition()
    } // END onResume()

    /*
     * =======================================================================
     * DIALOGS
     * =======================================================================
     */

    /**
     * Shows the pop-up menu of a location detail card.
     *
     * @param locationMenu      The pop-up menu to show.
     * @param menuButton      The location details' menu button.
     * @param locationDetailViewName The location details mode of use. Possible choices:
     * map, streetview, notes, label, and edit.
     * @param db        The database which holds the user's choices.
     * @param showIndoorMap Whether indoor street view is shown.
     * @param data       The location data.
     * @param view       The clicked view.
     */
    private fun showMenu(locationMenu: LocationMenu, menuButton: ImageButton, locationDetailViewName: String,
                         db: LocationDatabase, showIndoorMap: Boolean, data: ArrayList<String>?, view: View) {
        // The name, address and notes are read from the database on every click, so the menu
        // always shows the stored values and not a copy from onCreate.
        locationMenu.showCardMenu(menuButton, locationDetailViewName, this,
            analytics, locationType, data, locationId.toInt(), coordinates, nightMode, flagImageRes,
            dialogHolder!!.dialog, accentColor, vibrator,
            db.getLocationName(locationType!!, locationId.toInt()),
            db.getAddress(locationType!!, locationId.toInt()),
            db.getNotes(locationId.toInt()), createdTime, locationIdInt,
            updatedTime, showIndoorMap)
    }

    /*
     * =======================================================================
     * UTILITIES
     * =======================================================================
     */

    /**
     * Calculates the distance between the current location of the user and the location.
     */
    private fun calculateDistance(currentLocation: String, target: String, imperial: Boolean) {
        // The distance comes back as a Float in metres, judging by the 1000 threshold and the
        // metre and foot conversions below.
        val distance = Utils.distanceBetween(currentLocation, target)
        if (imperial) {
            try {
                // Both patterns have no decimal places, so values are rounded with DecimalFormat's
                // default HALF_EVEN mode: 1234.5 becomes "1234" and 1235.5 becomes "1236".
                val format = DecimalFormat("######")
                val milesFormat = DecimalFormat("#####")
                val feet = UnitConverter.metersToFeet(distance.toDouble())
                // Above 5280 feet the text switches to miles; at exactly 5280 it stays in feet.
                if (feet > 5280.0) {
                    val miles = UnitConverter.feetToMiles(feet)
                    distanceLabels[0] = milesFormat.format(miles) + " miles"
                    distanceValues[0] = milesFormat.format(miles) + " miles"
                } else {
                    distanceLabels[0] = format.format(feet) + " ft"
                    distanceValues[0] = format.format(feet) + " ft"
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        } else if (distance > 1000.0f) {
            val kilometers = (distance / 1000).toInt()
            distanceLabels[0] = getString(R.string.distance) + " " + kilometers + " km"
            distanceValues[0] = "$kilometers km"
        } else {
            val meters = distance.toInt()
            distanceLabels[0] = getString(R.string.distance) + " " + meters + " m"
            distanceValues[0] = "$meters m"
        }
    }

    /**
     * Adds the elevation to the distance label and returns the elevation text.
     */
    private fun appendElevation(elevation: String, imperial: Boolean): String {
        // Metric returns the stored value unchanged with " m". Imperial converts to whole feet; if
        // the stored text is not a number, NumberFormatException is caught and both the metre text
        // and the label stay as they were.
        var elevationText = "$elevation m"
        if (imperial) {
            try {
                val format = DecimalFormat("######")
                val feet = UnitConverter.metersToFeet(elevation.toDouble())
                distanceLabels[0] = distanceLabels[0] + " - " + getString(R.string.elevation) + " " +
                        format.format(feet) + " ft"
                elevationText = format.format(feet) + " ft"
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        } else {
            // For metric units the label gets the elevation as stored, for example "120" becomes "
            // - <elevation> 120 m".
            distanceLabels[0] = distanceLabels[0] + " - " + getString(R.string.elevation) + " " +
                    elevation + " m"
        }
        return elevationText
    }

    /**
     * Exports the location to the document chosen by the user.
     *
     * @param activityResult The document chosen by the user.
     */
    private fun onExportResult(activityResult: ActivityResult) {
        val resultCode = activityResult.resultCode
        val data = activityResult.data
        // Export runs only for RESULT_OK with a returned Uri; a cancelled picker does nothing.
        if (resultCode == RESULT_OK && data != null) {
            val uri = data.data
            if (uri != null) {
                // Get the location data from the database.
                val db = LocationDatabase.getInstance(this)

                // Set up the data to be included in the export files.
                val coordinates = locationData!![1]
                // The location name is asserted non-null, and the whole result Intent, not only
                // its Uri, is passed to the exporter together with the index-1 text.
                val folderName = db!!.getLocationName(locationType!!, locationId.toInt())!!
                exportKml(this, coordinates, folderName, data)
            }
        }
    }

    /**
     * Asks whether to export this location as KML. OK marks the export (folderName "folder") and
     * goes on in the request code 2 branch of onRequestPermissionsResult, which opens the document
     * picker; below Android 10 that result comes once the storage permission is granted.
     */
    private fun showExportDialog(darkTheme: Boolean) {
        MaterialDialog.Builder(this)
            .theme(if (darkTheme) Theme.DARK else Theme.LIGHT)
            .title(R.string.lmenu_export)
            .content(locationData!![0])
            .positiveText(android.R.string.ok)
            .negativeText(R.string.cancel)
            .onPositive { _, _ ->
                folderName = "folder"
                // When the check returns false, nothing more happens here; folderName stays
                // "folder", so a later grant delivered with request code 2 still opens the
                // document picker.
                if (Utils.checkStoragePermission(this)) {
                    onRequestPermissionsResult(2, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        intArrayOf(PackageManager.PERMISSION_GRANTED))
                }
            }
            .show()
    }

    /**
     * Processes the image picked from the gallery.
     *
     * @param activityResult The requested image.
     */
    private fun onGalleryImageResult(activityResult: ActivityResult) {
        val resultCode = activityResult.resultCode
        val data = activityResult.data
        if (resultCode == RESULT_OK) {
            // A non-cancelable progress dialog is stored in the shared holder and passed on to
            // LocationShot with the image.
            dialogHolder!!.dialog = MaterialDialog.Builder(this)
                .theme(if (nightMode) Theme.DARK else Theme.LIGHT)
                .content(R.string.processing_image)
                .progress(true, 0)
                .cancelable(false)
                .show()
            adjustDialogWidth(this, dialogHolder!!.dialog!!)
            val drawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.rounded_dialog_corners)
            dialogHolder!!.dialog!!.window?.setBackgroundDrawable(drawable)
            BounceView.addAnimTo(dialogHolder!!.dialog)
            // Both the result Intent and its Uri are asserted non-null, so a RESULT_OK without a
            // picked image throws.
            val selectedImage = data!!.data!!

            // Add the image to the saved location.
            LocationShot.loadBitmapFromUri(this, selectedImage, locationIdInt,
                locationType!!, locationType!!, flagImageRes, dialogHolder!!.dialog,
                accentColor!!, vibrator!!)
        }
    }

    /**
     * Processes the picture taken with the camera.
     *
     * @param activityResult The requested image.
     */
    private fun onCameraImageResult(activityResult: ActivityResult) {
        val resultCode = activityResult.resultCode
        val data = activityResult.data
        if (resultCode == RESULT_OK) {
            // Same progress dialog setup as the gallery path.
            dialogHolder!!.dialog = MaterialDialog.Builder(this)
                .theme(if (nightMode) Theme.DARK else Theme.LIGHT)
                .content(R.string.processing_image)
                .progress(true, 0)
                .cancelable(false)
                .show()
            adjustDialogWidth(this, dialogHolder!!.dialog!!)
            val drawable =
                ContextCompat.getDrawable(applicationContext, R.drawable.rounded_dialog_corners)
            dialogHolder!!.dialog!!.window?.setBackgroundDrawable(drawable)
            BounceView.addAnimTo(dialogHolder!!.dialog)

            // Get the picture taken by the user.
            val extras = data!!.extras
            // Without EXTRA_OUTPUT, ACTION_IMAGE_CAPTURE returns only a small thumbnail Bitmap
            // under the "data" extra, and that thumbnail is what gets saved.
            val imageBitmap = extras!!["data"] as Bitmap?

            // Add the picture to the saved location.
            LocationShot.saveScreenshot(this, imageBitmap!!, locationIdInt, locationType!!,
                locationType, flagImageRes, dialogHolder!!.dialog, accentColor, vibrator!!)
        }
    }

    /**
     * Sets the first step for transitioning the user
     * from the list view to the detail view.
     */
    private fun resumePostponedTransition() {
        // Continue the transition from the list view to the detail view.
        startPostponedEnterTransition()
    }

    /**
     * Cancelling a dialog also dismisses it, so the blur may be cleared twice; setting a null
     * RenderEffect again has no further effect.
     */
    private fun clearRenderEffectOnCancel(layout: LinearLayout, di: DialogInterface) {
        layout.setRenderEffect(null)
    }

    private fun clearRenderEffectOnDismiss(layout: LinearLayout, di: DialogInterface) {
        layout.setRenderEffect(null)
    }

    /**
     * Handles the item select on the select source dialog.
     */
    private fun onSourceItemSelected(
        selectedSource: IntArray,
        sourceItems: IntArray,
        activity: LocationDetailActivity,
        view: View?,
        i: Int
    ) {

        // Set the user's new source choice and start the activity to provide it.
        selectedSource[0] = sourceItems[i]
        // The index maps onto the resource ids, so i = 0 launches R.string.camera and i = 1
        // launches R.string.phone.
        activity.launchImageSource(selectedSource[0])
    }

    /**
     * Handles the positive button on the select source dialog.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onSourceDialogDismissed(d: MaterialDialog, a: DialogAction) {
    }

    /**
     * Provides a device-specific activity to handle the user's request
     * to select a source choice image.
     *
     * @param selectedSourceItem The integer provided by the user's choice.
     */
    private fun launchImageSource(selectedSourceItem: Int) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        // The branch is chosen by the string resource id, not by the list index.
        when (selectedSourceItem) {
            R.string.camera -> {
                // Check for the camera permission and start a camera activity.
                if (Utils.checkCameraPermission(this)) {
                    CoroutineScope(Dispatchers.IO).launch {
                        // The preference is read again here, so analytics logging follows its
                        // current value, and the call is skipped while the field is still null.
                        if (preferences.getBoolean("analytics", false)) {
                            analytics?.logEvent("image_source_camera", null)
                        }
                    }

                    // Save the source selected by the user, for next
                    // time the Select Source dialog opens for that user.
                    editor.putInt("selectedSource", 0)
                    // 0 matches the camera's position in the source list, so the dialog preselects
                    // it next time.
                    editor.apply()

                    // Start an activity to take a picture.
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        cameraLauncher!!.launch(takePictureIntent)
                    }
                }
            }
            R.string.phone -> {
                // Check for the external storage permission and start a gallery activity.
                if (Utils.checkStoragePermission(this)) {
                    CoroutineScope(Dispatchers.Main).launch {
                        if (preferences.getBoolean("analytics", false)) {
                            analytics?.logEvent("image_source_phone", null)
                        }
                    }

                    // Save the source selected by the user, for next
                    // time the Select Source dialog opens for that user.
                    editor.putInt("selectedSource", 1)
                    // 1 matches the phone gallery's position in the source list.
                    editor.apply()

                    // Get the image picked by the user.
                    val photoPickerIntent = Intent(Intent.ACTION_GET_CONTENT,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE)
                    galleryLauncher!!.launch(photoPickerIntent)
                }
            }
        }
    }

    /*
     * =======================================================================
     * LISTENERS
     * =======================================================================
     */
    /**
     * Creates a custom receiver to receive address data
     * from the GeocodeAddressIntentService class.
     */
    inner class AddressResultReceiver : ResultReceiver(null) {
        // Create the shared preferences.
        private val preferences = PreferenceManager.getDefaultSharedPreferences(
            this@LocationDetailActivity)!!

        /**
         * With a null handler, this runs on whichever thread the service sends from, not on Main.
         * A result code of 0 is treated as success. countryCodeCoroutine makes the country code
         * addressText, stores it and shows the flag.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // Get the shared preferences editor.
            val editor = preferences.edit()

            // Get the wallpaper preference.
            val windowTranslucency = preferences.getBoolean(
                "wallpaper", false)

            // Handle the address on success.
            if (resultCode == 0) {
                // The Address parcelable is read under the service's result key and may be null.
                val address = resultData.getParcelable<Address?>(
                    "net.dalsaro.intellox.RESULT_ADDRESS")

                // The work moves to coroutineScope on IO, so it is cancelled with the activity.
                // Only the success code 0 is handled; other codes change nothing.
                coroutineScope.launch(Dispatchers.IO) {
                    if (address != null) {
                        // countryCodeCoroutine receives this coroutine's scope, the activity, the
                        // address, the wallpaper flag and the editor; the first address line is
                        // then stored as "location_address".
                        countryCodeCoroutine(this, this@LocationDetailActivity, address, windowTranslucency, editor)
                        editor.putString("location_address", address.getAddressLine(0))
                    } else {
                        editor.putString("location_address", getString(R.string.no_adr_found))
                    }

                    // Use apply rather than commit, so we aren't waiting for disk I/O.
                    editor.apply()
                }
            }
        }
    }

    /**
     * Static accessors for the helper functions of this screen (CountryCodeCoroutine,
     * ToolbarUpdateCoroutine, the palette coroutines, FirebaseLogCoroutine).
     */
    companion object {
        /**
         * A companion object can reach the private members of its enclosing class, so each
         * accessor reads or writes the given instance's field directly; they are one-line
         * pass-throughs with no checks.
         */
        fun getAddressText(activity: LocationDetailActivity) = activity.addressText
        fun setAddressText(activity: LocationDetailActivity, text: String?) { activity.addressText = text }
        fun setAnalytics(activity: LocationDetailActivity, fa: FirebaseAnalytics?) { activity.analytics = fa }
        fun getLocationId(activity: LocationDetailActivity) = activity.locationId
        fun getLocationType(activity: LocationDetailActivity) = activity.locationType
        fun getFlagImageRes(activity: LocationDetailActivity) = activity.flagImageRes
        fun getCollapsingToolbar(activity: LocationDetailActivity) = activity.collapsingToolbar
        fun getMenu(activity: LocationDetailActivity) = activity.menu
        fun getNavCardLayout(activity: LocationDetailActivity) = activity.navCardLayout
        fun getMapCardLayout(activity: LocationDetailActivity) = activity.mapCardLayout
        fun getStreetCardLayout(activity: LocationDetailActivity) = activity.streetCardLayout
        fun getNotesCardLayout(activity: LocationDetailActivity) = activity.notesCardLayout
        fun getFavCardLayout(activity: LocationDetailActivity) = activity.favCardLayout
        fun getLabelCardLayout(activity: LocationDetailActivity) = activity.labelCardLayout
        fun getEditCardLayout(activity: LocationDetailActivity) = activity.editCardLayout
    }
}
