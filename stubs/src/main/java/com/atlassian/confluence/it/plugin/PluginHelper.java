package com.atlassian.confluence.it.plugin;

import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;

/**
 * Replacement of the outside test framework's plugin helper, over the host's plugin REST calls
 * (/rest/plugins/1.0/), as the RPC client's user.
 */
public class PluginHelper {
    private static final String PLUGINS = "/rest/plugins/1.0/";
    private final AuthenticatedWebResourceProvider provider;

    public PluginHelper(AuthenticatedWebResourceProvider provider) {
        this.provider = provider;
    }

    /** Installs the plugin, or upgrades it where its key is installed already. */
    public void installPlugin(UploadablePlugin plugin) {
        ClientResponse response = provider.newWebResource(PLUGINS).type("application/octet-stream")
                .post(ClientResponse.class, plugin.getJar());
        if (response.getStatus() >= 300) {
            throw new UniformInterfaceException("Installing " + plugin.getKey() + " failed: "
                    + response.getEntity(String.class), response, false);
        }
    }

    public void installPluginIfNotInstalled(UploadablePlugin plugin) {
        if (!isPluginInstalled(plugin)) {
            installPlugin(plugin);
        }
    }

    public void uninstallPluginIfInstalled(UploadablePlugin plugin) {
        if (isPluginInstalled(plugin)) {
            provider.newWebResource(PLUGINS + plugin.getKey()).delete(ClientResponse.class);
        }
    }

    public boolean isPluginInstalled(UploadablePlugin plugin) {
        return provider.newWebResource(PLUGINS + plugin.getKey()).get(ClientResponse.class).getStatus() == 200;
    }

    public boolean isPluginEnabled(UploadablePlugin plugin) {
        ClientResponse response = provider.newWebResource(PLUGINS + plugin.getKey()).accept("application/json")
                .get(ClientResponse.class);
        return response.getStatus() == 200 && response.getEntity(String.class).contains("\"enabled\":true");
    }
}
