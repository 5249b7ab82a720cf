/*
 * Writes a fixed starting state into the default SharedPreferences in one batched edit. Settings
 * such as the search radius, coordinate view, theme and sharing options are always reset. The
 * fav_added and his_added flags, id and updateWhat3Words are reset on every call too. Session
 * values (the change flags, address, coordinates, What3Words text, type, image, name and position)
 * are reset only when intent_search is false. A launch that has set intent_search therefore keeps
 * them.
 */
package app.backup;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import kotlin.jvm.internal.Intrinsics;

public final class PreferenceDefaults {

    public static final PreferenceDefaults INSTANCE = new PreferenceDefaults();
    public static final void resetDefaults(Context context) {
        Intrinsics.checkNotNull(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // --- "intent_search" decides whether session values are cleared below ---
        boolean intentSearch = prefs.getBoolean("intent_search", false);

        // --- Default values for known preference keys ---
        editor.putLong("label",1L);
        // search_radius and navigation are stored as strings, not numbers, so readers must parse
        // them.
        editor.putString("search_radius", "50000");
        editor.putBoolean("auto_add_current_location", false);
        editor.putBoolean("shake_random_theme", false);
        editor.putString("default_coordinates_view","dms");
        editor.putBoolean("share_dms_coordinates", true);
        editor.putBoolean("share_what3words", false);
        editor.putBoolean("share_what3words_link", false);
        editor.putFloat("split_progress",(float)0.55F);
        editor.putBoolean("override_ingress_url_zoom_level", true);
        editor.putBoolean("auto_add_screenshot", false);
        editor.putBoolean("transparent_navbar_intel",false);
        editor.putString("navigation","0");
        editor.putBoolean("map_traffic",false);
        editor.putString("search_types", "everything");
        editor.putString("base_theme", "system");

        // --- Clear dynamic or session-based values ---
        if (!intentSearch) {
            editor.putBoolean("label_deleted_in_effect",false);
            editor.putBoolean("delete_in_effect_fav",false);
            editor.putBoolean("changes_in_effect_fav",false);
            editor.putBoolean("text_changes_in_effect_fav",false);
            editor.putBoolean("updates_in_effect_fav",false);
            editor.putBoolean("delete_in_effect_hist",false);
            editor.putBoolean("changes_in_effect_hist",false);
            editor.putBoolean("text_changes_in_effect_hist",false);
            editor.putBoolean("updates_in_effect_hist",false);
            editor.putBoolean("settings_in_effect_fav", false);
            editor.putBoolean("settings_in_effect_hist", false);
            editor.putBoolean("saved_launch",false);
            // Putting null for a string key removes that key, so readers fall back to their own
            // defaults.
            editor.putString("address", null);
            editor.putString("distance", null);
            editor.putString("elevation", null);
            editor.putString("elevation_text", null);
            editor.putString("coords", null);
            editor.putString("what3words", null);
            editor.putString("what3words_details",null);
            editor.putString("current_location", null);
            editor.putBoolean("intent_received", false);
            editor.putString("use_url", null);
            editor.putString("type", null);
            editor.putString("image", null);
            // -1 is the same value HistoryImageCleaner writes after it clears history.
            editor.putInt("position", -1);
            editor.putString("name", null);
        }

        editor.putBoolean("fav_added", false);
        editor.putBoolean("his_added", false);
        editor.putLong("id", 0);
        editor.putInt("updateWhat3Words",0);
        // apply updates the in-memory values at once and writes them to disk in the background.
        editor.apply();
    }

    private PreferenceDefaults() {
    }
}
