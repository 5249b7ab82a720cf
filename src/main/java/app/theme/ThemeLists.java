/*
 * Supplies fixed lookup tables for theming: each getter fills a local array with style, colour or
 * drawable resource IDs, packed colour ints or colour strings, copies it into a new ArrayList and
 * returns that list, so a caller reads entry n for theme n. Every theme table holds 26 entries at
 * positions 0 to 25, and getMaxThemeIndex derives 25 from the app style table. The two
 * background-image tables instead hold 19 entries and pair only with each other by position. Every
 * Integer getter stores its new list in the one static intValues field and every String getter in
 * static stringValues, so each field holds whichever list was built last, shared by all instances,
 * while lists handed out earlier stay as they were.
 */
package app.theme;

import android.graphics.Color;

import java.util.ArrayList;

import androidx.palette.graphics.Palette;
import kotlin.collections.CollectionsKt;
import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;
import net.dalsaro.intellox.R;

// Per-theme resource and colour lists, indexed by theme number; index 0 is an empty placeholder.
public final class ThemeLists {


    /**
     * Returns the background-image drawable IDs, 19 entries with 0 at position 0, in the same
     * order as getDrawableNames, so position n here and position n there describe one image. Valid
     * positions run from 0 to 18 only, so a theme number from the 26-entry tables cannot be used
     * to index this list directly.
     */
    public final ArrayList<Integer> getDrawableResIds() {
        // Position 0 holds 0 rather than a drawable ID, keeping real images at positions 1 and up;
        // 0 is never a valid Android resource ID, so that slot cannot be passed on as an image.
        int[] drawableResIds = {
                0,
                R.drawable.ingress,
                R.drawable.enl_hq,
                R.drawable.res_hq,
                R.drawable.ingress_2,
                R.drawable.ingress_3,
                R.drawable.ingress_4,
                R.drawable.ingress_5,
                R.drawable.ingress_6,
                R.drawable.earth,
                R.drawable.galaxy,
                R.drawable.heaven,
                R.drawable.jodrell_bank,
                R.drawable.lightning,
                R.drawable.polar_lights,
                R.drawable.shine_blue,
                R.drawable.shine_green,
                R.drawable.space_halo,
                R.drawable.street_lights};
        // Replaces the shared static intValues with a new list presized to the array length; the
        // previous list object, and any reference a caller kept to it, is not touched, only the
        // field is repointed.
        intValues = new ArrayList<>(drawableResIds.length);
        // An int[] cannot be handed to addAll as a collection, so the values go in one by one,
        // each autoboxed to Integer, keeping list index equal to array index.
        for (final int drawableResId : drawableResIds) {
            intValues.add(drawableResId);
        }
        // Returns the very object now held in intValues; a later call to any Integer getter swaps
        // the field to a new list but leaves this returned list unchanged.
        return intValues;
    }

    /**
     * Returns the decimal strings for every theme position, 26 entries from "0" to "25", so entry
     * n is the text of n, for example entry 7 is "7". Its size equals that of getAppStyles, so
     * this list and getMaxThemeIndex agree on 25 as the last position.
     */
    public final ArrayList<String> getNumberStrings() {
        String[] numberStrings = {
                "0",
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16",
                "17",
                "18",
                "19",
                "20",
                "21",
                "22",
                "23",
                "24",
                "25"};
        // Repoints the shared static stringValues at a new list sized for the 26 strings; earlier
        // lists returned by any String getter keep their contents.
        stringValues = new ArrayList<>(numberStrings.length);
        // Arrays.copyOf makes a full-length copy of the array, CollectionsKt.listOf wraps that
        // copy as a List, and addAll then copies the references into the new ArrayList, giving the
        // same order and contents as a plain loop.
        stringValues.addAll(CollectionsKt.listOf(Arrays.copyOf(numberStrings, numberStrings.length)));
        return stringValues;
    }

    /**
     * Street view style resources per theme, 26 entries. Position 0 is 0, which is not a usable
     * style ID, so only positions 1 to 25 name real styles; position 25 is the dynamic style,
     * matching the DYNAMIC entries of the other style tables.
     */
    public final ArrayList<Integer> getStreetViewStyles() {
        int[] streetViewStyles = {
                0,
                R.style.StreetView,
                R.style.StreetView_enl,
                R.style.StreetView_res,
                R.style.StreetView_red,
                R.style.StreetView_pink,
                R.style.StreetView_purple,
                R.style.StreetView_deeppurple,
                R.style.StreetView_indigo,
                R.style.StreetView_blue,
                R.style.StreetView_lightblue,
                R.style.StreetView_cyan,
                R.style.StreetView_teal,
                R.style.StreetView_green,
                R.style.StreetView_lightgreen,
                R.style.StreetView_limegreen,
                R.style.StreetView_yellow,
                R.style.StreetView_amber,
                R.style.StreetView_orange,
                R.style.StreetView_deeporange,
                R.style.StreetView_brown,
                R.style.StreetView_grey,
                R.style.StreetView_bluegrey,
                R.style.StreetView_synthwave,
                R.style.StreetView_synthwave_80s,
                R.style.StreetView_dynamic};
        // Rebuilds intValues from the 26 style IDs in array order, so the list position still
        // matches the theme number.
        intValues = new ArrayList<>(streetViewStyles.length);
        for (final int streetViewStyle : streetViewStyles) {
            intValues.add(streetViewStyle);
        }
        return intValues;
    }

