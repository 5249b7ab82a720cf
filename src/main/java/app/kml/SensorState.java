/*
 * Lazily created single instance that keeps sensor-related state shared by its callers: a settings
 * sheet, a floating action button, a sensor manager and sensor, two status flags and an x/y offset
 * pair. Each value is set and read through its own accessor. Two reset methods differ in scope:
 * clearRepository drops only the settings sheet, and clearAll drops all four object references.
 * The flags and offsets survive both resets.
 */
package app.kml;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.favorites.NaviSettingsSheet;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SensorState {
    public static final Companion companion = new Companion(null);
    private static SensorState instance;
    private NaviSettingsSheet repository;
    private ExtendedFloatingActionButton fab;
    private SensorManager mSensorManager;
    private Sensor sensor;
    /**
     * Both flags start false and change only through their setters; neither reset method touches
     * them.
     */
    private boolean sensorPending;
    private boolean sensorRegistered;
    /**
     * Offsets start at 0 and keep their last values across clearRepository and clearAll.
     */
    private int offsetX;
    private int offsetY;

    public /* synthetic */ SensorState(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    /**
     * Drops only the settings sheet, leaving the sensor, its manager and the button in place.
     */
    public final void clearRepository() {
        repository = null;
    }

    /**
     * Releases every object reference but keeps the pending and registered flags, so callers must
     * reset those themselves if needed.
     */
    public final void clearAll() {
        repository = null;
        sensor = null;
        mSensorManager = null;
        fab = null;
    }

    public final int getOffsetX() {
        return offsetX;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public final ExtendedFloatingActionButton getFab() {
        return fab;
    }

    public final void setFab(ExtendedFloatingActionButton extendedFloatingActionButton) {
        fab = extendedFloatingActionButton;
    }

    public final Sensor getSensor() {
        return sensor;
    }

    public final void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public final NaviSettingsSheet getRepository() {
        return repository;
    }

    public final void setRepository(NaviSettingsSheet repository) {
        this.repository = repository;
    }

    public final boolean isSensorPending() {
        return sensorPending;
    }

    public final void setSensorPending(boolean sensorPending) {
        this.sensorPending = sensorPending;
    }

    public final SensorManager getSensorManager() {
        return mSensorManager;
    }

    public final void setSensorManager(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    public final boolean isSensorRegistered() {
        return sensorRegistered;
    }

    public final void setSensorRegistered(boolean sensorRegistered) {
        this.sensorRegistered = sensorRegistered;
    }

    private SensorState() {
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Returns the same instance on every call, creating it only when none exists yet.
         */
        public final SensorState getInstance() {
            if (SensorState.instance == null) {
                instance = new SensorState(null);
            }
            SensorState sensorState = instance;
            Intrinsics.checkNotNull(sensorState);
            return sensorState;
        }
    }
}
