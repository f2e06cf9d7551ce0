/*
 * Acceptance tests that publish and create decision-blueprint pages through remote REST client
 * proxies against a running Confluence instance. setUp logs in as admin and builds one
 * single-thread executor per remote service, wrapping each service in a proxy. tearDown shuts both
 * executors down. Each test first makes a draft, either a plain draft over RPC or a blueprint
 * draft through the REST helper. It then builds a Content that points at the draft id, publishes
 * it or reads it back, and checks the title, space, labels and ancestors. The shared-drafts site
 * dark feature is switched per test by the rule, which needs its RPC handle from setUp before any
 * test calls enable or disable.
 */
package it.rest.createcontent;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentBlueprintService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.it.Draft;
import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintDraftEntity;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.rest.client.RemoteContentBlueprintServiceImpl;
import com.atlassian.confluence.rest.client.RemoteContentServiceImpl;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;
import it.com.tormevex.confluence.plugins.createcontent.SiteDarkFeatureTestRule;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentBlueprintsRestHelper;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import static com.atlassian.confluence.api.model.content.ContentStatus.DRAFT;
import static com.atlassian.confluence.api.model.content.ContentType.PAGE;
import static com.atlassian.confluence.it.AcceptanceTestHelper.TEST_PAGE;
import static com.atlassian.confluence.it.AcceptanceTestHelper.TEST_SPACE;
import static com.atlassian.confluence.it.User.ADMIN;
import static com.atlassian.confluence.rest.client.proxy.RemoteServiceProxyCreator.createProxy;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

public class RemoteContentBlueprintServiceAcceptanceTest extends AbstractRestTest
{
    private final String DECISION_PLUGIN_GROUP_ID = "com.atlassian.confluence.plugins";
    private final String DECISION_BLUEPRINT_ARTIFACT_ID = "confluence-business-blueprints";
    private final String DECISION_BLUEPRINT_PLUGIN_KEY = DECISION_PLUGIN_GROUP_ID + "." + DECISION_BLUEPRINT_ARTIFACT_ID;
    /**
     * Built by concatenation as
     * "com.atlassian.confluence.plugins.confluence-business-blueprints:decisions-blueprint", the
     * plugin key followed by ":" and the module name.
     */
    private final String DECISION_BLUEPRINT_MODULE_COMPLETE_KEY = DECISION_BLUEPRINT_PLUGIN_KEY + ":" + "decisions-blueprint";
    /**
     * Label that assertContainLabels expects on a published decision page; it is split on commas
     * there, so this one value yields exactly one expected label.
     */
    private final String DECISION_LABEL = "decisions";
    /**
     * Title of the index page that blueprint publishing is expected to create in TEST_SPACE and
     * use as a parent.
     */
    private final String INDEX_PAGE_TITLE="Decision log";

    /**
     * Requested on every publish so the returned Content carries space and ancestors, which the
     * ancestor and space assertions read; without "ancestors" getAncestors() would have nothing to
     * check.
     */
    private Expansion[] expansions = ExpansionsParser.parse("history,space,version,body.storage,ancestors");
    private ContentBlueprintsRestHelper contentBpRest;
    private ContentBlueprintService contentBlueprintService;
    private ContentService contentService;
    private ExecutorService blueprintExecutor;
    private ExecutorService contentExecutor;

    /**
     * The enable and disable calls on this rule only work after setDarkFeaturesRpc has been given
     * the admin dark-feature RPC at the end of setUp.
     */
    @Rule
    public SiteDarkFeatureTestRule sharedDrafts = new SiteDarkFeatureTestRule("site-wide.shared-drafts");

    @Override
    public void setUp() throws Exception
    {
        super.setUp();
        rpc.logIn(User.ADMIN);
        contentBpRest = new ContentBlueprintsRestHelper(baseUrl);
        // Each remote service gets its own executor for its calls; both are shut down in tearDown
        // so their threads do not outlive the test.
        blueprintExecutor = Executors.newSingleThreadExecutor();
        contentExecutor = Executors.newSingleThreadExecutor();
        RemoteContentBlueprintServiceImpl remoteBlueprintService  = new RemoteContentBlueprintServiceImpl(getProvider(), blueprintExecutor);
        RemoteContentServiceImpl remoteContentService = new RemoteContentServiceImpl(getProvider(), contentExecutor);
        // The proxies are typed as the service interfaces, so the tests call the remote
        // implementations exactly as they would call the server-side services.
        contentBlueprintService = createProxy(remoteBlueprintService);
        contentService = createProxy(remoteContentService);

        sharedDrafts.setDarkFeaturesRpc(rpc.admin.darkFeature);
    }