    /**
     * Opaque colour strings in #RRGGBB form, one per theme position. Positions 0 and 25 are empty
     * strings rather than colours, so a caller has to check for "" before treating an entry as a
     * colour; position 25 lines up with the dynamic entries of the style and colour resource
     * tables.
     */
    public final ArrayList<String> getHexColors() {
        String[] hexColors = {
                "",
                "#59FBEA",
                "#28f428",
                "#00c2ff",
                "#FFCDD2",
                "#F8BBD0",
                "#E1BEE7",
                "#D1C4E9",
                "#C5CAE9",
                "#BBDEFB",
                "#B3E5FC",
                "#B2EBF2",
                "#B2DFDB",
                "#C8E6C9",
                "#DCEDC8",
                "#F0F4C3",
                "#FFF9C4",
                "#FFECB3",
                "#FFE0B2",
                "#FFCCBC",
                "#D7CCC8",
                "#F5F5F5",
                "#CFD8DC",
                "#00F1FF",
                "#6df1d8",
                ""};
        // Adds all 26 strings, the empty ones included, so that list indices stay equal to theme
        // numbers instead of shifting down past the blanks.
        stringValues = new ArrayList<>(hexColors.length);
        for (final String hexColor : hexColors) {
            stringValues.add(hexColor);
        }
        return stringValues;
    }

    /**
     * Night-mode About screen styles per theme, 26 entries, ordered exactly like getAboutStyles so
     * one theme number selects the matching pair of day and night styles.
     */
    public final ArrayList<Integer> getAboutNightStyles() {
        int[] aboutNightStyles = {
                0,
                R.style.AboutNightTheme_ing,
                R.style.AboutNightTheme_ENL,
                R.style.AboutNightTheme_RES,
                R.style.AboutNightTheme_RED,
                R.style.AboutNightTheme_PINK,
                R.style.AboutNightTheme_PURPLE,
                R.style.AboutNightTheme_DEEPPURPLE,
                R.style.AboutNightTheme_INDIGO,
                R.style.AboutNightTheme_BLUE,
                R.style.AboutNightTheme_LIGHTBLUE,
                R.style.AboutNightTheme_CYAN,
                R.style.AboutNightTheme_TEAL,
                R.style.AboutNightTheme_GREEN,
                R.style.AboutNightTheme_LIGHTGREEN,
                R.style.AboutNightTheme_LIMEGREEN,
                R.style.AboutNightTheme_YELLOW,
                R.style.AboutNightTheme_AMBER,
                R.style.AboutNightTheme_ORANGE,
                R.style.AboutNightTheme_DEEPORANGE,
                R.style.AboutNightTheme_BROWN,
                R.style.AboutNightTheme_GREY,
                R.style.AboutNightTheme_BLUEGREY,
                R.style.AboutNightTheme_SYNTHWAVE,
                R.style.AboutNightTheme_SYNTHWAVE_80s,
                R.style.AboutNightTheme_dynamic
        };
        // Rebuilds intValues from the 26 night style IDs in array order.
        intValues = new ArrayList<>(aboutNightStyles.length);
        for (final int aboutNightStyle : aboutNightStyles) {
            intValues.add(aboutNightStyle);
        }
        return intValues;
    }

    /**
     * Day-mode About screen styles per theme, 26 entries with 0 at position 0; position n pairs
     * with position n of getAboutNightStyles.
     */
    public final ArrayList<Integer> getAboutStyles() {
        int[] aboutStyles = {
                0,
                R.style.AboutTheme_ing,
                R.style.AboutTheme_ENL,
                R.style.AboutTheme_RES,
                R.style.AboutTheme_RED,
                R.style.AboutTheme_PINK,
                R.style.AboutTheme_PURPLE,
                R.style.AboutTheme_DEEPPURPLE,
                R.style.AboutTheme_INDIGO,
                R.style.AboutTheme_BLUE,
                R.style.AboutTheme_LIGHTBLUE,
                R.style.AboutTheme_CYAN,
                R.style.AboutTheme_TEAL,
                R.style.AboutTheme_GREEN,
                R.style.AboutTheme_LIGHTGREEN,
                R.style.AboutTheme_LIMEGREEN,
                R.style.AboutTheme_YELLOW,
                R.style.AboutTheme_AMBER,
                R.style.AboutTheme_ORANGE,
                R.style.AboutTheme_DEEPORANGE,
                R.style.AboutTheme_BROWN,
                R.style.AboutTheme_GREY,
                R.style.AboutTheme_BLUEGREY,
                R.style.AboutTheme_SYNTHWAVE,
                R.style.AboutTheme_SYNTHWAVE_80s,
                R.style.AboutTheme_dynamic
        };
        // Rebuilds intValues from the 26 About style IDs, replacing whatever list the previous
        // Integer getter left there.
        intValues = new ArrayList<>(aboutStyles.length);
        for (final int aboutStyle : aboutStyles) {
            intValues.add(aboutStyle);
        }
        return intValues;
    }

    /**
     * Night-mode settings screen styles, 26 entries ordered like getAppSettingsStyles; position 1
     * is the base style without a suffix, and positions 2 to 25 follow the same colour order as
     * the app styles.
     */
    public final ArrayList<Integer> getAppSettingsNightStyles() {
        int[] appSettingsNightStyles = {
                0,
                R.style.AppSettingsNightTheme,
                R.style.AppSettingsNightTheme_ENL,
                R.style.AppSettingsNightTheme_RES,
                R.style.AppSettingsNightTheme_RED,
                R.style.AppSettingsNightTheme_PINK,
                R.style.AppSettingsNightTheme_PURPLE,
                R.style.AppSettingsNightTheme_DEEPPURPLE,
                R.style.AppSettingsNightTheme_INDIGO,
                R.style.AppSettingsNightTheme_BLUE,
                R.style.AppSettingsNightTheme_LIGHTBLUE,
                R.style.AppSettingsNightTheme_CYAN,
                R.style.AppSettingsNightTheme_TEAL,
                R.style.AppSettingsNightTheme_GREEN,
                R.style.AppSettingsNightTheme_LIGHTGREEN,
                R.style.AppSettingsNightTheme_LIMEGREEN,
                R.style.AppSettingsNightTheme_YELLOW,
                R.style.AppSettingsNightTheme_AMBER,
                R.style.AppSettingsNightTheme_ORANGE,
                R.style.AppSettingsNightTheme_DEEPORANGE,
                R.style.AppSettingsNightTheme_BROWN,
                R.style.AppSettingsNightTheme_GREY,
                R.style.AppSettingsNightTheme_BLUEGREY,
                R.style.AppSettingsNightTheme_SYNTHWAVE,
                R.style.AppSettingsNightTheme_SYNTHWAVE_80s,
                R.style.AppSettingsNightTheme_DYNAMIC
        };
        // Rebuilds intValues from the 26 night settings style IDs.
        intValues = new ArrayList<>(appSettingsNightStyles.length);
        for (final int appSettingsNightStyle : appSettingsNightStyles) {
            intValues.add(appSettingsNightStyle);
        }
        return intValues;
    }

