/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Kind of content. In JSON it is its serialised form.
 */
public enum ContentType {
    PAGE("page"),
    BLOG_POST("blogpost");

    private final String value;

    ContentType(String value) {
        this.value = value;
    }

    /**
     * The name used in REST and JSON, e.g. "page".
     */
    @JsonValue
    public String serialise() {
        return value;
    }
}
