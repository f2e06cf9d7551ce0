/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

/**
 * A stored content blueprint. JSON: {"id":"uuid","moduleCompleteKey":"plugin:module",
 * "i18nNameKey":"k","createResult":"edit","indexPageTemplateRef":{...},"contentTemplateRefs":[...]}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ContentBlueprint {

    private UUID id;
    private String moduleCompleteKey;
    private String i18nNameKey;
    private String createResult;
    private ContentTemplateRef indexPageTemplateRef;
    private List<ContentTemplateRef> contentTemplateRefs;

    public ContentBlueprint() {
    }

    public UUID getId() {
        return id;
    }

    public void setModuleCompleteKey(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    public void setI18nNameKey(String i18nNameKey) {
        this.i18nNameKey = i18nNameKey;
    }

    /**
     * What the create dialog does after creating the page, e.g. "edit" or "view".
     */
    public String getCreateResult() {
        return createResult;
    }

    public ContentTemplateRef getIndexPageTemplateRef() {
        return indexPageTemplateRef;
    }

    public void setIndexPageTemplateRef(ContentTemplateRef indexPageTemplateRef) {
        this.indexPageTemplateRef = indexPageTemplateRef;
    }

    public List<ContentTemplateRef> getContentTemplateRefs() {
        return contentTemplateRefs;
    }

    public void setContentTemplateRefs(List<ContentTemplateRef> contentTemplateRefs) {
        this.contentTemplateRefs = contentTemplateRefs;
    }
}