    /**
     * Day-mode settings screen styles, 26 entries with 0 at position 0, paired by position with
     * getAppSettingsNightStyles.
     */
    public final ArrayList<Integer> getAppSettingsStyles() {
        int[] appSettingsStyles = {
                0,
                R.style.AppSettingsTheme,
                R.style.AppSettingsTheme_ENL,
                R.style.AppSettingsTheme_RES,
                R.style.AppSettingsTheme_RED,
                R.style.AppSettingsTheme_PINK,
                R.style.AppSettingsTheme_PURPLE,
                R.style.AppSettingsTheme_DEEPPURPLE,
                R.style.AppSettingsTheme_INDIGO,
                R.style.AppSettingsTheme_BLUE,
                R.style.AppSettingsTheme_LIGHTBLUE,
                R.style.AppSettingsTheme_CYAN,
                R.style.AppSettingsTheme_TEAL,
                R.style.AppSettingsTheme_GREEN,
                R.style.AppSettingsTheme_LIGHTGREEN,
                R.style.AppSettingsTheme_LIMEGREEN,
                R.style.AppSettingsTheme_YELLOW,
                R.style.AppSettingsTheme_AMBER,
                R.style.AppSettingsTheme_ORANGE,
                R.style.AppSettingsTheme_DEEPORANGE,
                R.style.AppSettingsTheme_BROWN,
                R.style.AppSettingsTheme_GREY,
                R.style.AppSettingsTheme_BLUEGREY,
                R.style.AppSettingsTheme_SYNTHWAVE,
                R.style.AppSettingsTheme_SYNTHWAVE_80s,
                R.style.AppSettingsTheme_DYNAMIC
        };
        // Rebuilds intValues from the 26 settings style IDs in array order.
        intValues = new ArrayList<>(appSettingsStyles.length);
        for (final int appSettingsStyle : appSettingsStyles) {
            intValues.add(appSettingsStyle);
        }
        return intValues;
    }

    /**
     * App-wide theme styles per position. This table's size, 26, is what getMaxThemeIndex reads,
     * so adding an entry here raises the maximum theme number, and every other 26-entry table then
     * needs an entry at the same position or a lookup for the new number goes past its end.
     */
    public final ArrayList<Integer> getAppStyles() {
        int[] appStyles = {
                0,
                R.style.AppTheme, //ingress
                R.style.AppTheme_ENL, //ENL
                R.style.AppTheme_RES,//RES
                R.style.AppTheme_RED,//RED
                R.style.AppTheme_PINK,//PINK
                R.style.AppTheme_PURPLE,//PURPLE
                R.style.AppTheme_DEEPPURPLE,//DEEPPURPLE
                R.style.AppTheme_INDIGO,//INDIGO
                R.style.AppTheme_BLUE,//BLUE
                R.style.AppTheme_LIGHTBLUE,//LIGHTBLUE
                R.style.AppTheme_CYAN,//CYAN
                R.style.AppTheme_TEAL,//TEAL
                R.style.AppTheme_GREEN,//GREEN
                R.style.AppTheme_LIGHTGREEN,//LIGHTGREEN
                R.style.AppTheme_LIMEGREEN,//LIMEGREEN
                R.style.AppTheme_YELLOW,//YELLOW
                R.style.AppTheme_AMBER,//AMBER
                R.style.AppTheme_ORANGE,//ORANGE
                R.style.AppTheme_DEEPORANGE,//DEEPORANGE
                R.style.AppTheme_BROWN,//BROWN
                R.style.AppTheme_GREY,//GREY
                R.style.AppTheme_BLUEGREY,//BLUEGREY
                R.style.AppTheme_SYNTHWAVE, //Synthwave
                R.style.AppTheme_SYNTHWAVE_80s, //Synthwave80s
                R.style.AppTheme_DYNAMIC};
        // Rebuilds intValues from the 26 app style IDs; getMaxThemeIndex relies on this list's
        // size, so it reads the length of the array above.
        intValues = new ArrayList<>(appStyles.length);
        for (final int appStyle : appStyles) {
            intValues.add(appStyle);
        }
        return intValues;
    }

    /**
     * Translucent colour strings in #AARRGGBB form, whose leading byte 44 is the alpha of each
     * real entry, making them semi-transparent versions of the theme colours. Positions 0 and 25
     * are empty strings, to be checked before parsing.
     */
    public final ArrayList<String> getTransparentHexColors() {
        String[] transparentHexColors = {
                "",
                "#44056C67",
                "#44196D23",
                "#44164C70",
                "#44F44336",
                "#44E91E63",
                "#449C27B0",
                "#44673AB7",
                "#443F51B5",
                "#4403A9F4",
                "#4403A9F4",
                "#4400BCD4",
                "#44009688",
                "#448BC34A",
                "#448BC34A",
                "#44CDDC39",
                "#44FFEB3B",
                "#44FFC107",
                "#44FF9800",
                "#44FF5722",
                "#44795548",
                "#449E9E9E",
                "#44607D8B",
                "#440161E8",
                "#445da4a6",
                ""};
        // Adds all 26 strings, blanks included, to keep indices aligned with theme numbers.
        stringValues = new ArrayList<>(transparentHexColors.length);
        for (final String transparentHexColor : transparentHexColors) {
            stringValues.add(transparentHexColor);
        }
        return stringValues;
    }

