/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content.template;

import com.atlassian.confluence.api.model.content.Content;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Content to create from a blueprint, or the content created. JSON:
 * {"content":{...},"contentBlueprintSpec":{...}}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ContentBlueprintInstance {

    private Content content;
    private ContentBlueprintSpec contentBlueprintSpec;

    private ContentBlueprintInstance() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Content getContent() {
        return content;
    }

    public ContentBlueprintSpec getContentBlueprintSpec() {
        return contentBlueprintSpec;
    }

    /** Builds a {@link ContentBlueprintInstance}. */
    public static final class Builder {

        private Content content;
        private ContentBlueprintSpec contentBlueprintSpec;

        private Builder() {
        }

        public Builder content(Content content) {
            this.content = content;
            return this;
        }

        public Builder contentBlueprintSpec(ContentBlueprintSpec contentBlueprintSpec) {
            this.contentBlueprintSpec = contentBlueprintSpec;
            return this;
        }

        public ContentBlueprintInstance build() {
            ContentBlueprintInstance instance = new ContentBlueprintInstance();
            instance.content = content;
            instance.contentBlueprintSpec = contentBlueprintSpec;
            return instance;
        }
    }
}
