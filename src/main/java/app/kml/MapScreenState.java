/*
 * Keeps one process-wide object holding the map screen's views, sensor handles, location fixes,
 * camera values, mode flags and label strings, so separate parts of the screen read and write the
 * same values. Code reaches it only through getInstance, which delegates to Companion.getInstance;
 * the private constructor prevents a second copy. No accessor computes anything: each setter
 * overwrites one field and each getter returns it unchanged, including the gravity and geomagnetic
 * arrays, which callers receive by reference. cleanup sets view, behavior, sensor and service
 * references to null. It leaves locations, the data source, camera position, flags, numbers and
 * strings in place for the next caller of getInstance.
 */
package app.kml;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.anastr.speedviewlib.ProgressiveGauge;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.fensalin.compassview.CompassView;

import net.dalsaro.intellox.data.SatelliteSkyView;
import net.dalsaro.intellox.ui.activities.Map;

import app.backup.WindRoseHelper;

/**
 * Centralized state for the map screen.
 */
public final class MapScreenState {

    /**
     * Created by Companion.getInstance on the first request. Nothing here sets it back to null,
     * not even cleanup, so every later call returns this same object with whatever fields it kept.
     */
    private static MapScreenState instance;
    /**
     * Only code inside MapScreenState can construct a Companion, because its constructor is
     * private, and this is the one place that does. Both getInstance methods go through this
     * object.
     */
    public static final Companion Companion = new Companion();

    // View references
    private PermissionsManager settings;
    private GridLayout gridLayout;
    private MapView mapView;
    private MapboxMap mapboxMap;
    private CompassView compassView;
    /**
     * Starts false and changes only through setMapLoaded. cleanup leaves it alone, so a true
     * stored before cleanup is still reported by isMapLoaded afterwards.
     */
    private boolean mapLoaded;
    private BottomSheetBehavior sheetBehavior;
    private BottomSheetBehavior secondarySheetBehavior;
    /**
     * bearing and pitch start at 0 and hold whatever setBearing and setPitch last stored; cleanup
     * does not reset them.
     */
    private float bearing;
    private float pitch;
    /**
     * Both fixes are held by reference and survive cleanup, so getCurrentLocation and
     * getLastLocation return the last objects stored even after the views are gone.
     */
    private Location currentLocation;
    private Location lastLocation;
    /**
     * Unlike repository, this WindRoseHelper is not cleared by cleanup.
     */
    private WindRoseHelper dataSource;
    /**
     * A SymbolManager stored under the name repository; it is the first field cleanup sets to
     * null.
     */
    private SymbolManager repository;
    private ExtendedFloatingActionButton extendedFab;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton fabLocate;
    private FloatingActionButton fabCompass;
    private FloatingActionButton fabShare;
    private FloatingActionButton fabNavigate;
    private FloatingActionButton fabSearch;
    private FloatingActionButton fabSettings;
    private FloatingActionButton fabSatellite;
    private FloatingActionButton fabZoom;
    private CheckBox satelliteCheckBox;
    private CheckBox nightModeCheckBox;
    private CheckBox vibrationCheckBox;
    private ProgressiveGauge speedGauge;
    private ImageButton locateButton;

    // Location tracking
    private boolean followingLocation;
    /**
     * Starts true, unlike the other flags, and changes only through setFirstFix. cleanup does not
     * restore it, so after setFirstFix(false) every later user of the shared object sees false.
     */
    private boolean firstFix = true;
    /**
     * Also starts true, and likewise keeps its value through cleanup.
     */
    private boolean autoZoom = true;
    /**
     * Starts false like the flags below it. None of them is touched by cleanup.
     */
    private boolean sensorRegistered;
    private boolean compassEnabled;
    private boolean vibrating;
    private boolean loading;
    private boolean satelliteView;
    private boolean navigating;
    private boolean recording;