    /**
     * Accent colour resource IDs per theme, 26 entries. Positions 1, 2 and 3 all point to
     * colorAccent, so those three themes share one accent here while their primary and primary
     * dark colours come from separate resources.
     */
    public final ArrayList<Integer> getAccentColorIds() {
        int[] accentColorIds = {
                0,
                R.color.colorAccent,
                R.color.colorAccent,
                R.color.colorAccent,
                R.color.colorAccent_RED,
                R.color.colorAccent_PINK,
                R.color.colorAccent_PURPLE,
                R.color.colorAccent_DEEPPURPLE,
                R.color.colorAccent_INDIGO,
                R.color.colorAccent_BLUE,
                R.color.colorAccent_LIGHTBLUE,
                R.color.colorAccent_CYAN,
                R.color.colorAccent_TEAL,
                R.color.colorAccent_GREEN,
                R.color.colorAccent_LIGHTGREEN,
                R.color.colorAccent_LIMEGREEN,
                R.color.colorAccent_YELLOW,
                R.color.colorAccent_AMBER,
                R.color.colorAccent_ORANGE,
                R.color.colorAccent_DEEPORANGE,
                R.color.colorAccent_BROWN,
                R.color.colorAccent_GREY,
                R.color.colorAccent_BLUEGREY,
                R.color.colorAccent_SYNTHWAVE,
                R.color.colorAccent_SYNTHWAVE_80s,
                R.color.colorAccent_DYNAMIC};
        // Rebuilds intValues from the 26 accent colour IDs in array order.
        intValues = new ArrayList<>(accentColorIds.length);
        for (final int accentColorId : accentColorIds) {
            intValues.add(accentColorId);
        }
        return intValues;
    }

    /**
     * Peek accent colour resource IDs per theme, 26 entries; unlike getAccentColorIds, positions 1
     * to 3 each have their own resource here.
     */
    public final ArrayList<Integer> getAccentPeekColorIds() {
        int[] accentPeekColorIds = {
                0,
                R.color.colorAccent_peek,
                R.color.colorAccent_peek_ENL,
                R.color.colorAccent_peek_RES,
                R.color.colorAccent_peek_RED,
                R.color.colorAccent_peek_PINK,
                R.color.colorAccent_peek_PURPLE,
                R.color.colorAccent_peek_DEEPPURPLE,
                R.color.colorAccent_peek_INDIGO,
                R.color.colorAccent_peek_BLUE,
                R.color.colorAccent_peek_LIGHTBLUE,
                R.color.colorAccent_peek_CYAN,
                R.color.colorAccent_peek_TEAL,
                R.color.colorAccent_peek_GREEN,
                R.color.colorAccent_peek_LIGHTGREEN,
                R.color.colorAccent_peek_LIMEGREEN,
                R.color.colorAccent_peek_YELLOW,
                R.color.colorAccent_peek_AMBER,
                R.color.colorAccent_peek_ORANGE,
                R.color.colorAccent_peek_DEEPORANGE,
                R.color.colorAccent_peek_BROWN,
                R.color.colorAccent_peek_GREY,
                R.color.colorAccent_peek_BLUEGREY,
                R.color.colorAccent_peek_SYNTHWAVE,
                R.color.colorAccent_peek_SYNTHWAVE_80s,
                R.color.colorAccent_peek_DYNAMIC};
        // Rebuilds intValues from the 26 peek accent colour IDs.
        intValues = new ArrayList<>(accentPeekColorIds.length);
        for (final int accentPeekColorId : accentPeekColorIds) {
            intValues.add(accentPeekColorId);
        }
        return intValues;
    }

    /**
     * Pressed-state accent colour IDs per theme, 26 entries; positions 1, 2 and 3 all use
     * colorAccent_pressed, matching how getAccentColorIds shares colorAccent across those same
     * three positions.
     */
    public final ArrayList<Integer> getAccentPressedColorIds() {
        int[] accentPressedColorIds = {
                0,
                R.color.colorAccent_pressed,
                R.color.colorAccent_pressed,
                R.color.colorAccent_pressed,
                R.color.colorAccent_pressed_RED,
                R.color.colorAccent_pressed_PINK,
                R.color.colorAccent_pressed_PURPLE,
                R.color.colorAccent_pressed_DEEPPURPLE,
                R.color.colorAccent_pressed_INDIGO,
                R.color.colorAccent_pressed_BLUE,
                R.color.colorAccent_pressed_LIGHTBLUE,
                R.color.colorAccent_pressed_CYAN,
                R.color.colorAccent_pressed_TEAL,
                R.color.colorAccent_pressed_GREEN,
                R.color.colorAccent_pressed_LIGHTGREEN,
                R.color.colorAccent_pressed_LIMEGREEN,
                R.color.colorAccent_pressed_YELLOW,
                R.color.colorAccent_pressed_AMBER,
                R.color.colorAccent_pressed_ORANGE,
                R.color.colorAccent_pressed_DEEPORANGE,
                R.color.colorAccent_pressed_BROWN,
                R.color.colorAccent_pressed_GREY,
                R.color.colorAccent_pressed_BLUEGREY,
                R.color.colorAccent_pressed_SYNTHWAVE,
                R.color.colorAccent_pressed_SYNTHWAVE_80s,
                R.color.colorAccent_pressed_DYNAMIC};
        // Rebuilds intValues from the 26 pressed accent colour IDs.
        intValues = new ArrayList<>(accentPressedColorIds.length);
        for (final int accentPressedColorId : accentPressedColorIds) {
            intValues.add(accentPressedColorId);
        }
        return intValues;
    }

