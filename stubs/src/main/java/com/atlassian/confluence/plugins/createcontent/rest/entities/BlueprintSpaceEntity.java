/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A space created from a space blueprint. JSON: {"key":"FOO","name":"Foo"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BlueprintSpaceEntity {

    private final String key;
    private final String name;

    @JsonCreator
    public BlueprintSpaceEntity(@JsonProperty("key") String key, @JsonProperty("name") String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }
}
