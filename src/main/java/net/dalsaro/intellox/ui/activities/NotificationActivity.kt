/*
 * Launched from a notification or shortcut, the activity gets a fused location fix, uses it to
 * open another screen, and then finishes. onCreate resets preferences, reads the shortcut flags
 * from the "bundle" extra, starts optional analytics, and then either requests coarse location
 * permission or starts location updates; onRequestPermissionsResult continues from there. The
 * LocationCallback saves the fix to default SharedPreferences as "current_location" and branches
 * to the map, compass, street view or intel path. The intel path calls geocodeCurrentLocation,
 * which sends the coordinates to GeocodeAddressIntentService; AddressResultReceiver writes the
 * reply back to preferences and, for type "current", to LocationDatabase. SharedPreferences
 * carries state between these steps, and onStop and onDestroy clear "current_location".
 */
package net.dalsaro.intellox.ui.activities

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.backup.AppUtils
import app.backup.PreferenceDefaults
import app.backup.fetchElevation
import app.kml.LocationDatabase
import app.peek.StreetViewLauncher.launchStreetView
import app.theme.MapLauncher.launchMap
import app.theme.AnalyticsLogger.logContentSelect
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import es.dmoral.toasty.Toasty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import java.io.IOException
import java.util.Locale
import org.json.JSONException

class NotificationActivity : FragmentActivity() {
    /**
     * Assigned in onCreate before any location work starts, because geocodeCurrentLocation puts it
     * into the service intent; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var addressReceiver: AddressResultReceiver
    /**
     * Only AddressResultReceiver assigns this, on an IO coroutine. The map shortcut path passes it
     * to launchMap.
     */
    private var address: String? = null
    private var countryCode: String? = null
    /**
     * The three shortcut flags come from the "bundle" extra and default to false. The callback
     * checks map, then compass, then street view, and falls back to the intel path when none is
     * set.
     */
    private var openMapShortcut = false
    private var openStreetViewShortcut = false
    private var openCompassShortcut = false
    /**
     * Stays null unless the "analytics" preference is on; every logContentSelect call dereferences
     * it with !! only under that same preference.
     */
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var currentLocation: Location? = null
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Both are created in startLocationUpdates. onDestroy and the callback remove updates only
     * when the client is non-null, and by then the callback is also set.
     */
    private var locationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null

