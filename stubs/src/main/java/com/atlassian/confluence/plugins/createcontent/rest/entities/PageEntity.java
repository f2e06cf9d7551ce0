/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A page created from a blueprint. JSON: {"title":"T","spaceKey":"TST"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PageEntity {

    private final String title;
    private final String spaceKey;

    @JsonCreator
    public PageEntity(@JsonProperty("title") String title, @JsonProperty("spaceKey") String spaceKey) {
        this.title = title;
        this.spaceKey = spaceKey;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
