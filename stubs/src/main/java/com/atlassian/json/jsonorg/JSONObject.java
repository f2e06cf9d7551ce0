/* Small replacement of an outside library class, for this test module. */
package com.atlassian.json.jsonorg;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object, read only.
 */
public class JSONObject {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ObjectNode node;

    /**
     * Parses the text, which must hold a JSON object.
     */
    public JSONObject(String source) {
        this(parse(source));
    }

    JSONObject(ObjectNode node) {
        this.node = node;
    }

    public JSONObject getJSONObject(String key) {
        JsonNode value = get(key);
        if (!value.isObject()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONObject.");
        }
        return new JSONObject((ObjectNode) value);
    }

    public JSONArray getJSONArray(String key) {
        JsonNode value = get(key);
        if (!value.isArray()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
        }
        return new JSONArray((ArrayNode) value);
    }

    /**
     * The value as text; a number or boolean gives its JSON text.
     */
    public String getString(String key) {
        JsonNode value = get(key);
        if (value.isContainerNode() || value.isNull()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a string.");
        }
        return value.asText();
    }

    private JsonNode get(String key) {
        JsonNode value = node.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return value;
    }

    private static ObjectNode parse(String source) {
        JsonNode parsed;
        try {
            // Jackson reads strict JSON and keeps the last of duplicate keys, unlike org.json,
            // which also accepts single-quoted or unquoted text and throws on a duplicate key.
            parsed = MAPPER.readTree(source);
        } catch (JsonProcessingException e) {
            throw new JSONException("Invalid JSON: " + e.getOriginalMessage(), e);
        }
        if (parsed == null || !parsed.isObject()) {
            throw new JSONException("A JSONObject text must begin with '{'");
        }
        return (ObjectNode) parsed;
    }
}
