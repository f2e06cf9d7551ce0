package com.atlassian.confluence.test.plugin;

/**
 * Replacement of the outside test framework's plugin handle: a plugin known by its key.
 */
public interface Plugin {
    String getKey();
}
