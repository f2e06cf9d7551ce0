/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * Lifecycle state of content. In JSON it is its serialised form.
 */
public enum ContentStatus {
    CURRENT,
    DRAFT,
    TRASHED,
    HISTORICAL;

    /**
     * The name used in REST and JSON: the lower-case constant name, e.g. "draft".
     */
    @JsonValue
    public String serialise() {
        return name().toLowerCase(Locale.ROOT);
    }
}
