package app.theme;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.Objects;

import app.backup.WindRoseHelper;
import app.kml.MapScreenState;

import net.dalsaro.intellox.R;

/**
 * Helper class for map-related functionality.
 */
public abstract class MapScreenHelper {

    /**
     * Singleton instance of the Actions class
     */
    public static final Actions actions = new Actions();

    /**
     * Internal class for performing various actions related to map-related functionality.
     */
    public static final class Actions {

        /**
         * Initializes the speed views.
         *
         * @param mapDataHandler A handler for map data.
         */
        public final void initSpeedViews(Activity activity, MapScreenState mapDataHandler) {
            // Set the speed view to display the speed in the appropriate unit (km/h or mph)
            String unit;
            // isFollowingLocation() chooses the unit: true gives mph and false gives km/h. The
            // gauge below and the distance text in bindViews follow the same flag.
            if (mapDataHandler.isFollowingLocation()) {
                // The placeholder reads " 0 " plus the unit, for example " 0 mph", until a real
                // speed arrives.
                unit = " 0 " + activity.getApplicationContext().getResources().getString(R.string.mph);
            } else {
                unit = " 0 " + activity.getApplicationContext().getResources().getString(R.string.km_h);
            }
            // This throws NullPointerException if no speed view has been bound, so setSpeedView in
            // bindViews must run before this method.
            Objects.requireNonNull(mapDataHandler.getSpeedView()).setText(unit);

            mapDataHandler.setAddressText(activity.getApplicationContext().getString(R.string.unreliable));
            mapDataHandler.setPlaceName(activity.getApplicationContext().getString(R.string.low));
            mapDataHandler.setAddressName2(activity.getApplicationContext().getString(R.string.medium));
            mapDataHandler.setStartAddress(activity.getApplicationContext().getString(R.string.high));

            // Set the data source for the wind rose visualization
            Context context = activity.getApplicationContext();
            // Each call installs a new WindRoseHelper and replaces any earlier data source. It
            // receives the application context, so it never holds this activity.
            mapDataHandler.setDataSource(new WindRoseHelper(context));

            // This reads the same flag as the speed text above, so the gauge unit always matches
            // it.
            boolean FollowingLocation = mapDataHandler.isFollowingLocation();


            Objects.requireNonNull(mapDataHandler.getSpeedGauge()).setUnit(
                    FollowingLocation ? activity.getApplicationContext().getResources().getString(R.string.mph) : activity.getApplicationContext().getResources().getString(R.string.km_h)
            );
        }

