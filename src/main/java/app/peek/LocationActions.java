/*
 * Runs the follow-up actions for a saved location picked from a list: adding it to favourites with
 * a confirmation snackbar, opening its detail screen with a shared-element transition, or opening
 * it in the Ingress Intel map. Each method looks up the entry by list position. openDetails sends
 * id and type as intent extras, while openIntel passes everything through the default
 * SharedPreferences, so the key names written here are state shared with the screens they start.
 * openIntel writes its keys before checking the network and clears the location keys again when
 * offline.
 */
package app.peek;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import es.dmoral.toasty.Toasty;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.backup.AppUtils;
import app.kml.LocationEntry;

import net.dalsaro.intellox.R;
import net.dalsaro.intellox.ui.activities.IntelWebClient;
import net.dalsaro.intellox.ui.activities.LocationDetailActivity;

import kotlin.jvm.internal.Intrinsics;

public final class LocationActions {
    /**
     * Only read through throwaway instances built inside each method, so this instance's own
     * reference is never consulted.
     */
    private final WeakReference activityRef;

    public LocationActions(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activityRef = new WeakReference(activity);
    }

    public final void addToFavorites(Activity activity, ViewGroup parent, int i) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(parent, "parent");
        // Wraps the argument in a new LocationActions and reads it straight back, so safeActivity
        // is the activity passed in unless the weak reference has been cleared.
        Activity safeActivity = (Activity) new LocationActions(activity).activityRef.get();

