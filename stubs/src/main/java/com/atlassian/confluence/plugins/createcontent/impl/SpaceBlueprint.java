/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.atlassian.confluence.plugins.dialog.wizard.api.DialogWizard;
import com.atlassian.plugin.ModuleCompleteKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

/**
 * A stored space blueprint. JSON: {"id":"uuid","moduleCompleteKey":"plugin:module","i18nNameKey":"k",
 * "pluginClone":false,"promotedBps":["plugin:module",...],"dialogWizard":{},"category":"c",
 * "homePageId":"uuid"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SpaceBlueprint {

    private UUID id;
    private String moduleCompleteKey;
    private String i18nNameKey;
    private boolean pluginClone;
    private List<ModuleCompleteKey> promotedBps;
    private DialogWizard dialogWizard;
    private String category;
    private UUID homePageId;

    private SpaceBlueprint() {
    }

    public SpaceBlueprint(UUID id, String moduleCompleteKey, String i18nNameKey, boolean pluginClone,
                          List<ModuleCompleteKey> promotedBps, DialogWizard dialogWizard, String category) {
        this.id = id;
        this.moduleCompleteKey = moduleCompleteKey;
        this.i18nNameKey = i18nNameKey;
        this.pluginClone = pluginClone;
        this.promotedBps = promotedBps;
        this.dialogWizard = dialogWizard;
        this.category = category;
    }

    public UUID getId() {
        return id;
    }

    /**
     * The id of the content template ref of the space home page; null when there is none.
     */
    public UUID getHomePageId() {
        return homePageId;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    public void setI18nNameKey(String i18nNameKey) {
        this.i18nNameKey = i18nNameKey;
    }

    /**
     * The content blueprints the create dialog offers first in spaces of this kind.
     */
    public List<ModuleCompleteKey> getPromotedBps() {
        return promotedBps;
    }

    public DialogWizard getDialogWizard() {
        return dialogWizard;
    }

    public String getCategory() {
        return category;
    }
}
