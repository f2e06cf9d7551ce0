package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.plugin.UploadablePlugin;
import com.atlassian.confluence.webdriver.AbstractWebDriverTest;

import it.com.tormevex.confluence.plugins.createcontent.BlueprintWebDriverTestHelper;
import it.com.tormevex.confluence.plugins.createcontent.HelloBlueprintPluginHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.BlueprintsAdminRestHelper;

import org.junit.Before;

/**
 *
 * Parent class for all HelloBlueprint related WebDriver IT tests,
 * i.e. tests that make use of the hello-blueprint test plugin.
 *
 * Provides auto-installation of the plugin, and access to a {@link BlueprintWebDriverTestHelper}
 * (as "helper") to reduce the boilerplate for testing expected Blueprint marketplace behaviours in the UI.
 *
 */
public abstract class HelloBlueprintTester extends AbstractWebDriverTest {

    protected static final String HELLO_PLUGIN_GROUP_ID = "com.atlassian.confluence.plugins";
    protected static final String HELLO_BLUEPRINT_ARTIFACT_ID = "hello-blueprint";
    /**
     * Plugin key built as groupId.artifactId, e.g.
     * "com.atlassian.confluence.plugins.hello-blueprint".
     */
    protected static final String HELLO_BLUEPRINT_PLUGIN_KEY = HELLO_PLUGIN_GROUP_ID + "." + HELLO_BLUEPRINT_ARTIFACT_ID;

    /**
     * Complete module keys take the form pluginKey:moduleKey.
     */
    public static final String HELLO_SPACE_BLUEPRINT_CREATE_DIALOG_ENTRY = HELLO_BLUEPRINT_PLUGIN_KEY+":hello-space-blueprint-item";
    public static final String HELLO_BLUEPRINT_MODULE_COMPLETE_KEY = HELLO_BLUEPRINT_PLUGIN_KEY+":hello-blueprint";
    public static final String HOWDY_BLUEPRINT_MODULE_COMPLETE_KEY = HELLO_BLUEPRINT_PLUGIN_KEY+":view-result-blueprint";
    public static final String HELLO_SPACE_BLUEPRINT_MODULE_COMPLETE_KEY = HELLO_BLUEPRINT_PLUGIN_KEY+":my-space-blueprint";

    protected BlueprintWebDriverTestHelper helper;
    protected BlueprintWebDriverTestHelper howdyHelper;

    /**
     * Shared by all subclasses and tests, so the plugin artifact is looked up through one helper.
     */
    private static final HelloBlueprintPluginHelper helloBlueprintPluginHelper = new HelloBlueprintPluginHelper();

    public static UploadablePlugin getHelloBlueprintPlugin() {
        return helloBlueprintPluginHelper.getHelloBlueprintPlugin();
    }

    /**
     * Runs before every test. It installs the plugin, then builds fresh helpers and refreshes the
     * Active Objects tables so each test starts from the same state.
     */
    @Before
    public void setUp() throws Exception {
        helloBlueprintPluginHelper.installHelloBlueprintPlugin(rpc);
        helper = new BlueprintWebDriverTestHelper(rpc, product, User.TEST);
        // Built the same way as helper, with the same rpc, product and TEST user, but kept as a
        // separate instance.
        howdyHelper = new BlueprintWebDriverTestHelper(rpc, product, User.TEST);

        new BlueprintsAdminRestHelper(rpc).refreshAoTables();
    }

}
