/*
 * Collects app-wide helpers in a companion object. Backup and restore move local data through zip
 * archives chosen via content URIs. Other helpers launch location views, start geocoding, check
 * network and permissions, format coordinates and text, query remote three-word-address and
 * plus-code lookups, and build dialogs, snackbars and animations. The background archive work runs
 * in coroutines on the default dispatcher and hands view changes back through runOnUiThread, or a
 * switch to the main dispatcher. Backup and restore share the preference flags "backup", "restore"
 * and "new_db", and the location helpers read the stored "current_location" string as a "lat,lng"
 * pair.
 */
package app.backup

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import app.theme.AnalyticsLogger
import app.theme.CountryFlags
import app.theme.MapLauncher
import app.theme.NavigationBarHelper
import app.peek.EarthLauncher
import app.peek.NavigationLauncher
import app.peek.StreetViewLauncher

import com.easyandroidanimations.library.Animation
import com.easyandroidanimations.library.BounceAnimation
import com.easyandroidanimations.library.FadeInAnimation
import com.easyandroidanimations.library.FlipHorizontalAnimation
import com.easyandroidanimations.library.ScaleInAnimation

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.github.hariprasanths.bounceview.BounceView
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.what3words.androidwrapper.What3WordsV3
import com.what3words.javawrapper.request.Coordinates

import es.dmoral.toasty.Toasty

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.StringReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Objects
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import javax.net.ssl.HttpsURLConnection

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import net.dalsaro.intellox.R
import net.dalsaro.intellox.services.GeocodeAddressIntentService
import net.dalsaro.intellox.ui.fragments.PrimaryFragment

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no instance state; every member sits in the companion object, so callers reach them as
 * AppUtils.name without creating an object.
 */
abstract class AppUtils {

    companion object {
        /**
         * Inside the companion, this refers to the companion object itself, so the field exposes
         * that object as a static field that Java callers can read directly.
         */
        @JvmField
        val instance = this

        // The changelog's lines, one change a line
        fun splitLines(text: String): List<String> = text.split("\n")

        /**
         * Returns 0 when the package lookup fails, because result keeps its initial value and the
         * exception is only printed.
         */
        @Suppress("deprecation")
        fun getAppVersionCode(context: Context): Int {
            var result: Long = 0
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 128)
                // From Android P on, the long version code is read and then cut to Int by toInt,
                // which keeps only the low 32 bits, that is, the plain versionCode part without
                // the major part.
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    packageInfo.longVersionCode
                else
                    packageInfo.versionCode.toLong()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
            return result.toInt()
        }

