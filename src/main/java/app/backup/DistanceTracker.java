/*
 * Adds up the great-circle distance along a sequence of locations. Each new location is measured
 * against the one added before it, using the haversine formula on a sphere of radius 6371 km. The
 * result goes into a running total in kilometres, so the total depends on the order of the
 * addLocation calls.
 */
package app.backup;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class DistanceTracker {

    /**
     * Every added location is kept, but only the last one is ever read.
     */
    private final List locations = (List)(new ArrayList());
    private double totalDistance;
    private final double haversineDistance(double lat1, double lon1, double lat2, double lon2){
        int R = 6371;  // radius of Earth in km
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = (Math.sin(dLat / (double)2) * Math.sin(dLat / (double)2));
        double cn = (Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))) * Math.sin(dLon / (double)2);
        double c = Math.sin(dLon / (double)2);
        // b is the haversine term sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2), built from cn
        // times c.
        double b = a + cn * c;
        // cn1 is the central angle in radians, and multiplying it by R gives kilometres; one
        // degree of latitude gives about 111.2 km.
        double cn1 = (double)2 * Math.atan2(Math.sqrt(b), Math.sqrt(((double)1 - b)));

        return R * cn1;
    }

    public final void addLocation(Location location){
        Intrinsics.checkNotNullParameter(location, "location");
        // The first location only starts the list and adds no distance.
        if (locations.isEmpty()){
            locations.add(location);
        } else {
            Location last = (Location) CollectionsKt.last(locations);
            double dis = haversineDistance(
                    last.getLatitude(), last.getLongitude(),
                    location.getLatitude(), location.getLongitude()
            );
            locations.add(location);
            totalDistance += dis;
        }

    }

    public final double getTotalDistance(){ return totalDistance; }

}