    @After
    public void tearDown()
    {
        blueprintExecutor.shutdown();
        contentExecutor.shutdown();
    }

    @Test
    public void testPublishInstanceWithNormalDraft() {
        // The feature is turned off, then the assumption re-reads its state; if it is still on,
        // JUnit skips the test instead of failing it.
        sharedDrafts.disable();
        assumeTrue(!rpc.isDarkFeatureEnabled("site-wide.shared-drafts"));
        String draftTitle = "Normal draft";
        String draftContent = "This is my content";
        Draft draft = createNormalDraft(draftTitle, draftContent);
        // rpc.createDraft returns the new draft's id, and that id is reused as the page id of the
        // Content to publish; the index queue is flushed first so the server can see the draft.
        long draftId = rpc.createDraft(draft);
        rpc.flushIndexQueue();
        final ContentId contentId = ContentId.of(PAGE, draftId);
        // A null parent means publishInstance must pick the parent itself.
        Content content = createTestContent(contentId, draft.getSpace().getKey(), draft.getTitle(), null);
        final Content actualContent = contentBlueprintService.publishInstance(content, expansions);

        assertTrue(actualContent.getId().isSet());
        assertThat(actualContent.getSpace().getKey(), is(TEST_SPACE.getKey()));
        assertThat(actualContent.getTitle(), is(draftTitle));

        // A plain draft has no blueprint behind it, so publishing must not create the decision log
        // index page, and the lookup returns null.
        Page indexPage = rpc.getExistingPage(TEST_SPACE, INDEX_PAGE_TITLE);
        assertNull(indexPage);
    }


    @Test
    public void testPublishInstanceIndexPageIsUsedAsParentIfNoParentGiven() throws Exception
    {
        String title = "Decision tracking 2";
        // The draft is created under TEST_PAGE, but the Content handed to publishInstance carries
        // no parent.
        BlueprintDraftEntity blueprintDraftEntity = createBlueprintDraft(title);
        long draftId = blueprintDraftEntity.getDraftId();
        final ContentId contentId = ContentId.of(PAGE, draftId);
        Content content = createTestContent(contentId, blueprintDraftEntity.getSpaceKey(), blueprintDraftEntity.getTitle(), null);
        final Content actualContent = contentBlueprintService.publishInstance(content, expansions);
        assertTrue(actualContent.getId().isSet());
        assertEquals(title, actualContent.getTitle());
        assertEquals(TEST_SPACE.getKey(), actualContent.getSpace().getKey());
        assertContainLabels(DECISION_LABEL, actualContent.getId().asLong());
        Page indexPage = rpc.getExistingPage(TEST_SPACE, INDEX_PAGE_TITLE);
        assertNotNull(indexPage.getId());
        // Two ancestors are expected, and the entry at index 1 must be the decision log index
        // page, matched by both title and id.
        assertEquals(2, actualContent.getAncestors().size());
        assertEquals(INDEX_PAGE_TITLE, actualContent.getAncestors().get(1).getTitle());
        assertEquals(indexPage.getId(), actualContent.getAncestors().get(1).getId().asLong());
    }

    @Test
    public void testPublishInstanceParentPageIsUsedAsParentIfGiven() throws Exception
    {
        // The title comes from the context passed in.
        String title="Decision tracking 2";
        BlueprintDraftEntity blueprintDraftEntity = createBlueprintDraft(title);
        long draftId = blueprintDraftEntity.getDraftId();
        final ContentId contentId = ContentId.of(PAGE, draftId);

        // A parent Content built from only type and id is enough to tell publishInstance which
        // page to use.
        final Content parentContent = Content.builder(PAGE, TEST_PAGE.getId()).build();
        Content content = createTestContent(contentId, blueprintDraftEntity.getSpaceKey(), blueprintDraftEntity.getTitle(), parentContent);
        final Content actualContent = contentBlueprintService.publishInstance(content, expansions);
        assertTrue(actualContent.getId().isSet());
        assertEquals(title, actualContent.getTitle());
        assertEquals(TEST_SPACE.getKey(), actualContent.getSpace().getKey());
        assertContainLabels(DECISION_LABEL, actualContent.getId().asLong());
        // The index page must exist even when an explicit parent is given, while the page itself
        // must sit under TEST_PAGE at ancestor index 0.
        Page indexPage = rpc.getExistingPage(TEST_SPACE, INDEX_PAGE_TITLE);
        assertNotNull(indexPage.getId());
        assertEquals(TEST_PAGE.getTitle(), actualContent.getAncestors().get(0).getTitle());
        assertEquals(TEST_PAGE.getId(), actualContent.getAncestors().get(0).getId().asLong());
    }

