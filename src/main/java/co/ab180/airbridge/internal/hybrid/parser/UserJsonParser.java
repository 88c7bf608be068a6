package co.ab180.airbridge.internal.hybrid.parser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a user that a page sends through the bridge (JSON schema 4): id, email, phone, attributes
 * and metadata, each only when present.
 */
public final class UserJsonParser {
    private final JSONObject json;

    public UserJsonParser(String json) {
        this.json = EventJsonParser.parse(json);
    }

    /**
     * has tells a missing key, which leaves the field as it is, from a key set to null, which the
     * getter returns as null.
     */
    public boolean hasId() {
        return json.has("id");
    }

    public String getId() {
        return text("id");
    }

    public boolean hasEmail() {
        return json.has("email");
    }

    public String getEmail() {
        return text("email");
    }

    public boolean hasPhone() {
        return json.has("phone");
    }

    public String getPhone() {
        return text("phone");
    }

    /** The value as text, or null when the JSON gives null. */
    private String text(String key) {
        // isNull is true for a missing key too. Other values become their text, so "id": 42 gives
        // "42".
        return json.isNull(key) ? null : json.optString(key);
    }

    public boolean hasAttributes() {
        return json.has("attributes");
    }

    /** The attributes with each value as text, or null when the JSON gives null. */
    public Map<String, String> getAttributes() {
        Map<String, Object> attributes = EventJsonParser.toMap(json.optJSONObject("attributes"));
        // Null when attributes is missing, null or not an object.
        if (attributes == null) {
            return null;
        }
        Map<String, String> texts = new HashMap<>();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            // Every value becomes text: 3 gives "3", true gives "true", and a nested object gives
            // its JSON.
            texts.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return texts;
    }

    public boolean hasMetadata() {
        return json.has("metadata");
    }

    public Map<String, Object> getMetadata() {
        return EventJsonParser.toMap(json.optJSONObject("metadata"));
    }
}
