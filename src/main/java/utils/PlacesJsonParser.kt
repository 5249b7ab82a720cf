package utils

import org.json.JSONObject

/**
 * Reads a Places autocomplete reply: one HashMap per prediction holding its "description", the
 * key the search box's adapter and CustomAutoCompleteTextView read.
 */
class PlacesJsonParser {
    fun parse(jsonObject: JSONObject): List<MutableMap<String, String>> {
        val predictions = jsonObject.getJSONArray("predictions")
        val places = ArrayList<MutableMap<String, String>>()
        for (i in 0 until predictions.length()) {
            val place = HashMap<String, String>()
            place["description"] = predictions.getJSONObject(i).getString("description")
            places.add(place)
        }
        return places
    }
}