        /**
         * Applies the theme colors to various UI elements on the map screen
         *
         * @param mapDataHandler A handler for map data.
         */
        public final void applyColorTheme(Activity activity, String compassViewColorList, MapScreenState mapDataHandler, String theme) {
            // Find the attribute resource for the primary color
            TypedValue typedValue = new TypedValue();
            Resources.Theme themeResource = activity.getTheme();
            // resolveRefs is true, so typedValue.data holds the final color rather than a
            // reference to another attribute.
            themeResource.resolveAttribute(R.attr.colorPrimary, typedValue, true);

            // Get the primary color of the activity theme
            @ColorInt int primaryColor = typedValue.data;

            // Set the primary color for the CheckBox widgets
            CompoundButtonCompat.setButtonTintList(mapDataHandler.getNightModeCheckBox(), ColorStateList.valueOf(primaryColor));
            CompoundButtonCompat.setButtonTintList(mapDataHandler.getVibrationCheckBox(), ColorStateList.valueOf(primaryColor));
            CompoundButtonCompat.setButtonTintList(mapDataHandler.getSatelliteCheckBox(), ColorStateList.valueOf(primaryColor));


            // Find the attribute resource for the accent color
            themeResource.resolveAttribute(R.attr.colorAccent, typedValue, true);

            // Get the accent color of the activity theme
            @ColorInt int accentColor = typedValue.data;
            // Set the accent color for the Material Button
            mapDataHandler.getExtendedFab().setIconTint(ColorStateList.valueOf(accentColor));

            // Set the background color for the Compass View
            mapDataHandler.getCompassView().setBackgroundColor(Color.parseColor(compassViewColorList));

            // Get the appropriate accent color based on the selected theme
            ThemeLists theme2 = new ThemeLists();
            // The same parsed theme index selects the accent, pressed and primary entries. A
            // non-numeric theme string throws NumberFormatException.
            int accentColorId = (int) theme2.getAccentColorIds().get(Integer.parseInt(theme));

            // Dynamic colors depend on isSensorRegistered() and API 31 or higher. The same test
            // guards the pressed color and the primary color below, so all three must change
            // together.
            if (mapDataHandler.isSensorRegistered() && Build.VERSION.SDK_INT >= 31) {
                // This must stay a resource ID, because the FAB setters below take resource IDs
                // rather than color ints.
                accentColorId = R.color.colorAccent_DYNAMIC;
            }

            // Get the appropriate accent pressed color based on the selected theme
            int accentPressedColorId = (int) theme2.getAccentPressedColorIds().get(Integer.parseInt(theme));

            if (mapDataHandler.isSensorRegistered() && Build.VERSION.SDK_INT >= 31) {
                accentPressedColorId = R.color.colorAccent_pressed_DYNAMIC;
            }

            // Set the accent color for the FAB buttons
            mapDataHandler.getFabLocate().setColorNormalResId(accentColorId);
            mapDataHandler.getFabLocate().setColorPressedResId(accentPressedColorId);
            // The same eight FABs are shown and hidden by FabAnimationListener. A button added to
            // the menu needs a normal and a pressed color here as well.
            mapDataHandler.getFabCompass().setColorNormalResId(accentColorId);
            mapDataHandler.getFabCompass().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabSatellite().setColorNormalResId(accentColorId);
            mapDataHandler.getFabSatellite().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabNavigate().setColorNormalResId(accentColorId);
            mapDataHandler.getFabNavigate().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabSearch().setColorNormalResId(accentColorId);
            mapDataHandler.getFabSearch().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabSettings().setColorNormalResId(accentColorId);
            mapDataHandler.getFabSettings().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabShare().setColorNormalResId(accentColorId);
            mapDataHandler.getFabShare().setColorPressedResId(accentPressedColorId);
            mapDataHandler.getFabZoom().setColorNormalResId(accentColorId);
            mapDataHandler.getFabZoom().setColorPressedResId(accentPressedColorId);

            // The launcher bitmap is decoded on every call to serve as the Recents icon.
            Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.intellox);
            // setSelectedIndex holds a color resource ID here, not a position, because the value
            // is passed to ContextCompat.getColor below.
            mapDataHandler.setSelectedIndex((Integer) theme2.getPrimaryColorIds().get(Integer.parseInt(theme)));
            //Set Primary Color if Dynamic Color is set
            if (mapDataHandler.isSensorRegistered() && Build.VERSION.SDK_INT >= 31) {
                // This runs after the theme-list value so that the dynamic primary replaces it on
                // API 31 and above.
                mapDataHandler.setSelectedIndex(R.color.colorPrimary_DYNAMIC);
            }
            int color = ContextCompat.getColor(activity.getApplicationContext(), mapDataHandler.getSelectedIndex());


            ActivityManager.TaskDescription taskDesc;

            // A null label keeps the activity's own label in Recents. The icon is the bitmap
            // decoded above, and the color is the primary color resolved just before.
            taskDesc = new ActivityManager.TaskDescription(null, bm, color);

            //Task Description
            activity.setTaskDescription(taskDesc);
        }

        /**
         * Sets up the FabMultiActionListener for the given FloatingActionsMenu.
         *
         * <p>This method attaches an OnFloatingActionsMenuUpdateListener to the
         * FloatingActionsMenu of the handler. The listener handles the expansion and collapse
         * animations for the menu's FloatingActionButtons.
         *
         * @param mapDataHandler the handler holding the FloatingActionsMenu to which the listener will be attached.
         * @throws NullPointerException if the handler's FloatingActionsMenu is null.
         */
        public final void attachMenuListener(Activity activity, MapScreenState mapDataHandler) {
            // Attach the listener to the FloatingActionsMenu
            mapDataHandler.getFabMenu().setOnFloatingActionsMenuUpdateListener(
                    new FabAnimationListener(activity, mapDataHandler)
            );
        }