    @Test
    public void testCreateBlueprintSharedDraftAsRootPage()
    {
        sharedDrafts.enable();
        // The blueprint context supplies the draft's title.
        Map<String, Object> context = ImmutableMap.of("title", "Default home page as parent page");

        // A null parent page means the shared draft must be created with no ancestors.
        BlueprintDraftEntity blueprintDraftEntity = contentBpRest.createDraft(ADMIN,
                TEST_SPACE,
                null,
                DECISION_BLUEPRINT_MODULE_COMPLETE_KEY,
                context);

        // The lookup must ask for DRAFT status because the blueprint draft is never published;
        // fetchOrNull yields null if nothing matches, which the next assertion catches.
        Content blueprintDraft = contentService.find(ExpansionsParser.parse("ancestors"))
                .withStatus(DRAFT)
                .withId(ContentId.of(ContentType.PAGE, blueprintDraftEntity.getDraftId()))
                .fetchOrNull();

        assertNotNull(blueprintDraft);
        assertEquals("The draft should not have any ancestors", blueprintDraft.getAncestors().size(), 0);
    }


    @Test
    public void testCreateBlueprintSharedDraftPersistsParentPage()
    {
        sharedDrafts.enable();
        Map<String, Object> context = ImmutableMap.of("title", "Draft with persisted parent page");

        // Passing TEST_PAGE as parent is expected to be stored on the shared draft itself, before
        // any publish.
        BlueprintDraftEntity blueprintDraftEntity = contentBpRest.createDraft(ADMIN,
                TEST_SPACE,
                TEST_PAGE,
                DECISION_BLUEPRINT_MODULE_COMPLETE_KEY,
                context);

        Content blueprintDraft = contentService.find(ExpansionsParser.parse("ancestors"))
                .withStatus(DRAFT)
                .withId(ContentId.of(ContentType.PAGE, blueprintDraftEntity.getDraftId()))
                .fetchOrNull();

        assertNotNull(blueprintDraft);
        assertEquals("The draft should have one ancestor", blueprintDraft.getAncestors().size(), 1);
        // The draft's single ancestor must have the same ContentId as TEST_PAGE.
        assertEquals("The draft ancestor should be the home page of the space", blueprintDraft.getAncestors().get(0).getId(), TEST_PAGE.getContentId());
    }

    /**
     * Both remote services use the resource provider held by the rpc helper, so they talk to the
     * same server it is logged into.
     */
    private AuthenticatedWebResourceProvider getProvider() {
        return rpc.baseResourceProvider;
    }

    /**
     * Always creates the draft under TEST_PAGE with the decisions blueprint. It fails the test
     * early if the returned entity does not echo the requested title and TEST_SPACE's key.
     */
    private BlueprintDraftEntity createBlueprintDraft(String title) {
        Map<String, Object> context = ImmutableMap.of("title", title);
        BlueprintDraftEntity blueprintDraftEntity = contentBpRest.createDraft(ADMIN, TEST_SPACE, TEST_PAGE, DECISION_BLUEPRINT_MODULE_COMPLETE_KEY, context);
        assertThat(blueprintDraftEntity.getTitle(), is(title));
        assertThat(blueprintDraftEntity.getSpaceKey(), is(TEST_SPACE.getKey()));
        return blueprintDraftEntity;
    }

    private Draft createNormalDraft(String title, String content) {
        // The content type is passed as its serialised string form, as this Draft constructor
        // takes it.
        return new Draft(ADMIN, PAGE.serialise(), title, content, TEST_SPACE);
    }

    /**
     * Builds a CURRENT page at version 1 for the given id, space and title. A parent is attached
     * only when one is given, by copying the built Content into a new builder.
     */
    private Content createTestContent(ContentId contentId, String spaceKey, String title, Content parentContent) {
        Content content = Content.builder()
                .id(contentId)
                .space(spaceKey)
                .title(title)
                .status(ContentStatus.CURRENT)
                .type(ContentType.PAGE)
                .version(Version.builder().number(1).build()).build();
        if (parentContent != null) {
            content = Content.builder(content).parent(parentContent).build();
        }
        return content;
    }

    private void assertContainLabels(String labelStr, long pageId) {
        // containsInAnyOrder requires an exact match, so the page must carry exactly these labels
        // with no extras; "decisions" becomes ["decisions"], and a page labelled "decisions" plus
        // another label fails.
        String[] labelArray = labelStr.split(",");
        // Collections2.transform gives a view that maps each label returned by RPC to its name.
        Collection<String> labels = Collections2.transform(rpc.getLabels(pageId), label -> label.getName());
        assertThat(labels, containsInAnyOrder(labelArray));
    }
}
