/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.reference.Reference;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A space, as the content API sees it. JSON: {"id":98306,"key":"TST","name":"Test Space"}, with
 * "homepage" (content JSON) where it was expanded; an id of 0 (unknown), a null name and a null
 * homepage are left out.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Space {

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private long id;
    private String key;
    private String name;
    private Content homepage;

    private Space() {
    }

    public static SpaceBuilder builder() {
        return new SpaceBuilder();
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The home page; resolvable where "homepage" was expanded. */
    @JsonIgnore
    public Reference<Content> getHomepageRef() {
        return Reference.to(homepage);
    }

    /** Builds a {@link Space}. */
    public static final class SpaceBuilder {

        private long id;
        private String key;
        private String name;

        private SpaceBuilder() {
        }

        public SpaceBuilder id(long id) {
            this.id = id;
            return this;
        }

        public SpaceBuilder key(String key) {
            this.key = key;
            return this;
        }

        public SpaceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public Space build() {
            Space space = new Space();
            space.id = id;
            space.key = key;
            space.name = name;
            return space;
        }
    }
}