    /**
     * Accent colours as #RRGGBB strings per theme; positions 1 to 3 hold the same string, in line
     * with getAccentColorIds sharing one resource there, and positions 0 and 25 are empty.
     */
    public final ArrayList<String> getAccentHexColors() {
        String[] accentHexColors = {
                "",
                "#EBBC4A",
                "#EBBC4A",
                "#EBBC4A",
                "#FF4081",
                "#E040FB",
                "#7C4DFF",
                "#E040FB",
                "#448AFF",
                "#536DFE",
                "#00BCD4",
                "#009688",
                "#00BCD4",
                "#009688",
                "#4CAF50",
                "#8BC34A",
                "#FF9800",
                "#FF5722",
                "#FF5722",
                "#FF9800",
                "#FF5722",
                "#607DB8",
                "#9E9E9E",
                "#0161E8",
                "#5da4a6",
                ""};
        // Adds every entry, including the two empty ones, so position n is still theme n.
        stringValues = new ArrayList<>(accentHexColors.length);
        for (final String accentHexColor : accentHexColors) {
            stringValues.add(accentHexColor);
        }
        return stringValues;
    }

    /**
     * Primary colour resource IDs per theme, 26 entries with 0 at position 0; positions line up
     * with getPrimaryDarkColorIds and getPrimaryLightColorIds.
     */
    public final ArrayList<Integer> getPrimaryColorIds() {
        int[] primaryColorIds = {
                0,
                R.color.colorPrimary,
                R.color.colorPrimary_ENL,
                R.color.colorPrimary_RES,
                R.color.colorPrimary_RED,
                R.color.colorPrimary_PINK,
                R.color.colorPrimary_PURPLE,
                R.color.colorPrimary_DEEPPURPLE,
                R.color.colorPrimary_INDIGO,
                R.color.colorPrimary_BLUE,
                R.color.colorPrimary_LIGHTBLUE,
                R.color.colorPrimary_CYAN,
                R.color.colorPrimary_TEAL,
                R.color.colorPrimary_GREEN,
                R.color.colorPrimary_LIGHTGREEN,
                R.color.colorPrimary_LIMEGREEN,
                R.color.colorPrimary_YELLOW,
                R.color.colorPrimary_AMBER,
                R.color.colorPrimary_ORANGE,
                R.color.colorPrimary_DEEPORANGE,
                R.color.colorPrimary_BROWN,
                R.color.colorPrimary_GREY,
                R.color.colorPrimary_BLUEGREY,
                R.color.colorPrimary_SYNTHWAVE,
                R.color.colorPrimary_SYNTHWAVE_80s,
                R.color.colorPrimary_DYNAMIC};
        // Rebuilds intValues from the 26 primary colour IDs in array order.
        intValues = new ArrayList<>(primaryColorIds.length);
        for (final int primaryColorId : primaryColorIds) {
            intValues.add(primaryColorId);
        }
        return intValues;
    }


    /**
     * Dark primary colour IDs per theme, 26 entries, same order as getPrimaryColorIds.
     */
    public final ArrayList<Integer> getPrimaryDarkColorIds() {
        int[] primaryDarkColorIds = {
                0,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark_ENL,
                R.color.colorPrimaryDark_RES,
                R.color.colorPrimaryDark_RED,
                R.color.colorPrimaryDark_PINK,
                R.color.colorPrimaryDark_PURPLE,
                R.color.colorPrimaryDark_DEEPPURPLE,
                R.color.colorPrimaryDark_INDIGO,
                R.color.colorPrimaryDark_BLUE,
                R.color.colorPrimaryDark_LIGHTBLUE,
                R.color.colorPrimaryDark_CYAN,
                R.color.colorPrimaryDark_TEAL,
                R.color.colorPrimaryDark_GREEN,
                R.color.colorPrimaryDark_LIGHTGREEN,
                R.color.colorPrimaryDark_LIMEGREEN,
                R.color.colorPrimaryDark_YELLOW,
                R.color.colorPrimaryDark_AMBER,
                R.color.colorPrimaryDark_ORANGE,
                R.color.colorPrimaryDark_DEEPORANGE,
                R.color.colorPrimaryDark_BROWN,
                R.color.colorPrimaryDark_GREY,
                R.color.colorPrimaryDark_BLUEGREY,
                R.color.colorPrimaryDark_SYNTHWAVE,
                R.color.colorPrimaryDark_SYNTHWAVE_80s,
                R.color.colorPrimaryDark_DYNAMIC};
        // Rebuilds intValues from the 26 dark primary colour IDs.
        intValues = new ArrayList<>(primaryDarkColorIds.length);
        for (final int primaryDarkColorId : primaryDarkColorIds) {
            intValues.add(primaryDarkColorId);
        }
        return intValues;
    }

    /**
     * Light primary colour IDs per theme, 26 entries, same order as getPrimaryColorIds.
     */
    public final ArrayList<Integer> getPrimaryLightColorIds() {
        int[] primaryLightColorIds = {
                0,
                R.color.colorPrimaryLight,
                R.color.colorPrimaryLight_ENL,
                R.color.colorPrimaryLight_RES,
                R.color.colorPrimaryLight_RED,
                R.color.colorPrimaryLight_PINK,
                R.color.colorPrimaryLight_PURPLE,
                R.color.colorPrimaryLight_DEEPPURPLE,
                R.color.colorPrimaryLight_INDIGO,
                R.color.colorPrimaryLight_BLUE,
                R.color.colorPrimaryLight_LIGHTBLUE,
                R.color.colorPrimaryLight_CYAN,
                R.color.colorPrimaryLight_TEAL,
                R.color.colorPrimaryLight_GREEN,
                R.color.colorPrimaryLight_LIGHTGREEN,
                R.color.colorPrimaryLight_LIMEGREEN,
                R.color.colorPrimaryLight_YELLOW,
                R.color.colorPrimaryLight_AMBER,
                R.color.colorPrimaryLight_ORANGE,
                R.color.colorPrimaryLight_DEEPORANGE,
                R.color.colorPrimaryLight_BROWN,
                R.color.colorPrimaryLight_GREY,
                R.color.colorPrimaryLight_BLUEGREY,
                R.color.colorPrimaryLight_SYNTHWAVE,
                R.color.colorPrimaryLight_SYNTHWAVE_80s,
                R.color.colorPrimaryLight_DYNAMIC};
        // Rebuilds intValues from the 26 light primary colour IDs.
        intValues = new ArrayList<>(primaryLightColorIds.length);
        for (final int primaryLightColorId : primaryLightColorIds) {
            intValues.add(primaryLightColorId);
        }
        return intValues;
    }

