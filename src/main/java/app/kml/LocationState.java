/*
 * Lazily created single instance that holds an address result receiver and a dialog so they can be
 * shared and reached from elsewhere. Callers read and set both through accessors, and clear()
 * drops both references together.
 */
package app.kml;

import net.dalsaro.intellox.ui.activities.LocationDetailActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LocationState {
    /**
     * Static entry point; getInstance is reached through this object.
     */
    public static final Companion companion = new Companion(null);
    private static LocationState instance;
    private LocationDetailActivity.AddressResultReceiver receiver;
    private com.afollestad.materialdialogs.MaterialDialog dialog;

    public /* synthetic */ LocationState(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    /**
     * Nulls both references so this long-lived instance no longer keeps the receiver or dialog
     * reachable.
     */
    public final void clear() {
        receiver = null;
        dialog = null;
    }

    public final com.afollestad.materialdialogs.MaterialDialog getDialog() {
        return dialog;
    }

    public final void setDialog(com.afollestad.materialdialogs.MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public final LocationDetailActivity.AddressResultReceiver getReceiver() {
        return receiver;
    }

    public final void setReceiver(LocationDetailActivity.AddressResultReceiver addressResultReceiver) {
        receiver = addressResultReceiver;
    }

    private LocationState() {
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Creates the instance on the first call and returns that same object on every later call,
         * so the null check below cannot fail.
         */
        public final LocationState getInstance() {
            if (LocationState.instance == null) {
                instance = new LocationState(null);
            }
            LocationState locationState = instance;
            Intrinsics.checkNotNull(locationState);
            return locationState;
        }
    }
}
