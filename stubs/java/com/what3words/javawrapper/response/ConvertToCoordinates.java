// Stand-in for the what3words Java wrapper's ConvertToCoordinates response: toString() is its JSON (coordinates, words, square, language, map), or an "error" object.
package com.what3words.javawrapper.response;

import org.json.JSONObject;

public class ConvertToCoordinates {
    private final JSONObject json;

    public ConvertToCoordinates(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
