/*
 * Stores eleven values and, on each click, builds a new LocationCardBinder from the stored
 * activity and calls applyRemoveImage with every field in declaration order. Construction does no
 * other work.
 */
package app.peek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Forwards the confirmation click to LocationCardBinder.applyRemoveImage along with the state
 * captured at construction.
 */
public final class VibrateCallback implements MaterialDialog.SingleButtonCallback {
    public final CheckBox checkBox;
    public final SharedPreferences preferences;
    public final String key;
    public final Activity activity;
    public final int first;
    public final int second;
    public final MaterialDialog dialog;
    public final String label;
    public final Vibrator vibrator;
    public final boolean flag;
    public final FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The constructor renames: fabDeleteImageVisibilityIndex becomes first,
     * textFindInCollectionVisibilityIndex second, invalidcoordinates label and mFirebasePreference
     * flag.
     */
    public VibrateCallback(CheckBox checkBox,
                           SharedPreferences preferences,
                           String key,
                           Activity activity,
                           int fabDeleteImageVisibilityIndex,
                           int textFindInCollectionVisibilityIndex,
                           MaterialDialog dialog,
                           String invalidcoordinates,
                           Vibrator vibrator,
                           boolean mFirebasePreference,
                           FirebaseAnalytics mFirebaseAnalytics) {
        this.checkBox = checkBox;
        this.preferences = preferences;
        this.key = key;
        this.activity = activity;
        this.first = fabDeleteImageVisibilityIndex;
        this.second = textFindInCollectionVisibilityIndex;
        this.dialog = dialog;
        this.label = invalidcoordinates;
        this.vibrator = vibrator;
        this.flag = mFirebasePreference;
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    /**
     * which is ignored, so every button wired to this callback makes the same call; first and
     * second are both ints, so swapping them still compiles.
     */
    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        // this.dialog, captured at construction, is passed, not the dialog that received the click.
        new LocationCardBinder(activity).applyRemoveImage(
                checkBox, preferences, key, activity, first, second, this.dialog, label,
                vibrator, flag, mFirebaseAnalytics);
    }
}