        /**
         * Binds various views from the activity to the MapScreenState object.
         * This method finds views by their IDs in the provided activity and assigns
         * them to the corresponding fields in the MapScreenState object.
         *
         * @param activity       The activity containing the views to bind.
         * @param mapDataHandler The MapScreenState object to store the found views.
         */
        public final void bindViews(Activity activity, MapScreenState mapDataHandler) {
            // Find the satellite skyview in the layout
            mapDataHandler.setSkyView(activity.findViewById(R.id.satelliteSkyView));

            // Find the progressive gauge in the layout
            mapDataHandler.setSpeedGauge(activity.findViewById(R.id.progressiveGauge));

            // Find the navigation cancel button in the layout
            mapDataHandler.setLocateButton(activity.findViewById(R.id.navigate_cancel_button));

            // Find the driving checkbox in the layout
            mapDataHandler.setNightModeCheckBox(activity.findViewById(R.id.navigateSettings_driving));

            // Find the walking checkbox in the layout
            mapDataHandler.setVibrationCheckBox(activity.findViewById(R.id.navigateSettings_walking));

            // Find the cycling checkbox in the layout
            mapDataHandler.setSatelliteCheckBox(activity.findViewById(R.id.navigateSettings_cycling));

            // Based on the status name, check the corresponding checkbox
            String statusName = mapDataHandler.getStatusName();
            // A null status leaves every checkbox untouched. Only "transit", "w", "d" and "b"
            // check a box, and "transit" and "w" check the same one.
            if (statusName != null) {
                switch (statusName) {
                    case "transit":
                    case "w":
                        // requireNonNull fails with NullPointerException if the matching checkbox
                        // has not been bound.
                        Objects.requireNonNull(mapDataHandler.getVibrationCheckBox()).setChecked(true);
                        break;
                    case "d":
                        Objects.requireNonNull(mapDataHandler.getNightModeCheckBox()).setChecked(true);
                        break;
                    case "b":
                        Objects.requireNonNull(mapDataHandler.getSatelliteCheckBox()).setChecked(true);
                        break;
                }
            }

            // Find the navigate grid in the layout
            mapDataHandler.setGridLayout(activity.findViewById(R.id.navigateGrid));

            // Find the location text view in the layout
            mapDataHandler.setTitleView(activity.findViewById(R.id.navigate_location_text));

            // Find the bottom sheet icon in the layout
            mapDataHandler.setExtendedFab(activity.findViewById(R.id.navigate_bottomsheet_icon));

            // Find the sats list in the layout
            mapDataHandler.setRecyclerView(activity.findViewById(R.id.sats_list));

            // Find the date and time text view in the layout
            mapDataHandler.setHeightView(activity.findViewById(R.id.bottom_sheet_DateTimeTV));

            // Find the accuracy text view in the layout
            mapDataHandler.setSubtitleView(activity.findViewById(R.id.bottom_sheet_AccuracyTV));

            // Find the pitch text view in the layout
            mapDataHandler.setValueView(activity.findViewById(R.id.bottom_sheet_PitchTV));

            // Find the roll text view in the layout
            mapDataHandler.setUnitView(activity.findViewById(R.id.bottom_sheet_RollTV));

            // Find the GPS text view in the layout
            mapDataHandler.setSpeedView(activity.findViewById(R.id.GpsTV));

            // Find the altitude text view in the layout
            mapDataHandler.setAltitudeView(activity.findViewById(R.id.bottom_sheet_AltitudeTV));

            // Find the heading text view in the layout
            mapDataHandler.setAddressView(activity.findViewById(R.id.bottom_sheet_HeadingTV));

            // Find the distance text view in the layout
            mapDataHandler.setNoteView(activity.findViewById(R.id.bottom_sheet_DistanceTV));

            // The distance unit follows the same isFollowingLocation() flag as the speed views.
            // The zero is formatted with the default locale, giving " 0.0 km" or " 0,0 km".
            String unit;
            if (mapDataHandler.isFollowingLocation()) {
                // Use miles
                unit = "miles";
            } else {
                // Use kilometers
                unit = "km";
            }
            // Initialize the distance text with a zero value
            String distance = String.format("%.1f", (double) 0);
            // Add the unit to the distance text
            distance = " " + distance + " " + unit;
            // Set the distance text to the note view
            Objects.requireNonNull(mapDataHandler.getNoteView()).setText(distance);

            // Find the bottom sheet GPS text view in the layout
            mapDataHandler.setDistanceView(activity.findViewById(R.id.bottom_sheet_GpsTV));

            // Find the satellite count text view in the layout
            mapDataHandler.setBearingView(activity.findViewById(R.id.bottom_sheet_SatCountTV));

            // Find the satellite strength text view in the layout
            mapDataHandler.setTimeView(activity.findViewById(R.id.bottom_sheet_SatStrengthTV));

            // Find the average satellite strength text view in the layout
            mapDataHandler.setEtaView(activity.findViewById(R.id.bottom_sheet_SatAvgStrengthTV));

            // Find the compass degree text view in the layout
            mapDataHandler.setHintView(activity.findViewById(R.id.compassTopDegreeTV));

            // Find the compass view in the layout
            mapDataHandler.setCompassView(activity.findViewById(R.id.compass_view));

            // Find the multiple actions FAB menu in the layout
            mapDataHandler.setFabMenu(activity.findViewById(R.id.multiple_actions_down));

            // Find the traffic FAB button in the layout
            mapDataHandler.setFabLocate(activity.findViewById(R.id.multiple_actions_map_traffic));

            // Find the tracking mode FAB button in the layout
            mapDataHandler.setFabCompass(activity.findViewById(R.id.multiple_actions_map_tracking_mode));

            // Find the satellite FAB button in the layout
            mapDataHandler.setFabSatellite(activity.findViewById(R.id.multiple_actions_map_satellite));

            // Find the terrain FAB button in the layout
            mapDataHandler.setFabNavigate(activity.findViewById(R.id.multiple_actions_map_terrain));

            // Find the normal map FAB button in the layout
            mapDataHandler.setFabSearch(activity.findViewById(R.id.multiple_actions_map_normal));

            // Find the street view FAB button in the layout
            mapDataHandler.setFabSettings(activity.findViewById(R.id.multiple_actions_streetview));

            // Find the map info FAB button in the layout
            mapDataHandler.setFabShare(activity.findViewById(R.id.multiple_actions_map_info));

            // Find the map settings FAB button in the layout
            mapDataHandler.setFabZoom(activity.findViewById(R.id.multiple_actions_map_settings));

            // Find the map view in the layout
            mapDataHandler.setMapView(activity.findViewById(R.id.map));

            // Find the GPS accuracy text view in the layout
            mapDataHandler.setTagView(activity.findViewById(R.id.bottom_sheet_GpsAccuracy));

        }

