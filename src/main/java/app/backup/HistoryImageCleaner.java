/*
 * Deletes the stored PNG images that belong to a set of location rows, then deletes those rows.
 * With type "fav" it works on the favourites under label n. With "his" it works on every history
 * row and also sets the "position" preference to -1. Images sit in the app's private imageDir and
 * are named type + first-column value + ".png".
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.File;

import app.kml.LocationDatabase;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryImageCleaner {

    public static final HistoryImageCleaner INSTANCE = new HistoryImageCleaner();
    public static final void deleteImages(Activity  mContext, String type, Long n) {
        Intrinsics.checkNotNullParameter(type, "type");
        LocationDatabase.LocationOpenHelper.Companion companion = LocationDatabase.LocationOpenHelper.companion;
        Intrinsics.checkNotNull(mContext);
        LocationDatabase mLocationData = companion.getInstance(mContext);

        Intrinsics.checkNotNull(mLocationData);
        // n must be non-null for either type, because this check runs before the type is examined.
        Intrinsics.checkNotNull(n);
        // The favourites cursor is always opened first, even for history; it is closed again
        // before the history cursor replaces it.
        Cursor mLocationCursor = mLocationData.getFavouritesByLabelCursor(n);

        if (Intrinsics.areEqual(type, "his")) {
            mLocationCursor.close();
            mLocationCursor = mLocationData.getLocationRows();
        }

        // An empty cursor skips the directory lookup and the file loop, but the rows are still
        // deleted below.
        if (mLocationCursor.moveToPosition(0)) {
            ContextWrapper contextWrapper = new ContextWrapper(mContext);
            File directory = contextWrapper.getDir("imageDir", Context.MODE_PRIVATE);

            for (mLocationCursor.moveToFirst(); !mLocationCursor.isAfterLast(); mLocationCursor.moveToNext()) {
                // The first column of each row, read as a string, forms the file name; for type
                // fav and value 12 the file is imageDir/fav12.png.
                String idx = mLocationCursor.getString(
                        mLocationCursor.getColumnIndexOrThrow(
                                mLocationCursor.getColumnName(0))
                );

                File imagePath = new File(directory.getAbsolutePath() + "/" + type + idx + ".png");

                if (imagePath.exists()) {
                    // A failed delete is only logged; the loop goes on and the rows are removed
                    // anyway.
                    if (!imagePath.delete()) {
                        Log.e("tag", "file error " + imagePath);
                    }
                }
            }
        }

        // The cursor is closed before the tables are changed.
        mLocationCursor.close();

        // Any type other than "fav" or "his" deletes images matched against the favourites cursor
        // but removes no rows.
        if (Intrinsics.areEqual(type, "fav")) {
            mLocationData.deleteFavouritesByLabel(n);
        } else if (Intrinsics.areEqual(type, "his")) {
            mLocationData.deleteAllLocations();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("position", -1);
            editor.apply();
        }
    }

    private HistoryImageCleaner() {
    }
}
