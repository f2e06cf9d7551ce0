/* Small replacement of an outside library class, for this test module. */
package com.atlassian.json.jsonorg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON array, read only.
 */
public class JSONArray {

    private final ArrayNode node;

    JSONArray(ArrayNode node) {
        this.node = node;
    }

    public int length() {
        return node.size();
    }

    public JSONObject getJSONObject(int index) {
        // An index out of range also ends in "is not a JSONObject" here, where org.json says "not
        // found".
        JsonNode value = node.get(index);
        if (value == null || !value.isObject()) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return new JSONObject((ObjectNode) value);
    }
}
