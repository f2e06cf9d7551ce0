/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A page or blog post, or a reference to one. JSON:
 * <pre>
 * {"id":123,"type":"page","title":"T","space":{"key":"TST"},"status":"draft","version":{"number":1},
 *  "ancestors":[{"id":65,"type":"page","title":"Home"}],
 *  "body":{"storage":{"value":"&lt;p/&gt;","representation":"storage"}}}
 * </pre>
 * Null fields and empty ancestors or body are left out. Ancestors are root first, so the parent
 * is the last one.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Content {

    private ContentId id;
    private ContentType type;
    private String title;
    private Space space;
    private ContentStatus status;
    private Version version;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<Content> ancestors;
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private Map<ContentRepresentation, ContentBody> body;

    private Content() {
    }

    public static ContentBuilder builder() {
        return new ContentBuilder();
    }

    public static ContentBuilder builder(ContentType type) {
        return new ContentBuilder().type(type);
    }

    /**
     * A builder for a reference to existing content, e.g. to name a parent.
     */
    public static ContentBuilder builder(ContentType type, long id) {
        return new ContentBuilder().type(type).id(ContentId.of(type, id));
    }

    /**
     * A builder holding a copy of all the fields of the given content.
     */
    public static ContentBuilder builder(Content content) {
        ContentBuilder builder = new ContentBuilder();
        builder.id = content.id;
        builder.type = content.type;
        builder.title = content.title;
        builder.space = content.space;
        builder.status = content.status;
        builder.version = content.version;
        builder.ancestors.addAll(content.getAncestors());
        builder.body.putAll(content.getBody());
        return builder;
    }

    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Root first; empty when there are none or they were not expanded.
     */
    public List<Content> getAncestors() {
        return ancestors == null ? Collections.emptyList() : Collections.unmodifiableList(ancestors);
    }

    /**
     * Empty when there is no body or it was not expanded.
     */
    public Map<ContentRepresentation, ContentBody> getBody() {
        return body == null ? Collections.emptyMap() : Collections.unmodifiableMap(body);
    }

    /** Builds a {@link Content}. */
    public static final class ContentBuilder {

        private ContentId id;
        private ContentType type;
        private String title;
        private Space space;
        private ContentStatus status;
        private Version version;
        private final List<Content> ancestors = new ArrayList<>();
        private final Map<ContentRepresentation, ContentBody> body = new LinkedHashMap<>();

        private ContentBuilder() {
        }

        public ContentBuilder id(ContentId id) {
            this.id = id;
            return this;
        }

        public ContentBuilder type(ContentType type) {
            this.type = type;
            return this;
        }

        public ContentBuilder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets a space known only by its key.
         */
        public ContentBuilder space(String spaceKey) {
            this.space = Space.builder().key(spaceKey).build();
            return this;
        }

        public ContentBuilder space(Space space) {
            this.space = space;
            return this;
        }

        public ContentBuilder status(ContentStatus status) {
            this.status = status;
            return this;
        }

        public ContentBuilder version(Version version) {
            this.version = version;
            return this;
        }

        /**
         * Adds the parent as the last ancestor.
         */
        public ContentBuilder parent(Content parent) {
            ancestors.add(parent);
            return this;
        }

        /**
         * Sets the body in the given representation, replacing any body already set in it.
         */
        public ContentBuilder body(String value, ContentRepresentation representation) {
            body.put(representation, new ContentBody(value, representation));
            return this;
        }

        public Content build() {
            Content content = new Content();
            content.id = id;
            content.type = type;
            content.title = title;
            content.space = space;
            content.status = status;
            content.version = version;
            content.ancestors = new ArrayList<>(ancestors);
            content.body = new LinkedHashMap<>(body);
            return content;
        }
    }
}
