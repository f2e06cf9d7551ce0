/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Format of a content body. In JSON, as a value or as a map key, it is its serialised form.
 */
public enum ContentRepresentation {
    STORAGE("storage"),
    RAW("raw");

    private final String value;

    ContentRepresentation(String value) {
        this.value = value;
    }

    /**
     * The name used in REST and JSON, e.g. "storage".
     */
    @JsonValue
    public String serialise() {
        return value;
    }
}
