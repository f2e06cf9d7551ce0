/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.UUID;

/**
 * Request to create a space blueprint: the blueprint and the content template ref to copy as its
 * home page. JSON: {"spaceBlueprint":{...},"homePageId":"uuid"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpaceBlueprintEntity {

    private SpaceBlueprint spaceBlueprint;
    private UUID homePageId;

    private SpaceBlueprintEntity() {
    }

    /**
     * @param homePageId the home page template ref to copy; null for none
     */
    public SpaceBlueprintEntity(SpaceBlueprint spaceBlueprint, UUID homePageId) {
        this.spaceBlueprint = spaceBlueprint;
        this.homePageId = homePageId;
    }

    public SpaceBlueprint getSpaceBlueprint() {
        return spaceBlueprint;
    }

    public UUID getHomePageId() {
        return homePageId;
    }
}
