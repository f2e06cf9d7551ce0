package com.atlassian.confluence.test.plugin;

/**
 * Replacement of the outside test framework's plugin jar ready for upload, as the newer plugin
 * builder makes it.
 */
public class UploadablePlugin extends com.atlassian.confluence.it.plugin.UploadablePlugin {
    UploadablePlugin(String key, String name, byte[] jar) {
        super(key, name, jar);
    }
}
