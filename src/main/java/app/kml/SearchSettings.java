/*
 * Reads search and image preferences and copies them into a SearchScreenState, turning each stored
 * string into a string-resource id plus an index. restoreViewState first binds six views from the
 * state's root view, then loads the icon, the image key, the radius and the place type.
 * loadPreferences reloads only radius and type, and applyFlagImage maps the stored image key to a
 * title and span count. Neither of those two touches any view, and restoreViewState does not call
 * applyFlagImage. A stored value that matches no case leaves the state's earlier values in place.
 */
package app.kml;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.dalsaro.intellox.R;

/**
 * Holds no state of its own; callers reach the methods through the static loader field.
 */
public abstract class SearchSettings {
    /**
     * Built once when the class loads; the loader keeps no fields, so this single instance serves
     * every caller.
     */
    public static final SettingsLoader loader = new SettingsLoader((DefaultConstructorMarker)null);

    public static final class SettingsLoader {
        private SettingsLoader() {
        }

        /**
         * The root view must already be set on primaryDataHandler, and the caller supplies the
         * preferences, whereas the other two methods fetch the default preferences from the
         * fragment's activity. Views are bound before any preference is read because the icon view
         * is used at once to show the stored image.
         */
        public final void restoreViewState(SearchScreenState primaryDataHandler, SharedPreferences preferences) {
            Intrinsics.checkNotNullParameter(primaryDataHandler, "primaryDataHandler");
            Intrinsics.checkNotNullParameter(preferences, "preferences");
            // The root view is re-read and null-checked before each findViewById, so a missing
            // root view throws at the first lookup instead of passing on.
            View rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            // Each cast assumes the layout uses that widget type for the id; a view of another
            // type under the same id throws ClassCastException here.
            primaryDataHandler.setProgressBar((MaterialProgressBar)rootView.findViewById(R.id.progressBar));
            rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            primaryDataHandler.setSwipeRefresh((SwipeRefreshLayout)rootView.findViewById(R.id.main_swipe_refresh_layout));
            rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            primaryDataHandler.setSearchInput((AutoCompleteTextView)rootView.findViewById(R.id.search_box));
            rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            primaryDataHandler.setTitleView((TextView)rootView.findViewById(R.id.addressText));
            rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            primaryDataHandler.setSubtitleView((TextView)rootView.findViewById(R.id.coordText));
            rootView = primaryDataHandler.getRootView();
            Intrinsics.checkNotNull(rootView);
            primaryDataHandler.setIconView((ImageView)rootView.findViewById(R.id.flag_image));
            // The stored drawable id under flagImageInt falls back to a fixed drawable resource
            // when the key is absent, and the same value is passed straight to the icon view
            // below.
            primaryDataHandler.setPageIndex(preferences.getInt("flagImageInt", R.drawable.ingress));
            ImageView iconView = primaryDataHandler.getIconView();
            // Throws if the flag_image lookup above found no view, which happens when the layout
            // lacks that id.
            Intrinsics.checkNotNull(iconView);
            iconView.setImageResource(primaryDataHandler.getPageIndex());
            // Only the key is stored here; its title and span count are set by applyFlagImage.
            primaryDataHandler.setSearchInputType(preferences.getString("flag_image", "random"));
            // These defaults match the ones in loadPreferences, so with no saved settings both
            // methods end with distance_search_50, columns 3, search_types_everything and selected
            // index 0.
            primaryDataHandler.setSearchRadius(preferences.getString("search_radius", "50000"));
            primaryDataHandler.setPlaceTypes(preferences.getString("search_types", "everything"));

            String searchRadius = primaryDataHandler.getSearchRadius();
            if (searchRadius != null) {
                // The radius is matched as exact text, so "50000" gives distance_search_50 and
                // columns 3, while "50000.0" or a padded value matches no case; columns runs from
                // 0 for "5000" up to 8 for "20000000".
                switch (searchRadius) {
                    case "20000000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_worldwide);
                        primaryDataHandler.setColumns(8);
                        break;
                    case "5000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_5);
                        primaryDataHandler.setColumns(0);
                        break;
                    case "10000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_10);
                        primaryDataHandler.setColumns(1);
                        break;
                    case "20000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_20);
                        primaryDataHandler.setColumns(2);
                        break;
                    case "50000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_50);
                        primaryDataHandler.setColumns(3);
                        break;
                    case "100000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_100);
                        primaryDataHandler.setColumns(4);
                        break;
                    case "200000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_200);
                        primaryDataHandler.setColumns(5);
                        break;
                    case "500000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_500);
                        primaryDataHandler.setColumns(6);
                        break;
                    case "1000000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_1000);
                        primaryDataHandler.setColumns(7);
                        break;
                    // An unknown radius leaves defaultDistance and columns unchanged, so values
                    // from an earlier call survive.
                    default:
                        break;
                }
            }

            primaryDataHandler.getPlaceTypes();
            String searchType = primaryDataHandler.getPlaceTypes();
            if (searchType != null) {
                // Selected index runs "everything" 0, "geocode" 1, "address" 2, "establishment" 3,
                // "(regions)" 4, "(cities)" 5; the parentheses are part of the stored value and
                // must match exactly.
                switch (searchType) {
                    case "establishment":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_establishment);
                        primaryDataHandler.setSelectedIndex(3);
                        break;
                    case "address":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_address);
                        primaryDataHandler.setSelectedIndex(2);
                        break;
                    case "geocode":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_geocode);
                        primaryDataHandler.setSelectedIndex(1);
                        break;
                    case "(regions)":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_regions);
                        primaryDataHandler.setSelectedIndex(4);
                        break;
                    case "everything":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_everything);
                        primaryDataHandler.setSelectedIndex(0);
                        break;
                    case "(cities)":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_cities);
                        primaryDataHandler.setSelectedIndex(5);
                        break;
                    // An unknown type leaves defaultSearchType and selectedIndex unchanged.
                    default:
                        break;
                }
            }

        }

        /**
         * Works without views, so it can run before or after restoreViewState, but requireActivity
         * throws IllegalStateException if the fragment is not attached to an activity.
         */
        public final void loadPreferences(Fragment fragment, SearchScreenState primaryDataHandler) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            Intrinsics.checkNotNullParameter(primaryDataHandler, "primaryDataHandler");
            // Reads the default preferences of the activity, not of the fragment, so every
            // fragment of that activity sees the same values.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity());
            primaryDataHandler.setSearchRadius(preferences.getString("search_radius", "50000"));
            primaryDataHandler.setPlaceTypes(preferences.getString("search_types", "everything"));

            String searchRadius = primaryDataHandler.getSearchRadius();
            if (searchRadius != null) {
                // The cases and indexes here must stay identical to those in restoreViewState, or
                // the two paths give different results for the same stored radius.
                switch (searchRadius) {
                    case "20000000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_worldwide);
                        primaryDataHandler.setColumns(8);
                        break;
                    case "5000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_5);
                        primaryDataHandler.setColumns(0);
                        break;
                    case "10000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_10);
                        primaryDataHandler.setColumns(1);
                        break;
                    case "20000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_20);
                        primaryDataHandler.setColumns(2);
                        break;
                    case "50000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_50);
                        primaryDataHandler.setColumns(3);
                        break;
                    case "100000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_100);
                        primaryDataHandler.setColumns(4);
                        break;
                    case "200000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_200);
                        primaryDataHandler.setColumns(5);
                        break;
                    case "500000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_500);
                        primaryDataHandler.setColumns(6);
                        break;
                    case "1000000":
                        primaryDataHandler.setDefaultDistance(R.string.distance_search_1000);
                        primaryDataHandler.setColumns(7);
                        break;
                    // Unknown radius: earlier values stay.
                    default:
                        break;
                }
            }

            String searchType = primaryDataHandler.getPlaceTypes();
            if (searchType != null) {
                // Same mapping as in restoreViewState; "(cities)" gives search_types_cities and
                // selected index 5.
                switch (searchType) {
                    case "establishment":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_establishment);
                        primaryDataHandler.setSelectedIndex(3);
                        break;
                    case "address":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_address);
                        primaryDataHandler.setSelectedIndex(2);
                        break;
                    case "geocode":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_geocode);
                        primaryDataHandler.setSelectedIndex(1);
                        break;
                    case "(regions)":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_regions);
                        primaryDataHandler.setSelectedIndex(4);
                        break;
                    case "everything":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_everything);
                        primaryDataHandler.setSelectedIndex(0);
                        break;
                    case "(cities)":
                        primaryDataHandler.setDefaultSearchType(R.string.search_types_cities);
                        primaryDataHandler.setSelectedIndex(5);
                        break;
                    // Unknown type: earlier values stay.
                    default:
                        break;
                }
            }

        }

        /**
         * Also needs an attached fragment. Span count is 0 for "random", 1 for "enlightened", 2
         * for "resistance", 3 to 8 for the six numbered keys, and 9 to 18 for the
         * search_screen_image keys.
         */
        public final void applyFlagImage(Fragment fragment, SearchScreenState primaryDataHandler) {
            Intrinsics.checkNotNullParameter(fragment, "fragment");
            Intrinsics.checkNotNullParameter(primaryDataHandler, "primaryDataHandler");
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity());
            // A missing key reads as "random", so with no saved choice the result is
            // R.string.random and span count 0.
            primaryDataHandler.setSearchInputType(preferences.getString("flag_image", "random"));
            primaryDataHandler.getSearchInputType();
            String flagImage = primaryDataHandler.getSearchInputType();
            // A null key leaves imageTitle and spanCount as they were.
            if (flagImage == null) {
                return;
            }
            // Each case checks the string's hash and then confirms with equals, so a different
            // string that shares a hash returns without changing the state.
            switch(flagImage.hashCode()) {
                case -2084412121:
                    if (!flagImage.equals("ingress_1")) {
                        return;
                    }

                    // Each matched key sets its title first and then its span count; both setters
                    // run only after equals succeeds.
                    primaryDataHandler.setImageTitle(R.string.ingress_1);
                    primaryDataHandler.setSpanCount(3);
                    break;
                case -2084412120:
                    if (!flagImage.equals("ingress_2")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.ingress_2);
                    primaryDataHandler.setSpanCount(4);
                    break;
                case -2084412119:
                    if (!flagImage.equals("ingress_3")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.ingress_3);
                    primaryDataHandler.setSpanCount(5);
                    break;
                case -2084412118:
                    if (!flagImage.equals("ingress_4")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.ingress_4);
                    primaryDataHandler.setSpanCount(6);
                    break;
                case -2084412117:
                    if (!flagImage.equals("ingress_5")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.ingress_5);
                    primaryDataHandler.setSpanCount(7);
                    break;
                case -2084412116:
                    if (!flagImage.equals("ingress_6")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.ingress_6);
                    primaryDataHandler.setSpanCount(8);
                    break;
                case -1937129206:
                    if (!flagImage.equals("search_screen_image_earth")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_earth);
                    primaryDataHandler.setSpanCount(9);
                    break;
                case -1280009334:
                    if (!flagImage.equals("search_screen_image_lightning")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_lightning);
                    // Span counts are not in case order: lightning gets 13 while jodrell_bank gets
                    // 12, so look up each key's own number before changing one.
                    primaryDataHandler.setSpanCount(13);
                    break;
                case -938285885:
                    if (!flagImage.equals("random")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.random);
                    primaryDataHandler.setSpanCount(0);
                    break;
                case -816515602:
                    if (!flagImage.equals("search_screen_image_shine_blue")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_shine_blue);
                    primaryDataHandler.setSpanCount(15);
                    break;
                case -558928235:
                    if (!flagImage.equals("enlightened")) {
                        return;
                    }

                    // Example: "enlightened" hashes to this case, equals confirms it, and the
                    // state gets R.string.enlightened with span count 1.
                    primaryDataHandler.setImageTitle(R.string.enlightened);
                    primaryDataHandler.setSpanCount(1);
                    break;
                case -326300907:
                    if (!flagImage.equals("search_screen_image_space_halo")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_space_halo);
                    primaryDataHandler.setSpanCount(17);
                    break;
                case -171112066:
                    if (!flagImage.equals("search_screen_image_polar_lights")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_polar_lights);
                    primaryDataHandler.setSpanCount(14);
                    break;
                case 135598672:
                    if (!flagImage.equals("search_screen_image_galaxy")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_galaxy);
                    primaryDataHandler.setSpanCount(10);
                    break;
                case 167613787:
                    if (!flagImage.equals("search_screen_image_heaven")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_heaven);
                    primaryDataHandler.setSpanCount(11);
                    break;
                case 462601199:
                    if (!flagImage.equals("search_screen_image_shine_green")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_shine_green);
                    primaryDataHandler.setSpanCount(16);
                    break;
                case 1474267801:
                    if (!flagImage.equals("search_screen_image_street_lights")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_street_lights);
                    primaryDataHandler.setSpanCount(18);
                    break;
                case 1721069161:
                    if (!flagImage.equals("search_screen_image_jodrell_bank")) {
                        return;
                    }

                    primaryDataHandler.setImageTitle(R.string.search_screen_image_jodrell_bank);
                    primaryDataHandler.setSpanCount(12);
                    break;
                case 1863800889:
                    if (!flagImage.equals("resistance")) {
                        return;
                    }

                    // "resistance" gives span count 2.
                    primaryDataHandler.setImageTitle(R.string.resistance);
                    primaryDataHandler.setSpanCount(2);
                    break;
                // Any other key returns with imageTitle and spanCount unchanged.
                default:
                    return;
            }

        }

        // Used only by the static initializer; the marker is always null.
        public SettingsLoader(DefaultConstructorMarker constructorMarker) {
            // Delegates to the private constructor and ignores the marker argument.
            this();
        }
    }
}
