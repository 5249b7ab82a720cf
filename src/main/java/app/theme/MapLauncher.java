package app.theme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import es.dmoral.toasty.Toasty;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import net.dalsaro.intellox.R;
import net.dalsaro.intellox.ui.activities.Map;

import kotlin.text.StringsKt;

/**
 * Util.
 *
 * Simple class which opens the [[Map]] class.
 */
public final class MapLauncher {
    public static final MapLauncher instance = new MapLauncher();

    /**
     * Launch map.
     *
     * Starts up the [[Map]] class with the location coords. Extras include the title, address,
     * and searchResultsToggled.
     *
     * @param coords_result "lat,lng" coordinates, or an Intel map link carrying an ll parameter
     * @param title passed on as the "zoom" extra
     * @param address passed on as the "address" extra
     * @param searchResultsToggled passed on as the "target" extra
     * @param setFlags whether the map is started in a new, cleared task
     */
    public static void launchMap(
        final Context context,
        String coords_result,
        final String title,
        final String address,
        final boolean searchResultsToggled,
        final boolean setFlags
    ) {

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(coords_result, "coords_result");

        // The outer catch also covers startActivity when no activity can handle the intent. That
        // case shows the same error toast as bad coordinates.
        try {
            final Pattern url_pattern_protocol =
                    Pattern.compile(
                            "https://intel.ingress.com/intel"
                    );
            final Pattern url_pattern_domain =
                    Pattern.compile(
                            "https://ingress.com/intel"
                    );

            final Matcher matcher_url_protocol =
                    url_pattern_protocol.matcher(
                            coords_result
                    );
            final Matcher matcher_url_domain =
                    url_pattern_domain.matcher(
                            coords_result
                    );

            // find() matches anywhere in the input. Either host form counts as an Intel link, and
            // any other input is used as plain "lat,lng".
            final boolean find_result =
                    matcher_url_protocol.find() ||
                    matcher_url_domain.find();
            if (find_result) {
                final Pattern url_pattern_ll =
                        Pattern.compile(
                                "[&?]ll.*?(?=&|\\?|$)"
                        );
                final Matcher matcher_url_ll =
                        url_pattern_ll.matcher(
                                coords_result
                        );

                if (matcher_url_ll.find()) {
                    final String llGroup = matcher_url_ll.group(0);
                    Objects.requireNonNull(llGroup);
                    final String llParameter = llGroup;
                    Intrinsics.checkNotNullExpressionValue(llParameter, "requireNonNull(matcherurl.group(0))");

                    // drop the leading "&ll=" or "?ll="
                    coords_result = llParameter.substring(4);
                    Intrinsics.checkNotNullExpressionValue(coords_result, "this as java.lang.String).substring(startIndex)");
                }
            }

            // Holds the extracted ll value for Intel links that carry one. Any other input reaches
            // this point unchanged.
            final String coords =
                    coords_result;

            try {
                // Element 0 is the latitude and element 1 is the longitude.
                final String[] LatLngStr = (String[]) StringsKt.split(coords, new String[]{","}, false, 0).toArray(new String[0]);
                // parse the latitude and longitude from the comma-separated coords
                final LatLng location = new LatLng(
                    Double.parseDouble(LatLngStr[0]),
                    Double.parseDouble(LatLngStr[1])
                );

                // create a new bundle which holds the title, address, searchResultsToggled and location extras.
                final Bundle bundle = new Bundle();
                bundle.putParcelable("location", location);
                // The title travels under the "zoom" key. The receiving screen reads these exact
                // key names.
                bundle.putString("zoom", title);
                bundle.putString("address", address);
                bundle.putBoolean("target", searchResultsToggled);

                final Intent mapIntent = new Intent(context, Map.class);
                mapIntent.putExtra("bundle", bundle);

                // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
                // CLEAR_TASK also removes the activities already in that task.
                if (setFlags) {
                    mapIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    );
                }
                context.startActivity(mapIntent);

            } catch (final NumberFormatException | ArrayIndexOutOfBoundsException exception) {
                // Unparseable coordinates show an error toast instead of crashing.
                Toasty.error(
                    context,
                    context.getResources().getString(R.string.error),
                    Toast.LENGTH_SHORT,
                    true
                ).show();
            }
        } catch (final ActivityNotFoundException exception) {
            Toasty.error(
                context,
                context.getResources().getString(R.string.error),
                Toast.LENGTH_SHORT,
                true
            ).show();
        }
    }

    private MapLauncher() {}
}