    @SuppressLint("MissingPermission", "CommitPrefEdits")
    private fun startLocationUpdates() {
        // This one editor is captured by the callback and reused for every fix it handles.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        // Asks for a fix about every 10 s, no more often than every 5 s, at high accuracy.
        val locationRequest = LocationRequest.create()
            .apply {
                interval = 10000
                fastestInterval = 5000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
        locationCallback = object : LocationCallback() {
            // Runs on the main looper passed at requestLocationUpdates. It handles each location
            // in the batch, then removes updates and finishes.
            override fun onLocationResult(locationResult: LocationResult) {
                for (location in locationResult.locations) {
                    if (location != null) {
                        currentLocation = location
                        latitude = location.latitude
                        longitude = location.longitude
                        // Stored as "lat,lon", e.g. "48.85,2.35". Kotlin's Double.toString always
                        // uses a dot, so splitting on the comma in geocodeCurrentLocation gives
                        // two parsable numbers.
                        editor.putString("current_location", "$latitude,$longitude")
                        editor.apply()
                        val latitude = currentLocation!!.latitude
                        val longitude = currentLocation!!.longitude
                        val analytics = sharedPref.getBoolean("analytics", false)
                        // The default of "17" applies only when no zoom has been saved.
                        val globalZoom = sharedPref.getString("global_zoom", "17")
                        editor.putString("current_location", "$latitude,$longitude")
                        editor.apply()
                        // Only one branch runs per fix, and the map shortcut wins if several flags
                        // are true.
                        if (openMapShortcut) {

                            // Fire-and-forget logging on a scope not tied to the activity, so it
                            // can still run after finish().
                            CoroutineScope(Dispatchers.Main)
                                .launch {
                                    if (analytics)
                                        logContentSelect(
                                            firebaseAnalytics!!,
                                            "Action",
                                            "Shortcut",
                                            "Map"
                                        )
                                }
                            // Without a network, the user sees a toast and all activities in the
                            // task are closed instead of opening the map.
                            if (AppUtils.isNetworkAvailable(applicationContext))
                                launchMap(
                                    this@NotificationActivity, "$latitude,"
                                            + "$longitude", globalZoom,
                                    address, false, true
                                )
                            else {
                                val text =
                                    if (AppUtils.isNetworkAvailable(applicationContext)) getString(R.string.error) else getString(
                                        R.string.no_network
                                    )
                                Toasty.error(
                                    this@NotificationActivity,
                                    text,
                                    Toast.LENGTH_SHORT,
                                    true
                                ).show()
                                // Closes this task's activities; the loop still reaches the
                                // removeLocationUpdates and finish() below.
                                finishAffinity()
                            }
                        } else if (openCompassShortcut) {
                            CoroutineScope(Dispatchers.Main)
                                .launch {
                                    if (analytics)
                                        logContentSelect(
                                            firebaseAnalytics!!,
                                            "Action",
                                            "Shortcut",
                                            "Compass"
                                        )
                                }
                            // The compass screen opens only if the network is available and
                            // AppUtils.checkStoragePermission passes.
                            if (AppUtils.isNetworkAvailable(applicationContext)
                                && AppUtils.checkStoragePermission(
                                    this@NotificationActivity
                                )
                            ) {
                                val bundle = Bundle()
                                val intent =
                                    Intent(this@NotificationActivity, Map::class.java)
                                // NEW_TASK together with CLEAR_TASK clears the existing task, so
                                // the started activity becomes its root.
                                intent.flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                // The extra is an empty Bundle, so only its presence under
                                // "compass" is passed on.
                                intent.putExtra("compass", bundle)
                                startActivity(
                                    intent,
                                    ActivityOptions.makeSceneTransitionAnimation(
                                        this@NotificationActivity
                                    ).toBundle()
                                )
                            } else {
                                // The message tells the two failures apart: network up but storage
                                // check failed gives the generic error, and no network gives the
                                // no-network text.
                                val text =
                                    if (AppUtils.isNetworkAvailable(applicationContext)) getString(R.string.error) else getString(
                                        R.string.no_network
                                    )
                                Toasty.error(
                                    this@NotificationActivity,
                                    text,
                                    Toast.LENGTH_SHORT,
                                    true
                                ).show()
                                finishAffinity()
                            }
                        } else if (openStreetViewShortcut) {
                            CoroutineScope(Dispatchers.Main)
                                .launch {
                                    if (analytics)
                                        logContentSelect(
                                            firebaseAnalytics!!,
                                            "Action",
                                            "Shortcut",
                                            "StreetView"
                                        )
                                }
                            if (AppUtils.isNetworkAvailable(applicationContext)) {
                                launchStreetView(
                                    this@NotificationActivity, "$latitude,"
                                            + "$longitude", globalZoom!!, null,
                                    true
                                )
                            } else {
                                Toasty.error(
                                    this@NotificationActivity,
                                    getString(R.string.no_network),
                                    Toast.LENGTH_SHORT,
                                    true
                                ).show()
                                finishAffinity()
                            }
                        } else {
                            CoroutineScope(Dispatchers.Main)
                                .launch {
                                    if (analytics)
                                        logContentSelect(
                                            firebaseAnalytics!!,
                                            "Action",
                                            "Shortcut",
                                            "Intel"
                                        )
                                }
                            // "image" is cleared first so that the read below reflects only what
                            // geocodeCurrentLocation wrote.
                            editor.putString("image", null)
                            val type = sharedPref.getString("default_intel_view", "m")
                            editor.putString("intel_view", type)
                            editor.apply()
                            // apply() updates the in-memory preferences at once, so "coords" and
                            // "image" written here can be read on the next lines. The geocoded
                            // address arrives later, through AddressResultReceiver.
                            geocodeCurrentLocation()
                            val image = sharedPref.getString("image", null)
                            val coords = sharedPref.getString("coords", null)
                            val zoom = sharedPref.getString("zoom", null)
                            val useUrl = sharedPref.getString("use_url", null)
                            val defaultZoom = sharedPref.getString("global_zoom", null)
                            val intelView = sharedPref.getString("intel_view", "m")
                            val urlMissing = useUrl == null
                            // Uses saved coords only when no "use_url" is stored. Example: coords
                            // "48.85,2.35", zoom null, global_zoom "17" and view "m" give a query
                            // of ll=48.85,2.35&z=17&vp=m. Otherwise the stored URL gets &vp=
                            // appended.
                            val currentUrl: String =
                                if (coords != null && urlMissing) {
                                    if (zoom == null) "https://intel.ingress.com/intel?ll=$coords&z=$defaultZoom&vp=$intelView" else "https://intel.ingress.com/intel?ll=$coords&z=$zoom&vp=$intelView"
                                } else "$useUrl&vp=$intelView"

                            // "image" is non-null only when geocodeCurrentLocation found a stored
                            // location. Without one, or without a network, the intel screen is not
                            // opened.
                            if (AppUtils.isNetworkAvailable(this@NotificationActivity) && image != null) {
                                WebView(this@NotificationActivity).loadUrl(currentUrl)
                                val intent = Intent(
                                    this@NotificationActivity, IntelWebClient::class.java
                                )
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(
                                    intent, ActivityOptions.makeSceneTransitionAnimation(
                                        this@NotificationActivity
                                    ).toBundle()
                                )
                            } else {
                                // The no-network toast shows only when a location existed;
                                // otherwise geocodeCurrentLocation has already shown the
                                // no-location toast.
                                if (image != null) {
                                    Toasty.error(
                                        this@NotificationActivity,
                                        getString(R.string.no_network),
                                        Toast.LENGTH_SHORT,
                                        true
                                    ).show()
                                }
                                // Clears the hand-off keys so that a later launch does not reuse
                                // stale coordinates or URLs.
                                editor.putString("address", null)
                                editor.putString("coords", null)
                                editor.putString("zoom", null)
                                editor.putString("use_url", null)
                                editor.putString("type", null)
                                editor.putString("current_location", null)
                                editor.apply()
                            }
                        }
                    } else {
                        Toasty.error(
                            this@NotificationActivity,
                            getString(R.string.no_current_location),
                            Toast.LENGTH_SHORT,
                            true
                        ).show()
                    }
                    // Because updates are removed and finish() is called inside the loop, the
                    // first location in the first result decides the outcome.
                    if (locationClient != null) {
                        locationClient!!.removeLocationUpdates(locationCallback!!)
                    }
                    finish()
                }
            }
        }
        // Requests coarse permission with request code 1 only when neither fine nor coarse
        // location is granted.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                1
            )
        }
        locationClient!!.requestLocationUpdates(
            locationRequest,
            locationCallback!!, Looper.getMainLooper()
        )
    }

    @SuppressLint("CommitPrefEdits")
    private fun geocodeCurrentLocation() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val currentLocation = sharedPref.getString("current_location", null)
        if (currentLocation != null) {
            val editor = sharedPref.edit()
            val autoAddCurrentLocation = sharedPref.getBoolean("auto_add_current_location", false)
            // Expects the "lat,lon" format written by the callback; a value without a comma would
            // make the [1] index throw.
            val latlonSplit =
                currentLocation.split(",").toTypedArray()
            val latitude = latlonSplit[0].toDouble()
            val longitude = latlonSplit[1].toDouble()
            // With "current", the receiver inserts a LocationDatabase row; with "none", it only
            // stores the address, and "id" is reset to 0.
            if (autoAddCurrentLocation)
                editor.putString("type", "current")
            else {
                editor.putString("type", "none")
                editor.putLong("id", 0)
            }
            val intent = Intent(this, GeocodeAddressIntentService::class.java)
            // The receiver travels in the intent, so the service's reply reaches
            // AddressResultReceiver.onReceiveResult.
            intent.putExtra("net.dalsaro.intellox.RECEIVER", addressReceiver)
            intent.putExtra(
                "net.dalsaro.intellox.FETCH_TYPE_EXTRA",
                2
            )
            intent.putExtra(
                "net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA",
                latitude.toString().toDouble()
            )
            intent.putExtra(
                "net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA",
                longitude.toString().toDouble()
            )
            startService(intent)
            editor.putString("coords", "$latitude,$longitude")
            editor.putString("image", "his")
            // Any stored location leads to a non-null "image", which the intel branch then checks.
            editor.apply()
        } else
            Toasty.error(
                this,
                getString(R.string.no_current_location),
                Toast.LENGTH_SHORT,
                true
            ).show()
    }

    /**
     * Prepares preferences and the shortcut flags, then starts location work only if coarse
     * permission is already granted; otherwise the flow continues in onRequestPermissionsResult.
     */
    public override fun onCreate(savedInstances: Bundle?) {
        super.onCreate(savedInstances)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        val analytics = sharedPref.getBoolean("analytics", false)
        val randomTheme = sharedPref.getBoolean("random_theme", false)
        var ingressThemeId = sharedPref.getString("ingress_faction", "1")
        // Runs after the three reads above, so "analytics", "random_theme" and the theme id
        // reflect the values stored before the reset.
        PreferenceDefaults.resetDefaults(this)
        // Without a random theme, a stored theme id above 3 is reset to "1". For example, "5"
        // becomes "1", and that value is also the one logged below.
        if (!randomTheme && ingressThemeId != null && ingressThemeId.toInt() > 3) {
            editor.putString("ingress_faction", "1")
            ingressThemeId = "1"
        }
        editor.apply()
        // Created before startLocationUpdates can run, because geocodeCurrentLocation needs it.
        addressReceiver = AddressResultReceiver()
        // A missing bundle leaves all three flags false, so the fix goes down the intel path.
        val bundle = intent.getBundleExtra("bundle")
        if (bundle != null) {
            openMapShortcut = bundle.getBoolean("map_shortcut")
            openStreetViewShortcut = bundle.getBoolean("streetview_shortcut")
            openCompassShortcut = bundle.getBoolean("compass_shortcut")
        }
        // With a random theme, the stored id is replaced by the result of
        // AppUtils.randomOneToThree() on each launch.
        if (randomTheme) {
            editor.putString("ingress_faction", AppUtils.randomOneToThree().toString())
            editor.apply()
        }
        CoroutineScope(Dispatchers.Main)
            .launch {
                if (analytics) {
                    // Firebase is initialized only if no app exists yet, before the analytics
                    // instance and messaging token are requested.
                    if (FirebaseApp.getApps(this@NotificationActivity).isEmpty()) {
                        FirebaseApp.initializeApp(this@NotificationActivity)
                    }
                    firebaseAnalytics = FirebaseAnalytics.getInstance(this@NotificationActivity)
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                        logTokenResult(
                            task
                        )
                    }
                    // The color theme is logged only when it was chosen, not when it is random.
                    if (!randomTheme)
                        logContentSelect(
                            firebaseAnalytics!!,
                            "Settings",
                            "Color_theme",
                            ingressThemeId
                        )
                    logContentSelect(
                        firebaseAnalytics!!,
                        "Settings",
                        "Random_theme",
                        randomTheme.toString()
                    )
                    logContentSelect(firebaseAnalytics!!, "Action", "Intel", "notification")
                }
            }

        // Only coarse permission is checked here; when it is granted, updates start at once.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                1
            )
        } else {
            startLocationUpdates()
        }
    }

    /**
     * Logs only whether the token fetch worked: failures go to a warning with the exception, and
     * success logs a fixed message.
     */
    private fun logTokenResult(task: Task<String?>) {
        if (!task.isSuccessful) {
            Log.w(
                "newToken", "Fetching FCM registration token failed",
                task.exception
            )
            return
        }
        // Get new FCM registration token; the token itself is kept out of the log
        checkNotNull(task.result)
        Log.d("newToken", "FCM registration token received")
    }

    /**
     * Stops location delivery and clears "current_location" so that a stale fix is not reused
     * after the activity is gone.
     */
    override fun onDestroy() {
        if (locationClient != null) {
            locationClient!!.removeLocationUpdates(locationCallback!!)
        }
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPref.edit()
        editor.putString("current_location", null)
        editor.apply()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 1 is used by both permission requests in this class.
        when (requestCode) {
            1 -> {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.isNotEmpty()
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && !AppUtils.checkPlayServices(this))
                ) {
                    // Updates start only when the first result is a grant and
                    // AppUtils.checkPlayServices returns false; every other case shows a toast and
                    // finishes.
                    startLocationUpdates()
                } else {
                    Toasty.error(
                        this,
                        getString(R.string.no_permission),
                        Toast.LENGTH_SHORT,
                        true
                    ).show()
                    finish()
                }
                return
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    override fun onStop() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@NotificationActivity)
        val editor = sharedPref.edit()
        editor.putString("current_location", null)
        editor.apply()
        super.onStop()
    }

    /**
     * With a null Handler, onReceiveResult runs on the sender's thread, not the main thread. That
     * is why the work below, which saves to the database and fetches the elevation, runs on
     * Dispatchers.IO.
     */
    @SuppressLint("ParcelClassLoader")
    internal inner class AddressResultReceiver :
        ResultReceiver(null) {
        /**
         * Reads and writes the same default preferences that the activity uses, so its writes are
         * visible to later launches.
         */
        private val preferences = PreferenceManager.getDefaultSharedPreferences(this@NotificationActivity)
        override fun onReceiveResult(
            resultCode: Int, resultData: Bundle
        ) {
            val editor = preferences.edit()
            val type = preferences.getString("type", null)
            val zoom = preferences.getString("global_zoom", null)
            // Only result code 0 is handled; any other code leaves preferences and the database
            // unchanged.
            if (resultCode == 0) {
                val addressOutput = resultData.getParcelable<Address>(RESULT_ADDRESS)
                CoroutineScope(Dispatchers.IO)
                    .launch {
                        // Uses the first address line. An empty line is replaced by the no-address
                        // string, and a null line stays null.
                        address = addressOutput!!.getAddressLine(0)
                        latitude = addressOutput.latitude
                        longitude = addressOutput.longitude
                        if (address != null && address == "") {
                            address = getString(R.string.no_adr_found)
                        }
                        countryCode = addressOutput.countryCode
                        // Lowercased with Locale.ROOT, so "DE" becomes "de" whatever the device
                        // locale.
                        countryCode = countryCode!!.lowercase(Locale.ROOT)
                        editor.putString("country_code", countryCode)
                        editor.putString("address", address)
                        editor.putString("coords", "$latitude,$longitude")
                        // "current" is set by geocodeCurrentLocation only when
                        // "auto_add_current_location" is on.
                        if (type == "current") {
                            val locationDb =
                                LocationDatabase.getInstance(this@NotificationActivity)
                            val locationId =
                                locationDb!!.insertLocation(
                                    address, "$latitude,$longitude",
                                    zoom
                                )
                            // The row id returned by insertLocation is used as an Int for the
                            // country code and elevation updates, and stored as a Long under "id".
                            val id = locationId.toInt()
                            locationDb.setCountryCode(id, countryCode!!, "his")
                            editor.putLong("id", locationId)
                            // If the elevation fetch throws an IOException or JSONException, only
                            // the elevation is skipped; the row, id and address are still saved by
                            // the apply() below.
                            try {
                                val elevation = fetchElevation(
                                    this@NotificationActivity, latitude, longitude
                                )
                                editor.putString("elevation", elevation)
                                editor.apply()
                                locationDb.setElevation("his", id, elevation)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        editor.apply()
                    }
            }
        }
    }

    companion object {
        /**
         * This key must match the one the geocoding service uses to put the Address into the
         * result Bundle.
         */
        private const val RESULT_ADDRESS = "net.dalsaro.intellox.RESULT_ADDRESS"
    }
}
