/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.longtasks;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A long task that the host accepted, e.g. a space's deletion. JSON: {"id":"task id"}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class LongTaskSubmission {
    private String id;

    public String getId() {
        return id;
    }
}
