package com.atlassian.confluence.it.plugin;

/**
 * Replacement of the outside test framework's plugin jar ready for upload.
 */
public class UploadablePlugin {
    private final String key;
    private final String name;
    private final byte[] jar;

    protected UploadablePlugin(String key, String name, byte[] jar) {
        this.key = key;
        this.name = name;
        this.jar = jar;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public byte[] getJar() {
        return jar.clone();
    }
}
