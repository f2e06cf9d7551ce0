/*
 * Acceptance tests that create blueprint instances through a remote client for the experimental
 * blueprint service, then check the created page or draft. setUp logs in as admin and builds
 * proxied blueprint and content services on separate executors. It also puts the view-permission
 * users into the shared context map, installs the hello-blueprint plugin and refreshes tables
 * through the admin REST helper. Each test builds a ContentBlueprintInstance with
 * createTestInstance, calls createInstance, and checks the title, space, draft existence or
 * rendered body. The shared-drafts dark feature is switched per test by the rule.
 */
package it.rest.createcontent;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintId;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintSpec;
import com.atlassian.confluence.api.service.content.ContentBlueprintService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.pages.Draft;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.rest.client.RemoteContentServiceImpl;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;
import it.com.tormevex.confluence.plugins.createcontent.HelloBlueprintPluginHelper;
import it.com.tormevex.confluence.plugins.createcontent.SiteDarkFeatureTestRule;
import it.com.tormevex.confluence.plugins.createcontent.rest.BlueprintsAdminRestHelper;
import it.rest.createcontent.client.RemoteExperimentalContentBlueprintServiceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;

import static com.atlassian.confluence.it.AcceptanceTestHelper.TEST_SPACE;
import static com.atlassian.confluence.it.User.ADMIN;
import static com.atlassian.confluence.rest.client.proxy.RemoteServiceProxyCreator.createProxy;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

@Ignore("TODO: CONFSRVDEV-28878")
public class RemoteExperimentalContentBlueprintServiceAcceptanceTest extends AbstractRestTest
{
    private ContentBlueprintService contentBlueprintService;
    private Expansion[] expansions = ExpansionsParser.parse("history,space,version,body.storage,ancestors");
    private final String TITLE = "Page created by Remote Acceptance Test";
    /**
     * Comma-separated user names stored under "viewPermissionUsers" in the blueprint context in
     * setUp.
     */
    private final String VIEW_PERMISSION_USERS = "admin, test1, alice, bob, carol";

    /**
     * This one map is handed to every ContentBlueprintSpec built by createTestInstance, so entries
     * added in setUp or in a test reach the blueprint. JUnit builds a new test object per test, so
     * entries do not carry over between tests.
     */
    Map<String, Object> context = new HashMap<>();
    private ContentService contentService;
    private ExecutorService blueprintExecutor;
    private ExecutorService contentExecutor;

    @Rule
    public SiteDarkFeatureTestRule sharedDrafts = new SiteDarkFeatureTestRule("site-wide.shared-drafts");

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        rpc.logIn(User.ADMIN);
        blueprintExecutor = Executors.newSingleThreadExecutor();
        contentExecutor = Executors.newSingleThreadExecutor();
        RemoteExperimentalContentBlueprintServiceImpl remoteService = new RemoteExperimentalContentBlueprintServiceImpl(getProvider(), blueprintExecutor);
        contentBlueprintService = createProxy(remoteService);
        RemoteContentServiceImpl remoteContentService = new RemoteContentServiceImpl(getProvider(), contentExecutor);
        contentService = createProxy(remoteContentService);
        context.put("viewPermissionUsers", VIEW_PERMISSION_USERS);
        // The hello-blueprint plugin must be installed before any test uses its module keys in a
        // ContentBlueprintId.
        new HelloBlueprintPluginHelper().installHelloBlueprintPlugin(rpc);
        new BlueprintsAdminRestHelper(rpc).refreshAoTables();
        // The rule needs this RPC handle before any test can call enable or disable.
        sharedDrafts.setDarkFeaturesRpc(rpc.admin.darkFeature);
    }

    @After
    public void tearDown()
    {
        blueprintExecutor.shutdown();
        contentExecutor.shutdown();
    }

    @Test
    public void testCreateInstanceCreatePage() {
        // A CURRENT status asks for a real page titled "Page created by Remote Acceptance Test for
        // Page".
        final ContentBlueprintInstance instance = contentBlueprintService.createInstance(createTestInstance(ContentStatus.CURRENT, "Page"), expansions);
        assertPageCreatedForSpaceAndTitle(instance);
    }

    @Test
    public void testCreateInstanceCreateSharedDraft() {
        sharedDrafts.enable();
        final ContentBlueprintInstance instance = contentBlueprintService.createInstance(createTestInstance(ContentStatus.DRAFT, "Draft"), expansions);
        // The draft is fetched by the id returned from createInstance with DRAFT status, so the
        // test confirms that a shared draft with the same title was stored.
        Content draft = contentService.find().withStatus(ContentStatus.DRAFT).withId(instance.getContent().getId()).fetchOrNull();

        assertEquals(draft.getTitle(), instance.getContent().getTitle());
    }

    @Test
    public void testCreateInstanceCreateLegacyDraft() {
        sharedDrafts.disable();
        // If the feature is still on after disabling, the test is skipped instead of run against
        // shared drafts.
        assumeTrue(!rpc.isDarkFeatureEnabled("site-wide.shared-drafts"));
        final ContentBlueprintInstance instance = contentBlueprintService.createInstance(createTestInstance(ContentStatus.DRAFT, "Draft"), expansions);
        // With shared drafts off, the result must be a legacy draft, found by its NEW state,
        // admin's username, type "page" and TEST_SPACE.
        assertTrue(rpc.doesDraftExist(Draft.NEW, ADMIN.getUsername(), "page", TEST_SPACE.getKey()));
        assertThat(instance.getContent().getTitle(), is(TITLE + " for Draft"));
    }

    @Test
    public void testCreateInstanceWithContext() {
        sharedDrafts.enable();
        // Added before the instance is built, so the hello-blueprint template receives "name" and
        // the rendered storage body must contain that value.
        context.put("name", "Jordan");
        final ContentBlueprintInstance instanceIn = createTestInstance(ContentStatus.DRAFT, "Draft", "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint");
        final ContentBlueprintInstance instance = contentBlueprintService.createInstance(instanceIn, expansions);
        Content draft = instance.getContent();
        assertThat(draft.getBody().get(ContentRepresentation.STORAGE).getValue(), containsString("Jordan"));
    }

    private void assertPageCreatedForSpaceAndTitle(ContentBlueprintInstance instance)
    {
        assertNotNull(instance);
        assertThat(instance.getContent().getTitle(), is(TITLE + " for Page"));
        assertThat(instance.getContent().getSpace().getKey(), is(TEST_SPACE.getKey()));
    }

    private ContentBlueprintInstance createTestInstance(ContentStatus status, String title) {
        // Uses the view-result blueprint unless a test names another module key.
        return createTestInstance(status, title, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint");
    }

    private ContentBlueprintInstance createTestInstance(ContentStatus status, String title, String blueprintModuleKey) {
        final Content content = Content.builder(ContentType.PAGE)
                .title(TITLE + " for " + title)
                .status(status)
                .space(TEST_SPACE.getKey())
                .build();

        // The blueprint id takes the form moduleKey + "@" + spaceKey, for example
        // "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint@" followed by
        // TEST_SPACE's key.
        return ContentBlueprintInstance.builder()
                .content(content)
                .contentBlueprintSpec(ContentBlueprintSpec.builder()
                        .id(ContentBlueprintId.fromString(blueprintModuleKey + "@" + TEST_SPACE.getKey()))
                        .context(context)
                        .build()).build();
    }

    /**
     * Shares the rpc helper's resource provider, so the remote services reach the same server that
     * setUp logged into.
     */
    private AuthenticatedWebResourceProvider getProvider()
    {
        return rpc.baseResourceProvider;
    }
}