    /**
     * Tab layout colour resource IDs per theme, 26 entries with 0 at position 0, ordered like the
     * primary colour tables.
     */
    public final ArrayList<Integer> getTabLayoutColorIds() {
        int[] tabLayoutColorIds = {
                0,
                R.color.colorTabLayout,
                R.color.colorTabLayout_ENL,
                R.color.colorTabLayout_RES,
                R.color.colorTabLayout_RED,
                R.color.colorTabLayout_PINK,
                R.color.colorTabLayout_PURPLE,
                R.color.colorTabLayout_DEEPPURPLE,
                R.color.colorTabLayout_INDIGO,
                R.color.colorTabLayout_BLUE,
                R.color.colorTabLayout_LIGHTBLUE,
                R.color.colorTabLayout_CYAN,
                R.color.colorTabLayout_TEAL,
                R.color.colorTabLayout_GREEN,
                R.color.colorTabLayout_LIGHTGREEN,
                R.color.colorTabLayout_LIMEGREEN,
                R.color.colorTabLayout_YELLOW,
                R.color.colorTabLayout_AMBER,
                R.color.colorTabLayout_ORANGE,
                R.color.colorTabLayout_DEEPORANGE,
                R.color.colorTabLayout_BROWN,
                R.color.colorTabLayout_GREY,
                R.color.colorTabLayout_BLUEGREY,
                R.color.colorTabLayout_SYNTHWAVE,
                R.color.colorTabLayout_SYNTHWAVE_80s,
                R.color.colorTabLayout_DYNAMIC};
        // Rebuilds intValues from the 26 tab layout colour IDs.
        intValues = new ArrayList<>(tabLayoutColorIds.length);
        for (final int tabLayoutColorId : tabLayoutColorIds) {
            intValues.add(tabLayoutColorId);
        }
        return intValues;
    }

    /**
     * Translucent tab colours as #AARRGGBB strings, each real entry with alpha byte 44 like
     * getTransparentHexColors; positions 0 and 25 are empty strings.
     */
    public final ArrayList<String> getTransparentTabHexColors() {
        String[] transparentTabHexColors = {
                "",
                "#444A9299",
                "#4403DC03",
                "#440088FF",
                "#44B71C1C",
                "#44880E4F",
                "#444A148C",
                "#44311B92",
                "#44303F9F",
                "#441976D2",
                "#440288D1",
                "#44006064",
                "#4400796B",
                "#4433691E",
                "#44689F38",
                "#44827717",
                "#44FBC02D",
                "#44FFA000",
                "#44E65100",
                "#44BF360C",
                "#443E2723",
                "#44616161",
                "#44455A64",
                "#44FF019A",
                "#44d30cb8",
                ""};
        // Adds all 26 strings in order, empty ones included, keeping positions equal to theme
        // numbers.
        stringValues = new ArrayList<>(transparentTabHexColors.length);
        for (final String transparentTabHexColor : transparentTabHexColors) {
            stringValues.add(transparentTabHexColor);
        }
        return stringValues;
    }

    /**
     * Builds a Palette swatch of black with a population count of 1; Color.rgb fixes alpha at
     * 0xFF, so the colour is fully opaque. A new swatch is created on each call and neither shared
     * field is touched.
     */
    public final Palette.Swatch createBlackOutline() {
        return new Palette.Swatch(Color.rgb(0, 0, 0), 1);
    }

    /**
     * Details screen styles per theme, 26 entries with 0 at position 0; position 1 is the base
     * style and the rest follow the app style order.
     */
    public final ArrayList<Integer> getDetailsStyles() {
        int[] detailsStyles = {
                0,
                R.style.DetailsTheme,
                R.style.DetailsTheme_ENL,
                R.style.DetailsTheme_RES,
                R.style.DetailsTheme_RED,
                R.style.DetailsTheme_PINK,
                R.style.DetailsTheme_PURPLE,
                R.style.DetailsTheme_DEEPPURPLE,
                R.style.DetailsTheme_INDIGO,
                R.style.DetailsTheme_BLUE, R.style.DetailsTheme_LIGHTBLUE,
                R.style.DetailsTheme_CYAN,
                R.style.DetailsTheme_TEAL,
                R.style.DetailsTheme_GREEN,
                R.style.DetailsTheme_LIGHTGREEN,
                R.style.DetailsTheme_LIMEGREEN,
                R.style.DetailsTheme_YELLOW,
                R.style.DetailsTheme_AMBER,
                R.style.DetailsTheme_ORANGE,
                R.style.DetailsTheme_DEEPORANGE,
                R.style.DetailsTheme_BROWN,
                R.style.DetailsTheme_GREY,
                R.style.DetailsTheme_BLUEGREY,
                R.style.DetailsTheme_SYNTHWAVE,
                R.style.DetailsTheme_SYNTHWAVE_80s,
                R.style.DetailsTheme_DYNAMIC};
        // Rebuilds intValues from the 26 details style IDs.
        intValues = new ArrayList<>(detailsStyles.length);
        for (final int detailsStyle : detailsStyles) {
            intValues.add(detailsStyle);
        }
        return intValues;
    }

