/*
 * Holds the values needed to save an edited location name and replays them when a dialog button is
 * clicked. The constructor only stores its ten arguments in public final fields, and onClick
 * passes those fields on, unchanged, to LocationCardBinder.Companion.saveEditedName.
 */
package app.peek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.kml.LocationDatabase;

/**
 * Captures the state of an edit-name dialog. On a click it hands that state, with the clicked
 * dialog and button, to LocationCardBinder.saveEditedName.
 */
public final class ChangelogCallback implements MaterialDialog.SingleButtonCallback {
    public final Activity activity;
    public final View view;
    public final SharedPreferences preferences;
    public final EditText editText;
    public final String text;
    public final LocationDatabase listener;
    /**
     * position and flag are plain values copied at construction, so later changes made by the
     * caller are not seen here.
     */
    public final int position;
    public final CollapsingToolbarLayout toolbar;
    public final boolean flag;
    public final FirebaseAnalytics mFirebaseAnalytics;

    public ChangelogCallback(Activity activity,
                             View view,
                             SharedPreferences preferences,
                             EditText editText,
                             String text,
                             LocationDatabase listener,
                             int position,
                             CollapsingToolbarLayout toolbar,
                             boolean flag,
                             FirebaseAnalytics mFirebaseAnalytics) {
        this.activity = activity;
        this.view = view;
        this.preferences = preferences;
        this.editText = editText;
        this.text = text;
        this.listener = listener;
        this.position = position;
        this.toolbar = toolbar;
        this.flag = flag;
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    /**
     * Both the dialog and which arguments are ignored, so every button wired to this callback
     * makes the same call; only references are stored, so the EditText handed over is the same
     * object, holding whatever the user has typed by click time.
     */
    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        // The captured values go in constructor order. Keep this matched to the target's parameter
        // list.
        LocationCardBinder.Companion.saveEditedName(
                activity, view, preferences, editText, text, listener, position, toolbar, flag, mFirebaseAnalytics);
    }
}
