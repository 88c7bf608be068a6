package co.ab180.airbridge.internal.hybrid.parser;

import co.ab180.airbridge.event.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads an event that a page sends through the bridge (JSON schema 4): category, and optionally
 * action, label, value, semanticAttributes and customAttributes.
 */
public final class EventJsonParser {
    private final JSONObject json;

    public EventJsonParser(String json) {
        this.json = parse(json);
    }

    /** The JSON object, or an empty one where the text is not one. */
    static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Text that is not a JSON object gives an empty object, so toEvent returns null and
            // nothing throws.
            return new JSONObject();
        }
    }

    /** The event, or null when the JSON names no category. */
    public Event toEvent() {
        String category = json.optString("category", "");
        if (category.isEmpty()) {
            return null;
        }
        // optDouble gives a Double whatever the JSON number is, so "value": 3 becomes 3.0.
        Number value = json.has("value") ? (Number) json.optDouble("value") : null;
        // A missing action or label stays null rather than becoming an empty string.
        return new Event(category, json.optString("action", null), json.optString("label", null), value,
                toMap(json.optJSONObject("semanticAttributes")), toMap(json.optJSONObject("customAttributes")));
    }

    static Map<String, Object> toMap(JSONObject object) {
        if (object == null) {
            // Null both when the key is missing and when its value is not an object.
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt keeps nested objects and arrays as JSONObject and JSONArray, and a JSON null as
            // JSONObject.NULL.
            map.put(key, object.opt(key));
        }
        return map;
    }
}
