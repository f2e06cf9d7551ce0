package com.atlassian.confluence.test.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Replacement of the outside test framework's reader of class path resources.
 */
public final class Classpath {
    private Classpath() {
    }

    public static byte[] getBytes(String path) {
        try (InputStream in = Classpath.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No class path resource " + path);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