    /**
     * Drawables from the flow_ family, one per theme, 26 entries in the same colour order as the
     * styles; position 0 is 0 and so names no drawable.
     */
    public final ArrayList<Integer> getFlowDrawables() {
        int[] flowDrawables = {
                0,
                R.drawable.flow_ing,
                R.drawable.flow_enl,
                R.drawable.flow_res,
                R.drawable.flow_red,
                R.drawable.flow_pink,
                R.drawable.flow_purple,
                R.drawable.flow_deeppurple,
                R.drawable.flow_indigo,
                R.drawable.flow_blue,
                R.drawable.flow_lightblue,
                R.drawable.flow_cyan,
                R.drawable.flow_teal,
                R.drawable.flow_green,
                R.drawable.flow_lightgreen,
                R.drawable.flow_limegreen,
                R.drawable.flow_yellow,
                R.drawable.flow_amber,
                R.drawable.flow_orange,
                R.drawable.flow_deeporange,
                R.drawable.flow_brown,
                R.drawable.flow_grey,
                R.drawable.flow_bluegrey,
                R.drawable.flow_synthwave,
                R.drawable.flow_synthwave_80s,
                R.drawable.flow_dynamic};
        // Rebuilds intValues from the 26 flow drawable IDs.
        intValues = new ArrayList<>(flowDrawables.length);
        for (final int flowDrawable : flowDrawables) {
            intValues.add(flowDrawable);
        }
        return intValues;
    }

    /**
     * Drawables from the flowing_ family per theme, 26 entries ordered like getFlowDrawables, so
     * one theme number picks matching items from both families.
     */
    public final ArrayList<Integer> getFlowingDrawables() {
        int[] flowingDrawables = {
                0,
                R.drawable.flowing_ing,
                R.drawable.flowing_enl,
                R.drawable.flowing_res,
                R.drawable.flowing_red,
                R.drawable.flowing_pink,
                R.drawable.flowing_purple,
                R.drawable.flowing_deeppurple,
                R.drawable.flowing_indigo,
                R.drawable.flowing_blue,
                R.drawable.flowing_lightblue,
                R.drawable.flowing_cyan,
                R.drawable.flowing_teal,
                R.drawable.flowing_green,
                R.drawable.flowing_lightgreen,
                R.drawable.flowing_limegreen,
                R.drawable.flowing_yellow,
                R.drawable.flowing_amber,
                R.drawable.flowing_orange,
                R.drawable.flowing_deeporange,
                R.drawable.flowing_brown,
                R.drawable.flowing_grey,
                R.drawable.flowing_bluegrey,
                R.drawable.flowing_synthwave,
                R.drawable.flowing_synthwave_80s,
                R.drawable.flowing_dynamic};
        // Rebuilds intValues from the 26 flowing drawable IDs.
        intValues = new ArrayList<>(flowingDrawables.length);
        for (final int flowingDrawable : flowingDrawables) {
            intValues.add(flowingDrawable);
        }
        return intValues;
    }

    /**
     * Gradient drawables per theme, 26 entries in the shared colour order, with 0 at position 0.
     */
    public final ArrayList<Integer> getGradientDrawables() {
        int[] gradientDrawables = {
                0,
                R.drawable.gradient_ing,
                R.drawable.gradient_enl,
                R.drawable.gradient_res,
                R.drawable.gradient_red,
                R.drawable.gradient_pink,
                R.drawable.gradient_purple,
                R.drawable.gradient_deeppurple,
                R.drawable.gradient_indigo,
                R.drawable.gradient_blue,
                R.drawable.gradient_lightblue,
                R.drawable.gradient_cyan,
                R.drawable.gradient_teal,
                R.drawable.gradient_green,
                R.drawable.gradient_lightgreen,
                R.drawable.gradient_limegreen,
                R.drawable.gradient_yellow,
                R.drawable.gradient_amber,
                R.drawable.gradient_orange,
                R.drawable.gradient_deeporange,
                R.drawable.gradient_brown,
                R.drawable.gradient_grey,
                R.drawable.gradient_bluegrey,
                R.drawable.gradient_synthwave,
                R.drawable.gradient_synthwave_80s,
                R.drawable.gradient_dynamic};
        // Rebuilds intValues from the 26 gradient drawable IDs.
        intValues = new ArrayList<>(gradientDrawables.length);
        for (final int gradientDrawable : gradientDrawables) {
            intValues.add(gradientDrawable);
        }
        return intValues;
    }

    /**
     * Intel screen styles per theme, 26 entries with 0 at position 0; position 25 is the dynamic
     * style.
     */
    public final ArrayList<Integer> getIntelStyles() {
        int[] intelStyles = {
                0,
                R.style.IntelTheme,
                R.style.IntelTheme_ENL,
                R.style.IntelTheme_RES,
                R.style.IntelTheme_RED,
                R.style.IntelTheme_PINK,
                R.style.IntelTheme_PURPLE,
                R.style.IntelTheme_DEEPPURPLE,
                R.style.IntelTheme_INDIGO,
                R.style.IntelTheme_BLUE,
                R.style.IntelTheme_LIGHTBLUE,
                R.style.IntelTheme_CYAN,
                R.style.IntelTheme_TEAL,
                R.style.IntelTheme_GREEN,
                R.style.IntelTheme_LIGHTGREEN,
                R.style.IntelTheme_LIMEGREEN,
                R.style.IntelTheme_YELLOW,
                R.style.IntelTheme_AMBER,
                R.style.IntelTheme_ORANGE,
                R.style.IntelTheme_DEEPORANGE,
                R.style.IntelTheme_BROWN,
                R.style.IntelTheme_GREY,
                R.style.IntelTheme_BLUEGREY,
                R.style.IntelTheme_SYNTHWAVE,
                R.style.IntelTheme_SYNTHWAVE_80s,
                R.style.IntelTheme_DYNAMIC
        };
        // Rebuilds intValues from the 26 Intel style IDs.
        intValues = new ArrayList<>(intelStyles.length);
        for (final int intelStyle : intelStyles) {
            intValues.add(intelStyle);
        }
        return intValues;
    }

