/*
 * Opens navigation or a ride request toward a destination, picking the app from the stored
 * "navigation" preference: "1" selects Waze, "2" selects Uber, and any other value selects Google
 * Maps. The destination arrives either as a plain "lat,lng" string or as an Ingress Intel map URL,
 * whose "ll" value is pulled out first. Both kinds of input then go through the same three app
 * branches, each of which fires a VIEW intent. No state is kept between calls, and every setting
 * is read again from the default SharedPreferences on each call.
 */
package app.peek;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalsaro.intellox.R;

/**
 * Holds only static behaviour; the single instance below exists alongside the static navigate
 * method, which needs no instance to be called.
 */
public final class NavigationLauncher {
    /**
     * Set once in the static initializer when the class is first loaded, and never reassigned
     * because it is final.
     */
    public static final NavigationLauncher instance;

    /**
     * Private so that no other class can create further instances beyond the one in the
     * initializer.
     */
    private NavigationLauncher() {
    }

    /**
     * The coords_result parameter holds either "lat,lng" text or an Intel URL, and mAddress is
     * used only as the Uber drop-off nickname. The method returns nothing; its effects are started
     * activities and toasts. Any exception other than ActivityNotFoundException, such as a parse
     * failure in the Uber branch, reaches the caller.
     */
    public static final void navigate(Context context, String coords_result, String mAddress) {
        String coordsResult;
        double latitudeSource;
        String[] currentLocationStringArray;
        double longitudeSource;
        String[] coordsStringArray;
        boolean isIntelLink;
        android.net.Uri urington;
        // Both preferences have defaults, so a fresh install with nothing stored takes the Google
        // Maps branch with transport mode "w".
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String navigation = preferences.getString("navigation", "0");
        String transport = preferences.getString("transport", "w");
        Pattern intelPattern = Pattern.compile("https://intel.ingress.com/intel");
        java.util.regex.Matcher matcherurl2 = intelPattern.matcher(coords_result);
        java.util.regex.Matcher matcherurl1 = Pattern.compile("https://ingress.com/intel").matcher(coords_result);
        // The second pattern is only tried when the first one misses; either match alone marks the
        // input as an Intel link.
        if (!matcherurl2.find()) {
            isIntelLink = matcherurl1.find();
        } else {
            isIntelLink = true;
        }
        Intent navIntent;
        Matcher matcherurl;
        String coords;
        // Each navigator falls back to the Play Store app, then to the Play Store web page
        if (!isIntelLink) {
            // In this branch coords_result is passed unchanged, so it must already be a usable
            // "lat,lng" query.
            if (navigation != null && navigation.equals("1")) {
                try {
                    // No package is set, so any app registered for the "waze" scheme may answer.
                    // When none does, startActivity throws ActivityNotFoundException.
                    urington = android.net.Uri.parse("waze://?q=" + coords_result);
                    navIntent = new Intent("android.intent.action.VIEW", urington);
                    context.startActivity(navIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.waze"));
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e1) {
                        // The toast is shown before the web fallback. Duration 0 is
                        // Toast.LENGTH_SHORT, and true shows the error icon.
                        es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                        // This last attempt has no catch, so a device with no app able to open
                        // https links throws to the caller.
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                        context.startActivity(navIntent);
                    }
                }
            } else if (navigation != null && navigation.equals("2")) {
                try {
                    // Uber needs a pickup point, the stored "current_location" as "lat,lng". When
                    // none is stored yet, an error toast says so and nothing is opened.
                    String uriString = preferences.getString("current_location", null);
                    if (uriString == null) {
                        es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_current_location), 0, true).show();
                        return;
                    }
                    // With limit 0 the Kotlin split returns every piece. For "45.0,7.0" it gives
                    // ["45.0", "7.0"], and index 0 is the latitude.
                    currentLocationStringArray = (String[])kotlin.text.StringsKt.split(uriString, new String[]{","}, false, 0).toArray(new String[0]);
                    latitudeSource = Double.parseDouble(currentLocationStringArray[0]);
                    longitudeSource = Double.parseDouble(currentLocationStringArray[1]);
                    // The destination is split the same way. A value without a comma leaves only
                    // one element, and the read of index 1 then throws an out-of-bounds exception
                    // that this catch does not handle.
                    coordsStringArray = (String[])kotlin.text.StringsKt.split(coords_result, new String[]{","}, false, 0).toArray(new String[0]);
                    double latitudeDestination2 = Double.parseDouble(coordsStringArray[0]);
                    double longitudeDestination = Double.parseDouble(coordsStringArray[1]);
                    // The doubles are appended through Java's default conversion, so 45.0 becomes
                    // "45.0". Only the address is URI-encoded, which keeps spaces and ampersands
                    // in it from breaking the query.
                    String uberWrapperUri = "uber://?action=setPickup&pickup[nickname]=" + context.getString(R.string.my_location) + "&pickup[latitude]=" + latitudeSource + "&pickup[longitude]=" + longitudeSource + "&dropoff[nickname]=" + android.net.Uri.encode(mAddress) + "&dropoff[latitude]=" + latitudeDestination2 + "&dropoff[longitude]=" + longitudeDestination + "&client_id=YOUR_UBER_CLIENT_ID";
                    android.net.Uri uberWrapperUriString = android.net.Uri.parse(uberWrapperUri);
                    navIntent = new Intent("android.intent.action.VIEW", uberWrapperUriString);
                    // Restricting the intent to the Uber package makes a missing Uber app raise
                    // ActivityNotFoundException, which leads to its store fallback.
                    navIntent.setPackage("com.ubercab");
                    context.startActivity(navIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.ubercab"));
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e1) {
                        es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.ubercab"));
                        context.startActivity(navIntent);
                    }
                }
            } else {
                try {
                    // The coordinates and transport mode go straight into the query. For example,
                    // "45.1,7.6" with mode "w" gives "google.navigation:q=45.1,7.6&mode=w".
                    urington = android.net.Uri.parse("google.navigation:q=" + coords_result + "&mode=" + transport);
                    navIntent = new Intent("android.intent.action.VIEW", urington);
                    // Without the package restriction, another app could handle the
                    // google.navigation URI; with it, the Maps store listing is offered instead.
                    navIntent.setPackage("com.google.android.apps.maps");
                    context.startActivity(navIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.google.android.apps.maps"));
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e1) {
                        es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                        navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                        context.startActivity(navIntent);
                    }
                }
            }
        } else {
            // Intel map links carry the coordinates in their "ll" parameter
            Pattern matcherurl3 = Pattern.compile("[&?]ll.*?(?=&|\\?|$)");
            // The lazy ".*?" stops at the first following "&", "?" or end of input. In
            // "...intel?ll=45.1,7.6&z=17" it matches "?ll=45.1,7.6".
            matcherurl = matcherurl3.matcher(coords_result);
            // An Intel link with no "ll" parameter shows a generic error toast and opens nothing.
            if (!matcherurl.find()) {
                es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.error), 0, true).show();
            } else {
                // Group 0 is the whole match, including the leading "?" or "&" separator.
                coordsResult = matcherurl.group(0);
                Objects.requireNonNull(coordsResult);
                // Dropping four characters removes the separator, "ll" and "=". From
                // "?ll=45.1,7.6" it leaves "45.1,7.6", the form the branches below expect.
                coords = coordsResult.substring(4);
                // This is equivalent to the null-checked equals used in the other branches, since
                // "1".equals(null) is false.
                if ("1".equals(navigation)) {
                    try {
                        urington = android.net.Uri.parse("waze://?q=" + coords);
                        navIntent = new Intent("android.intent.action.VIEW", urington);
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.waze"));
                            context.startActivity(navIntent);
                        } catch (ActivityNotFoundException e1) {
                            es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
                            context.startActivity(navIntent);
                        }
                    }
                } else if (navigation != null && navigation.equals("2")) {
                    try {
                        // Same pickup lookup as the plain-coordinate Uber branch; a missing stored
                        // location ends the call here as well.
                        String uriString = preferences.getString("current_location", null);
                        if (uriString == null) {
                            es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_current_location), 0, true).show();
                            return;
                        }
                        currentLocationStringArray = (String[])kotlin.text.StringsKt.split(uriString, new String[]{","}, false, 0).toArray(new String[0]);
                        latitudeSource = Double.parseDouble(currentLocationStringArray[0]);
                        longitudeSource = Double.parseDouble(currentLocationStringArray[1]);
                        // Unlike the plain branch, the destination here is the extracted "ll"
                        // text, not the raw URL.
                        coordsStringArray = (String[])kotlin.text.StringsKt.split(coords, new String[]{","}, false, 0).toArray(new String[0]);
                        double latitudeDestination2 = Double.parseDouble(coordsStringArray[0]);
                        double longitudeDestination = Double.parseDouble(coordsStringArray[1]);
                        String uberWrapperUri = "uber://?action=setPickup&pickup[nickname]=" + context.getString(R.string.my_location) + "&pickup[latitude]=" + latitudeSource + "&pickup[longitude]=" + longitudeSource + "&dropoff[nickname]=" + android.net.Uri.encode(mAddress) + "&dropoff[latitude]=" + latitudeDestination2 + "&dropoff[longitude]=" + longitudeDestination + "&client_id=YOUR_UBER_CLIENT_ID";
                        android.net.Uri uberWrapperUriString = android.net.Uri.parse(uberWrapperUri);
                        navIntent = new Intent("android.intent.action.VIEW", uberWrapperUriString);
                        navIntent.setPackage("com.ubercab");
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.ubercab"));
                            context.startActivity(navIntent);
                        } catch (ActivityNotFoundException e1) {
                            es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.ubercab"));
                            context.startActivity(navIntent);
                        }
                    }
                } else {
                    try {
                        // Uses the extracted coordinates, so the Maps query never contains the
                        // Intel URL itself.
                        urington = android.net.Uri.parse("google.navigation:q=" + coords + "&mode=" + transport);
                        navIntent = new Intent("android.intent.action.VIEW", urington);
                        navIntent.setPackage("com.google.android.apps.maps");
                        context.startActivity(navIntent);
                    } catch (ActivityNotFoundException e) {
                        try {
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.google.android.apps.maps"));
                            context.startActivity(navIntent);
                        } catch (ActivityNotFoundException e1) {
                            es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.no_play_store_app), 0, true).show();
                            navIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
                            context.startActivity(navIntent);
                        }
                    }
                }
            }
        }

    }

    static {
        // Runs once, on the first use of the class, before instance can be read.
        NavigationLauncher launcher = new NavigationLauncher();
        instance = launcher;
    }
}
