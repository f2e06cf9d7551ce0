package it.com.tormevex.confluence.plugins.createcontent;

import java.nio.charset.StandardCharsets;

import com.atlassian.confluence.test.utils.Classpath;

/**
 * Reads the test plugins' resources from the class path.
 */
public final class TestUtils {
    /**
     * No instances; only static helpers.
     */
    private TestUtils() {
    }

    /** The text of a resource, by its path on the class path, e.g. "selector-plugin/template.xml". */
    public static String getTestResource(String path) {
        // Decoded as UTF-8 whatever the platform default charset is.
        return new String(Classpath.getBytes(path), StandardCharsets.UTF_8);
    }
}
