/*
 * Checks that creating a page from a blueprint fires BlueprintPageCreateEvent. Before the test
 * runs, it installs a hello blueprint plugin and uploads a small plugin built from a descriptor
 * and EventTestResource, whose REST endpoints are addressed by event class name. The test asks
 * that resource to listen for the event class, saves a blueprint page through the UI as a regular
 * user, then asks whether the event fired. All REST calls go through an admin session.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.test.plugin.DefaultPluginHelper;
import com.atlassian.confluence.test.plugin.PluginHelper;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.EventTestResource;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.io.IOException;

import javax.ws.rs.core.MediaType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessTestRunner.class)
public class BlueprintEventTest extends AbstractCreateContentTest {

    /**
     * Key and name of the uploaded plugin.
     */
    private static final String EVENT_TEST_PLUGIN_NAME = "Event Test Plugin";

    private static final String EVENT_TEST_REST_PATH = "/rest/event-test/1.0/";

    private static final String EVENT_TEST_PLUGIN_KEY = "event.test.plugin.key";

    /**
     * Name the descriptor takes inside the plugin; its content comes from
     * event-test-plugin/event-test-atlassian-plugin.xml on the classpath.
     */
    private static final String PLUGIN_DESCRIPTOR_FILENAME = "atlassian-plugin.xml";

    @Fixture
    private static UserFixture user = UserFixture.userFixture()
            .build();

    /**
     * Admin whose REST session is used for the listen and verify calls.
     */
    @Fixture
    private static UserFixture admin = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CONFLUENCE_ADMIN)
            .build();

    /**
     * The regular user creates the blueprint page in this space.
     */
    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, REGULAR_PERMISSIONS)
            .permission(admin, ADMIN_PERMISSIONS)
            .build();

    @BeforeClass
    public static void initialise() throws IOException {
        // Installs the hello blueprint that loginAndSelectHelloBlueprint uses later.
        installHelloPlugin();

        final UploadablePlugin plugin = new UploadablePluginBuilder(EVENT_TEST_PLUGIN_KEY, EVENT_TEST_PLUGIN_NAME)
                .addClasspathResource(PLUGIN_DESCRIPTOR_FILENAME,
                        "event-test-plugin/event-test-atlassian-plugin.xml")
                .addJavaClass(EventTestResource.class)
                .buildUploadablePlugin();

        // rpcClient and restClient are not declared here and come from AbstractCreateContentTest.
        PluginHelper pluginHelper = new DefaultPluginHelper(rpcClient, restClient);
        pluginHelper.installPlugin(plugin);
    }

    @Test
    public void shouldFireCreatePageEvent() {
        // Listening must start before the page is saved, or the event fired on save could not be
        // seen.
        startListen(BlueprintPageCreateEvent.class);
        loginAndSelectHelloBlueprint(user.get(), space.get(), "Fire event").save();
        assertTrue(eventFired(BlueprintPageCreateEvent.class));
    }

    private void startListen(Class<? extends ConfluenceEvent> clazz) {
        ClientResponse clientResponse = getResource(clazz, "listen").post(ClientResponse.class);
        // Fails the test at once if the listener could not be set up.
        assertThat(clientResponse.getStatus(), is(200));
    }

    private boolean eventFired(Class<? extends ConfluenceEvent> clazz) {
        ClientResponse clientResponse = getResource(clazz, "verify").get(ClientResponse.class);
        // Any status other than 200, errors included, counts as not fired.
        int statusCode = clientResponse.getStatus();
        // The resource answers 200 once the event has fired and 204 while it has not.
        return statusCode == 200;
    }

    /**
     * For BlueprintPageCreateEvent and "listen" the path is
     * /rest/event-test/1.0/com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent/listen,
     * sent as JSON under the admin's session.
     */
    private WebResource.Builder getResource(Class<? extends ConfluenceEvent> clazz, String action) {
        return restClient.createSession(admin.get())
                .resource(EVENT_TEST_REST_PATH + clazz.getName() + "/" + action)
                .type(MediaType.APPLICATION_JSON_TYPE);
    }

}
