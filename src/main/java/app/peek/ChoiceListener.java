/*
 * Adapts a single-choice list callback into one call on LocationDialogs.applyZoomLevel. The
 * constructor captures the values known when the dialog is built. When a row is picked,
 * onSelection forwards those values together with the dialog, the row view, the picked position
 * and its text.
 */
package app.peek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import app.kml.LocationDatabase;

/**
 * Holds the values captured when the choice dialog was built, so the selection callback can pass
 * all of them to LocationDialogs.applyZoomLevel. Every field is final and set only in the
 * constructor.
 */
public final class ChoiceListener implements com.afollestad.materialdialogs.MaterialDialog.ListCallbackSingleChoice {

    public final int[] indices;
    public final String title;
    public final Activity activity;
    public final String label;
    public final ArrayList items;
    public final LocationDatabase callback;
    public final int mode;
    public final SharedPreferences preferences;
    public final String address;
    public final boolean enabled;
    public final FirebaseAnalytics analytics;

    /**
     * Constructor parameters do not follow the field order: items and callback come before label.
     * Callers must pass arguments in this order, not the field order.
     */
    public ChoiceListener(int[] indices, String title, Activity activity, ArrayList items, LocationDatabase callback, String label, int mode, SharedPreferences preferences, String address, boolean enabled, FirebaseAnalytics analytics) {
        this.indices = indices;
        this.title = title;
        this.activity = activity;
        this.items = items;
        this.callback = callback;
        this.label = label;
        this.mode = mode;
        this.preferences = preferences;
        this.address = address;
        this.enabled = enabled;
        this.analytics = analytics;
    }

    @Override
    public final boolean onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View view, int position, CharSequence charSequence) {
        // The arguments use the constructor's order, not the field order. applyZoomLevel's boolean
        // is returned to the dialog library unchanged as this callback's result.
        return LocationDialogs.INSTANCE.applyZoomLevel(indices, title, activity, items, callback, label, mode, preferences, address, enabled, analytics, dialog, view, position, charSequence);
    }

}