        /**
         * The constructor is private, so code outside MapScreenHelper can only use the shared
         * actions instance.
         */
        private Actions() {
        }


        // Shows and hides the menu's FAB buttons when the menu expands or collapses
        private static final class FabAnimationListener implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {

            /**
             * The listener keeps the activity and the state for as long as it stays attached to
             * the menu.
             */
            final MapScreenState mapDataHandler;
            final Activity activity;

            FabAnimationListener(Activity activity, MapScreenState mapDataHandler) {
                this.activity = activity;
                this.mapDataHandler = mapDataHandler;
            }

            /**
             * Each button is made visible before its animation starts. One Animation object is
             * shared by all eight buttons, so they animate together.
             */
            @Override
            public void onMenuExpanded() {
                // Load the animation showing up the fab button
                Animation animShow = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.fab_show);

                // Set the visibility to visible
                mapDataHandler.getFabSearch().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabSearch()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabSearch()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabZoom().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabZoom()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabZoom()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabLocate().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabLocate()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabLocate()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabSettings().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabSettings()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabSettings()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabNavigate().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabNavigate()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabNavigate()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabShare().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabShare()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabShare()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabSatellite().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabSatellite()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabSatellite()).setClickable(true);

                // Set the visibility to visible
                mapDataHandler.getFabCompass().setVisibility(View.VISIBLE);
                // Start the animation showing up the fab button
                Objects.requireNonNull(mapDataHandler.getFabCompass()).startAnimation(animShow);
                // Set the fab button to be clickable
                Objects.requireNonNull(mapDataHandler.getFabCompass()).setClickable(true);

            }

            /**
             * Buttons are made unclickable as they collapse, so that hidden FABs take no taps
             * until the menu expands again.
             */
            @Override
            public void onMenuCollapsed() {
                // Load the animation hiding the fab button
                Animation animHide = AnimationUtils.loadAnimation(activity.getApplication(), R.anim.fab_hide);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabSatellite()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabSatellite().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabSatellite()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabCompass()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabCompass().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabCompass()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabNavigate()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabNavigate().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabNavigate()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabShare()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabShare().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabShare()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabLocate()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabLocate().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabLocate()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabSettings()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabSettings().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabSettings()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabSearch()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabSearch().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabSearch()).setClickable(false);

                // Start the animation hiding the fab button
                Objects.requireNonNull(mapDataHandler.getFabZoom()).startAnimation(animHide);
                // Set the visibility to gone
                mapDataHandler.getFabZoom().setVisibility(View.GONE);
                // Set the fab button to be not clickable
                Objects.requireNonNull(mapDataHandler.getFabZoom()).setClickable(false);
            }
        }
    }
}
