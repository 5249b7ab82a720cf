/*
 * Runs a started Android service that follows the device's position through the fused location
 * provider and shares it with the rest of the app. onCreate reads the update interval from the
 * default preferences, registers a callback on the main looper and tries to apply a recent cached
 * fix; onStartCommand reads the interval again and registers again. A fix replaces the held one
 * only if it is more accurate. It is then written to the "current_location" preference as
 * "lat,lon" and posted as a sticky LocationEvent. Two local broadcasts follow for the first fix,
 * and for every fix that goes through onLocationChanged. onDestroy stops the updates and clears
 * the held state.
 */
package net.dalsaro.intellox.services;

import android.app.Service;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LocationService extends Service implements LocationListener
{
    /**
     * Holder with no members; the class exposes it as a static instance.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Set to true by onStartCommand and reset to false by onDestroy.
     */
    private boolean started;
    /**
     * The last fix that was published. It is null until the first fix arrives, and that null check
     * decides whether the callback sends the dataset-changed broadcasts.
     */
    private Location previousLocation;
    /**
     * The most accurate fix seen so far. A newer fix with a larger accuracy radius does not
     * replace it.
     */
    private Location currentLocation;
    /**
     * Cached copy of the published coordinates, used to build the "lat,lon" preference string.
     */
    private double latitude;
    private double longitude;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * The service only supports being started; returning null means clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        Intrinsics.checkNotNullParameter(intent, "intent");

        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String interval_type = preferences.getString("location_update_interval", "1");
        Intrinsics.checkNotNull(interval_type);
        // The preference holds seconds as text, so "30" gives 30000 ms and the default "1" gives
        // 1000 ms. A value that is not a whole number makes parseLong throw and onCreate fail.
        long locationUpdateInterval = 1000 * Long.parseLong(interval_type);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // Receives batches of fixes on the main looper, so all field updates here happen on the
        // main thread.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                Intrinsics.checkNotNullParameter(locationResult, "locationResult");

                int i = 0;
                int j = locationResult.getLocations().size();

                while(i < j)
                {
                    Location newLocation = locationResult.getLocations().get(i);
                    // Read before this iteration updates previousLocation, so it is null only for
                    // the very first fix the service handles. Only that fix triggers the
                    // broadcasts below.
                    final Location oldLocation = LocationService.this.previousLocation;

                    if(LocationService.this.currentLocation != null)
                    {
                        // getAccuracy is a radius in metres, so smaller is better. With a held fix
                        // at 20 m, a new fix at 35 m is dropped, while one at 12 m replaces it.
                        if(newLocation.getAccuracy() < (LocationService.this.currentLocation.getAccuracy()))
                            LocationService.this.currentLocation = newLocation;
                    }
                    else
                        LocationService.this.currentLocation = newLocation;

                    if(LocationService.this.currentLocation != null)
                    {
                        LocationService.this.previousLocation = LocationService.this.currentLocation;

                        Location lastLocation = LocationService.this.currentLocation;
                        Intrinsics.checkNotNull(lastLocation);

                        LocationService.this.latitude = lastLocation.getLatitude();
                        Location lastLocation2 = LocationService.this.currentLocation;
                        Intrinsics.checkNotNull(lastLocation2);

                        LocationService.this.longitude = lastLocation2.getLongitude();
                    }
                    else
                    {
                        Location lastLocation = LocationService.this.previousLocation;
                        Intrinsics.checkNotNull(lastLocation);

                        LocationService.this.latitude = lastLocation.getLatitude();
                        Location lastLocation2 = LocationService.this.previousLocation;
                        Intrinsics.checkNotNull(lastLocation2);

                        LocationService.this.longitude = lastLocation2.getLongitude();
                    }
                    SharedPreferences.Editor editor = preferences.edit();
                    // StringBuilder.append(double) uses Double.toString, so the stored value looks
                    // like "45.5,-73.6".
                    StringBuilder sb = new StringBuilder().append(LocationService.this.latitude).append(',').append(LocationService.this.longitude);
                    editor.putString("current_location", sb.toString());
                    editor.apply();

                    // Sticky posting keeps the latest event of this class, so subscribers that
                    // register later still receive the last position.
                    EventBus.getDefault().postSticky(new LocationService.LocationEvent(LocationService.this.previousLocation));

                    if(oldLocation == null)
                    {
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this.getApplicationContext());
                        localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"));

                        localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this.getApplicationContext());
                        localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"));
                    }

                    ++i;
                }
            }
        };

        // Obtained before the location request is built, then used only in the cached-fix branch
        // below.
        SharedPreferences.Editor editor = preferences.edit();
        locationRequest = LocationRequest.create();
        Intrinsics.checkNotNull(locationRequest);
        locationRequest.setInterval(locationUpdateInterval);
        LocationRequest locationRequest = this.locationRequest;
        Intrinsics.checkNotNull(locationRequest);
        // Caps delivery so updates come no more often than every 5 seconds, whatever the interval
        // preference says.
        locationRequest.setFastestInterval(5000L);
        locationRequest = this.locationRequest;
        Intrinsics.checkNotNull(locationRequest);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Without either location permission, no updates are requested and no cached fix is read.
        // The service then stays running but idle.
        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
        {
            FusedLocationProviderClient fusedLocationClient = this.fusedLocationClient;
            Intrinsics.checkNotNull(fusedLocationClient);

            locationRequest = this.locationRequest;
            Intrinsics.checkNotNull(locationRequest);
            LocationCallback locationListener = this.locationCallback;
            Intrinsics.checkNotNull(locationListener);

            // Registration must come before getBestLastLocation, which relies on
            // fusedLocationClient already being set, as it is a few lines above.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationListener, Looper.getMainLooper());

            Float desiredAccuracy1 = 500.0F;
            // A cached fix counts only if it is within 500 m and no older than 5 minutes, that is
            // 300000 ms.
            long newerThan1 = TimeUnit.MINUTES.toMillis(5L);

            Location lastBestLocation = this.getBestLastLocation(desiredAccuracy1, newerThan1);
            this.currentLocation = lastBestLocation;

            double desiredAccuracy = 500.0F;
            if((currentLocation != null) && (currentLocation.getAccuracy() <= desiredAccuracy))
            {
                long time = currentLocation.getTime();
                long now = System.currentTimeMillis();
            }

            // Publishes a usable cached fix the same way the callback does: coordinates,
            // preference, sticky event and broadcasts.
            if(currentLocation != null)
            {
                Location oldLocation = previousLocation;
                previousLocation = currentLocation;
                Intrinsics.checkNotNull(currentLocation);
                latitude = currentLocation.getLatitude();
                Location lastLocation = currentLocation;
                Intrinsics.checkNotNull(lastLocation);
                longitude = lastLocation.getLongitude();

                StringBuilder sb = new StringBuilder().append(latitude).append(',').append(longitude);
                editor.putString("current_location", sb.toString());
                editor.apply();

                EventBus.getDefault().postSticky(new LocationService.LocationEvent(currentLocation));
                //noinspection ConstantValue
                if(oldLocation == null)
                {
                    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this.getApplicationContext());
                    localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"));

                    localBroadcastManager = LocalBroadcastManager.getInstance(LocationService.this.getApplicationContext());
                    localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"));
                }
            }
        }
    }

    public LocationService() { }

    /**
     * The one-element arrays let the success listener write results back, since a lambda can only
     * capture effectively final references. The listener runs after this returns, so the check
     * below still sees the starting values and the listener applies the fix itself.
     */
    private final Location getBestLastLocation(float desiredAccuracy, long maxAgeMillis)
    {
        // Stays null unless both the accuracy check and the age check below pass.
        Location bestResult = null;

        if((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED))
        {
            Location[] bestLocation = new Location[]{bestResult};
            // These start at the worst possible values, so any real fix the handler records counts
            // as better.
            float[] bestAccuracy = new float[]{Float.MAX_VALUE};
            long[] bestTime = new long[]{Long.MIN_VALUE};

            float[] currentResultAccuracy = new float[1];
            long[] currentResultTime = new long[]{0L};

            FusedLocationProviderClient fusedLocationClient = this.fusedLocationClient;
            Intrinsics.checkNotNull(fusedLocationClient);

            Task lastLocationTask = fusedLocationClient.getLastLocation();

            // The handler receives the arrays and the service; the success listener passes the
            // task result to it, and afterwards the arrays are read.
            Function1 locationHandler = new OneShotLocationHandler(currentResultAccuracy, currentResultTime, bestAccuracy,
                    bestLocation, bestTime, this);
            // The task answers on the main thread after this method has returned, so a cached fix
            // within the limits is applied there like a new one.
            lastLocationTask.addOnSuccessListener((result) -> {
                invokeListener(locationHandler, result);
                // With limits of 500 m and 5 minutes, a fix at 120 m taken 3 minutes ago is
                // applied, while one at 600 m or 10 minutes old is ignored.
                if(bestLocation[0] != null && bestAccuracy[0] <= desiredAccuracy && bestTime[0] >= System.currentTimeMillis() - maxAgeMillis)
                    onLocationChanged(bestLocation[0]); });

            // Both limits must hold. Failing either one, too coarse or too old, makes the method
            // return null.
            if(((bestAccuracy[0] > desiredAccuracy)) || (bestTime[0] < System.currentTimeMillis() - maxAgeMillis)) bestResult = null;
            else
            {
                bestResult = bestLocation[0];
            }
        }

        return bestResult;
    }

    /**
     * Calls the raw Function1 with the task result; it exists so the lambda has a single typed
     * call site.
     */
    private static final void invokeListener(Function1  listener, Object  result) { listener.invoke(result); }

    @Override
    public void onDestroy()
    {
        // Removing the sticky event keeps subscribers that register after the service stops from
        // getting a stale position.
        EventBus.getDefault().removeStickyEvent(LocationService.LocationEvent.class);
        EventBus.getDefault().removeStickyEvent(1);
        EventBus.getDefault().unregister(this);

        // Updates are removed only while the callback is still set, and it is nulled afterwards,
        // so a repeated call skips the removal.
        if(locationCallback != null)
        {
            FusedLocationProviderClient fusedLocationClient = this.fusedLocationClient;
            Intrinsics.checkNotNull(fusedLocationClient);

            LocationCallback locationListener = this.locationCallback;
            Intrinsics.checkNotNull(locationListener);

            fusedLocationClient.removeLocationUpdates(locationListener);
            locationCallback = null;
        }

        // Clears the held fixes so nothing from this run carries over.
        started = false;
        currentLocation = null;
        previousLocation = null;
        locationRequest = null;
        fusedLocationClient = null;

        super.onDestroy();
    }

    /**
     * Uses the same accuracy rule as the batch callback. Unlike that callback, it broadcasts both
     * dataset-changed intents on every call, not just the first one.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        Intrinsics.checkNotNullParameter(location, "location");

        if(currentLocation != null)
        {
            if((location.getAccuracy()) < (currentLocation.getAccuracy()))
            currentLocation = location;
        }
        else currentLocation = location;

        if(currentLocation != null)
        {
            previousLocation = currentLocation;
            Intrinsics.checkNotNull(currentLocation);
            latitude = currentLocation.getLatitude();
            Location lastLocation = currentLocation;
            Intrinsics.checkNotNull(lastLocation);
            longitude = lastLocation.getLongitude();

            // Posts the incoming location, even if it was not kept because it was less accurate.
            // The sticky event at the end of the method then replaces it with the held fix.
            EventBus.getDefault().postSticky(new LocationService.LocationEvent(location));

            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
            localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_FAV_DATASET_CHANGED"));

            localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
            localBroadcastManager.sendBroadcast(new Intent("net.dalsaro.intellox.RADIO_HIST_DATASET_CHANGED"));
        }
        else
        {
            Location lastLocation = previousLocation;
            Intrinsics.checkNotNull(lastLocation);
            latitude = lastLocation.getLatitude();
            lastLocation = previousLocation;
            Intrinsics.checkNotNull(lastLocation);
            longitude = lastLocation.getLongitude();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        StringBuilder sb = new StringBuilder().append(latitude).append(',').append(longitude);
        editor.putString("current_location", sb.toString());
        editor.apply();

        // This post of previousLocation is the one sticky subscribers see last.
        EventBus.getDefault().postSticky(new LocationService.LocationEvent(previousLocation));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Intrinsics.checkNotNullParameter(intent, "intent");

        // Runs on every start request, so a change to the interval preference takes effect when
        // the service is started again.
        if(!started) started = true;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String interval_type = preferences.getString("location_update_interval", "1");
        Intrinsics.checkNotNull(interval_type);
        long locationUpdateInterval = 1000 * Long.parseLong(interval_type);
        LocationRequest locationRequest = this.locationRequest;
        // locationRequest is built in onCreate, which the system always runs before the first
        // onStartCommand, so it is set here.
        Intrinsics.checkNotNull(locationRequest);

        locationRequest.setInterval(locationUpdateInterval);
        locationRequest = this.locationRequest;
        Intrinsics.checkNotNull(locationRequest);

        locationRequest.setFastestInterval(5000L);
        locationRequest = this.locationRequest;
        Intrinsics.checkNotNull(locationRequest);

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Registers the same callback again with the updated request, so only one callback object
        // is ever in use.
        if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
        // If the system kills the service, it is not recreated until something starts it again.
        return START_NOT_STICKY;
    }

    public static final class Companion
    {
        private Companion() { }
        public Companion(DefaultConstructorMarker $constructor_marker) { this(); }
    }

    /**
     * Sticky EventBus payload carrying the location that was published. The constructor does not
     * check it for null.
     */
    public static final class LocationEvent
    {
        private final Location location;

        public final Location getLocation() { return this.location; }

        public LocationEvent(Location location) { this.location = location; }
    }
}