    // Sensor data
    private float[] gravity = new float[3];
    /**
     * Follows the same sharing rule as gravity: getGeomagnetic returns the array itself, and
     * setGeomagnetic replaces it.
     */
    private float[] geomagnetic = new float[3];
    /**
     * A boxed Integer starting at 0. setSelectedIndex accepts null and getSelectedIndex returns it
     * unchanged, so a caller that unboxes the result into an int gets a NullPointerException in
     * that case.
     */
    private Integer selectedIndex = 0;
    private double latitude;
    private double longitude;
    private double distance;
    /**
     * Starts at 9999.0F rather than 0 and keeps whatever setAccuracy last stored; cleanup does not
     * touch it.
     */
    private float accuracy = 9999.0F;
    private float azimuth;
    private float zoomLevel;
    /**
     * Built eagerly from 0 and 0.0F, so getCameraPosition returns an object before any
     * setCameraPosition call. cleanup keeps the current value.
     */
    private SatelliteInfo cameraPosition = new SatelliteInfo(0, 0.0F);

    // String resources
    private String noteName;
    private String hintName;
    private String timeZoneId;
    private String startAddress;
    private String endAddress;
    private String placeName;
    private String titleString;
    private String subtitleString;
    /**
     * These four strings have getters but no setters, so they keep the values written here for as
     * long as the instance exists.
     */
    private String bearingName = "true_north";
    private String distanceName = "imperial";
    private String timeName = "keep_screen_on";
    private String etaName = "tracking_mode";
    /**
     * The remaining label strings start null and are changed only by their setters; cleanup leaves
     * every string as it is.
     */
    private String coordinatesName;
    private String speedName;
    private String addressName;
    private String titleName;
    private String sourceName;
    private String statusName;
    private String heightName;
    private String addressText;
    private String addressName2;
    private String unitName;
    private String tagName;

    // Text views
    private TextView bearingView;
    private TextView distanceView;
    private TextView etaView;
    private TextView timeView;
    private TextView speedView;
    private TextView addressView;
    private TextView noteView;
    private TextView statusView;
    private TextView hintView;
    private TextView titleView;
    private TextView valueView;
    private TextView subtitleView;
    private TextView unitView;
    private TextView accuracyView;
    private TextView altitudeView;
    private TextView tagView;
    private TextView heightView;

    // Services & utilities
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    private Vibrator vibrator;
    private FirebaseAnalytics analytics;
    private RecyclerView recyclerView;
    /**
     * Holds the receiver type nested in Map.Companion; cleanup clears it.
     */
    private Map.Companion.AddressResultReceiver addressReceiver;
    private SatelliteSkyView skyView;

    /**
     * Private, so the only instance is the one Companion.getInstance creates.
     */
    private MapScreenState() {}

    public FloatingActionButton getFabSettings() {
        return fabSettings;
    }

    public PermissionsManager getSettings() {
        return settings;
    }

    public void setEndAddress(String endAddress) {
        this.endAddress = endAddress;
    }

    public FloatingActionButton getFabNavigate() {
        return fabNavigate;
    }

