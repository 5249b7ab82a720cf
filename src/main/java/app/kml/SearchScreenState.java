/*
 * Keeps one shared object for the search screen, holding its views, the current query and place
 * strings, search coordinates, counters, flags and the chosen screen image, distance and search
 * type as string resource IDs. getInstance reaches it through Companion.getInstance, which creates
 * it on first use, and the private constructor allows no other copy. Accessors only store and
 * return fields, but several accessor names differ from the field they touch, so a reader must
 * follow each setter to its field. cleanup drops view, receiver and analytics references but keeps
 * every other value for the next caller.
 */
package app.kml;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import net.dalsaro.intellox.R;
import net.dalsaro.intellox.ui.fragments.PrimaryFragment;

/**
 * Centralized state for the search screen.
 */
public final class SearchScreenState {

    /**
     * Set once by Companion.getInstance; cleanup does not reset it, so later calls get the same
     * object back.
     */
    private static SearchScreenState instance;
    /**
     * The only Companion; its private constructor limits construction to this class.
     */
    public static final Companion Companion = new Companion();

    /**
     * Delegates to Companion.getInstance, so both entry points return the same object.
     */
    public static SearchScreenState getInstance() {
        return Companion.getInstance();
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private PrimaryFragment.AddressResultReceiver addressReceiver;
    /**
     * Written by setAddressQuery and read by getAddressQuery.
     */
    private String searchQuery;
    /**
     * Written by setCountryCode and read by getCountryCode.
     */
    private String placeName;
    /**
     * Written by setSearchRadius and read by getSearchRadius, as a String.
     */
    private String placeAddress;
    /**
     * Written by setSearchInputType and read by getSearchInputType.
     */
    private String placeId;
    private String placeTypes;
    /**
     * A primitive int starting at 0, so getSelectedIndex never returns null.
     */
    private int selectedIndex;
    private double latitude;
    private double longitude;
    /**
     * Written by setPageIndex and read by getPageIndex.
     */
    private int resultCount;
    /**
     * Written by setRefreshing and read by isRefreshing. It is only a flag and does not change
     * swipeRefreshLayout.
     */
    private boolean searching;
    /**
     * Written by setImperial and read by isImperial.
     */
    private boolean locationFound;
    private TextView titleView;
    private TextView subtitleView;
    private View rootView;
    private MaterialProgressBar progressBar;
    private AutoCompleteTextView searchInput;
    /**
     * Written by setIconView and read by getIconView; cleanup clears it.
     */
    private ImageView backgroundImage;
    private FirebaseAnalytics analytics;

    // Option lists
    private final int[] distanceOptions = {R.string.distance_search_5, R.string.distance_search_10,
            R.string.distance_search_20, R.string.distance_search_50, R.string.distance_search_100,
            R.string.distance_search_200, R.string.distance_search_500, R.string.distance_search_1000,
            R.string.distance_search_worldwide};
    private final int[] searchTypeOptions = {R.string.search_types_everything, R.string.search_types_geocode,
            R.string.search_types_address, R.string.search_types_establishment, R.string.search_types_regions,
            R.string.search_types_cities};
    /**
     * getScreenImageOptions returns this array itself. Marking it final stops reassignment of the
     * field but not writes into its elements, so a caller writing into the returned array changes
     * it for every later reader.
     */
    private final int[] screenImageOptions = {R.string.random, R.string.enlightened, R.string.resistance,
            R.string.ingress_1, R.string.ingress_2, R.string.ingress_3, R.string.ingress_4, R.string.ingress_5,
            R.string.ingress_6, R.string.search_screen_image_earth, R.string.search_screen_image_galaxy,
            R.string.search_screen_image_heaven, R.string.search_screen_image_jodrell_bank,
            R.string.search_screen_image_lightning, R.string.search_screen_image_polar_lights,
            R.string.search_screen_image_shine_blue, R.string.search_screen_image_shine_green,
            R.string.search_screen_image_space_halo, R.string.search_screen_image_street_lights};

    // Selected options
    private int screenImage = R.string.ingress_1;
    private int searchDistance = R.string.distance_search_50;
    private int searchType = R.string.search_types_geocode;
    /**
     * latLngPrecision is written by setSpanCount and read by getSpanCount. distancePrecision is
     * written by setColumns. Both start at 3 and survive cleanup.
     */
    private int latLngPrecision = 3;
    private int distancePrecision = 3;

    /**
     * Private, so instances come only from Companion.getInstance.
     */
    private SearchScreenState() {}

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setSubtitleView(TextView subtitleView) {
        this.subtitleView = subtitleView;
    }

    public void setIconView(ImageView backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public void setImperial(boolean locationFound) {
        this.locationFound = locationFound;
    }

    public void setAddressQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setCountryCode(String placeName) {
        this.placeName = placeName;
    }

    public void setColumns(int distancePrecision) {
        this.distancePrecision = distancePrecision;
    }

    public void setAnalytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setSearchRadius(String placeAddress) {
        this.placeAddress = placeAddress;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSearchLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSearchLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAddressReceiver(PrimaryFragment.AddressResultReceiver addressReceiver) {
        this.addressReceiver = addressReceiver;
    }

    public void setSearchInputType(String placeId) {
        this.placeId = placeId;
    }

    public void setPlaceTypes(String placeTypes) {
        this.placeTypes = placeTypes;
    }

    public void setDefaultDistance(int searchDistance) {
        this.searchDistance = searchDistance;
    }

    public void setDefaultSearchType(int searchType) {
        this.searchType = searchType;
    }

    public void setImageTitle(int screenImage) {
        this.screenImage = screenImage;
    }

    public void setSwipeRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public void setPageIndex(int resultCount) {
        this.resultCount = resultCount;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public void setSpanCount(int latLngPrecision) {
        this.latLngPrecision = latLngPrecision;
    }

    /**
     * Writes the searching field only; the progress bar and swipe layout are left as they are.
     */
    public void setRefreshing(boolean searching) {
        this.searching = searching;
    }

    public void setProgressBar(MaterialProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void setSearchInput(AutoCompleteTextView searchInput) {
        this.searchInput = searchInput;
    }

    // Cleanup
    public void cleanup() {
        // Clears the nine view, receiver and analytics references. Query, place, coordinate,
        // count, flag and option fields keep their values, and instance stays set, so the next
        // getInstance returns them.
        titleView = null;
        subtitleView = null;
        rootView = null;
        progressBar = null;
        searchInput = null;
        backgroundImage = null;
        analytics = null;
        swipeRefreshLayout = null;
        addressReceiver = null;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public ImageView getIconView() {
        return backgroundImage;
    }

    public boolean isImperial() {
        return locationFound;
    }

    public String getAddressQuery() {
        return searchQuery;
    }

    public String getCountryCode() {
        return placeName;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public String getSearchRadius() {
        return placeAddress;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public double getSearchLatitude() {
        return latitude;
    }

    public double getSearchLongitude() {
        return longitude;
    }

    public PrimaryFragment.AddressResultReceiver getAddressReceiver() {
        return addressReceiver;
    }

    public String getSearchInputType() {
        return placeId;
    }

    public String getPlaceTypes() {
        return placeTypes;
    }

    public int getDefaultDistance() {
        return searchDistance;
    }

    public int getImageTitle() {
        return screenImage;
    }

    public SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefreshLayout;
    }

    public View getRootView() {
        return rootView;
    }

    public int getPageIndex() {
        return resultCount;
    }

    /**
     * Returns the shared array, not a copy.
     */
    public int[] getScreenImageOptions() {
        return screenImageOptions;
    }

    public int getSpanCount() {
        return latLngPrecision;
    }

    public boolean isRefreshing() {
        return searching;
    }

    public MaterialProgressBar getProgressBar() {
        return progressBar;
    }

    public AutoCompleteTextView getSearchInput() {
        return searchInput;
    }

    public static final class Companion {
        private Companion() {}

        // Lazily creates the shared instance
        public SearchScreenState getInstance() {
            // Runs only on the first call; later calls return the stored object.
            if (instance == null) {
                instance = new SearchScreenState();
            }
            return instance;
        }
    }
}
