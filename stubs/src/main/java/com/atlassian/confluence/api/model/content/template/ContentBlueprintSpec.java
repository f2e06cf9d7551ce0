/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content.template;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Which blueprint to use and the context to render it with. JSON:
 * {"blueprintId":"plugin:module@TST","context":{"title":"T"}}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ContentBlueprintSpec {

    private ContentBlueprintId blueprintId;
    private Map<String, Object> context;

    private ContentBlueprintSpec() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public ContentBlueprintId getBlueprintId() {
        return blueprintId;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    /** Builds a {@link ContentBlueprintSpec}. */
    public static final class Builder {

        private ContentBlueprintId id;
        private Map<String, Object> context;

        private Builder() {
        }

        public Builder id(ContentBlueprintId id) {
            this.id = id;
            return this;
        }

        public Builder context(Map<String, Object> context) {
            this.context = context;
            return this;
        }

        public ContentBlueprintSpec build() {
            ContentBlueprintSpec spec = new ContentBlueprintSpec();
            spec.blueprintId = id;
            spec.context = context;
            return spec;
        }
    }
}
