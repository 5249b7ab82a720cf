/*
 * Resolves either a place name or a latitude/longitude pair into at most one Address with the
 * platform Geocoder, on the IntentService worker thread. onHandleIntent picks the lookup from the
 * FETCH_TYPE extra and turns any failure into an error message. It then reads the caller's
 * ResultReceiver from the same intent and hands the outcome to deliverResult. Success sends code 0
 * with the address lines joined by line breaks plus the Address; every failure or empty result
 * sends code 1 with a message and no Address.
 */
package net.dalsaro.intellox.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.dalsaro.intellox.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class GeocodeAddressIntentService extends IntentService
{
    public static final Companion Companion = new Companion(null);

    /**
     * Receiver taken from the RECEIVER extra of the request being handled; overwritten on each
     * request and read only by deliverResult.
     */
    private ResultReceiver resultReceiver;

    public GeocodeAddressIntentService() { super("GeocodeAddressIntentService"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set to empty when a lookup finishes without an exception; that empty value is later how
        // a plain no-match is told apart from a failure.
        String errorMessage;
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        Intrinsics.checkNotNull(intent);
        // Type 1 looks up by name and 2 by coordinates; a missing extra yields 0 and falls to the
        // default branch.
        int fetchType = intent.getIntExtra("net.dalsaro.intellox.FETCH_TYPE_EXTRA", 0);
        List<Address> addresses;
        switch(fetchType)
        {
            case 1:
                String location_name = intent.getStringExtra("net.dalsaro.intellox.LOCATION_NAME_DATA_EXTRA");

                try
                {
                    // A missing name extra throws here, outside the catch, because only
                    // IOException is handled below.
                    Intrinsics.checkNotNull(location_name);
                    // At most one result is requested, so only a single match can ever be
                    // reported.
                    addresses = geocoder.getFromLocationName(location_name, 1);
                    errorMessage = "";
                }
                catch(IOException ioException)
                {
                    //network issue or something else
                    errorMessage = this.getString(R.string.service_not_available);
                    Log.e("GEO_ADDY_SERVICE", errorMessage, ioException);
                    addresses = null;
                }
                break;

            case 2:
                // Missing coordinate extras default to 0.0, which is a valid point, so they reach
                // the geocoder rather than the error path.
                double latitude = intent.getDoubleExtra("net.dalsaro.intellox.LOCATION_LATITUDE_DATA_EXTRA", 0.0D);
                double longitude = intent.getDoubleExtra("net.dalsaro.intellox.LOCATION_LONGITUDE_DATA_EXTRA", 0.0D);

                try
                {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                    errorMessage = "";
                }
                catch(IOException ioException)
                {
                    //network issue or something else
                    errorMessage = this.getString(R.string.service_not_available);
                    Log.e("GEO_ADDY_SERVICE", errorMessage, ioException);
                    addresses = null;
                }
                catch(IllegalArgumentException illegalArgumentException)
                {
                    // The geocoder throws IllegalArgumentException for latitudes outside -90..90
                    // or longitudes outside -180..180; the log keeps the exact values, while the
                    // message sent back does not.
                    StringBuilder sb = (new StringBuilder()).append("Invalid Latitude or Longitude Used. Latitude = ").append(latitude).append(", Longitude = ").append(longitude);
                    Log.e("GEO_ADDY_SERVICE", sb.toString(), illegalArgumentException);
                    errorMessage = "Invalid Latitude or Longitude Used";
                    addresses = null;
                }
                break;

            default:
                errorMessage = this.getString(R.string.unknown_type);

                Log.e("GEO_ADDY_SERVICE", errorMessage);
                addresses = null;
                break;
        }

        // The receiver is read after the lookup; if the extra is absent, deliverResult fails on
        // its null check.
        this.resultReceiver = (ResultReceiver)intent.getParcelableExtra("net.dalsaro.intellox.RECEIVER");
        if((addresses == null || addresses.isEmpty()) ? true : false)
        {
            // An empty message means no exception occurred, so an empty or null list is a genuine
            // no-match and gets the not_found text; otherwise the earlier error text is kept.
            if(errorMessage.length() == 0)
            {
                errorMessage = this.getString(R.string.not_found);
                Log.e("GEO_ADDY_SERVICE", errorMessage);
            }

            deliverResult(1, errorMessage, null);
        }
        else
        {
            for(Address result : addresses)
            {
                for(int k = 0, n = result.getMaxAddressLineIndex(); k < n; ++k) result.getAddressLine(k);
            }

            // Only the first address is sent, matching the limit of one requested above.
            Address address = addresses.get(0);
            ArrayList addressFragments = new ArrayList();

            // getMaxAddressLineIndex() is the index of the last line, so it is included
            int i = 0, j;
            for(j = address.getMaxAddressLineIndex(); i <= j; ++i) addressFragments.add(address.getAddressLine(i));

            String separator = System.getProperty("line.separator");
            Objects.requireNonNull(separator);
            // TextUtils.join puts the separator only between fragments, so lines "A" and "B"
            // become "A", separator, "B", and an empty list gives an empty string.
            String s = TextUtils.join(separator, addressFragments);

            deliverResult(0, s, address);
        }
    }

    /**
     * Packs the address (null on failure) and the message under fixed keys, then sends them with
     * the given code through the receiver captured in onHandleIntent.
     */
    private final void deliverResult(int resultCode, String message, Address address)
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("net.dalsaro.intellox.RESULT_ADDRESS", address);
        bundle.putString("net.dalsaro.intellox.RESULT_DATA_KEY", message);

        ResultReceiver resultReceiver = this.resultReceiver;
        // Throws if the request carried no receiver, so nothing is sent in that case.
        Intrinsics.checkNotNull(resultReceiver);

        resultReceiver.send(resultCode, bundle);
    }

    public static final class Companion
    {
        private Companion() { }
        public Companion(DefaultConstructorMarker $constructor_marker) { this(); }
    }
}