        try {
            // The favourite is added before the snackbar is built. If adding throws, or
            // safeActivity is null, the exception is printed and no snackbar appears.
            LocationDialogs.INSTANCE.addToFavorites(activity, i);
            AppUtils.Companion util = AppUtils.instance;
            Intrinsics.checkNotNull(safeActivity);
            String text = safeActivity.getApplicationContext().getString(R.string.loc_add_to_fav);
            Intrinsics.checkNotNullExpressionValue(text, "safeActivity!!.applicati…(R.string.loc_add_to_fav)");
            String dismiss = safeActivity.getApplicationContext().getString(R.string.dismiss);
            Intrinsics.checkNotNullExpressionValue(dismiss, "safeActivity.application…tString(R.string.dismiss)");
            util.showSnackbar(parent, text, dismiss);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * position must be a valid index into data. The id is widened to long in the extras, and the
     * entry's type travels under "type".
     */
    public final void openDetails(Activity activity, List data, View view, int position, int id) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(view, "view");
        Activity safeActivity = (Activity) new LocationActions(activity).activityRef.get();
        // Throws IndexOutOfBoundsException for a bad position, before any preference is written.
        LocationEntry selectedIngressLocationEntry = (LocationEntry) data.get(position);
        Intrinsics.checkNotNull(safeActivity);
        // apply writes asynchronously. The flag and position are set before the launch so they are
        // already visible in memory when the detail screen starts.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(safeActivity).edit();
        editor.putBoolean("new_screenshot", true);
        editor.putInt("position", position);
        editor.apply();
        Intent intent = new Intent(safeActivity, LocationDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putString("type", selectedIngressLocationEntry.type);
        intent.putExtras(bundle);
        View iconView = view.findViewById(R.id.iv_image);
        // Hardware layer while the shared element transition starts
        iconView.setLayerType(2, null);
        // The transition name must match the shared element in the started screen for the icon to
        // animate across.
        ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(safeActivity, iconView, "transition_location_details");
        Intrinsics.checkNotNullExpressionValue(compat, "makeSceneTransitionAnima…e // The String\n        )");
        ContextCompat.startActivity(safeActivity, intent, compat.toBundle());
        // startActivity returns as soon as the launch is requested, so the icon's layer goes back
        // to none (0) right after.
        iconView.setLayerType(0, null);
    }

    public final void openIntel(Activity activity, ViewGroup parent, List data, int position, int id) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(data, "data");
        // Same throwaway-wrapper lookup as in the other methods; a null result fails at the
        // checkNotNull below.
        Activity safeActivity = (Activity) new LocationActions(activity).activityRef.get();
        LocationEntry selectedIngressLocationEntry = (LocationEntry) data.get(position);
        Intrinsics.checkNotNull(safeActivity);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(safeActivity.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("saved_launch", true);
        editor.putInt("position", position);
        // The per-launch view is copied from default_intel_view, falling back to "m" when that
        // preference is absent.
        editor.putString("intel_view", preferences.getString("default_intel_view", "m"));
        editor.putString("address", selectedIngressLocationEntry.address);
        editor.putString("coords", selectedIngressLocationEntry.coords);
        editor.putString("zoom", selectedIngressLocationEntry.zoom);
        editor.putLong("id", id);
        // The entry's type is stored under the key "image", not "type", which is overwritten below
        // with "url" or "coords".
        editor.putString("image", selectedIngressLocationEntry.type);
        String coords = selectedIngressLocationEntry.coords;
        Intrinsics.checkNotNull(coords);
        // find() matches anywhere in the string, so any coords text containing either Intel
        // address is treated as a link.
        Matcher matcherNew = Pattern.compile("https://intel.ingress.com/intel").matcher(coords);
        Matcher matcherOld = Pattern.compile("https://ingress.com/intel").matcher(coords);
        if (matcherNew.find() || matcherOld.find()) {
            // An Intel link is only usable when it carries an ll parameter
            Matcher matcher = Pattern.compile("[&?]ll.*?(?=&|\\?|$)").matcher(coords);
            if (matcher.find()) {
                editor.putString("coords", null);
                editor.putString("use_url", selectedIngressLocationEntry.coords);
                editor.putString("type", "url");
            } else {
                // Returning here skips apply, so every edit queued above, including saved_launch
                // and position, is discarded.
                Toasty.error(safeActivity.getApplicationContext(), safeActivity.getApplicationContext().getResources().getString(R.string.error), 0, true).show();
                return;
            }
        } else {
            // Plain coordinates such as "1.5,2.5" take this branch and are kept as coords with
            // type "coords".
            editor.putString("use_url", null);
            editor.putString("coords", selectedIngressLocationEntry.coords);
            editor.putString("type", "coords");
        }

        // apply updates the in-memory preferences at once, so the reads below already see the
        // values just written.
        editor.apply();
        AppUtils.Companion util = AppUtils.instance;
        Context applicationContext = safeActivity.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "safeActivity.applicationContext");
        if (util.isNetworkAvailable(applicationContext)) {
            String intelUrl;
            String savedCoords = preferences.getString("coords", null);
            String savedUrl = preferences.getString("use_url", null);
            // putString with null removes a key, so an entry with no zoom reads back as the
            // default "17" here.
            String zoom = preferences.getString("zoom", "17");
            String globalZoom = preferences.getString("global_zoom", "17");
            String intelView = preferences.getString("intel_view", "m");
            boolean noSavedUrl = kotlin.text.StringsKt.equals(savedUrl, null, false);
            if (!kotlin.text.StringsKt.equals(savedCoords, null, false) & noSavedUrl) {
                if (zoom == null) {
                    intelUrl = "https://intel.ingress.com/intel?ll=" + savedCoords + "&z=" + globalZoom + "&vp=" + intelView;
                } else {
                    intelUrl = "https://intel.ingress.com/intel?ll=" + savedCoords + "&z=" + zoom + "&vp=" + intelView;
                }
            } else {
                // A stored Intel link already has a query string, so the view is appended with
                // "&", for example "...?ll=1.5,2.5&z=15" becomes "...?ll=1.5,2.5&z=15&vp=m".
                intelUrl = savedUrl + "&vp=" + intelView;
            }

            WebView webView = new WebView(safeActivity.getApplicationContext());
            webView.loadUrl(intelUrl);
            // The intent carries no extras; the preferences written above are the only state this
            // method prepares for the new screen.
            Intent intent = new Intent(safeActivity, IntelWebClient.class);
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(safeActivity);
            safeActivity.startActivity(intent, options.toBundle());
        } else {
            String text = safeActivity.getApplicationContext().getString(R.string.no_network);
            Intrinsics.checkNotNullExpressionValue(text, "safeActivity.application…ring(R.string.no_network)");
            String dismiss = safeActivity.getApplicationContext().getString(R.string.dismiss);
            Intrinsics.checkNotNullExpressionValue(dismiss, "safeActivity.application…tString(R.string.dismiss)");
            util.showSnackbar(parent, text, dismiss);
            // Only the location keys are cleared when offline. saved_launch, position, intel_view,
            // id and image keep the values written above.
            editor.putString("address", null);
            editor.putString("coords", null);
            editor.putString("zoom", null);
            editor.putString("use_url", null);
            editor.putString("type", null);
            editor.apply();
        }

    }
}
