/*
 * Opens a location in Google Earth through a geo: URI with a zoom parameter. Input is either a
 * plain coordinate string or an Intel map link, which is detected by one of two host prefixes. For
 * links, the coordinates are cut out of the "ll" query parameter. If Earth cannot be started, the
 * Play Store app is tried and then its web page.
 */
package app.peek;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalsaro.intellox.R;

public final class EarthLauncher {
    /**
     * Created once in the static initializer when the class loads. openEarth is static and does
     * not read it.
     */
    public static final EarthLauncher instance;

    private EarthLauncher() {
    }

    public static final void openEarth(Context context, String coords_result, String zoom_level) {
        String coords;
        boolean isIntelLink;
        Pattern intelPattern = Pattern.compile("https://intel.ingress.com/intel");
        java.util.regex.Matcher intelMatcher = intelPattern.matcher(coords_result);
        java.util.regex.Matcher matcherurl = Pattern.compile("https://ingress.com/intel").matcher(coords_result);
        // The second prefix is searched only when the first is absent. find() matches anywhere in
        // the string, so either host appearing in it selects the link branch.
        if (!intelMatcher.find()) {
            isIntelLink = matcherurl.find();
        } else {
            isIntelLink = true;
        }
        Intent earthIntent;
        Matcher matcherurl1;
        String coordsResult;
        // Falls back to the Play Store app, then to the Play Store web page
        if (!isIntelLink) {
            try {
                // Plain input is used as-is as the geo coordinates. For example, "45.07,7.68" with
                // zoom "12" gives "geo:45.07,7.68?z=12".
                android.net.Uri uri = android.net.Uri.parse("geo:" + coords_result + "?z=" + zoom_level);
                earthIntent = new Intent("android.intent.action.VIEW", uri);
                // Naming Earth's activity explicitly makes startActivity throw
                // ActivityNotFoundException when Earth is absent, which leads into the store
                // fallback.
                earthIntent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
                context.startActivity(earthIntent);
            } catch (ActivityNotFoundException e) {
                try {
                    earthIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.google.earth"));
                    context.startActivity(earthIntent);
                } catch (ActivityNotFoundException e1) {
                    // An error toast is shown first, then the store page is opened through any
                    // handler for https links.
                    es.dmoral.toasty.Toasty.error(context, context.getString(R.string.no_play_store_app), 0, true).show();
                    earthIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.earth"));
                    context.startActivity(earthIntent);
                }
            }
        } else {
            // Intel map links carry the coordinates in their "ll" parameter
            Pattern matcherurl2 = Pattern.compile("[&?]ll.*?(?=&|\\?|$)");
            matcherurl1 = matcherurl2.matcher(coords_result);
            // A link without an ll parameter only shows an error toast, and nothing is launched.
            if (!matcherurl1.find()) {
                es.dmoral.toasty.Toasty.error(context, context.getResources().getString(R.string.error), 0, true).show();
            } else {
                coordsResult = matcherurl1.group(0);
                Objects.requireNonNull(coordsResult);
                // group(0) includes the leading separator, so four characters are dropped. For
                // "...intel?ll=45.07,7.68&z=17", the match is "?ll=45.07,7.68" and coords becomes
                // "45.07,7.68".
                coords = coordsResult.substring(4);

                try {
                    // Only the zoom_level argument is used; any z parameter in the link itself is
                    // not read.
                    android.net.Uri uri = android.net.Uri.parse("geo:" + coords + "?z=" + zoom_level);
                    earthIntent = new Intent("android.intent.action.VIEW", uri);
                    earthIntent.setClassName("com.google.earth", "com.google.earth.EarthActivity");
                    context.startActivity(earthIntent);
                } catch (ActivityNotFoundException e) {
                    try {
                        earthIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("market://details?id=com.google.earth"));
                        context.startActivity(earthIntent);
                    } catch (ActivityNotFoundException e1) {
                        es.dmoral.toasty.Toasty.error(context, context.getString(R.string.no_play_store_app), 0, true).show();
                        earthIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.google.earth"));
                        context.startActivity(earthIntent);
                    }
                }
            }
        }

    }

    static {
        EarthLauncher launcher = new EarthLauncher();
        instance = launcher;
    }
}
