// Stand-in for the what3words Java wrapper's ConvertTo3WA response: toString() is its JSON (words, coordinates, square, language, map), or an "error" object.
package com.what3words.javawrapper.response;

import org.json.JSONObject;

public class ConvertTo3WA {
    private final JSONObject json;

    public ConvertTo3WA(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
