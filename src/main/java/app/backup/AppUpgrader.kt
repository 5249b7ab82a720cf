/*
 * Upgrades stored settings and saved location rows when the installed version code is newer than
 * the one last recorded in the default shared preferences. The caller passes flags that decide
 * whether a changelog is shown and how it behaves. migrate compares the stored "app_version" with
 * the current code and starts an IO coroutine. That coroutine stages preference changes in
 * threshold blocks, then walks the favourites and history cursors from LocationDatabase to repair
 * image paths, fill addresses and rewrite URLs. It finally either shows the changelog on the main
 * thread or clears the "new_db" marker.
 */
package app.backup

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.database.Cursor
import androidx.preference.PreferenceManager
import app.kml.LocationDatabase
import app.peek.ChangelogDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

object AppUpgrader {

    /**
     * Work needed to migrate the database
     */
    @JvmStatic
    fun migrate(
        activity: Activity,
        context: Context,
        updateFlag: Boolean,
        verbose: Boolean,
        changelog: Boolean
    ) {
        // Every key read and written below lives in this one default preferences file.
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity)

        // Get the version code of the current version
        val versionCode = AppUtils.getAppVersionCode(activity)

        // A "new_db" of 1 forces the stored version down to 1, so the comparison below treats the
        // data as very old and runs nearly every threshold block. The "new_db" marker itself stays
        // 1 until the else branch near the end resets it.
        if (sharedPreferences.getInt("new_db", 0) == 1) {
            sharedPreferences.edit().putInt("app_version", 1)
                .apply()
            UpdateFlagResetter.resetUpdateFlag(activity, context, updateFlag)
        }

