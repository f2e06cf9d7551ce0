/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.content;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A version of content. JSON: {"number":1}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class Version {

    /**
     * Only the number is kept; the public class also holds author, date, message and minor-edit
     * flag.
     */
    private int number;

    private Version() {
    }

    public static VersionBuilder builder() {
        return new VersionBuilder();
    }

    public int getNumber() {
        return number;
    }

    /** Builds a {@link Version}. */
    public static final class VersionBuilder {

        private int number;

        private VersionBuilder() {
        }

        public VersionBuilder number(int number) {
            this.number = number;
            return this;
        }

        public Version build() {
            Version version = new Version();
            version.number = number;
            return version;
        }
    }
}
