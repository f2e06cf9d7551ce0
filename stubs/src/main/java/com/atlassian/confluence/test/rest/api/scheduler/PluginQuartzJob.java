package com.atlassian.confluence.test.rest.api.scheduler;

import com.atlassian.confluence.test.plugin.Plugin;

/**
 * Replacement of the outside test framework's handle of a job that a plugin declares: the job key
 * in the plugin key's group.
 */
public class PluginQuartzJob implements QuartzJob {
    private final Plugin plugin;
    private final String jobKey;

    public PluginQuartzJob(Plugin plugin, String jobKey) {
        this.plugin = plugin;
        this.jobKey = jobKey;
    }

    @Override
    public String getName() {
        return jobKey;
    }

    @Override
    public String getGroup() {
        return plugin.getKey();
    }
}
