package it.com.tormevex.confluence.plugins.createcontent;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the test plugins' resources from the class path.
 */
public final class TestUtils {
    private TestUtils() {
    }

    /** The text of a resource, by its path on the class path, e.g. "selector-plugin/template.xml". */
    public static String getTestResource(String path) throws IOException {
        try (InputStream in = TestUtils.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No test resource " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
