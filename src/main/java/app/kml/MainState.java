/*
 * Lazily created single instance that holds shared screen state: loading and ready flags, a start
 * and end time, a title, and references to a cursor adapter, analytics, a dialog and a menu. A
 * static getInstance and the companion both return the same object. clear() drops only the object
 * references and leaves the flags, times and title as they were.
 */
package app.kml;

import android.view.Menu;
import android.widget.SimpleCursorAdapter;

import com.google.firebase.analytics.FirebaseAnalytics;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MainState {
    public static final Companion companion = new Companion(null);

    /**
     * Shortcut to companion.getInstance(), so Java callers need not go through the companion
     * field.
     */
    public static MainState getInstance() {
        return companion.getInstance();
    }
    private static MainState instance;
    /**
     * Read and written only through getNight and setNight; no accessor uses the name loading.
     */
    private boolean loading;
    private boolean ready;
    /**
     * startTime and endTime start at 0 and change only through their setters.
     */
    private long startTime;
    private long endTime;
    private String title;
    private SimpleCursorAdapter cursorAdapter;
    private FirebaseAnalytics analytics;
    private com.afollestad.materialdialogs.MaterialDialog dialog;
    private Menu menu;

    public /* synthetic */ MainState(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    /**
     * Only the four object references are reset; loading, ready, startTime, endTime and title keep
     * their values across a clear.
     */
    public final void clear() {
        cursorAdapter = null;
        analytics = null;
        menu = null;
        dialog = null;
    }

    public final SimpleCursorAdapter getCursorAdapter() {
        return cursorAdapter;
    }

    public final void setCursorAdapter(SimpleCursorAdapter simpleCursorAdapter) {
        cursorAdapter = simpleCursorAdapter;
    }

    public final FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    public final void setAnalytics(FirebaseAnalytics firebaseAnalytics) {
        analytics = firebaseAnalytics;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final com.afollestad.materialdialogs.MaterialDialog getDialog() {
        return dialog;
    }

    public final void setDialog(com.afollestad.materialdialogs.MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public final Menu getMenu() {
        return menu;
    }

    public final void setMenu(Menu menu) {
        this.menu = menu;
    }

    public final long getEndTime() {
        return endTime;
    }

    public final void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the loading field; there is no separate night field.
     */
    public final boolean getNight() {
        return loading;
    }

    public final void setNight(boolean loading) {
        this.loading = loading;
    }

    public final boolean getReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    private MainState() {
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Creates the instance on first use and returns that same object afterwards, so the null
         * check always passes.
         */
        public final MainState getInstance() {
            if (MainState.instance == null) {
                instance = new MainState(null);
            }
            MainState mainState = instance;
            Intrinsics.checkNotNull(mainState);
            return mainState;
        }
    }
}
