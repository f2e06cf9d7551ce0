/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

/**
 * An item of the create dialog. JSON: {"name":"n","description":"d","itemModuleCompleteKey":"plugin:item",
 * "blueprintModuleCompleteKey":"plugin:blueprint","contentBlueprintId":"uuid"}. The field names
 * are the JSON names, so Gson reads it too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateDialogWebItemEntity {

    private String name;
    private String description;
    private String itemModuleCompleteKey;
    private String blueprintModuleCompleteKey;
    private UUID contentBlueprintId;

    /** For Gson, which then sets the fields. */
    private CreateDialogWebItemEntity() {
    }

    @JsonCreator
    public CreateDialogWebItemEntity(@JsonProperty("name") String name,
                                     @JsonProperty("description") String description,
                                     @JsonProperty("itemModuleCompleteKey") String itemModuleCompleteKey,
                                     @JsonProperty("blueprintModuleCompleteKey") String blueprintModuleCompleteKey,
                                     @JsonProperty("contentBlueprintId") UUID contentBlueprintId) {
        this.name = name;
        this.description = description;
        this.itemModuleCompleteKey = itemModuleCompleteKey;
        this.blueprintModuleCompleteKey = blueprintModuleCompleteKey;
        this.contentBlueprintId = contentBlueprintId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The web item module that shows this item.
     */
    public String getItemModuleCompleteKey() {
        return itemModuleCompleteKey;
    }

    /**
     * The blueprint module the item creates from; null for items without a blueprint.
     */
    public String getBlueprintModuleCompleteKey() {
        return blueprintModuleCompleteKey;
    }

    public UUID getContentBlueprintId() {
        return contentBlueprintId;
    }
}
