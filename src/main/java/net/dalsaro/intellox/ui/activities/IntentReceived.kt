/*
 * Handles VIEW, SEND and PROCESS_TEXT intents from other apps and turns them into saved
 * preferences plus a launch of IntelWebClient or MainActivity. geo: links and shared text that
 * contain coordinates are parsed, and https links are cleaned of their zoom parameter. Each of
 * these can optionally add a location row, and a background coroutine fills in its elevation. For
 * geo links and shared coordinates, GeocodeAddressIntentService is also started, and its answer
 * arrives in AddressResultReceiver. That receiver writes the address back to both the preferences
 * and the database, using the row id stored earlier in the "id" preference.
 */
package net.dalsaro.intellox.ui.activities

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.location.Address
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import app.kml.LocationDatabase.LocationOpenHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.theme.AnalyticsLogger
import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import org.json.JSONException
import app.backup.AppUtils
import app.backup.PreferenceDefaults
import app.backup.fetchElevation
import app.backup.isDecimalCoordinate
import java.io.IOException
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class IntentReceived : Activity() {
    /**
     * Assigned only when the "analytics" preference is true; every later use sits behind the same
     * flag, so it is set before it is read.
     */
    private lateinit var analytics: FirebaseAnalytics
    /**
     * Written only in the https branch when analytics is on, then passed to the colour-theme log
     * call.
     */
    private var faction: String? = null

    /**
     * Completion callback for the FCM token request in the geo branch; it logs the token on
     * success, or the failure with its exception.
     */
    private fun onGeoTokenResult(task: Task<String?>) {
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        } // Get new FCM registration token
        val token = task.result
            Log.d("newToken", token!!)
    }

    /**
     * Same token logging as onGeoTokenResult, registered by the https branch.
     */
    private fun onHttpsTokenResult(task: Task<String?>) {
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        } // Get new FCM registration token
        val token = task.result
            Log.d("newToken", token!!)
    }

    /**
     * Same token logging as onGeoTokenResult, registered by the SEND branch.
     */
    private fun onSendTokenResult(task: Task<String?>) {
        if (!task.isSuccessful) {
            Log.w("newToken", "Fetching FCM registration token failed", task.exception)
            return
        } // Get new FCM registration token
        val token = task.result
            Log.d("newToken", token!!)
    }

    /**
     * Chooses a branch by intent action and scheme; every branch writes through one shared
     * preferences editor, so each apply() commits all puts made so far. VIEW and SEND paths end at
     * the finish() after the branches, PROCESS_TEXT finishes early, and any other action calls
     * finishAffinity().
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action: String?
        val data: Uri?
        val intent = intent
        action = intent.action
        data = intent.data
        // Hands the incoming intent back as an OK result to a caller that started this activity
        // for a result.
        setResult(RESULT_OK, intent)
        val dbHelper = LocationOpenHelper.getInstance(this)
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val preferencesEditor = preferences.edit()
        if (Intent.ACTION_VIEW == action) {
            if (data != null  && "geo" == data.scheme) {
                PreferenceDefaults.resetDefaults(this)
                val logAnalytics = preferences.getBoolean("analytics", false)
                val randomFactionValue: Boolean
                if (logAnalytics) {
                    if (FirebaseApp.getApps(this).isEmpty()) {
                        FirebaseApp.initializeApp(this)
                    }
                    // Obtain the FirebaseAnalytics instance.
                    analytics = FirebaseAnalytics.getInstance(this)
                    // Get token
                    // [START log_reg_token]
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onGeoTokenResult(task) }
                    // [END log_reg_token]
                }
                // apply() updates the in-memory preferences at once, so the getString for
                // "ingress_faction" in the analytics block below already sees the new value.
                randomFactionValue = preferences.getBoolean("random_theme", false)
                if (randomFactionValue) {
                    val util = AppUtils
                    // Stores the number from AppUtils.randomOneToThree as a string under
                    // "ingress_faction".
                    preferencesEditor.putString("ingress_faction", util.randomOneToThree().toString()).apply()
                }
                if (logAnalytics) {
                    AnalyticsLogger.logContentSelect(analytics,"Settings","Color_theme",preferences.getString("ingress_faction","1"))
                    AnalyticsLogger.logContentSelect(analytics,"Settings","Random_theme", randomFactionValue.toString())
                    AnalyticsLogger.logContentSelect(analytics,"Action","Intel","intent_geo")
                }
                val dataString = data.toString()
                // Both numbers must contain a decimal point. For example, "geo:37.42,-122.08?z=10"
                // gives group 1 "37.42" and group 2 "-122.08", while "geo:0,0?q=..." does not
                // match, and then nothing is launched and the activity just finishes.
                val pattern = "(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)"
                val p = Pattern.compile(pattern)
                val m = p.matcher(dataString)
                if (m.find()) {
                    // Saved as "lat,lng", the same form used for the row name and address below.
                    preferencesEditor.putString("coords", m.group(1) + "," + m.group(2))
                    preferencesEditor.putString("type", "none")
                    preferencesEditor.putString("image", "his")
                    // This apply() commits coords, type, image and intel_view; intel_view falls
                    // back to "m" when no default view is set.
                    preferencesEditor.putString("intel_view", preferences.getString("default_intel_view", "m")).apply()
                    val autoAdd = preferences.getBoolean("auto_add_current_location", false)
                    if (autoAdd) {
                        var zoomLevel = preferences.getString("global_zoom", "17")
                        // Uses the coordinate text as both the row name and its value, with the
                        // zoom from "global_zoom" (default "17"); the returned id is stored so
                        // AddressResultReceiver can update this row later.
                        val locationId = dbHelper!!.insertLocation(
                                m.group(1)+","+ m.group(2),
                                m.group(1)+","+ m.group(2), zoomLevel
                        )
                        preferencesEditor.putString("address", m.group(1)+","+ m.group(2))
                        preferencesEditor.putLong("id", locationId)
                        preferencesEditor.putString("type", "search").apply()
                        // The one-element array lets the coroutine below assign the fetched value.
                        // The row first gets the localized "unknown" text, so it keeps a value if
                        // the fetch fails.
                        val elevations = arrayOf(baseContext.getString(R.string.unknown))
                        var elevation: String = elevations[0]
                        dbHelper.setElevation("his", locationId.toInt(), elevation)
                        val mLat = m.group(1).toDouble()
                        val mLong = m.group(2).toDouble()
                        // Runs on the IO dispatcher in a new scope not tied to this activity, so
                        // the fetch keeps going after finish().
                        CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                            try {
                                elevations[0] = fetchElevation(
                                    this@IntentReceived,
                                    mLat,
                                    mLong
                                )
                                // Overwrites the row's "unknown" elevation only when
                                // fetchElevation returns without throwing.
                                dbHelper.setElevation("his", locationId.toInt(), elevations[0])
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        // Call the service to start the IntentService to run a geocode on
// the given loc long and lat
                        val mResultReceiver = AddressResultReceiver()
                        val intent1 = Intent(this, GeocodeAddressIntentService::class.java)
                        intent1.putExtra("net.dalsaro.intellox.RECEIVER", mResultReceiver)
                        // Fetch type 2 plus the latitude and longitude extras; the service reports
                        // back through the receiver passed in the RECEIVER extra.
                        intent1.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
                        intent1.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", mLat)
                        intent1.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", mLong)
                        // Started only after the "id" preference was applied above, because the
                        // receiver reads that id to find the row.
                        startService(intent1)
                    } else {
                        preferencesEditor.putString("type", "none")
                        // An id of 0 marks that no row was added for this launch.
                        preferencesEditor.putLong("id", 0).apply()
                    }
                    // Launched whenever the coordinates matched, whether or not a row was added.
                    val mIntent = Intent(this, IntelWebClient::class.java)
                    val options = ActivityOptions.makeSceneTransitionAnimation(this)
                    startActivity(mIntent, options.toBundle())
                }
            } else
            if (data != null && "https" == data.scheme) {
                PreferenceDefaults.resetDefaults(this)
                val randomFactionValue: Boolean
                val logAnalytics = preferences.getBoolean("analytics", false)
                if (logAnalytics) {
                    if (FirebaseApp.getApps(this).isEmpty()) {
                        FirebaseApp.initializeApp(this)
                    }
                    // Obtain the FirebaseAnalytics instance.
                    analytics = FirebaseAnalytics.getInstance(this)
                    // Get token
                    // [START log_reg_token]
                    FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onHttpsTokenResult(task) }
                    // [END log_reg_token]
                }
                randomFactionValue = preferences.getBoolean("random_theme", false)
                if (randomFactionValue) {
                    val util = AppUtils
                    preferencesEditor.putString("ingress_faction", util.randomOneToThree().toString()).apply()
                }
                if (logAnalytics) {
                    faction = preferences.getString("ingress_faction","1")
                    AnalyticsLogger.logContentSelect(analytics,"Settings","Color_theme",faction)
                    AnalyticsLogger.logContentSelect(analytics,"Settings","Random_theme", randomFactionValue.toString())
                    AnalyticsLogger.logContentSelect(analytics,"Action","Intel","intent_https")
                }
                // No default here: when "global_zoom" is unset, no zoom is appended below.
                val zoomLevel = preferences.getString("global_zoom", null)
                val autoAdd = preferences.getBoolean("auto_add_current_location", false)
                val override = preferences.getBoolean("override_ingress_url_zoom_level", false)
                val u = data.toString()
                var coordinates: String?
                preferencesEditor.putString("coords", null)
                preferencesEditor.putString("image", "his")
                // Strip the zoom parameter from the Ingress URL
                coordinates = u.replace("[&?]z.*?(?=&|\\?|$)".toRegex(), "")
                // Decodes URL-encoded commas, so "ll=1.5%2C2.5" becomes "ll=1.5,2.5" for the ll
                // parsing below.
                coordinates = coordinates.replace("%2C".toRegex(), ",")
                coordinates = coordinates.replace("%2C".toRegex(), ",")
                var use_url = coordinates
                if (autoAdd) {
                    // The saved zoom replaces the link's own zoom only when the override setting
                    // is on and "global_zoom" exists. For example, with zoom "17" the stored URL
                    // gains "&z=17".
                    if (override && zoomLevel != null) {
                        use_url = "$coordinates&z=$zoomLevel"
                    }
                    // The row is named with the localized "address found" text, and its value is
                    // the cleaned URL; unlike the geo branch, no geocode service is started here.
                    val locationId = dbHelper!!.insertLocation(
                            baseContext.getString(R.string.ingress_adr_found),
                            use_url, zoomLevel
                    )
                    preferencesEditor.putString("address", baseContext.getString(R.string.ingress_adr_found))
                    preferencesEditor.putLong("id", locationId)
                    // Saved with the other puts by the apply() at the end of this branch.
                    preferencesEditor.putString("type", "url")
                    // Finds the ll parameter, with its leading & or ?, in the possibly
                    // zoom-extended URL.
                    val patt = Pattern.compile("[&?]ll.*?(?=&|\\?|$)")
                    val matcher: Matcher = patt.matcher(use_url)
                    val elevations = arrayOf(baseContext.getString(R.string.unknown))
                    var elevation: String = elevations[0]
                    dbHelper.setElevation("his", locationId.toInt(), elevation)
                    // With no ll parameter, no elevation fetch runs, and the row keeps "unknown".
                    if (matcher.find()) {
                        // substring(4) drops the "?ll=" or "&ll=" prefix. For example,
                        // "?ll=1.5,2.5" becomes "1.5,2.5", which then splits into latitude 1.5 and
                        // longitude 2.5.
                        val result: String = matcher.group(0).substring(4)
                        val separated: Array<String> = result.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val mLat = separated[0].toDouble()
                        val mLong = separated[1].toDouble()
                        CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                            try {
                                elevations[0] = fetchElevation(
                                    this@IntentReceived,
                                    mLat,
                                    mLong
                                )
                                dbHelper.setElevation("his", locationId.toInt(), elevations[0])
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                    }
                }
                else {
                    preferencesEditor.putString("type", "none")
                    preferencesEditor.putLong("id", 0)
                }
                // The URL is stored even when auto-add is off; in that case it is the cleaned link
                // without any added zoom.
                preferencesEditor.putString("use_url", use_url)
                // Set only in this branch, marking that the launch came from an https link.
                preferencesEditor.putBoolean("intent_received", true)
                preferencesEditor.putString("intel_view", preferences.getString("default_intel_view", "m")).apply()
                val mIntent = Intent(this, IntelWebClient::class.java)
                val options = ActivityOptions.makeSceneTransitionAnimation(this)
                startActivity(mIntent, options.toBundle())
            }
        }
        else if (Intent.ACTION_SEND == action) {
            val mResultReceiver = AddressResultReceiver()
            // May be null; the template string below then becomes "null", which finds no
            // coordinates and falls to the freeform search.
            val search = intent.getStringExtra(Intent.EXTRA_TEXT)
            PreferenceDefaults.resetDefaults(this)
            val logAnalytics = preferences.getBoolean("analytics", false)
            if (logAnalytics) {
                if (FirebaseApp.getApps(this).isEmpty()) {
                    FirebaseApp.initializeApp(this)
                }
                // Obtain the FirebaseAnalytics instance.
                analytics = FirebaseAnalytics.getInstance(this)
                // Get token
                // [START log_reg_token]
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task -> onSendTokenResult(task) }
                // [END log_reg_token]
            }
            val randomFactionValue = preferences.getBoolean("random_theme", false)
            if (randomFactionValue) {
                val util = AppUtils
                preferencesEditor.putString("ingress_faction", util.randomOneToThree().toString()).apply()
            }
            if (logAnalytics) {
                AnalyticsLogger.logContentSelect(analytics,"Settings","Color_theme",preferences.getString("ingress_faction","1"))
                AnalyticsLogger.logContentSelect(analytics,"Settings","Random_theme", randomFactionValue.toString())
                AnalyticsLogger.logContentSelect(analytics,"Action","Intel","intent_geo")
            }
            // Also accepts integers and whitespace after the comma. For example, "meet at 48.85,
            // 2.35 tonight" yields the match "48.85, 2.35".
            val pattern = """-?(?:0|[1-9]\d*)(\.\d+)?,\s*-?(?:0|[1-9]\d*)(\.\d+)?"""
            val p = Pattern.compile(pattern)
            val m = p.matcher("$search")
            if (m.find()) {    // Coordinates search
                val group: String = m.group()
                // If this check fails, nothing is launched and the activity just finishes.
                if (isDecimalCoordinate(group)) {
                    preferencesEditor.putString("coords", group)
                    preferencesEditor.putString("image", "his")
                    preferencesEditor.putString("intel_view", preferences.getString("default_intel_view", "m")).apply()
                    val autoAdd = preferences.getBoolean("auto_add_current_location", false)
                    if (autoAdd) {
                        // Same row-adding and elevation steps as the geo branch, except that the
                        // matched text is kept exactly as written, spaces included.
                        var zoomLevel = preferences.getString("global_zoom", "17")
                        val locationId = dbHelper!!.insertLocation(group, group, zoomLevel
                        )
                        preferencesEditor.putString("address", group)
                        preferencesEditor.putLong("id", locationId)
                        preferencesEditor.putString("type", "search").apply()
                        val elevations = arrayOf(baseContext.getString(R.string.unknown))
                        var elevation: String = elevations[0]
                        dbHelper.setElevation("his", locationId.toInt(), elevation)
                        // Splitting "48.85, 2.35" on the comma gives "48.85" and " 2.35" for the
                        // two conversions below.
                        val separated: Array<String> = group.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val mLat = separated[0].toDouble()
                        val mLong = separated[1].toDouble()
                        CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                            try {
                                elevations[0] = fetchElevation(
                                    this@IntentReceived,
                                    mLat,
                                    mLong
                                )
                                dbHelper.setElevation("his", locationId.toInt(), elevations[0])
                            } catch (e: IOException) {
                                e.printStackTrace()
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }

                        // Call the service to start the IntentService to run a geocode on
// the given loc long and lat
                        val intent2 = Intent(this, GeocodeAddressIntentService::class.java)
                        intent2.putExtra("net.dalsaro.intellox.RECEIVER", mResultReceiver)
                        intent2.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
                        intent2.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", mLat)
                        intent2.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", mLong)
                        startService(intent2)
                    } else {
                        preferencesEditor.putString("type", "none")
                        preferencesEditor.putLong("id", 0).apply()
                    }
                    val mIntent = Intent(this, IntelWebClient::class.java)
                    val options = ActivityOptions.makeSceneTransitionAnimation(this)
                    startActivity(mIntent, options.toBundle())
                }
            } else {    // Freeform search
                // Text without coordinates is stored as a search address for MainActivity,
                // together with the intent_search flag.
                preferencesEditor.putBoolean("intent_search", true)
                preferencesEditor.putBoolean("saved_launch", false)
                preferencesEditor.putString("address", search)
                preferencesEditor.putString("type", "none")
                preferencesEditor.putString("image", "his")
                preferencesEditor.putString("intel_view", preferences.getString("default_intel_view", "m")).apply()
                val mainIntent = Intent(this, MainActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the existing task, so MainActivity
                // starts as its new root.
                mainIntent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_CLEAR_TASK
                val options = ActivityOptions.makeSceneTransitionAnimation(this)
                startActivity(mainIntent, options.toBundle())
            }
        }
        else if (Intent.ACTION_PROCESS_TEXT == action) {
            // A missing extra becomes the text "null" through Kotlin's nullable toString.
            val inputStr = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString()
            // Trims characters at or below the space character from both ends: it first moves
            // startIndex past leading ones, then moves endIndex back past trailing ones. For
            // example, "  abc " gives startIndex 2 and endIndex 4, so the result is "abc".
            var endIndex = inputStr.length - 1
            var foundLetters = false
            var startIndex = 0   //trim whitespace
            while (startIndex <= endIndex) {
                val isSpace: Boolean = inputStr.get(
                    when (foundLetters) {
                        false -> startIndex
                        else -> endIndex
                    }
                ) <= ' '
                when (foundLetters) {
                    false -> when (isSpace) {
                        false -> {
                            foundLetters = true
                        }
                        else -> {
                            startIndex++
                        }
                    }
                    else -> when (isSpace) {
                        false -> {
                            break
                        }
                        else -> {
                            endIndex--
                        }
                    }
                }
            }
            // Empty or all-whitespace input leaves startIndex one past endIndex, so this is an
            // empty string.
            val search = inputStr.subSequence(startIndex, endIndex + 1).toString()
            preferencesEditor.putBoolean("intent_search", true)
            preferencesEditor.putBoolean("saved_launch", false)
            preferencesEditor.putString("address", search)
            preferencesEditor.putString("type", "none")
            preferencesEditor.putString("image", "his")
            preferencesEditor.putString("intel_view", preferences.getString("default_intel_view", "m")).apply()
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.flags = FLAG_ACTIVITY_NEW_TASK or FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_CLEAR_TASK
            val options = ActivityOptions.makeSceneTransitionAnimation(this)
            startActivity(mainIntent, options.toBundle())
            finish()
            return
        } else {
            // Any other action closes this activity and all activities below it in the same task
            // with this affinity.
            finishAffinity()
            return
        }

        // Reached by the VIEW and SEND paths, including those that launched nothing.
        finish()
    }

    /**
     * Receiver for data sent from GeocodeAddressIntentService.
     */
    inner class AddressResultReceiver : ResultReceiver(null) {
        /**
         * Receives data sent from GeocodeAddressIntentService and stores it in the preferences and the location database.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Get the address output by the Intent Service
            val address: Address?
            val preferences = PreferenceManager.getDefaultSharedPreferences(this@IntentReceived)
            // Opened here again because this callback can run after the activity has finished.
            val dbHelper = LocationOpenHelper.getInstance(this@IntentReceived)
            // The row id saved by onCreate before the service was started; 0 means no row was
            // stored for this launch.
            val locationId = preferences.getLong("id", 0).toInt()
            val preferencesEditor = preferences.edit()
            // Store the address or the "no address found" text sent from the intent service.
            if (resultCode == 0) {
                // resultCode 0 is the case that carries an Address; any other code takes the "no
                // address found" path below.
                address = resultData.getParcelable("net.dalsaro.intellox.RESULT_ADDRESS")
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    // Each put overwrites "name". For example, featureName "12", thoroughfare
                    // "Main St" and subLocality "Old Town" give "12, Main St, Old Town", and
                    // without the thoroughfare the result is "12, Old Town".
                    if (address!!.featureName != null) {
                        preferencesEditor.putString("name", address.featureName)
                        if (address.thoroughfare != null) {
                            preferencesEditor.putString("name", address.featureName + ", " + address.thoroughfare)
                            if (address.subLocality != null) {
                                preferencesEditor.putString("name", address.featureName + ", " + address.thoroughfare + ", " + address.subLocality)
                            }
                        } else if (address.subLocality != null) {
                            preferencesEditor.putString("name", address.featureName + ", " + address.subLocality)
                        }
                        preferencesEditor.apply()
                    }
                    if (address.countryCode != null) {
                        // The country code is stored in lower case, so "FR" is saved as "fr", in
                        // both the row and the preferences.
                        val locale = address.countryCode.lowercase(Locale.ROOT)
                        dbHelper!!.setCountryCode(locationId, locale, "his")
                        preferencesEditor.putString("country_code", locale).apply()
                    }
                    // The first address line becomes the address preference and both the name and
                    // the address of the row.
                    preferencesEditor.putString("address", address.getAddressLine(0)).apply()
                    dbHelper!!.setLocationName("his", locationId, address.getAddressLine(0))
                    dbHelper.setAddress("his", locationId, address.getAddressLine(0))
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.IO) {
                    // The localized "no address found" text is written in the same three places as
                    // a real address.
                    preferencesEditor.putString("address", baseContext.getString(R.string.no_adr_found)).apply()
                    dbHelper!!.setLocationName("his", locationId, baseContext.getString(R.string.no_adr_found))
                    dbHelper.setAddress("his", locationId, baseContext.getString(R.string.no_adr_found))
                }
            }
        }
    }

}
