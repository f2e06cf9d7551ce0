/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A draft created from a blueprint. JSON: {"draftId":123,"title":"T","spaceKey":"TST",
 * "url":"http://host/plugins/createcontent/draft-createpage.action?draftId=123"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlueprintDraftEntity {

    private final long draftId;
    private final String title;
    private final String spaceKey;
    private final String url;

    @JsonCreator
    public BlueprintDraftEntity(@JsonProperty("draftId") long draftId, @JsonProperty("title") String title,
                                @JsonProperty("spaceKey") String spaceKey, @JsonProperty("url") String url) {
        this.draftId = draftId;
        this.title = title;
        this.spaceKey = spaceKey;
        this.url = url;
    }

    /**
     * The draft's content id; 0 when no draft was stored.
     */
    public long getDraftId() {
        return draftId;
    }

    public String getTitle() {
        return title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    /**
     * Where the draft opens in the editor.
     */
    public String getUrl() {
        return url;
    }
}