        /**
         * Sets or clears window layout flags without disturbing the others. For example, flags
         * 0b0110 with bits 0b0100 and on false gives 0b0110 and 0b1011, which is 0b0010.
         */
        fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
            val win = activity.window
            val winParams = win.attributes
            if (on) {
                winParams.flags = winParams.flags or bits
            } else {
                winParams.flags = winParams.flags and bits.inv()
            }
            // The attributes must be assigned back, because changing the fields of the copy alone
            // does not reach the window.
            win.attributes = winParams
        }

        /**
         * Opens an email chooser with the app name in the subject and an empty body. If no app can
         * handle it, an error toast is shown instead of the chooser.
         */
        fun sendFeedback(context: Context) {
            val intent = Intent(Intent.ACTION_SEND)
            // The rfc822 message type narrows the chooser to mail clients rather than every app
            // that accepts plain text.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " - Feedback")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_email)))
            } catch (ex: ActivityNotFoundException) {
                Toasty.error(context, context.resources.getString(R.string.no_email), Toast.LENGTH_SHORT, true).show()
            }
        }

        // The compass needs both a magnetometer and an accelerometer.
        fun canUseCompass(activity: Activity): Boolean {
            // A missing sensor service counts the same as missing sensors, so the check returns
            // false.
            val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager? ?: return false
            return sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null &&
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        }

        /**
         * Counts the network as usable only when the active network both offers internet and has
         * passed the system's validation. A connected network that failed validation, such as one
         * behind a captive portal, yields false.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val mContext = WeakReference(context)
            val cm = mContext.get()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            if (cm != null) {
                // With no active network, activeNetwork is null and no capabilities come back, so
                // the method falls through to false.
                val capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
                if (capabilities != null) {
                    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Tries the store app's own URI scheme first. If no activity handles it, the method shows
         * an error toast and opens the same listing as a web page.
         */
        fun openPlayStore(context: Context) {
            try {
                val packageName = context.packageName
                context.startActivity(buildStoreIntent("market://details", packageName))
            } catch (ex: ActivityNotFoundException) {
                Toasty.error(context, context.resources.getString(R.string.no_play_store_app), Toast.LENGTH_SHORT, true).show()
                val packageName = context.packageName
                // This fallback start is not wrapped, so a device with no browser either lets
                // ActivityNotFoundException reach the caller.
                context.startActivity(buildStoreIntent("https://play.google.com/store/apps/details", packageName))
            }
        }

        private fun buildStoreIntent(storeUrl: String, mPackageName: String): Intent {
            val storeRequestUrl = String.format("%s?id=%s", storeUrl, mPackageName)
            val storeIntent = Intent(Intent.ACTION_VIEW, Uri.parse(storeRequestUrl))
            // These flags keep the store page out of the caller's back stack history and open it
            // as a separate document task.
            val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            storeIntent.addFlags(flags)
            return storeIntent
        }

        /**
         * Restores a backup archive from the intent's content URI into final_location on a
         * coroutine that no lifecycle owns. It updates the given progress bar and text on the UI
         * thread and finally sets the "restore" preference to "no".
         */
        fun unzipInBackground(zipFile: Intent, final_location: String, activity: Activity, progressBar: MaterialProgressBar, progressBarText: TextView) {
            val data_array = arrayOf(final_location)
            CoroutineScope(Dispatchers.Default).launch() {
                // Extracts the archive into the first folder of the array; database entries go to its locations folder
                fun unzip(`in`: InputStream, folders: Array<String>) {
                    // The target folder is the base both for plain entries and for the path guard
                    // below.
                    val dir = File(folders[0])
                    // Entries stored under database/ in the archive are redirected into this
                    // locations subfolder, so the folder is created before any entry is written.
                    val locationsFolder = File(folders[0] + "/" + "locations")
                    if (!locationsFolder.exists()) locationsFolder.mkdirs()
                    // Buffering is added only when the stream is not buffered already, so one
                    // layer of buffering is enough.
                    ZipInputStream(if (`in` !is BufferedInputStream) BufferedInputStream(`in`) else `in`).use { zipStream ->
                        var entry: ZipEntry? = zipStream.nextEntry
                        while (entry != null) {
                            // Maps an entry such as database/a.db to locations/a.db. Replace
                            // removes every occurrence of database/ in the name, not only the
                            // prefix.
                            val file = if (entry.name.startsWith("database/"))
                                File(locationsFolder, entry.name.replace("database/", ""))
                            else
                                File(dir, entry.name)
                            // Rejects any entry whose canonical path resolves outside the target
                            // folder, such as one named ../x. Redirected database entries still
                            // pass because locations lies inside the folder.
                            if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                                throw Exception("Entry outside of the target folder: " + entry.name)
                            }
                            // Directory entries only ensure the folder exists; failing to create
                            // it stops the whole extraction with an exception.
                            if (entry.isDirectory) {
                                if (!file.exists() && !file.mkdirs()) {
                                    throw Exception("Impossible to create a folder " + file.absolutePath)
                                }
                            } else {
                                // A file entry can come before any entry for its folder, so the
                                // parent folder is created here on demand.
                                val parent = file.parentFile
                                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                                    throw Exception("Impossible to create a folder " + parent.absolutePath)
                                }
                                try {
                                    FileOutputStream(file).use { fout ->
                                        val buffer = ByteArray(1024)
                                        var readCount: Int
                                        // On a ZipInputStream, read returns -1 at the end of the
                                        // current entry, not of the whole archive, so this loop
                                        // copies exactly one file.
                                        while (zipStream.read(buffer).also { readCount = it } != -1) {
                                            fout.write(buffer, 0, readCount)
                                        }
                                        fout.flush()
                                    }
                                } catch (e: Exception) {
                                    // Rethrows with the target path added, which aborts the rest
                                    // of the archive.
                                    throw Exception("Can't unzip to the file : ${file.absolutePath}. Msg = ${e.message}")
                                }
                            }
                            // Advancing to the next entry also closes the current one inside the
                            // zip stream.
                            entry = zipStream.nextEntry
                        }
                    }
                }

                try {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
                    // A missing data URI throws here, and the outer catch ends the task silently,
                    // leaving the "restore" flag unchanged.
                    val uri = zipFile.data!!
                    val locationsDirectory = File(data_array[0] + "/" + "locations")
                    if (!locationsDirectory.exists()) locationsDirectory.mkdirs()
                    // Each runOnUiThread block is queued in order, so the bar first hides with the
                    // unzip title and then reappears as an indeterminate spinner while extraction
                    // runs.
                    activity.runOnUiThread() {
                        val titleUnZip = activity.getString(R.string.title_unzip_file)
                        progressBarText.text = titleUnZip
                        // The delayed transition animates the following visibility change inside
                        // the bar's parent, which must be a ViewGroup for this cast.
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.visibility = View.INVISIBLE
                    }
                    activity.runOnUiThread() {
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.setShowProgressBackground(false)
                        progressBar.isIndeterminate = true
                        progressBar.visibility = View.VISIBLE
                    }
                    try {
                        // Any error from opening the stream or extracting is swallowed, so the
                        // steps after it still run. That includes the progress reset and the
                        // clearing of the "restore" flag, even when nothing was extracted.
                        activity.contentResolver.openInputStream(uri)!!.use {
                            unzip(it, data_array)
                        }
                    } catch (e: Exception) {

                    }
                    // Switches the bar back to determinate mode with its background once
                    // extraction returns.
                    activity.runOnUiThread() {
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.visibility = View.GONE
                        progressBar.setShowProgressBackground(true)
                        progressBar.isIndeterminate = false
                        progressBar.visibility = View.VISIBLE
                    }
                    // Shows the data preparation title with the bar spinning again, and the next
                    // block returns it to the determinate state right after.
                    activity.runOnUiThread() {
                        val titleDataLoad = activity.getString(R.string.preparing_data)
                        progressBarText.text = titleDataLoad
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.visibility = View.INVISIBLE
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.setShowProgressBackground(false)
                        progressBar.isIndeterminate = true
                        progressBar.visibility = View.VISIBLE
                    }
                    activity.runOnUiThread() {
                        TransitionManager.beginDelayedTransition(progressBar.parent as ViewGroup)
                        progressBar.visibility = View.GONE
                        progressBar.setShowProgressBackground(true)
                        progressBar.isIndeterminate = false
                        progressBar.visibility = View.VISIBLE
                    }
                    // Marks the restore as handled in the default preferences, using the string
                    // "no" rather than a boolean.
                    val set_data_bool = prefs.edit()
                    set_data_bool.putString("restore", "no")
                    set_data_bool.apply()
                } catch (e: Exception) {

                }
            }
        }

        /**
         * Deletes depth first and stops at the first child that cannot be deleted, returning false
         * without touching the rest. It returns false for null or for a path that is neither a
         * file nor a folder, and it also deletes the folder it was given.
         */
        private fun deleteRecursively(fileOrDirectory: File?): Boolean {
            if ((fileOrDirectory != null) && fileOrDirectory.isDirectory) {
                // The non-null assertion throws if the folder cannot be listed, for example on an
                // I/O error.
                for (childFile in fileOrDirectory.list()!!) {
                    val success = deleteRecursively(File(fileOrDirectory, childFile))
                    if (!success) {
                        return false
                    }
                }
                return fileOrDirectory.delete()
            } else if ((fileOrDirectory != null) && fileOrDirectory.isFile) {
                return fileOrDirectory.delete()
            }
            return false
        }

        /**
         * Writes a backup archive to the intent's content URI on a background coroutine. files[0]
         * is the database folder, stored under database/ in the archive; files[1] is the images
         * folder, stored under images/. A list.txt entry holding only the backup time is added
         * last.
         */
        fun zipInBackground(files: Array<String>, zipFile: Intent, progressBar: MaterialProgressBar, progressBarText: TextView, activity: Activity) {
            CoroutineScope(Dispatchers.Default).launch {
                // Adds every plain file of the array under the given folder name of the archive
                fun zipFile(folderFiles: Array<File>, zos: ZipOutputStream, path: String) {
                    for (file in folderFiles) {
                        // Subfolders are skipped, so only the files directly inside each folder
                        // are archived.
                        if (file.isFile) {
                            // An entry name such as database/a.db is the layout that
                            // unzipInBackground later redirects into its locations folder.
                            zos.putNextEntry(ZipEntry(path + "/" + file.name))
                            // Streams the file into the open entry; closeEntry must follow before
                            // the next putNextEntry.
                            FileInputStream(file).use { it.copyTo(zos) }
                            zos.closeEntry()
                        }
                    }
                }

                // Writes the given lines into a text entry of the archive
                fun createZipFile(filename: String, zos: ZipOutputStream, data: ArrayList<String>) {
                    zos.putNextEntry(ZipEntry(filename))
                    for (i in data) {
                        // Each string may span several lines, and each line is written followed by
                        // a newline. For example, "a\r\nb" becomes "a\n" then "b\n", because
                        // readLine strips the original line endings.
                        val httpIn = BufferedReader(StringReader(i))
                        var line: String?
                        while (httpIn.readLine().also { line = it } != null) {
                            val bytes = (line + "\n").toByteArray()
                            zos.write(bytes, 0, bytes.size)
                        }
                    }
                    zos.closeEntry()
                }

                try {
                    // The formatted current date and time is the only line written to list.txt.
                    val fetched_time = getCurrentDateTime()
                    val final_parsed_data = ArrayList<String>()
                    final_parsed_data.add(fetched_time)
                    activity.runOnUiThread() {
                        val titlePrepareBackup = activity.getString(R.string.prepare_backup)
                        progressBarText.text = titlePrepareBackup
                        progressBar.setShowProgressBackground(false)
                        progressBar.isIndeterminate = true
                        progressBar.visibility = View.VISIBLE
                    }
                    try {
                        val uri = zipFile.data
                        // Opens the destination in write mode; a null URI or descriptor throws and
                        // reaches the outer catch, which shows an error toast.
                        val pfd = activity.contentResolver.openFileDescriptor(uri!!, "w")
                        val zipOutputStream = ZipOutputStream(BufferedOutputStream(FileOutputStream(pfd!!.fileDescriptor)))
                        // Sets the bar's maximum to the folder count plus two; for the two folders
                        // used here that makes 4.
                        val total_files_size = files.size + 2
                        activity.runOnUiThread() { progressBar.max = total_files_size }
                        val db_folder_url = files[0]
                        try {
                            val db_folder = File("$db_folder_url/")
                            if (db_folder.exists()) {
                                val db_folder_files = db_folder.listFiles()
                                // listFiles returns null when the path cannot be listed, and the
                                // assertion then throws into the catch below, which shows an error
                                // toast.
                                zipFile(db_folder_files!!, zipOutputStream, "database")
                            }
                            val images_folder_url = files[1]
                            val images_folder = File("$images_folder_url/")
                            if (images_folder.exists()) {
                                val images_folder_files = images_folder.listFiles()
                                zipFile(images_folder_files!!, zipOutputStream, "images")
                            }
                            activity.runOnUiThread() {
                                progressBarText.text = activity.getString(R.string.write_data_msg)
                            }
                            // Written after both folders, so list.txt comes last in the archive.
                            createZipFile("list.txt", zipOutputStream, final_parsed_data)
                            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                            val set_data_bool = prefs.edit()
                            // The "backup" flag is set to "no" only when every entry was written
                            // without an exception.
                            set_data_bool.putString("backup", "no")
                            set_data_bool.apply()
                        } catch (ex: Exception) {
                            activity.runOnUiThread() {
                                Toasty.error(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT, true).show()
                            }
                        } finally {
                            // The zip stream must be closed before the descriptor, because closing
                            // it flushes the buffered data and writes the archive's central
                            // directory through that descriptor.
                            zipOutputStream.close()
                            pfd.close()
                        }
                    } catch (e: Exception) {
                        activity.runOnUiThread() {
                            Toasty.error(activity, activity.getString(R.string.error), Toast.LENGTH_SHORT, true).show()
                        }
                    }
                    // Runs after success or failure alike and returns the bar to its idle
                    // determinate state with empty text.
                    activity.runOnUiThread() {
                        progressBarText.text = ""
                        progressBar.visibility = View.GONE
                        progressBar.setShowProgressBackground(true)
                        progressBar.isIndeterminate = false
                        progressBar.visibility = View.VISIBLE
                    }

                } catch (e: Exception) {

                }
            }
        }

        /**
         * Returns true at once when the audio permission is granted. Otherwise it starts the
         * system request with code 100 and returns false; the user's answer arrives later in the
         * activity's permission result callback under that code.
         */
        fun checkAudioPermission(activity: Activity): Boolean {
            return if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO),
                        100)
                false
            }
        }

        /**
         * Opens the stored current location in the view chosen by type, using the stored zoom, or
         * "17" when none is saved. An unknown type does nothing.
         */
        fun openInMap(type: String, activity: Activity, mView: View, progressBar: MaterialProgressBar) {
            val applicationContext = activity.applicationContext
            if (AppUtils.isNetworkAvailable(applicationContext)) {
                var snackbarText = ""
                var setActionString = ""
                val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
                val current_location = preferences.getString("current_location", null)
                val zoom_level = preferences.getString("global_zoom", 17.toString())
                if (current_location != null) {
                    // Both "map" and "compass" go to the same map launch with the same arguments.
                    when (type) {
                        "map" -> MapLauncher
                                .launchMap(activity, current_location, zoom_level, "", false, false)
                        "compass" -> MapLauncher
                                .launchMap(activity, current_location, zoom_level, "", false, false)
                        "streetview" -> StreetViewLauncher
                                .launchStreetView(activity, current_location, zoom_level!!, null, false)
                        "navigate" -> NavigationLauncher
                                .navigate(activity, current_location, "")
                        "earth" -> EarthLauncher
                                .openEarth(activity, current_location, zoom_level!!)
                    }
                } else {
                    // With no stored location, a disabled GPS provider leads to the location
                    // settings dialog, while an enabled one leads to a no-location snackbar.
                    // Either way the progress bar is hidden first.
                    val isGPSEnabled = (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                            .isProviderEnabled(LocationManager.GPS_PROVIDER)
                    progressBar.visibility = View.INVISIBLE
                    if (!isGPSEnabled) {
                        AppUtils.showLocationDialog(activity)
                    } else {
                        snackbarText = activity.applicationContext.getString(R.string.no_location)
                        setActionString = activity.applicationContext.getString(R.string.dismiss)
                        AppUtils.showSnackbar(mView, snackbarText, setActionString)
                    }
                }
            } else {
                // Without a validated network, only the snackbar is shown and no launcher is
                // called.
                val snackbarText = activity.applicationContext.getString(R.string.no_network)
                val setActionString = activity.applicationContext.getString(R.string.dismiss)
                AppUtils.showSnackbar(mView, snackbarText, setActionString)
            }
        }

        /**
         * Starts the geocoding service for the stored current location and records the lookup
         * context in preferences. If no location is stored, it shows the same GPS dialog or
         * snackbar as openInMap.
         */
        fun loadCurrentLocation(activity: Activity, mView: View, progressBar: MaterialProgressBar, mResultReceiver: PrimaryFragment.AddressResultReceiver) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val current_location = preferences.getString("current_location", null)
            if (current_location != null) {
                val editor = preferences.edit()
                val auto_add_current_location = preferences.getBoolean("auto_add_current_location", false)
                // Expects a "lat,lng" string such as "51.5,-0.12", which gives 51.5 and -0.12. A
                // string without a comma or with non-numeric parts throws.
                val coords = current_location.split(",").toTypedArray()
                val latitude = coords[0].toDouble()
                val longitude = coords[1].toDouble()
                // When locations are added automatically, type becomes "current"; otherwise type
                // becomes "none" and the id is reset to 0.
                if (auto_add_current_location) {
                    editor.putString("type", "current")

                } else {
                    editor.putString("type", "none")
                    editor.putLong("id", 0)
                }
                // The result receiver goes into the intent, so the service can report the address
                // back to the fragment that created it.
                val intent = Intent(activity, GeocodeAddressIntentService::class.java)
                intent.putExtra("net.dalsaro.intellox.RECEIVER", mResultReceiver)
                intent.putExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 2)
                // Converting the Double to text and back yields the same value, so the extras
                // carry the parsed coordinates unchanged.
                intent.putExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", latitude.toString().toDouble())
                intent.putExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", longitude.toString().toDouble())
                activity.startService(intent)
                // Writes the coordinates back in the same "lat,lng" form. All preference edits are
                // applied together after the service start has been requested.
                editor.putString("coords", latitude.toString() + "," + longitude)
                editor.putString("image", "his")
                editor.apply()
            } else {
                val isGPSEnabled = (activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)
                progressBar.visibility = View.INVISIBLE
                if (!isGPSEnabled) {
                    AppUtils.showLocationDialog(activity)
                } else {
                    val snackbarText = activity.applicationContext.getString(R.string.no_current_location)
                    val setActionString = activity.applicationContext.getString(R.string.dismiss)
                    AppUtils.showSnackbar(mView, snackbarText, setActionString)
                }
            }
        }

        /**
         * Keeps web content clear of the navigation bar, either with bottom padding in portrait or
         * with right padding in landscape. Nothing changes when hasNavigationBar is false or the
         * orientation is neither of these.
         */
        fun setWebViewPadding(activity: Activity, webview: WebView, hasNavigationBar: Boolean) {
            if (hasNavigationBar) {
                val navBarHeight = NavigationBarHelper.getNavigationBarHeight(activity)
                val i = activity.resources.configuration.orientation
                if (i == Configuration.ORIENTATION_PORTRAIT) {
                    webview.setPadding(0, 0, 0, navBarHeight)
                } else if (i == Configuration.ORIENTATION_LANDSCAPE) {
                    // dpToPx of 0 is 0, so the right padding equals the full navigation bar
                    // height.
                    webview.setPadding(0, 0, navBarHeight - (AppUtils.dpToPx(0f, activity)).toInt(), 0)
                }
            }
        }

        /**
         * Adds bottom padding equal to the navigation bar height in both portrait and landscape,
         * and replaces any existing padding on the other sides with 0.
         */
        fun setRecyclerPadding(activity: Activity, recyclerView: RecyclerView) {
            val navBarHeight = NavigationBarHelper.getNavigationBarHeight(activity)
            val i = activity.resources.configuration.orientation
            if (i == Configuration.ORIENTATION_PORTRAIT || i == Configuration.ORIENTATION_LANDSCAPE) {
                recyclerView.setPadding(0, 0, 0, navBarHeight)
            }
        }

        /**
         * Scales by densityDpi divided by the 160 dpi baseline. For example, 8 dp on a 480 dpi
         * screen gives 8 × 3 = 24 px.
         */
        fun dpToPx(dp: Float, context: Context): Float {
            val resources = context.resources
            val metrics = resources.displayMetrics
            return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
        }

        /**
         * Returns true when the services are not available and false when they are. When the
         * problem can be fixed by the user, it also shows the platform's error dialog with request
         * code 200.
         */
        fun checkPlayServices(activity: Activity): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(activity)
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(activity, result,
                            200)?.show()
                }
                return true
            }
            return false
        }

        /**
         * Loads the flag for the country code into the image view with Glide, cropped to a circle
         * with a cross-fade. The location drawable is shown if loading fails.
         */
        fun loadFlagImage(activity: Activity, mCountryCode: String, satImageview: ImageView,
                          circularProgressDrawable: CircularProgressDrawable) {
            val flagImage = CountryFlags.getFlagResource(mCountryCode)
            // Using the application context ties the load to the app rather than to the activity's
            // lifecycle.
            Glide.with(activity.applicationContext)
                    .load(flagImage)
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC))
                    .apply(RequestOptions.skipMemoryCacheOf(false))
                    .apply(RequestOptions.placeholderOf(R.drawable.ic_flag_black_48dp))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .placeholder(circularProgressDrawable)
                    .error(R.drawable.ic_location_on_black_48dp)
                    .into(satImageview)
        }

        /**
         * Shares only a subject line with no body text, through a chooser whose title comes from
         * resources.
         */
        fun shareApp(context: Context) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out " + context.getString(R.string.app_name) + " for Ingress")
            intent.type = "text/plain"
            context.startActivity(Intent.createChooser(intent, context.resources.getText(R.string.share_app_to)))
        }

        /**
         * Sets an animated drawable as the background of the view named by type and starts it with
         * 8 second fades. The chosen view must be non-null, and the drawable must be an
         * AnimationDrawable, or the cast throws.
         */
        fun animateBackground(activity: Activity, drawable: Int, ll: LinearLayout?, rl: RelativeLayout?, ico: ImageView?, duration: Int, type: String) {
            val animationDrawable: AnimationDrawable
            when (type) {
                "ll" -> {
                    ll!!.background = ContextCompat.getDrawable(activity.applicationContext, drawable)
                    animationDrawable = ll.background as AnimationDrawable
                }
                "rl" -> {
                    rl!!.background = ContextCompat.getDrawable(activity.applicationContext, drawable)
                    animationDrawable = rl.background as AnimationDrawable
                }
                "ico" -> {
                    ico!!.background = ContextCompat.getDrawable(activity.applicationContext, drawable)
                    animationDrawable = ico.background as AnimationDrawable
                }
                else -> return
            }
            animationDrawable.setEnterFadeDuration(8000)
            animationDrawable.setExitFadeDuration(8000)
            // Skipping start while the drawable is running avoids restarting an animation that is
            // already playing.
            if (animationDrawable.isRunning) return
            animationDrawable.start()
        }

        /**
         * Plays one of three YoYo effects for 700 ms; any other type does nothing.
         */
        fun animateView(view: View, type: String) {
            when (type) {
                "Pulse" -> YoYo.with(Techniques.Pulse).duration(700).playOn(view)
                "BounceInDown" -> YoYo.with(Techniques.BounceInDown).duration(700).playOn(view)
                "Bounce" -> YoYo.with(Techniques.Bounce).duration(700).playOn(view)
            }
        }

        /**
         * Runs one of four image effects; any other type does nothing. The bounce effect bounces
         * once in 100 ms and then makes the image visible, so it can start hidden.
         */
        fun animateImage(imageview: ImageView, type: String) {
            when (type) {
                "fadeIn" -> FadeInAnimation(imageview).animate()
                "scaleIn" -> ScaleInAnimation(imageview).animate()
                "bounce" -> BounceAnimation(imageview)
                        .setNumOfBounces(1)
                        .setDuration(100)
                        .setListener { showImageAfterBounce(imageview, it) }
                        .animate()
                "flip" -> FlipHorizontalAnimation(imageview).animate()
            }
        }

        /**
         * Applies the same fade, scale and flip effects as animateImage to text; there is no
         * bounce option.
         */
        fun animateText(textview: TextView, type: String) {
            when (type) {
                "fadeIn" -> FadeInAnimation(textview).animate()
                "scaleIn" -> ScaleInAnimation(textview).animate()
                "flip" -> FlipHorizontalAnimation(textview).animate()
            }
        }

        /**
         * The animation argument is ignored; the call only makes the image visible when the bounce
         * ends.
         */
        private fun showImageAfterBounce(imageview: ImageView, animation: Animation?) {
            imageview.visibility = View.VISIBLE
        }

        /**
         * Formats the current time with medium date and time styles in the device locale, so the
         * text differs between locales; backups use it as their timestamp.
         */
        fun getCurrentDateTime(): String {
            val c = Calendar.getInstance().time
            val df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
            return df.format(c)
        }

        /**
         * Returns true when the camera permission is granted; otherwise it requests it with code
         * 99 and returns false while the answer is pending.
         */
        fun checkCameraPermission(activity: Activity): Boolean {
            return if (activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), 99)
                false
            }
        }

        /**
         * Before Android Q, both read and write storage permissions must be granted, or both are
         * requested with code 2 and false is returned. From Q on, it returns true without checking
         * anything.
         */
        fun checkStoragePermission(activity: Activity): Boolean {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val readPermission = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                val writePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                if (readPermission != PackageManager.PERMISSION_GRANTED ||
                        writePermission != PackageManager.PERMISSION_GRANTED) {
                    val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    val REQUEST_EXTERNAL_STORAGE = 2
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
                    false
                } else {
                    true
                }
            } else {
                true
            }
        }

        /**
         * Compares fully qualified class names against the running services. Since Android O,
         * getRunningServices reports only the caller's own services, which is enough for checking
         * this app's services.
         */
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            for (service in manager!!.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
            return false
        }

        fun getColorCompat(context: Context, i: Int): Int {
            return ContextCompat.getColor(context, i)
        }

        /**
         * Null input gives an empty Spanned instead of failing; other text is parsed in legacy
         * mode, which separates block elements with blank lines.
         */
        fun fromHtml(html: String?): Spanned {
            return when (html) {
                null -> {
                    SpannableString("")
                }
                else -> {
                    Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                }
            }
        }

        /**
         * Deletes the cache folder and everything in it; a partial failure is not reported, and
         * any exception is ignored.
         */
        fun clearCache(context: Context) {
            try {
                deleteRecursively(context.cacheDir)
            } catch (ignored: Exception) {
            }
        }

        /**
         * Looks up the three-word address for the coordinates in the given language with a
         * blocking call, so it must not run on the main thread. A missing "words" field throws
         * JSONException, and an empty one throws IOException.
         */
        @Throws(IOException::class, JSONException::class)
        fun convertToWords(lat: Double, lon: Double, lang: String?, context: Context): String {
            val apiKey = context.resources.getString(R.string.what3words_api_key)
            val api = What3WordsV3(apiKey, context)
            val response = api.convertTo3wa((Coordinates(lat, lon)))
                    .language(lang)
                    .execute()
            // The response's string form is parsed as JSON, and only its words field is used.
            val json = JSONObject(response.toString())
            val words = json.getString("words")
            if (words.isEmpty()) throw IOException("JSON no results")
            return words
        }

        /**
         * Returns the index of the first exact match, or -1 if there is none. For example,
         * ["a","b","a"] with "a" gives 0.
         */
        fun indexOfString(array: Array<String>, key: String): Int {
            var returnvalue = -1
            for (i in array.indices) {
                if (key == array[i]) {
                    returnvalue = i
                    break
                }
            }
            return returnvalue
        }

        /**
         * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello".
         * Null or empty input is returned unchanged, and the root locale keeps the case mapping
         * the same on every device locale.
         */
        fun capitalize(str: String?): String? {
            if (str == null || str.isEmpty()) {
                return str
            }

            return str.substring(0, 1).uppercase(Locale.ROOT) + str.substring(1).lowercase(Locale.ROOT)
        }

        /**
         * Both bounds are inclusive. For min 1 and max 3, nextInt(3) yields 0 to 2, plus 1 gives 1
         * to 3. When max is below min, the bound is not positive and nextInt throws.
         */
        fun randomInRange(min: Int, max: Int): Int {
            val r = Random()
            return r.nextInt((max - min) + 1) + min
        }

        /**
         * Has the same body as capitalize, so only the first character of the whole string is
         * upper-cased, not each word.
         */
        fun capitalizeWord(str: String?): String? {
            if (str == null || str.isEmpty()) {
                return str
            }

            return str.substring(0, 1).uppercase(Locale.ROOT) + str.substring(1).lowercase(Locale.ROOT)
        }

        /**
         * Builds a degrees, minutes and seconds text with hemisphere letters. Location.convert
         * with FORMAT_SECONDS gives "d:m:s" for the absolute value, which is split on ":" into its
         * three parts. For −33.5 the letter is S, with degrees 33 and minutes 30. Zero counts as N
         * or E.
         */
        fun formatCoordinates(lat: Double, lon: Double): String {
            val builder = StringBuilder()
            builder.append((if (lat < 0) "S " else "N ")).append(Location.convert(abs(lat), Location.FORMAT_SECONDS)
                    .split(":".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()[0]).append("°")
                    .append(Location.convert(abs(lat), Location.FORMAT_SECONDS)
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[1]).append("'")
                    .append(Location.convert(abs(lat), Location.FORMAT_SECONDS)
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[2]).append("\"")
                    .append(" ").append((if (lon < 0) "W " else "E "))
                    .append(Location.convert(abs(lon), Location.FORMAT_SECONDS)
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[0]).append("°")
                    .append(Location.convert(abs(lon), Location.FORMAT_SECONDS)
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[1]).append("'")
                    .append(Location.convert(abs(lon), Location.FORMAT_SECONDS)
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()[2]).append("\"")
            return builder.toString()
        }

        // Builds the "days hours minutes" text of a route from the three values of the list
        fun formatRouteTime(activity: Context, x: ArrayList<Int?>): String {
            var time = ""
            if (x[0] != 0) {
                time = if (x[0] != 1) {
                    x[0]!!.toString() + ' ' + activity.resources.getString(R.string.route_days) + ' '
                } else {
                    x[0]!!.toString() + ' ' + activity.resources.getString(R.string.route_day) + ' '
                }
                println(time)
            }
            if (x[1] != 0) {
                val hours = if (x[1] != 1) {
                    x[1]!!.toString() + " " + activity.resources.getString(R.string.route_hours) + " "
                } else {
                    x[1]!!.toString() + " " + activity.resources.getString(R.string.route_hour) + " "
                }
                println(hours)
                time += hours
            }
            if (x[2] != 0) {
                val minutes = if (x[2] != 1) {
                    x[2]!!.toString() + " " + activity.resources.getString(R.string.route_minutes) + " "
                } else {
                    x[2]!!.toString() + " " + activity.resources.getString(R.string.route_minute) + " "
                }
                println(minutes)
                time += minutes
            }
            return time
        }

        /**
         * Resolves a three-word address with a blocking call and returns "lat,lng", the same form
         * that distanceBetween and the stored location use. An empty coordinates field throws
         * IOException.
         */
        @Throws(IOException::class, JSONException::class)
        fun convertFromWords(words: String?, context: Context): String {
            val apiKey = context.resources.getString(R.string.what3words_api_key)
            val api = What3WordsV3(apiKey, context)
            val response = api.convertToCoordinates(words)
                    .execute()
            val json = JSONObject(response.toString())
            val coords = json.getString("coordinates")
            if (coords.isEmpty()) throw IOException("JSON no results")
            // The coordinates value is read as text and parsed again as its own JSON object to get
            // lat and lng.
            val jsons = JSONObject(coords)
            return "" + jsons.getString("lat") + "," + jsons.getString("lng")
        }

        /**
         * Parses two "lat,lng" strings and returns the distance between them in meters as measured
         * by Location.distanceTo. Malformed input throws before any distance is computed.
         */
        fun distanceBetween(current_coords: String, remote_coords: String): Float {
            val current_coord = current_coords.split(",").toTypedArray()
            val current_latitude = current_coord[0].toDouble()
            val current_longitude = current_coord[1].toDouble()
            val startPoint = Location("")
            startPoint.latitude = current_latitude
            startPoint.longitude = current_longitude
            val remote_coord = remote_coords.split(",").toTypedArray()
            val remote_latitude = remote_coord[0].toDouble()
            val remote_longitude = remote_coord[1].toDouble()
            val endPoint = Location("")
            endPoint.latitude = remote_latitude
            endPoint.longitude = remote_longitude
            return startPoint.distanceTo(endPoint)
        }

        /**
         * Fetches the global plus code for a latitude and longitude with a blocking HTTPS request,
         * allowing 30 seconds each for connecting and reading. A non-200 response, a status other
         * than "OK" or an empty code throws IOException.
         */
        fun fetchPlusCode(val1: Double, val2: Double): String {
            val url = URL("https://plus.codes/api?address=$val1,$val2&email=IntelloX")
            val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.setRequestProperty("Accept", "application/json")
            connection.requestMethod = "GET"
            connection.doOutput = false
            connection.doInput = true
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP error " + connection.responseCode)
                }
                val reader = BufferedReader(
                        InputStreamReader(connection.inputStream))
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                val json = JSONObject(sb.toString())
                val status = json.getString("status")
                if ("OK" != status) {
                    throw IOException("JSON status " + status)
                }
                val plusCode = json.getJSONObject("plus_code")
                val code = plusCode.getString("global_code")
                if (code.isEmpty()) throw IOException("JSON no results")
                return code
            } finally {
                // The connection is released in every case, including when one of the checks above
                // throws.
                connection.disconnect()
            }
        }

        /**
         * Shows a short snackbar with a rounded background and white text and action. The action
         * handler does nothing, so pressing it only dismisses the bar.
         */
        fun showSnackbar(view: View, snackbarText: String, setActionString: String) {
            val snackbar = Snackbar.make(view, snackbarText, Snackbar.LENGTH_SHORT)
                    .setAction(setActionString) { onSnackbarAction(it) }
                    .setActionTextColor(Color.WHITE)
            val sbView = snackbar.view
            sbView.background = ContextCompat.getDrawable(view.context, R.drawable.snackbar_rounded)
            // snackbar_text is the id of the Material library's own text view inside the snackbar
            // layout.
            val textView = sbView.findViewById<TextView>(R.id.snackbar_text)
            textView.setTextColor(Color.WHITE)
            snackbar.show()
        }

        /**
         * Shows the upgrade dialog, with a title chosen by isMini and a white or black icon chosen
         * by themed_toast. The analytics preference is read when the dialog is built, not when the
         * button is pressed.
         */
        fun showSupportDialog(activity: Activity, themed_toast: Boolean, mFirebaseAnalytics: FirebaseAnalytics?,
                              isMini: Boolean) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val analytics = preferences.getBoolean("analytics", false)
            val title: String = if (isMini)
                activity.getString(R.string.get_pro)
            else
                activity.getString(R.string.support_developer)
            val adBuilder = MaterialAlertDialogBuilder(activity, R.style.alertDialogStyle)
            val customDialog = LayoutInflater.from(activity)
                    .inflate(R.layout.custom_dialog_title, null)
            val titleImage = customDialog.findViewById<ImageView>(R.id.customDialogImage)
            titleImage.setImageDrawable(ContextCompat.getDrawable(activity,
                    if (themed_toast)
                        R.drawable.ic_update_white_48dp
                    else
                        R.drawable.ic_update_black_48dp))
            val dialogTitle = customDialog.findViewById<TextView>(R.id.customDialogTitle)
            dialogTitle.text = title
            val adDialog = adBuilder.setView(customDialog)
                    .setMessage(R.string.support_text)
                    .setPositiveButton(activity.getString(R.string.yes), DialogInterface.OnClickListener { _, _ ->
                        onSupportDialogYes(analytics, mFirebaseAnalytics, activity)
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .create()
            val drawable = ContextCompat.getDrawable(activity, R.drawable.rounded_dialog_corners)
            // The window may be null before the dialog is shown, hence the safe call around the
            // rounded background.
            adDialog.window?.setBackgroundDrawable(drawable)
            BounceView.addAnimTo(adDialog)
            adDialog.show()
        }

        /**
         * When analytics is enabled, the FirebaseAnalytics instance must be non-null, or the
         * assertion throws before the store opens.
         */
        private fun onSupportDialogYes(analytics: Boolean, mFirebaseAnalytics: FirebaseAnalytics?, activity: Activity) {
            if (analytics) {
                AnalyticsLogger.logContentSelect(mFirebaseAnalytics!!, "Action", "getPro", "popup")
            }
            openProStore(activity)
        }

        /**
         * Returns 1, 2 or 3; nextInt(3) yields 0 to 2.
         */
        fun randomOneToThree(): Int {
            return Random().nextInt(3) + 1
        }

        /**
         * Opens the pro package's listing in the store app, and if none is installed, shows an
         * error toast and opens the web listing with the same flags as buildStoreIntent.
         */
        private fun openProStore(activity: Activity) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.dalsaro.intellox_pro")))
            } catch (ignored: ActivityNotFoundException) {
                Toasty.error(activity, activity.resources.getString(R.string.no_play_store_app),
                        Toast.LENGTH_SHORT, true).show()
                activity.startActivity(buildStoreIntent("https://play.google.com/store/apps/details", "net.dalsaro.intellox_pro"))
            }
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onSnackbarAction(view: View) {}

        /**
         * Shows a dialog without the title image that offers to open the system location source
         * settings; Cancel just closes it.
         */
        fun showLocationDialog(activity: Activity) {
            val customDialog = LayoutInflater.from(activity)
                    .inflate(R.layout.custom_dialog_title, null)
            val titleImage = customDialog.findViewById<ImageView>(R.id.customDialogImage)
            titleImage.visibility = View.GONE
            val dialogTitle = customDialog.findViewById<TextView>(R.id.customDialogTitle)
            dialogTitle.text = activity.getString(R.string.no_location)
            val locationDialog = MaterialAlertDialogBuilder(activity, R.style.alertDialogStyle).setView(customDialog)
                    .setMessage(R.string.open_location_settings)
                    .setPositiveButton(activity.getString(android.R.string.ok), DialogInterface.OnClickListener { _, _ ->
                        openSettings(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    })
                    .setNegativeButton(activity.getString(R.string.cancel), null)
                    .create()
            val drawable = ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_dialog_corners)
            locationDialog.window?.setBackgroundDrawable(drawable)
            BounceView.addAnimTo(locationDialog)
            locationDialog.show()
        }

        /**
         * Starts the settings screen for the given action without catching
         * ActivityNotFoundException.
         */
        private fun openSettings(activity: Activity, action: String) {
            activity.startActivity(Intent(action))
        }

        /**
         * Returns the whole response body as one string, or "" when anything fails, with the error
         * only logged. Line breaks are dropped, so "a\nb" comes back as "ab".
         */
        @Throws(IOException::class)
        fun downloadString(strUrl: String): String {
            var data = ""
            var iStream: InputStream? = null
            var connection: HttpURLConnection? = null
            try {
                val url = URL(strUrl)
                connection = url.openConnection() as HttpURLConnection
                connection.connect()
                iStream = connection.inputStream
                val br = BufferedReader(InputStreamReader(iStream))
                val sb = StringBuilder()
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                data = sb.toString()
                br.close()
            } catch (e: Exception) {
                Log.d("Exception while dl url", e.toString())
            } finally {
                iStream?.close()
                connection?.disconnect()
            }
            return data
        }

        /**
         * Builds both file paths by plain concatenation, so each folder argument must end with a
         * separator. For example, "/x/" with "f.db" gives "/x/f.db", but "/x" would give "/xf.db".
         */
        fun copyFile(inputPath: String, inputFile: String, outputPath: String, outputFile: String) {
            var `in`: InputStream? = null
            var out: OutputStream? = null
            try {

                //create output directory if it doesn't exist
                val dir = File(outputPath)
                // A failed mkdirs is only logged; opening the output then fails and lands in the
                // catch below.
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Log.e("tag", "file error $dir")
                    }
                }
                `in` = FileInputStream(inputPath + inputFile)
                out = FileOutputStream(outputPath + outputFile)
                val buffer = ByteArray(1024)
                var read: Int
                while (`in`.read(buffer).also { read = it } != -1) {
                    out.write(buffer, 0, read)
                }
                `in`.close()
                out.flush()
                out.close()
            } catch (e: Exception) {
                // Copy errors are logged and never reach the caller, so a partial copy is not
                // reported.
                Log.e("tag", Objects.requireNonNull(e.message!!))
            } finally {
                `in`?.close()
                out?.close()
            }
        }

        /**
         * Restores an archive from the intent's URI into target[0], reports each entry name in the
         * status text on the main thread, and recreates the activity when done. Any exception is
         * logged and ends the restore with the views left as they are.
         */
        suspend fun restoreUnzipTask(
            target: Array<String>,
            backupDataIntent: Intent,
            activity: Activity,
            mStatusTextView: TextView,
            mProgressBar: MaterialProgressBar
        ) {
            try {
                val BUFFER_SIZE = 2048
                // Appends a separator to the caller's own array element, so the caller sees
                // "/data/x" change to "/data/x/".
                if (!target[0].endsWith(File.separator)) {
                    target[0] += File.separator
                }
                val theDir = File(target[0])
                if (!theDir.isDirectory) {
                    theDir.mkdirs()
                }
                // If the intent has no data, a null stream goes into the buffer, and the first
                // read throws into the outer catch.
                ZipInputStream(
                    BufferedInputStream(
                        backupDataIntent.data?.let {
                            activity.applicationContext
                                .contentResolver.openInputStream(it)
                        },
                        BUFFER_SIZE
                    ),
                ).use { zis ->
                    val baseDir = File(target[0]).canonicalFile
                    // The trailing separator stops a sibling such as "/data/x2" from passing the
                    // prefix check meant for "/data/x".
                    val basePath = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
                    var count: Int
                    val buffer = ByteArray(BUFFER_SIZE)
                    var zipEntry: ZipEntry? = zis.nextEntry
                    while (zipEntry != null) {
                        val e = zipEntry
                        // Each entry switches to the main dispatcher so the status view can be
                        // updated from this background loop.
                        withContext(Dispatchers.Main) {
                            try {
                                mStatusTextView.setText(activity.resources.getString(R.string.restore_running) + " " + e.name)
                            } catch (e1: NullPointerException) {
                                e1.printStackTrace()
                            }
                        }
                        var path = target[0] + e.name
                        // The database and images go to their own subfolders of the target
                        if (e.name == "IntelloX.db") {
                            path = target[0] + "/databases/" + e.name
                        } else if (e.name.endsWith("png")) {
                            path = target[0] + "/app_imageDir/" + e.name
                        }
                        val theDir = File(path)
                        val entryFile = theDir.canonicalFile
                        // Entries that resolve outside the target folder are skipped rather than
                        // failing the whole restore.
                        if (entryFile != baseDir && !entryFile.path.startsWith(basePath)) {
                            zipEntry = zis.nextEntry
                            continue
                        }
                        // A directory entry only ensures the folder exists; it is not written to.
                        if (e.isDirectory) {
                            if (!theDir.isDirectory) {
                                theDir.mkdirs()
                            }
                            zipEntry = zis.nextEntry
                        } else {
                            val containingDir = theDir.parentFile
                            if (containingDir != null && !containingDir.isDirectory) {
                                containingDir.mkdirs()
                            }
                            // Opens without append, so an existing file of the same name is
                            // replaced.
                            val fos = FileOutputStream(theDir, false)
                            val dest = BufferedOutputStream(fos, BUFFER_SIZE)
                            try {
                                while (zis.read(buffer, 0, BUFFER_SIZE).also { count = it } != -1) {
                                    dest.write(buffer, 0, count)
                                }
                                // Closing the entry before the next one is read keeps the stream
                                // at an entry boundary.
                                zis.closeEntry()
                            } finally {
                                dest.flush()
                                dest.close()
                                // Runs in finally, so "new_db" is set to 1 after every file entry,
                                // even one whose write failed.
                                PreferenceManager.getDefaultSharedPreferences(activity).edit {
                                    putInt("new_db", 1)
                                }
                            }
                            zipEntry = zis.nextEntry
                        }
                    }
                    // The final view updates and the activity recreation run on the main thread
                    // once every entry has been processed.
                    withContext(Dispatchers.Main) {
                        mStatusTextView.visibility = View.INVISIBLE
                        mProgressBar.visibility = View.INVISIBLE
                        activity.recreate()
                    }
                }
            } catch (e: Exception) {
                Log.e("TAG", "Unzip exception", e)
            }
        }

        /**
         * Leaves indeterminate mode so later calls to backupProgressUpdate can show real
         * percentages.
         */
        fun backupProgressReset(mProgressBar: MaterialProgressBar) {
            mProgressBar.setIndeterminate(false)
        }

        /**
         * Truncates the percentage, so 42.7 shows as "42%", followed by the entry in parentheses,
         * whose string form is its name.
         */
        fun backupProgressUpdate(activity: Activity, progress: Double, e: ZipEntry, mStatusTextView: TextView, mProgressBar: MaterialProgressBar) {
            try {
                mStatusTextView.setText(activity.resources.getString(R.string.backup_running) + " " + progress.toInt() + "% (" + e.toString() + ")")
                mProgressBar.progress = progress.toInt()
            } catch (e1: NullPointerException) {
                e1.printStackTrace()
            }
        }

        /**
         * Hides the progress views and reports the missing write permission, with the exception
         * text, in a snackbar anchored to the activity's appbar view.
         */
        fun backupPermissionError(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity, e: FileNotFoundException) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.error_no_write_permission) + " '" + e.toString() + "'", activity.resources.getString(R.string.dismiss))
        }

        /**
         * Hides the progress views and shows the generic error snackbar on the appbar view.
         */
        fun backupErrorMessage(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.error), activity.resources.getString(R.string.dismiss))
        }

        /**
         * Hides the progress views and shows the done snackbar on the appbar view.
         */
        fun backupDoneMessage(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.done), activity.resources.getString(R.string.dismiss))
        }
    }
}
