/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content.template;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Names a content blueprint in a space, in the form "&lt;blueprint module complete key&gt;@&lt;space key&gt;".
 * In JSON it is that string.
 */
public final class ContentBlueprintId {

    private final String value;

    private ContentBlueprintId(String value) {
        this.value = value;
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static ContentBlueprintId fromString(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("A content blueprint id needs a value");
        }
        return new ContentBlueprintId(value);
    }

    /**
     * The string this id was made from.
     */
    @JsonValue
    public String serialise() {
        return value;
    }
}
