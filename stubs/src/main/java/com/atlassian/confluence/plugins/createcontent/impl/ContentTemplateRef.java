/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A reference from a blueprint to a content template, with the refs of the pages created beneath
 * it. JSON: {"id":"uuid","templateId":0,"moduleCompleteKey":"plugin:module","i18nNameKey":"k",
 * "pluginClone":false,"children":[...]}; the parent blueprint is not written.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentTemplateRef {

    private UUID id;
    private long templateId;
    private String moduleCompleteKey;
    private String i18nNameKey;
    private boolean pluginClone;
    @JsonIgnore
    private ContentBlueprint parent;
    private List<ContentTemplateRef> children = new ArrayList<>();

    private ContentTemplateRef() {
    }

    public ContentTemplateRef(UUID id, long templateId, String moduleCompleteKey, String i18nNameKey,
                              boolean pluginClone, ContentBlueprint parent) {
        this.id = id;
        this.templateId = templateId;
        this.moduleCompleteKey = moduleCompleteKey;
        this.i18nNameKey = i18nNameKey;
        this.pluginClone = pluginClone;
        this.parent = parent;
    }

    public UUID getId() {
        return id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }

    public void setModuleCompleteKey(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    /**
     * The child refs, in page order; the list can be changed in place.
     */
    public List<ContentTemplateRef> getChildren() {
        return children;
    }
}
