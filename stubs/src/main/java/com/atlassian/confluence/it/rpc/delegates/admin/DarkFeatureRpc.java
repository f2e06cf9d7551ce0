package com.atlassian.confluence.it.rpc.delegates.admin;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Replacement of the outside test framework's admin dark feature calls.
 */
public class DarkFeatureRpc {
    private final ConfluenceRpc rpc;

    public DarkFeatureRpc(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public boolean isSiteFeatureEnabled(String key) {
        return rpc.isDarkFeatureEnabled(key);
    }

    public void enableSiteFeatures(String... keys) {
        for (String key : keys) {
            rpc.darkFeatures.enableSiteFeature(key);
        }
    }

    public void disableSiteFeature(String key) {
        rpc.darkFeatures.disableSiteFeature(key);
    }
}
