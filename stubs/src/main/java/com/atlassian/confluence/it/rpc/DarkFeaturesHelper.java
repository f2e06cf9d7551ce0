package com.atlassian.confluence.it.rpc;

/**
 * Replacement of the outside test framework's site dark feature switches of the RPC client.
 */
public class DarkFeaturesHelper {
    private final ConfluenceRpc rpc;

    DarkFeaturesHelper(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public void enableSiteFeature(String key) {
        rpc.call("enableSiteFeature", key);
    }

    public void disableSiteFeature(String key) {
        rpc.call("disableSiteFeature", key);
    }
}
