/*
 * Receives the result of the last-location task started by LocationService.getBestLastLocation.
 * For a non-null fix, it records the fix in the shared arrays when it is more accurate than the
 * best so far, then publishes it as a sticky LocationEvent and sends the two local broadcasts.
 * invoke is the Function1 entry point that casts its argument and forwards it to handleLocation.
 */
package net.dalsaro.intellox.services;

import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

final class OneShotLocationHandler extends Lambda implements Function1
{
    /**
     * One-element arrays act as mutable cells shared with getBestLastLocation; only index 0 is
     * used.
     */
    final float[] currentAccuracy;
    final long[] currentTime;
    final float[] bestAccuracy;
    final Location[] bestLocation;
    final long[] bestTime;
    final LocationService service;

    public final void handleLocation(Location location)
    {
        if(location != null)
        {
            currentAccuracy[0] = location.getAccuracy();
            currentTime[0] = location.getTime();

            // Strict comparison: with a best of 50 m, a 30 m fix replaces it while another 50 m
            // fix does not.
            if(currentAccuracy[0] < bestAccuracy[0])
            {
                bestLocation[0] = location;
                bestAccuracy[0] = currentAccuracy[0];
                bestTime[0] = currentTime[0];
            }

            //Trigger the location event
            EventBus.getDefault().postSticky(new LocationService.LocationEvent(location));

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(service.getApplicationContext());
            localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"));

            localBroadcastManager = LocalBroadcastManager.getInstance(service.getApplicationContext());
            localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"));
        }
    }

    OneShotLocationHandler(float[] currentAccuracy, long[] currentTime, float[] bestAccuracy, Location[] bestLocation, long[] bestTime, LocationService service)
    {
        // Arity 1 tells the Kotlin Lambda base that this function takes one argument.
        super(1);
        this.currentAccuracy = currentAccuracy;
        this.currentTime = currentTime;
        this.bestAccuracy = bestAccuracy;
        this.bestLocation = bestLocation;
        this.bestTime = bestTime;
        this.service = service;
    }

    @Override
    public Object invoke(Object location)
    {
        this.handleLocation((Location)location);
        // Returns Unit because Function1 must return a value even though the caller ignores it.
        return Unit.INSTANCE;
    }
}