    public SatelliteInfo getCameraPosition() {
        return cameraPosition;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public FloatingActionButton getFabCompass() {
        return fabCompass;
    }

    public SatelliteSkyView getSkyView() {
        return skyView;
    }

    public void setSheetBehavior(BottomSheetBehavior sheetBehavior) {
        this.sheetBehavior = sheetBehavior;
    }

    /**
     * Returns null before setFabLocate runs and again after cleanup.
     */
    public FloatingActionButton getFabLocate() {
        return fabLocate;
    }

    public boolean isSatelliteView() {
        return satelliteView;
    }

    public void setCompassView(CompassView compassView) {
        this.compassView = compassView;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getDistanceName() {
        return distanceName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public TextView getTagView() {
        return tagView;
    }

    public String getTimeName() {
        return timeName;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public TextView getSpeedView() {
        return speedView;
    }

    public String getEtaName() {
        return etaName;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public String getBearingName() {
        return bearingName;
    }

    public void setAnalytics(FirebaseAnalytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Reports only the stored flag. Nothing in this class changes it except setFollowingLocation.
     */
    public boolean isFollowingLocation() {
        return followingLocation;
    }

    public WindRoseHelper getDataSource() {
        return dataSource;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean isAutoZoom() {
        return autoZoom;
    }

    public ProgressiveGauge getSpeedGauge() {
        return speedGauge;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getHintName() {
        return hintName;
    }

    public boolean isSensorRegistered() {
        return sensorRegistered;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Sensor getAccelerometer() {
        return accelerometer;
    }

    public SymbolManager getRepository() {
        return repository;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public boolean isVibrating() {
        return vibrating;
    }

    public void setMagnetometer(Sensor magnetometer) {
        this.magnetometer = magnetometer;
    }

    public double getDistance() {
        return distance;
    }

    public String getHeightName() {
        return heightName;
    }

    public void setSecondarySheetBehavior(BottomSheetBehavior secondarySheetBehavior) {
        this.secondarySheetBehavior = secondarySheetBehavior;
    }

    public BottomSheetBehavior getSheetBehavior() {
        return sheetBehavior;
    }

    public boolean isFirstFix() {
        return firstFix;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public CompassView getCompassView() {
        return compassView;
    }

    public String getNoteName() {
        return noteName;
    }

    public void setAddressReceiver(Map.Companion.AddressResultReceiver addressReceiver) {
        this.addressReceiver = addressReceiver;
    }

    public String getAddressName() {
        return addressName;
    }

    public String getCoordinatesName() {
        return coordinatesName;
    }

    public void setSensorManager(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public float getBearing() {
        return bearing;
    }

    /**
     * Stores the caller's array itself, so later writes by that caller show through getGravity.
     */
    public void setGravity(float[] gravity) {
        this.gravity = gravity;
    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }

    public float getPitch() {
        return pitch;
    }

    public void setDistanceView(TextView distanceView) {
        this.distanceView = distanceView;
    }

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public void setValueView(TextView valueView) {
        this.valueView = valueView;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAddressView(TextView addressView) {
        this.addressView = addressView;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setUnitView(TextView unitView) {
        this.unitView = unitView;
    }

    public void setVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setNoteView(TextView noteView) {
        this.noteView = noteView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setSubtitleView(TextView subtitleView) {
        this.subtitleView = subtitleView;
    }

    public void setAddressText(String addressText) {
        this.addressText = addressText;
    }

    public Sensor getMagnetometer() {
        return magnetometer;
    }

    public void setEtaView(TextView etaView) {
        this.etaView = etaView;
    }

    public void setMapboxMap(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public BottomSheetBehavior getSecondarySheetBehavior() {
        return secondarySheetBehavior;
    }

    public void setTimeView(TextView timeView) {
        this.timeView = timeView;
    }

    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setHintView(TextView hintView) {
        this.hintView = hintView;
    }

    public void setFabMenu(FloatingActionsMenu fabMenu) {
        this.fabMenu = fabMenu;
    }

    public Map.Companion.AddressResultReceiver getAddressReceiver() {
        return addressReceiver;
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public void setLocateButton(ImageButton locateButton) {
        this.locateButton = locateButton;
    }

    // Cleanup
    public void cleanup() {
        // Sets each view, behavior, sensor, service and receiver reference to null. The
        // assignments are independent, so their order has no effect. It does not reset instance,
        // flags, numbers, strings, locations, cameraPosition, gravity, geomagnetic, selectedIndex
        // or dataSource, and those values are still there for the next caller.
        repository = null;
        settings = null;
        gridLayout = null;
        mapView = null;
        mapboxMap = null;
        compassView = null;
        sheetBehavior = null;
        secondarySheetBehavior = null;
        bearingView = null;
        distanceView = null;
        etaView = null;
        timeView = null;
        speedView = null;
        addressView = null;
        noteView = null;
        statusView = null;
        hintView = null;
        titleView = null;
        valueView = null;
        accuracyView = null;
        subtitleView = null;
        unitView = null;
        altitudeView = null;
        tagView = null;
        heightView = null;
        sensorManager = null;
        accelerometer = null;
        magnetometer = null;
        vibrator = null;
        analytics = null;
        recyclerView = null;
        addressReceiver = null;
        extendedFab = null;
        fabMenu = null;
        fabLocate = null;
        fabCompass = null;
        fabShare = null;
        fabNavigate = null;
        fabSearch = null;
        fabSettings = null;
        fabSatellite = null;
        fabZoom = null;
        satelliteCheckBox = null;
        nightModeCheckBox = null;
        vibrationCheckBox = null;
        speedGauge = null;
        locateButton = null;
        skyView = null;
    }

    public SensorManager getSensorManager() {
        return sensorManager;
    }

    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
    }

    public void setVibrationCheckBox(CheckBox vibrationCheckBox) {
        this.vibrationCheckBox = vibrationCheckBox;
    }

    /**
     * Returns the live array rather than a copy, so changes made through it are seen by every
     * other reader.
     */
    public float[] getGravity() {
        return gravity;
    }

    public float getAzimuth() {
        return azimuth;
    }

    public void setSelectedIndex(Integer selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setSatelliteCheckBox(CheckBox satelliteCheckBox) {
        this.satelliteCheckBox = satelliteCheckBox;
    }

    public TextView getDistanceView() {
        return distanceView;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setAltitudeView(TextView altitudeView) {
        this.altitudeView = altitudeView;
    }

    public void setNightModeCheckBox(CheckBox nightModeCheckBox) {
        this.nightModeCheckBox = nightModeCheckBox;
    }

    public TextView getValueView() {
        return valueView;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setGeomagnetic(float[] geomagnetic) {
        this.geomagnetic = geomagnetic;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public TextView getAddressView() {
        return addressView;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public void setGridLayout(GridLayout gridLayout) {
        this.gridLayout = gridLayout;
    }

    public TextView getUnitView() {
        return unitView;
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    public void setSubtitleString(String subtitleString) {
        this.subtitleString = subtitleString;
    }

    /**
     * Only stores the flag; neither compassView nor fabCompass is touched.
     */
    public void setCompassEnabled(boolean compassEnabled) {
        this.compassEnabled = compassEnabled;
    }

    public TextView getNoteView() {
        return noteView;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void setNavigating(boolean navigating) {
        this.navigating = navigating;
    }

    public void setBearingView(TextView bearingView) {
        this.bearingView = bearingView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public String getAddressText() {
        return addressText;
    }

    public void setExtendedFab(ExtendedFloatingActionButton extendedFab) {
        this.extendedFab = extendedFab;
    }

    public void setSpeedName(String speedName) {
        this.speedName = speedName;
    }

    public TextView getEtaView() {
        return etaView;
    }

    public MapboxMap getMapboxMap() {
        return mapboxMap;
    }

    public void setFabSatellite(FloatingActionButton fabSatellite) {
        this.fabSatellite = fabSatellite;
    }

    /**
     * Stores the flag only. The map objects held in mapView and mapboxMap are not consulted.
     */
    public void setMapLoaded(boolean mapLoaded) {
        this.mapLoaded = mapLoaded;
    }

    public TextView getTimeView() {
        return timeView;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public void setFabSearch(FloatingActionButton fabSearch) {
        this.fabSearch = fabSearch;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }

    public TextView getHintView() {
        return hintView;
    }

    public FloatingActionsMenu getFabMenu() {
        return fabMenu;
    }

    public void setFabShare(FloatingActionButton fabShare) {
        this.fabShare = fabShare;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public ImageButton getLocateButton() {
        return locateButton;
    }

    public void setFabZoom(FloatingActionButton fabZoom) {
        this.fabZoom = fabZoom;
    }

    public void setSettings(PermissionsManager settings) {
        this.settings = settings;
    }

    public TextView getStatusView() {
        return statusView;
    }

    public CheckBox getVibrationCheckBox() {
        return vibrationCheckBox;
    }

    public void setFabSettings(FloatingActionButton fabSettings) {
        this.fabSettings = fabSettings;
    }

    /**
     * Accepts null, which replaces the eager default so that getCameraPosition then returns null.
     */
    public void setCameraPosition(SatelliteInfo cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public Integer getSelectedIndex() {
        return selectedIndex;
    }

    public CheckBox getSatelliteCheckBox() {
        return satelliteCheckBox;
    }

    public void setFabNavigate(FloatingActionButton fabNavigate) {
        this.fabNavigate = fabNavigate;
    }

    public void setSkyView(SatelliteSkyView skyView) {
        this.skyView = skyView;
    }

    public TextView getAltitudeView() {
        return altitudeView;
    }

    public CheckBox getNightModeCheckBox() {
        return nightModeCheckBox;
    }

    public void setFabCompass(FloatingActionButton fabCompass) {
        this.fabCompass = fabCompass;
    }

    /**
     * Only records the flag; satelliteCheckBox and fabSatellite are left as they are.
     */
    public void setSatelliteView(boolean satelliteView) {
        this.satelliteView = satelliteView;
    }

    public float[] getGeomagnetic() {
        return geomagnetic;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setFabLocate(FloatingActionButton fabLocate) {
        this.fabLocate = fabLocate;
    }

    public void setDataSource(WindRoseHelper dataSource) {
        this.dataSource = dataSource;
    }

    public String getTitleString() {
        return titleString;
    }

    public GridLayout getGridLayout() {
        return gridLayout;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    public void setSpeedGauge(ProgressiveGauge speedGauge) {
        this.speedGauge = speedGauge;
    }

    public String getSubtitleString() {
        return subtitleString;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public void setTagView(TextView tagView) {
        this.tagView = tagView;
    }

    /**
     * Records the flag only. No listener is registered with or removed from sensorManager here.
     */
    public void setSensorRegistered(boolean sensorRegistered) {
        this.sensorRegistered = sensorRegistered;
    }

    public boolean isNavigating() {
        return navigating;
    }

    public TextView getBearingView() {
        return bearingView;
    }

    public void setSpeedView(TextView speedView) {
        this.speedView = speedView;
    }

    public void setRepository(SymbolManager repository) {
        this.repository = repository;
    }

    public ExtendedFloatingActionButton getExtendedFab() {
        return extendedFab;
    }

    public String getSpeedName() {
        return speedName;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public void setVibrating(boolean vibrating) {
        this.vibrating = vibrating;
    }

    public FloatingActionButton getFabSatellite() {
        return fabSatellite;
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    public void setFollowingLocation(boolean followingLocation) {
        this.followingLocation = followingLocation;
    }

    public void setHeightName(String heightName) {
        this.heightName = heightName;
    }

    public FloatingActionButton getFabSearch() {
        return fabSearch;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setAutoZoom(boolean autoZoom) {
        this.autoZoom = autoZoom;
    }

    /**
     * Only this setter changes firstFix; cleanup leaves it alone.
     */
    public void setFirstFix(boolean firstFix) {
        this.firstFix = firstFix;
    }

    public FloatingActionButton getFabShare() {
        return fabShare;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setHintName(String hintName) {
        this.hintName = hintName;
    }

    public void setNoteName(String noteName) {
        this.noteName = noteName;
    }

    public FloatingActionButton getFabZoom() {
        return fabZoom;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setAccelerometer(Sensor accelerometer) {
        this.accelerometer = accelerometer;
    }

    public void setCoordinatesName(String coordinatesName) {
        this.coordinatesName = coordinatesName;
    }

    /**
     * A static shortcut to Companion.getInstance; both return the same object.
     */
    public static MapScreenState getInstance() {
        return Companion.getInstance();
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getAddressName2() {
        return addressName2;
    }

    public void setAddressName2(String addressName2) {
        this.addressName2 = addressName2;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public TextView getHeightView() {
        return heightView;
    }

    public void setHeightView(TextView heightView) {
        this.heightView = heightView;
    }

    public static final class Companion {
        private Companion() {}

        // Lazily creates the shared instance
        public MapScreenState getInstance() {
            // The first call creates the object. Every later call skips this branch and returns
            // the same one.
            if (instance == null) {
                instance = new MapScreenState();
            }
            return instance;
        }
    }
}
