package app.peek;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.d_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.yahiaangelo.markdownedittext.MarkdownEditText;

import app.kml.LocationDatabase;

/**
 * Dialog callback that hands its captured state, together with the dialog and the chosen action,
 * to LocationCardBinder.updateNotes. Every field is final, so one instance always serves the same
 * position and views.
 */
public final class FavoriteDialogCallback implements d_2.h_2 {
    public final Activity activity;
    public final View view;
    public final MarkdownEditText editor;
    public final LocationDatabase helper;
    public final int position;
    public final String[] options;
    public final TextView label;
    public final boolean enabled;
    public final FirebaseAnalytics analytics;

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
    public final void a(d_2 dialog, e1.a_2 action) {
        LocationCardBinder.updateNotes(this.activity, this.view, this.editor, this.helper, position, this.options, this.label, enabled, this.analytics, dialog, action);
    }
}