        // Check what version of the program the user has
        val appVersion = sharedPreferences.getInt("app_version", 0)
        // A fresh install reads the default 0 here, so any positive version code starts the
        // migration.
        if (appVersion < versionCode) {
            // launch returns as soon as the coroutine is scheduled, so this finally writes the new
            // version right away, not after the migration work completes. The coroutine still sees
            // the old value through the captured appVersion.
            try {
                CoroutineScope(Dispatchers.IO).launch {
                    // One editor collects the changes from every block, so later writes to a key
                    // override earlier ones.
                    val edit = sharedPreferences.edit()

                    // These three flags are reset on every upgrade, whatever the old version was.
                    edit.putBoolean("animate_dialog_icon", false)
                        .putBoolean("animate_dialog_slide", false)
                        .putBoolean("dms_format", false)

                    // Each block runs when the stored version is below its threshold. For example,
                    // a stored 150 skips the 120 and 139 blocks and runs the 157, 161, 168, 175,
                    // 181 and 197 blocks.
                    if (appVersion < 120) {
                        edit.putString("map_type", null)
                            .putString("map_style", null)
                            .putString("map_marker_color", null)
                    }

                    // This apply commits everything staged so far, including the resets above. The
                    // final apply commits whatever the later blocks add.
                    if (appVersion < 139) {
                        edit.putBoolean("transparent_navbar_intel", false)
                            .apply()
                    }

                    // share_what3words and share_what3words_link are first put true and then false
                    // in the same chain, so false is the value that gets stored.
                    // "map_marker_color" was already nulled by the 120 block, and removing it
                    // again has the same effect.
                    if (appVersion < 157) {
                        edit.putBoolean("app_start", false)
                            .putBoolean("share_dms_coordinates", true)
                            .putBoolean("share_what3words", true)
                            .putBoolean("share_what3words_link", true)

                            .remove("add_to_favorites_confirmation_dialog")
                            .remove("duplicate_favorite_entry_confirmation_dialog")
                            .remove("google_earth_confirmation_dialog")
                            .remove("delete_label_confirmation_dialog")
                            .remove("location_tap")
                            .remove("location_tap_type")
                            .remove("fast_intel_access")
                            .remove("notification")
                            .remove("auto_update_screenshot")
                            .remove("hide_tab_layout")
                            .remove("map_marker_color")
                            .remove("shutter_sound")
                            .remove("navigate_confirmation_dialog")
                            .remove("color")
                            .remove("primary_color")

                            .putBoolean("share_what3words", false)
                            .putBoolean("share_what3words_link", false)
                    }

                    if (appVersion < 161) {
                        // This reads the committed value, not anything staged on the editor. A
                        // missing key counts as "0".
                        val navigation = sharedPreferences.getString("navigation", "0")
                        // Only "4" and "3" are remapped, to "2" and "0". Every other value is left
                        // as it is.
                        when (navigation) {
                            "4" -> {
                                edit.putString("navigation", "2")
                            }
                            "3" -> {
                                edit.putString("navigation", "0")
                            }
                        }

                        edit.remove("auto_add_search_location")
                            .remove("auto_add_ingress_url")
                            .remove("double_back_press")
                    }

                    if (appVersion < 168) {
                        edit.remove("auto_scroll_screenshot")
                            .remove("auto_transport")
                    }

                    if (appVersion < 175) {
                        // Add additional settings
                        edit.putString("base_theme", "system")
                            .remove("daynight_theme_change")
                    }

                    if (appVersion < 181) {
                        edit.remove("dynamic_theme")
                            .remove("show_country_flag")
                    }

                    if (appVersion < 197) {
                        // Add additional settings
                        edit.putString("map_provider", "m")
                            .putBoolean("delete_cache", false)
                            .putString("location_update_interval", "1")
                            .putBoolean("shake_random_theme", false)

                            .remove("underline_color")
                    }

                    // Apply on background thread
                    edit.apply()

                    // The double bang throws if no database instance is returned, which stops the
                    // rest of the coroutine.
                    val locationDatabase: LocationDatabase = LocationDatabase.getInstance(activity)!!

                    // Favourite rows supply column 0 as a numeric id, column 2 as the URL and
                    // column 5 as the stored image path.
                    val favClocations: Cursor = locationDatabase.getFavouritesCursor()
                    // moveToPosition(0) is false on an empty cursor, so the directory lookup and
                    // loop are skipped entirely.
                    if (favClocations.moveToPosition(0)) {
                        val cw = ContextWrapper(activity)
                        // getDir returns the app-private "imageDir" directory and creates it when
                        // missing.
                        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

                        favClocations.moveToFirst()
                        while (!favClocations.isAfterLast) {
                            // For a row whose id column is 7, this builds "<imageDir>/fav7.png".
                            val file = File(
                                directory.absolutePath +
                                "/fav" + favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(0))) + ".png"
                            )

                            // If the image file exists, a path is recorded only when the row has
                            // none. If it is missing, the row's image is cleared to null, so stale
                            // paths disappear.
                            if (file.exists()) {
                                if (favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(5))) == null) {
                                    locationDatabase.setImage(
                                        "fav",
                                        favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(0))).toInt(),
                                        file.toString()
                                    )
                                }
                            } else {
                                locationDatabase.setImage(
                                    "fav",
                                    favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(0))).toInt(),
                                    null
                                )
                            }

                            // Address filling applies only to data written before version 100.
                            if (appVersion < 100) {
                                locationDatabase.fillMissingAddress(
                                    "fav",
                                    favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(0))).toInt()
                                )
                            }

                            // Favourites are rewritten below 124, while the history loop uses 125.
                            if (appVersion < 124) {
                                val locationUrl: String = favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(2)))
                                val newLocationUrl = locationUrl.replace("//www.ingress.com", "//intel.ingress.com")
                                // The database is updated only when the replacement changed
                                // something, so rows already using the new host cause no write.
                                if (newLocationUrl != favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(2)))) {
                                    locationDatabase.setLocationUrl(
                                        "fav",
                                        favClocations.getString(favClocations.getColumnIndexOrThrow(favClocations.getColumnName(0))).toInt(),
                                        newLocationUrl
                                    )
                                }
                            }
                            // Without this step isAfterLast would never turn true and the loop
                            // would not end.
                            favClocations.moveToNext()
                        }
                    }

                    // History rows use the "his" prefix for both file names and database calls.
                    // Their image path sits in column 4 instead of 5.
                    val locationClocations = locationDatabase.getLocationsCursor()
                    if (locationClocations.moveToPosition(0)) {
                        val cw = ContextWrapper(activity)
                        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)

                        locationClocations.moveToFirst()
                        while (!locationClocations.isAfterLast) {
                            val file = File(
                                directory.absolutePath +
                                "/his" + locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(0))) + ".png"
                            )

                            // This follows the same rule as the favourites loop: keep an existing
                            // path, fill a missing one from the file, or clear it when no file
                            // exists.
                            if (file.exists()) {
                                if (locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(4))) == null) {
                                    locationDatabase.setImage(
                                        "his",
                                        locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(0))).toInt(),
                                        file.toString()
                                    )
                                }
                            } else {
                                locationDatabase.setImage(
                                    "his",
                                    locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(0))).toInt(),
                                    null
                                )
                            }

                            if (appVersion < 100) {
                                locationDatabase.fillMissingAddress(
                                    "his",
                                    locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(0))).toInt()
                                )
                            }

                            // Here the threshold is 125, so a stored 124 rewrites history URLs but
                            // not favourites.
                            if (appVersion < 125) {
                                val locationUrl = locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(2)))
                                val newLocationUrl = locationUrl.replace("//www.ingress.com", "//intel.ingress.com")
                                if (newLocationUrl != locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(2)))) {
                                    locationDatabase.setLocationUrl(
                                        "his",
                                        locationClocations.getString(locationClocations.getColumnIndexOrThrow(locationClocations.getColumnName(0))).toInt(),
                                        newLocationUrl
                                    )
                                }
                            }
                            locationClocations.moveToNext()
                        }
                    }

                    // Both cursors are closed only after both loops have finished.
                    favClocations.close()
                    locationClocations.close()

                    // This is re-read from the committed preferences. A value of 0 with changelog
                    // requested means an ordinary update, and the dialog is shown on the main
                    // thread because it touches UI.
                    if (sharedPreferences.getInt("new_db", 0) == 0 && changelog) {
                        // App is already installed update
                        withContext(Dispatchers.Main) { ChangelogDialog.showChangelog(activity, updateFlag, verbose) }
                    } else {
                        // This covers the forced "new_db" path and the case where no changelog was
                        // requested. It returns the marker to 0 so the next launch does not force
                        // version 1 again.
                        edit.putInt("new_db", 0)
                            .apply()
                    }
                }
            } finally {
                // This records the current version code so that migrate does nothing until the
                // version code increases again.
                sharedPreferences.edit().putInt("app_version", versionCode)
                    .apply()
            }
        }
    }
}