    /**
     * Map screen styles per theme, 26 entries ordered like the other style tables.
     */
    public final ArrayList<Integer> getMapStyles() {
        int[] mapStyles = {
                0,
                R.style.MapTheme,
                R.style.MapTheme_ENL,
                R.style.MapTheme_RES,
                R.style.MapTheme_RED,
                R.style.MapTheme_PINK,
                R.style.MapTheme_PURPLE,
                R.style.MapTheme_DEEPPURPLE,
                R.style.MapTheme_INDIGO,
                R.style.MapTheme_BLUE,
                R.style.MapTheme_LIGHTBLUE,
                R.style.MapTheme_CYAN,
                R.style.MapTheme_TEAL,
                R.style.MapTheme_GREEN,
                R.style.MapTheme_LIGHTGREEN,
                R.style.MapTheme_LIMEGREEN,
                R.style.MapTheme_YELLOW,
                R.style.MapTheme_AMBER,
                R.style.MapTheme_ORANGE,
                R.style.MapTheme_DEEPORANGE,
                R.style.MapTheme_BROWN,
                R.style.MapTheme_GREY,
                R.style.MapTheme_BLUEGREY,
                R.style.MapTheme_SYNTHWAVE,
                R.style.MapTheme_SYNTHWAVE_80s,
                R.style.MapTheme_DYNAMIC};
        // Rebuilds intValues from the 26 map style IDs.
        intValues = new ArrayList<>(mapStyles.length);
        for (final int mapStyle : mapStyles) {
            intValues.add(mapStyle);
        }
        return intValues;
    }

    /**
     * Gives the highest valid theme number as getAppStyles().size() - 1, that is 26 - 1 = 25, so
     * valid theme numbers run from 1 to 25 with 0 as the placeholder.
     */
    public final int getMaxThemeIndex() {
        // Builds a throwaway ThemeLists, but getAppStyles writes the static intValues, so this
        // call also replaces the list held in that shared field.
        return new ThemeLists().getAppStyles().size() - 1;
    }

    // ARGB colours with 0x99 alpha
    public final ArrayList<Integer> getIngressColors() {
        // Packed colour ints, 26 entries with 0 at positions 0 and 25. Java ints are signed, so
        // any colour whose alpha byte is 0x80 or more comes out negative, which is why each real
        // entry here is below zero. Colour int 0 has zero alpha, so the two end positions are
        // fully transparent rather than black.
        int[] colors = {
                0,
                -1723166055,
                -1727800317,
                -1728018177,
                -1716052964,
                -1719136689,
                -1723198324,
                -1724834926,
                -1724891233,
                -1726384430,
                -1727887151,
                -1728028572,
                -1728022165,
                -1724684002,
                -1721196744,
                -1719503081,
                -1711554515,
                -1711300608,
                -1712959232,
                -1715522036,
                -1723979997,
                -1721671327,
                -1723508124,
                -1711341158,
                -1711341158,
                0
        };
        // Rebuilds intValues from the 26 colour ints, end zeros included, so positions still match
        // theme numbers.
        intValues = new ArrayList<>(colors.length);
        for (final int color : colors) {
            intValues.add(color);
        }
        return intValues;
    }

    // Opaque ARGB colours
    public final ArrayList<Integer> getArgbColors() {
        // Same 26-entry layout as getIngressColors, with 0 at both ends and positions 23 and 24
        // holding the same value; the entries are negative because a full alpha byte fills the
        // sign bit of the int.
        int[] argbColors = {
                0,
                -11890023,
                -16524285,
                -16742145,
                -4776932,
                -7860657,
                -11922292,
                -13558894,
                -13615201,
                -15108398,
                -16611119,
                -16752540,
                -16746133,
                -13407970,
                -9920712,
                -8227049,
                -278483,
                -24576,
                -1683200,
                -4246004,
                -12703965,
                -10395295,
                -12232092,
                -65126,
                -65126,
                0
        };
        // Rebuilds intValues from the 26 colour ints in array order.
        intValues = new ArrayList<>(argbColors.length);
        for (final int argbColor : argbColors) {
            intValues.add(argbColor);
        }
        return intValues;
    }

    /**
     * Names for the background images, 19 entries matched by position with getDrawableResIds;
     * position 0 is the empty string, lining up with the 0 in that list.
     */
    public final ArrayList<String> getDrawableNames() {
        String[] drawableNames = {
                "",
                "ingress",
                "enlightened",
                "resistance",
                "ingress_2",
                "ingress_3",
                "ingress_4",
                "ingress_5",
                "ingress_6",
                "search_screen_image_earth",
                "search_screen_image_galaxy",
                "search_screen_image_heaven",
                "search_screen_image_jodrell_bank",
                "search_screen_image_lightning",
                "search_screen_image_polar_lights",
                "search_screen_image_shine_blue",
                "search_screen_image_shine_green",
                "search_screen_image_space_halo",
                "search_screen_image_street_lights"};
        // Repoints the shared stringValues at a new list sized for the 19 names.
        stringValues = new ArrayList<>(drawableNames.length);
        // Copies the array, wraps the copy as a List and adds every name in order, so name n
        // matches drawable n.
        stringValues.addAll(CollectionsKt.listOf(Arrays.copyOf(drawableNames, drawableNames.length)));
        return stringValues;
    }

    /**
     * The single companion instance, built during class initialisation; it carries no fields or
     * methods beyond its constructors.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Shared buffer for the Integer getters, starting as the one-element list [0] until the first
     * such getter replaces it. Being static, it is written by every ThemeLists instance, including
     * the temporary one in getMaxThemeIndex.
     */
    private static ArrayList<Integer> intValues = CollectionsKt.arrayListOf(new Integer[]{0});
    /**
     * Shared buffer for the String getters, starting as the one-element list [""] and replaced on
     * each String getter call.
     */
    private static ArrayList<String> stringValues = CollectionsKt.arrayListOf(new String[]{""});

    /**
     * Companion holder with no state; both constructors do nothing beyond creating the object.
     */
    public static final class Companion {
        /**
         * Ignores the marker argument and delegates to the private constructor; the static
         * Companion field passes null for it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }
}
