package com.atlassian.confluence.test.plugin;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

/**
 * Replacement of the outside test framework's default plugin installer: uploads the plugin jar to
 * the host as its admin user (the older framework's plugin helper does the upload).
 */
public class DefaultPluginHelper implements PluginHelper {
    private final ConfluenceRpcClient rpcClient;

    public DefaultPluginHelper(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
    }

    @Override
    public void installPlugin(UploadablePlugin plugin) {
        rpcClient.getAdminSession().getPluginComponent().installPlugin(plugin);
    }
}
