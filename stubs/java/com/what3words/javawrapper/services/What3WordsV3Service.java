// Stand-in for the what3words v3 service: answers convert-to-3wa and convert-to-coordinates itself, with a reversible encoding of a latitude/longitude grid into three words of stubs/what3words-words.txt.
package com.what3words.javawrapper.services;

import com.what3words.javawrapper.response.ConvertTo3WA;
import com.what3words.javawrapper.response.ConvertToCoordinates;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The grid: ROWS bands of equal latitude, each cut into 2 * ROWS cells of equal longitude, so a cell is as high as it
 * is wide at the equator. Cell number row * COLUMNS + column is written in base N (N = number of words) as three
 * digits, each digit a word. ROWS is the largest value with 2 * ROWS^2 <= N^3, so every cell has its own address and
 * an address past the last cell is refused. A longer word list gives smaller cells (about 3 m needs some 45,000 words).
 */
public final class What3WordsV3Service {

    private static final String WORDS_RESOURCE = "/what3words-words.txt";
    private static final String LANGUAGE = "en";

    private static List<String> words;
    private static Map<String, Integer> wordIndex;

    private final String apiKey;

    public What3WordsV3Service(String apiKey) {
        this.apiKey = apiKey;
    }

    public ConvertTo3WA convertTo3wa(double lat, double lng, String language) {
        JSONObject error = checkRequest(language);
        if (error != null) {
            return new ConvertTo3WA(error);
        }
        if (!(lat >= -90 && lat <= 90)) {
            return new ConvertTo3WA(error("BadCoordinates", "latitude must be >=-90 and <= 90"));
        }
        if (!(lng >= -180 && lng <= 180)) {
            return new ConvertTo3WA(error("BadCoordinates", "longitude must be >=-180 and <= 180"));
        }
        List<String> list = words();
        long n = list.size();
        long rows = rows(n);
        long columns = 2 * rows;
        long row = Math.min(rows - 1, (long) Math.floor((lat + 90) / 180 * rows));
        long column = (long) Math.floor((lng + 180) / 360 * columns) % columns;
        long cell = row * columns + column;
        String address = list.get((int) (cell / (n * n))) + "." + list.get((int) (cell / n % n)) + "." + list.get((int) (cell % n));
        return new ConvertTo3WA(answer(address, row, column, rows));
    }

    public ConvertToCoordinates convertToCoordinates(String address) {
        JSONObject error = checkRequest(LANGUAGE);
        if (error != null) {
            return new ConvertToCoordinates(error);
        }
        String text = address == null ? "" : address.trim().toLowerCase(Locale.ROOT);
        if (text.startsWith("///")) {
            text = text.substring(3);
        }
        String[] parts = text.split("\\.", -1);
        List<String> list = words();
        long n = list.size();
        long rows = rows(n);
        long columns = 2 * rows;
        if (parts.length != 3) {
            return new ConvertToCoordinates(error("BadWords", "words must be a valid 3 word address, such as filled.count.soap"));
        }
        long cell = 0;
        for (String part : parts) {
            Integer digit = wordIndex.get(part);
            if (digit == null) {
                return new ConvertToCoordinates(error("BadWords", "words must be a valid 3 word address, such as filled.count.soap"));
            }
            cell = cell * n + digit;
        }
        if (cell >= rows * columns) {
            return new ConvertToCoordinates(error("BadWords", "words must be a valid 3 word address, such as filled.count.soap"));
        }
        return new ConvertToCoordinates(answer(parts[0] + "." + parts[1] + "." + parts[2], cell / columns, cell % columns, rows));
    }

    private JSONObject checkRequest(String language) {
        // Only a null or empty key is refused here, whereas the API refuses any key it does not
        // recognise.
        if (apiKey == null || apiKey.isEmpty()) {
            return error("InvalidKey", "Authentication failed; invalid API key");
        }
        if (language != null && !language.equals(LANGUAGE)) {
            // the word list here is English only
            return error("BadLanguage", "language code must be a supported 2 letter language code");
        }
        return null;
    }

    private static long rows(long n) {
        return (long) Math.floor(Math.sqrt(n * n * n / 2.0));
    }

    /** The response of a cell: its centre, its square and its address. */
    private static JSONObject answer(String address, long row, long column, long rows) {
        double height = 180.0 / rows;
        double width = 360.0 / (2 * rows);
        double south = -90 + row * height;
        double west = -180 + column * width;
        try {
            JSONObject json = new JSONObject();
            json.put("square", new JSONObject()
                    .put("southwest", point(south, west))
                    .put("northeast", point(south + height, west + width)));
            // The response has no country or nearestPlace fields, which the API's responses carry.
            json.put("coordinates", point(south + height / 2, west + width / 2));
            json.put("words", address);
            json.put("language", LANGUAGE);
            json.put("map", "https://w3w.co/" + address);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject point(double lat, double lng) throws JSONException {
        return new JSONObject()
                .put("lng", Math.round(lng * 1e6) / 1e6)
                .put("lat", Math.round(lat * 1e6) / 1e6);
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized List<String> words() {
        if (words == null) {
            List<String> list = new ArrayList<>();
            Map<String, Integer> index = new HashMap<>();
            try (InputStream in = What3WordsV3Service.class.getResourceAsStream(WORDS_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(WORDS_RESOURCE + " is not on the class path");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    String word = line.trim();
                    if (!word.isEmpty() && !index.containsKey(word)) {
                        index.put(word, list.size());
                        list.add(word);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            wordIndex = index;
            words = list;
        }
        return words;
    }
}
