/*
 * Opens the split street-view and map screen for a coordinate string or an Intel link.
 * launchStreetView first reduces a link to its "ll" value, then parses "lat,lng" and the zoom
 * text, packs them with the point name into a Bundle and starts the activity; a parse failure or a
 * missing activity ends in an error toast instead.
 */
package app.peek;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalsaro.intellox.R;
import net.dalsaro.intellox.ui.activities.SplitStreetViewPanoramaAndMapActivity;

import es.dmoral.toasty.Toasty;

import kotlin.text.StringsKt;

public final class StreetViewLauncher {
    public static final StreetViewLauncher instance = new StreetViewLauncher();

    public static final void launchStreetView(Context context,
                                              String coordsResult,
                                              String currentZoom,
                                              String streetViewPointName,
                                              boolean directAccess) {
        try {
            String coordinates;
            Pattern pattern = Pattern.compile("https://intel.ingress.com/intel");
            Pattern ingressPattern = Pattern.compile("https://ingress.com/intel");
            Matcher matcherurl = pattern.matcher(coordsResult);
            Matcher ingressMatcherurl = ingressPattern.matcher(coordsResult);
            // find() searches anywhere in the text, so a link inside longer text also counts.
            if (matcherurl.find() || ingressMatcherurl.find()) {
                // Intel links carry the coordinates in their "ll" parameter.
                Pattern pattern2 = Pattern.compile("[&?]ll.*?(?=&|\\?|$)");
                Matcher matcher2 = pattern2.matcher(coordsResult);
                if (matcher2.find()) {
                    String group = matcher2.group(0);
                    Objects.requireNonNull(group);
                    // substring(4) drops the separator, "ll" and one more character, normally "=":
                    // for ...intel?ll=45.1,7.6&z=17 the match is "?ll=45.1,7.6", which gives
                    // "45.1,7.6".
                    coordinates = group.substring(4);
                    coordsResult = coordinates;
                }
            }

            coordinates = coordsResult;
            try {
                // A link without an ll parameter arrives here whole and fails in parseDouble,
                // giving the toast; a text with no comma makes split[1] throw
                // ArrayIndexOutOfBoundsException, also caught, and parts after the second are
                // ignored.
                List<String> separated = StringsKt.split(coordinates, new String[]{","}, false, 0);
                Object[] array = separated.toArray(new String[0]);
                String[] split = (String[]) array;
                double latitude = Double.parseDouble(split[0]);
                double longitude = Double.parseDouble(split[1]);
                LatLng latlng = new LatLng(latitude, longitude);
                float zoomLevel = Float.parseFloat(currentZoom);
                Bundle bundle = new Bundle();
                bundle.putParcelable("location", latlng);
                bundle.putString("name", streetViewPointName);
                bundle.putFloat("zoom", zoomLevel);
                Intent intent = new Intent(context, SplitStreetViewPanoramaAndMapActivity.class);
                intent.putExtra("bundle", bundle);
                // With directAccess the activity starts in a new task that replaces any existing
                // one.
                if (directAccess)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException nfe) {
                Toasty.error(context, context.getResources().getString(R.string.error), 0, true).show();
            }
        } catch (ActivityNotFoundException ane) {
            Toasty.error(context, context.getResources().getString(R.string.error), 0, true).show();
        }
    }

    private StreetViewLauncher() { }
}
