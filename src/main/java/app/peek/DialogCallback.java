/*
 * Captures the state of a save-location dialog and hands it, with the clicked dialog and button,
 * to SaveLocationDialog.saveLocation. Construction only copies twenty-one arguments into public
 * final fields; onClick appends its own two arguments and makes the call, so no work happens until
 * a click.
 */
package app.peek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.kml.LocationDatabase;

public final class DialogCallback implements MaterialDialog.SingleButtonCallback {
    public final SharedPreferences preferences;
    public final CheckBox checkBoxFirst;
    /**
     * Only the array reference is stored, so writes the caller makes to firstFlags or secondFlags
     * after construction are visible when saveLocation runs.
     */
    public final boolean[] firstFlags;
    public final CheckBox checkBoxSecond;
    public final boolean[] secondFlags;
    public final CheckBox checkBoxThird;
    /**
     * A Kotlin Ref.ObjectRef is a mutable holder; keeping the holder rather than its element lets
     * the value be replaced between construction and the click.
     */
    public final kotlin.jvm.internal.Ref.ObjectRef settingsItem;
    public final String key;
    public final FloatingActionsMenu actionMenu;
    public final FloatingActionButton addButton;
    public final FloatingActionButton removeButton;
    public final Activity activity;
    public final WebView webView;
    public final int count;
    public final LocationDatabase listener;
    public final String textA;
    public final String textB;
    public final String textC;
    public final boolean flagA;
    public final boolean flagB;
    public final FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Parameter names differ from field names: checkBox1 and checkBox2 become firstFlags and
     * secondFlags, itemOld settingsItem, name key, fabaddLocation addButton, fabDeleteImage
     * removeButton, arrayOld count, location, coordinates and oldName become textA, textB and
     * textC, firstLoad and mapLoad become flagA and flagB.
     */
    public DialogCallback(SharedPreferences pref,
                          CheckBox checkBoxfirst,
                          boolean[] checkBox1,
                          CheckBox checkBoxSecond,
                          boolean[] checkBox2,
                          CheckBox checkBoxThird,
                          kotlin.jvm.internal.Ref.ObjectRef itemOld,
                          String name,
                          FloatingActionsMenu actionmenu,
                          FloatingActionButton fabaddLocation,
                          FloatingActionButton fabDeleteImage,
                          Activity activity,
                          WebView locationWebView,
                          int arrayOld,
                          LocationDatabase listener,
                          String location,
                          String coordinates,
                          String oldName,
                          boolean firstLoad,
                          boolean mapLoad,
                          FirebaseAnalytics firebaseAnalytics) {
        this.preferences = pref;
        this.checkBoxFirst = checkBoxfirst;
        this.firstFlags = checkBox1;
        this.checkBoxSecond = checkBoxSecond;
        this.secondFlags = checkBox2;
        this.checkBoxThird = checkBoxThird;
        this.settingsItem = itemOld;
        this.key = name;
        this.actionMenu = actionmenu;
        this.addButton = fabaddLocation;
        this.removeButton = fabDeleteImage;
        this.activity = activity;
        this.webView = locationWebView;
        this.count = arrayOld;
        this.listener = listener;
        this.textA = location;
        this.textB = coordinates;
        this.textC = oldName;
        this.flagA = firstLoad;
        this.flagB = mapLoad;
        this.mFirebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public final void onClick(MaterialDialog dialog, DialogAction which) {
        // Arguments follow field declaration order with dialog and which last, 23 in all; since
        // several share a type (four Strings, two boolean arrays, two booleans), a swapped pair
        // still compiles, so keep this list aligned with saveLocation by hand.
        SaveLocationDialog.saveLocation(
                preferences, checkBoxFirst, firstFlags, checkBoxSecond, secondFlags, checkBoxThird,
                settingsItem, key, actionMenu, addButton, removeButton, activity, webView, count,
                listener, textA, textB, textC, flagA, flagB, mFirebaseAnalytics, dialog, which);
    }
}
