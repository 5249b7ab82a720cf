/*
 * Collects image paths for a backup zip and starts export and restore work on background
 * coroutines. backup reads the non-null "image" values from the favourites and location cursors
 * and appends the database file path last. It passes the list to a ZipExportTask launched on the
 * IO dispatcher. restore hands the app's data directory and the picked intent to
 * AppUtils.restoreUnzipTask on the same dispatcher. Both methods show the progress bar and its
 * text before launching, and the launched tasks receive those views.
 */
package app.kml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import app.backup.AppUtils;
import app.backup.ZipExportTask;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.dalsaro.intellox.R;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public final class BackupHelper {
    /**
     * Both methods are static, so this instance holds no state they use.
     */
    public static final BackupHelper INSTANCE = new BackupHelper();

    private BackupHelper() {

    }

    public static void backup(Activity activity, Context context, Intent intent, MaterialProgressBar progressBar, TextView progressBarText) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(progressBar, "progressBar");
        Intrinsics.checkNotNullParameter(progressBarText, "progressBarText");

        LocationDatabase database = LocationDatabase.LocationOpenHelper.companion.getInstance(context);
        // The path of this database file becomes inFileName, which is later added as the last
        // entry of the zip list.
        File outFile = context.getDatabasePath("IntelloX.db");
        String inFileName = outFile.getPath();
        progressBar.setVisibility(View.VISIBLE);
        progressBarText.setText(context.getString(R.string.backup_running));
        progressBarText.setVisibility(View.VISIBLE);
        // Intrinsics.checkNotNull throws if the helper returned null, and by then the progress
        // views are already visible.
        Intrinsics.checkNotNull(database);
        Cursor fromFavouritesCursor = database.getFavouritesCursor();
        Cursor fromLocationsCursor = database.getLocationRows();

        String image;
        ArrayList<String> imageList = new ArrayList();
        // moveToPosition(0) returns false for an empty cursor, so no rows are read; otherwise the
        // loop visits every row, and getColumnIndexOrThrow throws if the "image" column is absent.
        if (fromFavouritesCursor.moveToPosition(0)) {
            fromFavouritesCursor.moveToFirst();
            while (!fromFavouritesCursor.isAfterLast()) {
                image = fromFavouritesCursor.getString(fromFavouritesCursor.getColumnIndexOrThrow("image"));
                // Rows with a null image are skipped; repeated paths are kept, so the same file
                // can appear twice in the list.
                if (image != null) {
                    imageList.add(image);
                }
                fromFavouritesCursor.moveToNext();
            }
        }
        if (fromLocationsCursor.moveToPosition(0)) {
            fromLocationsCursor.moveToFirst();
            while (!fromLocationsCursor.isAfterLast()) {
                image = fromLocationsCursor.getString(fromLocationsCursor.getColumnIndexOrThrow("image"));
                if (image != null) {
                    imageList.add(image);
                }
                fromLocationsCursor.moveToNext();
            }
        }
        // Both cursors are read fully before closing, since the strings are already copied into
        // imageList.
        fromFavouritesCursor.close();
        fromLocationsCursor.close();

        try {
            // Backup is just below
            Intrinsics.checkNotNullExpressionValue(inFileName, "inFileName");
            // The database path goes last: with two image rows the array holds three entries, the
            // database at index 2.
            imageList.add(inFileName);
            String[] imageArray = imageList.toArray(new String[0]);

            Intrinsics.checkNotNull(intent);
            ZipExportTask task = new ZipExportTask(activity, intent, imageArray, progressBar, progressBarText);
            // launch returns at once, so this catch only sees failures while building or starting
            // the task, not errors inside task.execute.
            BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> task.execute(continuation));
        } catch (Exception e) {
            AppUtils.instance.showSnackbar(activity.findViewById(R.id.appbar), activity.getResources().getString(R.string.error), activity.getResources().getString(R.string.dismiss));
        }
    }

    /**
     * activity is not checked with the other parameters but is checked just before the launch,
     * after the progress views are already shown.
     */
    public static void restore(Activity activity, Context context, Intent data, MaterialProgressBar progressBar, TextView progressBarText) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(progressBar, "progressBar");
        Intrinsics.checkNotNullParameter(progressBarText, "progressBarText");

        // The progress bar stays indeterminate here because no restore size is known yet.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        progressBarText.setText(context.getString(R.string.prepare_to_restore));
        progressBarText.setVisibility(View.VISIBLE);

        Intrinsics.checkNotNull(data);
        Intrinsics.checkNotNull(activity);
        // The restore target is a single-element array holding the app's data directory.
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) ->
            AppUtils.instance.restoreUnzipTask(new String[]{context.getApplicationInfo().dataDir},
            data,
            activity,
            progressBarText,
            progressBar, continuation));
    }
}
