package com.atlassian.confluence.test.plugin;

import java.io.IOException;

/**
 * Replacement of the outside test framework's plugin installer.
 */
public interface PluginHelper {
    void installPlugin(UploadablePlugin plugin) throws IOException;
}
