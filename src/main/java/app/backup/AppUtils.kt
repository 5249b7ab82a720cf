package app.backup

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import net.dalsaro.intellox.R
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class AppUtils {
    companion object {

        /**
         * Extracts the zip chosen in backupDataIntent into target[0], shows each entry's name on
         * the main thread, then hides the progress views and recreates the activity.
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
                // This changes the caller's array in place. The concatenations below rely on the
                // trailing separator.
                if (!target[0].endsWith(File.separator)) {
                    target[0] += File.separator
                }
                val theDir = File(target[0])
                if (!theDir.isDirectory) {
                    theDir.mkdirs()
                }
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
                    // The trailing separator keeps the prefix test exact. For base "/data/x", the
                    // sibling "/data/xy/a" must not match "/data/x/".
                    val basePath = if (baseDir.path.endsWith(File.separator)) baseDir.path else baseDir.path + File.separator
                    var count: Int
                    val buffer = ByteArray(BUFFER_SIZE)
                    var zipEntry: ZipEntry? = zis.nextEntry
                    while (zipEntry != null) {
                        // This captures the current entry in a val so the main-thread lambda sees
                        // a stable value.
                        val e = zipEntry
                        withContext(Dispatchers.Main) {
                            try {
                                mStatusTextView.setText(activity.resources.getString(R.string.restore_running) + " " + e.name)
                            } catch (e1: NullPointerException) {
                                e1.printStackTrace()
                            }
                        }
                        // The entry name is used as a relative path, so entries may contain
                        // subfolders.
                        var path = target[0] + e.name
                        // The database and images go to their own subfolders of the target
                        if (e.name == "IntelloX.db") {
                            // target[0] already ends with a separator, so this yields a doubled
                            // separator, which File collapses.
                            path = target[0] + "/databases/" + e.name
                        } else if (e.name.endsWith("png")) {
                            path = target[0] + "/app_imageDir/" + e.name
                        }
                        val theDir = File(path)
                        val entryFile = theDir.canonicalFile
                        // Entries whose canonical path resolves outside the target directory, for
                        // example through "..", are skipped without writing.
                        if (entryFile != baseDir && !entryFile.path.startsWith(basePath)) {
                            zipEntry = zis.nextEntry
                            continue
                        }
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
                            val fos = FileOutputStream(theDir, false)
                            val dest = BufferedOutputStream(fos, BUFFER_SIZE)
                            try {
                                // read returns -1 at the end of the current entry, not of the
                                // whole archive.
                                while (zis.read(buffer, 0, BUFFER_SIZE).also { count = it } != -1) {
                                    dest.write(buffer, 0, count)
                                }
                                zis.closeEntry()
                            } finally {
                                dest.flush()
                                dest.close()
                                // This runs in finally, so the "new_db" flag is set after every
                                // file entry, even when the copy throws.
                                PreferenceManager.getDefaultSharedPreferences(activity).edit {
                                    putInt("new_db", 1)
                                }
                            }
                            zipEntry = zis.nextEntry
                        }
                    }
                    // This is reached only when every entry was processed without an exception.
                    withContext(Dispatchers.Main) {
                        mStatusTextView.visibility = View.INVISIBLE
                        mProgressBar.visibility = View.INVISIBLE
                        activity.recreate()
                    }
                }
            } catch (e: Exception) {
                // A missing or unreadable input stream fails on first read and ends here. The
                // status and progress views stay visible.
                Log.e("TAG", "Unzip exception", e)
            }
        }

        fun backupProgressReset(mProgressBar: MaterialProgressBar) {
            mProgressBar.setIndeterminate(false)
        }

        /**
         * progress is a percentage truncated for display and for the bar, so 42.7 shows as 42.
         */
        fun backupProgressUpdate(activity: Activity, progress: Double, e: ZipEntry, mStatusTextView: TextView, mProgressBar: MaterialProgressBar) {
            try {
                mStatusTextView.setText(activity.resources.getString(R.string.backup_running) + " " + progress.toInt() + "% (" + e.toString() + ")")
                mProgressBar.progress = progress.toInt()
            } catch (e1: NullPointerException) {
                e1.printStackTrace()
            }
        }

        fun backupPermissionError(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity, e: FileNotFoundException) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.error_no_write_permission) + " '" + e.toString() + "'", activity.resources.getString(R.string.dismiss))
        }

        fun backupErrorMessage(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.error), activity.resources.getString(R.string.dismiss))
        }

        fun backupDoneMessage(mStatusTextView: TextView, mProgressBar: MaterialProgressBar, activity: Activity) {
            mStatusTextView.visibility = View.INVISIBLE
            mProgressBar.visibility = View.INVISIBLE
            showSnackbar(activity.findViewById(R.id.appbar), activity.applicationContext.getString(R.string.done), activity.resources.getString(R.string.dismiss))
        }
    }
}
