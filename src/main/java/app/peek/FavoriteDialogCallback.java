/*
 * Turns a Material Dialogs button press into a save of edited notes through
 * LocationCardBinder.saveEditedNotes. The constructor captures the activity, views, editor,
 * database helper and list position when the dialog is built, and onClick replays them on each
 * press.
 */
package app.peek;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yahiaangelo.markdownedittext.MarkdownEditText;

import app.kml.LocationDatabase;

/**
 * Dialog callback that hands its captured state, together with the dialog and the chosen action,
 * to LocationCardBinder.saveEditedNotes. Every field is final, so one instance always serves the same
 * position and views.
 */
public final class FavoriteDialogCallback implements MaterialDialog.SingleButtonCallback {
    public final Activity activity;
    public final View view;
    public final MarkdownEditText editor;
    public final LocationDatabase helper;
    public final int position;
    public final String[] options;
    public final TextView label;
    public final boolean enabled;
    public final FirebaseAnalytics analytics;

    /**
     * Values are stored exactly as passed, with no null checks, so any null reaches
     * saveEditedNotes unchanged.
     */
    public FavoriteDialogCallback(Activity activity, View view, MarkdownEditText editor, LocationDatabase helper, int position, String[] options, TextView label, boolean enabled, FirebaseAnalytics analytics) {
        this.activity = activity;
        this.view = view;
        this.editor = editor;
        this.helper = helper;
        this.position = position;
        this.options = options;
        this.label = label;
        this.enabled = enabled;
        this.analytics = analytics;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction action) {
        // A fresh LocationCardBinder is built on every press from the captured activity. The
        // dialog and action are not forwarded, so saveEditedNotes runs the same way for any button
        // this callback is attached to.
        new LocationCardBinder(this.activity).saveEditedNotes(this.activity, this.view, this.editor, this.helper, position, this.options, this.label, enabled, this.analytics);
    }
}
