// Stand-in for the what3words Android wrapper's What3WordsV3: its requests are answered on this device by What3WordsV3Service (own grid encoding, no server).
package com.what3words.androidwrapper;

import android.content.Context;

import com.what3words.javawrapper.request.ConvertTo3WARequest;
import com.what3words.javawrapper.request.ConvertToCoordinatesRequest;
import com.what3words.javawrapper.request.Coordinates;
import com.what3words.javawrapper.services.What3WordsV3Service;

public class What3WordsV3 {

    private final What3WordsV3Service service;

    public What3WordsV3(String apiKey, Context context) {
        this.service = new What3WordsV3Service(apiKey);
    }

    public ConvertTo3WARequest.Builder convertTo3wa(Coordinates coordinates) {
        return new ConvertTo3WARequest.Builder(service, coordinates);
    }

    public ConvertToCoordinatesRequest.Builder convertToCoordinates(String words) {
        return new ConvertToCoordinatesRequest.Builder(service, words);
    }
}
