/*
 * Adapts a Material Dialogs button press into a call on LocationDialogs.saveShareChoiceAndShare.
 * The constructor captures the share state when the dialog is built, and each press later forwards
 * that same state.
 */
package app.peek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

/**
 * Dialog callback that hands the captured checkbox, preferences key, items and texts, plus the
 * dialog and the chosen action, to LocationDialogs.saveShareChoiceAndShare. All fields are final and set once
 * at construction.
 */
public final class CheckboxSaveCallback implements MaterialDialog.SingleButtonCallback {
    public final CheckBox checkBox;
    public final SharedPreferences prefs;
    public final String key;
    public final Activity activity;
    public final ArrayList items;
    public final String title;
    public final String message;
    public final boolean checked;
    public final FirebaseAnalytics analytics;

    /**
     * Arguments are stored as given, with no null checks, so a null here reaches
     * saveShareChoiceAndShare unchanged.
     */
    public CheckboxSaveCallback(CheckBox checkBox, SharedPreferences prefs, String key, Activity activity, ArrayList items, String title, String message, boolean checked, FirebaseAnalytics analytics) {
        this.checkBox = checkBox;
        this.prefs = prefs;
        this.key = key;
        this.activity = activity;
        this.items = items;
        this.title = title;
        this.message = message;
        this.checked = checked;
        this.analytics = analytics;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        // The callback adds no logic of its own. What each button means, including negative or
        // neutral presses, is decided inside saveShareChoiceAndShare, which receives the action
        // alongside the captured values.
        LocationDialogs.INSTANCE.saveShareChoiceAndShare(this.checkBox, this.prefs, this.key, this.activity, this.items, this.title, this.message, this.checked, this.analytics, dialog, action);
    }
}
