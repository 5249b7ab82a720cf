// Stand-in for Play Services location LocationCallback: receives batches of location fixes.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
