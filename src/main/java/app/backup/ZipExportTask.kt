package app.backup

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// Class to export a backup as a .zip file
//noinspection Recycle
internal class ZipExportTask(
    private val activity: Activity,
    private val intent: Intent,
    private val files: Array<String>,
    private val progressBar: MaterialProgressBar,
    private val statusView: TextView,
) {

    /**
     * Zips every path in files into the document at intent.data, which must be non-null or the !!
     * throws. The done message is shown at the end even after an error message.
     */
    suspend fun execute() {
        // Get ContentResolver
        val resolver = activity.applicationContext.contentResolver
        // Get uri from Intent
        val summaryUri = intent.data!!
        // Get OutputStream from ContentResolver based on uri from Intent
        val destination = resolver.openOutputStream(summaryUri)
        // Set buffer size for chunks
        val bufferSize = 2048
        // Create a byte array for the incoming chunks
        val data = ByteArray(bufferSize)
        // Progress counter
        var progress = 0
        // Create a checks variable
        var checks: Double
        // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
        // its own permission message.
        try {
            // Start compression
            ZipOutputStream(BufferedOutputStream(destination)).use { out ->
                // Loop through every file
                for (filePath in files) {
                    // Calculate progress in %
                    checks = ++progress * (100.0 / files.size)
                    // checks was set just above: with 4 files it is 25.0, 50.0, 75.0 and 100.0 for
                    // the four entries. Views are only touched on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        AppUtils.backupProgressReset(progressBar)
                    }
                    // Create BufferedInputStream for the current file
                    val source = BufferedInputStream(FileInputStream(filePath), bufferSize)
                    // The entry name drops everything up to and including the last "/":
                    // "a/b/c.txt" becomes "c.txt". A path with no "/" is kept whole, since
                    // lastIndexOf gives -1 and the substring starts at 0.
                    try {
                        // Get relative path for new zip entry
                        val entryName = filePath.substring(filePath.lastIndexOf("/") + 1)
                        // Create zip entry
                        val entry = ZipEntry(entryName)
                        withContext(Dispatchers.Main) {
                            AppUtils.backupProgressUpdate(activity, checks, entry, statusView, progressBar)
                        }
                        // Write zip entry to disk
                        out.putNextEntry(entry)
                        // Write bytes from source to output stream
                        var count: Int
                        // read returns -1 at end of file. Only count bytes are written, so a short
                        // last chunk never writes stale bytes left in data.
                        while (source.read(data, 0, bufferSize).also { count = it } != -1) {
                            out.write(data, 0, count)
                        }
                    } finally {
                        // Closes the input file even when writing the entry fails.
                        source.close()
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            withContext(Dispatchers.Main) {
                AppUtils.backupPermissionError(statusView, progressBar, activity, e)
            }
            e.printStackTrace()
        } catch (e: IOException) {
            withContext(Dispatchers.Main) {
                AppUtils.backupErrorMessage(statusView, progressBar, activity)
            }
            e.printStackTrace()
        }
        // Runs after success and after either caught error.
        withContext(Dispatchers.Main) {
            AppUtils.backupDoneMessage(statusView, progressBar, activity)
        }
    }
}
