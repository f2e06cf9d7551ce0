/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content.id;

import com.atlassian.confluence.api.model.content.ContentType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The id of a piece of content. Ids are unique across content types, so only the number is kept
 * and compared. In JSON it is that number; 0 means not set.
 */
public final class ContentId {

    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    public static ContentId of(ContentType type, long id) {
        return new ContentId(id);
    }

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    private static ContentId fromJson(long id) {
        return new ContentId(id);
    }

    /**
     * True when the id names stored content, that is, when it is positive.
     */
    public boolean isSet() {
        return id > 0;
    }

    @JsonValue
    public long asLong() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentId && ((ContentId) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return Long.toString(id);
    }
}
