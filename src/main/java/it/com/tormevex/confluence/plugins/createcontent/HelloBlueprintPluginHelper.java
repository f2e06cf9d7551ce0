package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.it.plugin.UploadablePlugin;
import com.atlassian.confluence.it.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Builds the hello-blueprint test plugin from the resources under hello-blueprint/ and installs it.
 */
public class HelloBlueprintPluginHelper {
    /**
     * Key and name given to the plugin built below.
     */
    private static final String PLUGIN_KEY = "com.atlassian.confluence.plugins.hello-blueprint";
    private static final String PLUGIN_NAME = "Hello Blueprint";
    private static final String RESOURCE_DIR = "hello-blueprint/";
    /** The jar entries of the plugin; the descriptor first. */
    private static final String[] RESOURCES = {"atlassian-plugin.xml", "templates/hello-blueprint.xml",
            "templates/view-result.xml", "templates/hierarchy-master.xml", "templates/hierarchy-child-a.xml",
            "templates/hierarchy-child-b.xml", "templates/gday.xml", "templates/hello-index.xml",
            "templates/view-result-index.xml"};

    public UploadablePlugin getHelloBlueprintPlugin() {
        UploadablePluginBuilder builder = new UploadablePluginBuilder(PLUGIN_KEY, PLUGIN_NAME);
        for (String resource : RESOURCES) {
            // Each entry keeps its path inside the jar, while its text is read from RESOURCE_DIR
            // plus that path, e.g. hello-blueprint/templates/gday.xml.
            builder.addResource(resource, TestUtils.getTestResource(RESOURCE_DIR + resource));
        }
        // A new plugin is built on every call.
        return builder.buildUploadablePlugin();
    }

    /** Installs the plugin unless the host has it already. */
    public void installHelloBlueprintPlugin(ConfluenceRpc rpc) {
        // The jar is built before the check, even when no install follows.
        rpc.getPluginHelper().installPluginIfNotInstalled(getHelloBlueprintPlugin());
    }
}
