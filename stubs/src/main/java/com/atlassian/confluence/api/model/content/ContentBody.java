/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The body of content in one representation. JSON: {"value":"&lt;p&gt;Hi&lt;/p&gt;","representation":"storage"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ContentBody {

    private String value;
    private ContentRepresentation representation;

    private ContentBody() {
    }

    public ContentBody(String value, ContentRepresentation representation) {
        this.value = value;
        this.representation = representation;
    }

    public String getValue() {
        return value;
    }

    public ContentRepresentation getRepresentation() {
        return representation;
    }
}
