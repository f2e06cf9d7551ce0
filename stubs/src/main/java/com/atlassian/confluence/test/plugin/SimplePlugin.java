package com.atlassian.confluence.test.plugin;

/**
 * Replacement of the outside test framework's plugin known only by its key.
 */
public class SimplePlugin implements Plugin {
    private final String key;

    public SimplePlugin(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }
}
