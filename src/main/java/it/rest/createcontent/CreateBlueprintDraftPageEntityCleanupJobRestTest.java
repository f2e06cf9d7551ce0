/*
 * Tests a plugin job that rewrites the draft-creation-request text property stored on draft pages:
 * it swaps the usernames in "viewPermissionsUsers" for user keys and records a cleaned-version
 * marker property on each page it processes. Each test seeds properties through the functest RPC
 * component, runs the job through the REST scheduler via triggerJob, then reads the properties
 * back and checks them. All scheduled jobs are paused for the whole class, so the cleanup job runs
 * only when a test fires it. Every test first fires the gardening job, and the batch-size system
 * property is cleared after each test.
 */
package it.rest.createcontent;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.test.plugin.Plugin;
import com.atlassian.confluence.test.plugin.SimplePlugin;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.api.scheduler.PluginQuartzJob;
import com.atlassian.confluence.test.rest.api.scheduler.QuartzJob;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.FunctestRpc;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessRestTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.hamcrest.Matchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.api.model.content.ContentType.PAGE;
import static com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission.CONFLUENCE_ADMIN;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

@RunWith(ConfluenceStatelessRestTestRunner.class)
@ExportedTestClass
public class CreateBlueprintDraftPageEntityCleanupJobRestTest {

    /**
     * Content property key holding the JSON create request that the job rewrites.
     */
    private static final String DRAFT_CREATE_REQUEST = "create.blueprint.page.draft.request";
    /**
     * Marker property key the job writes once a page is processed; its value is the cleanup
     * version that handled it.
     */
    private static final String CLEANED_RECORD_KEY = "create.blueprint.page.draft.cleaned";
    /**
     * Marker value the current job writes; a page holding exactly this value counts as already
     * done.
     */
    private static final String LATEST_CLEANED_VERSION = "3";
    /**
     * System property read as the job's batch size; only testBatchedCleanup sets it, and tearDown
     * removes it.
     */
    private static final String JOB_BATCH_SIZE_KEY = "CreateBlueprintDraftPageEntityCleanupJob-batchSize";

    /**
     * Captures the non-blank run between quotes after "viewPermissionsUsers", and only where
     * "parentPageId" is the next key, as in sampleJsonEntity. Because of \S+, an empty value never
     * matches, so tests that seed "" cannot use this pattern.
     */
    private final Pattern viewPermissionsPattern = Pattern.compile(
            "\"viewPermissionsUsers\"\\s*:\\s*\"(\\S+)\",\\s*\"parentPageId\"");
    /**
     * Plugin whose job trigger triggerJob builds; the key must match the plugin that registers the
     * cleanup job.
     */
    private static final Plugin THIS_PLUGIN = new SimplePlugin("com.atlassian.confluence.plugins.confluence-create-content-plugin");

    @Inject
    private static ConfluenceRpcClient rpcClient;

    @Inject
    private static ConfluenceRestClient restClient;

    /**
     * Global administrator; the space fixture gives it space admin rights and it is the author of
     * the four draft pages.
     */
    @Fixture
    private static UserFixture admin = userFixture().globalPermission(CONFLUENCE_ADMIN).build();

    /**
     * Two ordinary users whose names and keys fill the viewPermissionsUsers value.
     */
    @Fixture
    private static UserFixture user1 = userFixture().build();

    @Fixture
    private static UserFixture user2 = userFixture().build();

    /**
     * Both plain users get regular permissions in the space.
     */
    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture().permission(admin, ADMIN_PERMISSIONS).permission(user1, REGULAR_PERMISSIONS).permission(user2, REGULAR_PERMISSIONS).build();

    /**
     * Draft pages used as hosts for the seeded properties; only page1 is used outside
     * testBatchedCleanup.
     */
    @Fixture
    private static PageFixture page1 = PageFixture.pageFixture().title("Blueprint draft page1 (not really a blueprint)").space(space).status(ContentStatus.DRAFT).content("Published page1 content", ContentRepresentation.STORAGE).author(admin).build();

    @Fixture
    private static PageFixture page2 = PageFixture.pageFixture().title("Blueprint draft page2 (not really a blueprint)").space(space).status(ContentStatus.DRAFT).content("Published page2 content", ContentRepresentation.STORAGE).author(admin).build();

    @Fixture
    private static PageFixture page3 = PageFixture.pageFixture().title("Blueprint draft page3 (not really a blueprint)").space(space).status(ContentStatus.DRAFT).content("Published page3 content", ContentRepresentation.STORAGE).author(admin).build();

    @Fixture
    private static PageFixture page4 = PageFixture.pageFixture().title("Blueprint draft page4 (not really a blueprint)").space(space).status(ContentStatus.DRAFT).content("Published page4 content", ContentRepresentation.STORAGE).author(admin).build();

    /**
     * Request template with three %s slots, filled in this order: space key, viewPermissionsUsers
     * value, then the nested context space key. Every call passes the space key twice.
     * "viewPermissionsUsers" must stay directly before "parentPageId", or viewPermissionsPattern
     * stops matching.
     */
    private String sampleJsonEntity = "{" +
            "  \"spaceKey\": \"%s\"," +
            "  \"contentBlueprintId\": \"9d6a2700-3592-41ce-a939-fb29a1adc5a8\"," +
            "  \"contentTemplateId\": \"\"," +
            "  \"contentTemplateKey\": \"\"," +
            "  \"title\": \"\"," +
            "  \"viewPermissionsUsers\": \"%s\"," +
            "  \"parentPageId\": 0," +
            "  \"moduleCompleteKey\": null," +
            "  \"context\": {" +
            "    \"name\": \"Meeting notes\"," +
            "    \"description\": \"Plan your meetings and share notes and actions with your team.\"," +
            "    \"styleClass\": \"confluence-icon-meeting-notes\"," +
            "    \"iconURL\": \"/confluence/s/en_GB/7702/NOCACHE/9.0.4/_/download/resources/com.atlassian.confluence.plugins.confluence-create-content-plugin:resources/images/preview-default-template.png\"," +
            "    \"itemModuleCompleteKey\": \"com.atlassian.confluence.plugins.confluence-business-blueprints:meeting-notes-item\"," +
            "    \"blueprintModuleCompleteKey\": \"com.atlassian.confluence.plugins.confluence-business-blueprints:meeting-notes-blueprint\"," +
            "    \"contentBlueprintId\": \"9d6a2700-3592-41ce-a939-fb29a1adc5a8\"," +
            "    \"howToUseTemplate\": \"Confluence.Blueprints.Meeting.Notes.howTo\"," +
            "    \"skipHowToUse\": false," +
            "    \"isNew\": false," +
            "    \"isPromoted\": false," +
            "    \"new\": false," +
            "    \"promoted\": false," +
            "    \"spaceKey\": \"%s\"," +
            "    \"documentOwner\": \"<li><p><ac:link><ri:user ri:username=\\\"admin\\\" /></ac:link></p></li><li><p><ac:placeholder ac:type=\\\"mention\\\">@mention a person to add them as an attendee and they will be notified.</ac:placeholder></p></li>\"," +
            "    \"currentDate\": \"Sep 05, 2018\"," +
            "    \"currentDateLozenge\": \"<time datetime=\\\"2018-09-05\\\"></time>\"," +
            "    \"ContentPageTitle\": \"2018-09-05 Meeting notes\"" +
            "  }" +
            "}";

    /**
     * Assigned afresh in setUp before each test, from the admin session.
     */
    private FunctestRpc functestRpc;

    @Before
    public void setUp() {
        functestRpc = rpcClient.getAdminSession().getFunctestComponent();
        // Fires the scheduler job named "PropertyEntryGardeningJob" in group "DEFAULT" before
        // every test.
        restClient.getAdminSession().scheduler().triggerJob(new QuartzJob() {
            @Override
            public String getName() {
                return "PropertyEntryGardeningJob";
            }

            @Override
            public String getGroup() {
                return "DEFAULT";
            }
        });
    }

    @After
    public void tearDown() {
        // Removes any batch size left by testBatchedCleanup, so later tests run with the job's
        // default.
        rpcClient.getAdminSession().getFunctestComponent().clearSystemProperty(JOB_BATCH_SIZE_KEY);
    }

    @BeforeClass
    public static void setUpClass() {
        // While jobs are paused, no scheduled run can clean a seeded record between a test's setup
        // and its assertions.
        restClient.getAdminSession().scheduler().pauseAllJobs();
    }

    @AfterClass
    public static void tearDownClass() {
        // Restores normal scheduling for whatever runs after this class.
        restClient.getAdminSession().scheduler().resumeAllJobs();
    }

    @Test
    @ResetFixtures("page1")
    public void testViewPermissionsUsersCleanedUp() {

        // Usernames joined with commas, e.g. "alice,bob"; this is the form the job is expected to
        // replace.
        String dirtyViewPermissionsUsersString = String.join(",", user1.get().getUsername(), user2.get().getUsername());
        // The same two users in the same order, as user keys; this is the form the job should
        // write back.
        String cleanViewPermissionsUsersString = String.join(",", user1.get().optionalUserKey().get().getStringValue(),
                user2.get().optionalUserKey().get().getStringValue());

        String jsonEntity = String.format(sampleJsonEntity, space.get().getKey(), dirtyViewPermissionsUsersString, space.get().getKey());
        functestRpc.setOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);

        // Precondition: a freshly reset page1 carries no marker, so the marker seen later can only
        // come from this run.
        assertRecordNotMarkedAsClean(page1.get().getId());
        triggerJob();

        String propertySanitised = functestRpc.getOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST);
        Matcher matcher = viewPermissionsPattern.matcher(propertySanitised);
        // find must succeed before group(1) can be read; group(1) throws if nothing matched.
        assertThat(matcher.find(), Matchers.is(true));
        assertThat(matcher.group(1), is(cleanViewPermissionsUsersString));

        assertRecordMarkedAsClean(page1.get().getId());
    }

    /**
     * A page already marked with LATEST_CLEANED_VERSION is skipped, so its usernames survive the
     * run unchanged.
     */
    @Test
    @ResetFixtures("page1")
    public void testEntitiesMarkedAsDoneAreNotCleanedAgain() {

        String dirtyViewPermissionsUsersString = String.join(",", user1.get().getUsername(), user2.get().getUsername());

        String jsonEntity = String.format(sampleJsonEntity, space.get().getKey(), dirtyViewPermissionsUsersString, space.get().getKey());
        functestRpc.setOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);
        // Marking the page as done before the run is what makes the job leave the request alone.
        functestRpc.setOSContentStringProperty(page1.get().getId().asLong(), CLEANED_RECORD_KEY, LATEST_CLEANED_VERSION);

        triggerJob();

        String propertySanitised = functestRpc.getOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST);
        Matcher matcher = viewPermissionsPattern.matcher(propertySanitised);
        assertThat(matcher.find(), Matchers.is(true));
        assertThat(matcher.group(1), is(dirtyViewPermissionsUsersString));
    }

    /**
     * A marker from an older cleanup version ("1" rather than "3") does not protect the page: the
     * job reprocesses it and rewrites the marker to "3".
     */
    @Test
    public void testEntitiesMarkedAsCleanAreReprocessedOnCleanupUpgrade() {

        String dirtyViewPermissionsUsersString = String.join(",", user1.get().getUsername(), user2.get().getUsername());
        String cleanViewPermissionsUsersString = String.join(",", user1.get().optionalUserKey().get().getStringValue(),
                user2.get().optionalUserKey().get().getStringValue());

        String jsonEntity = String.format(sampleJsonEntity, space.get().getKey(), dirtyViewPermissionsUsersString, space.get().getKey());
        functestRpc.setOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);
        functestRpc.setOSContentStringProperty(page1.get().getId().asLong(), CLEANED_RECORD_KEY, "1");

        triggerJob();

        assertRecordMarkedAsClean(page1.get().getId());

        String propertySanitised = functestRpc.getOSContentTextProperty(page1.get().getId().asLong(), DRAFT_CREATE_REQUEST);
        Matcher matcher = viewPermissionsPattern.matcher(propertySanitised);
        assertThat(matcher.find(), Matchers.is(true));
        assertThat(matcher.group(1), is(cleanViewPermissionsUsersString));
    }

    /**
     * Publishing a processed draft must drop its marker. The draft is created here rather than
     * taken from a fixture, and the finally block deletes it.
     */
    @Test
    public void testEntityCleanupRecordIsRemovedOnDraftPublish() {

        Content draft = null;

        try {
            draft = Content.builder().type(PAGE).title("CreateBlueprintDraftPageEntityCleanupJob Test Draft")
                    .space(space.get()).body("Blah", ContentRepresentation.RAW).status(ContentStatus.DRAFT).build();

            draft = restClient.getAdminSession().contentService().create(draft);

            String dirtyViewPermissionsUsersString = String.join(",", user1.get().getUsername(), user2.get().getUsername());
            String jsonEntity = String.format(sampleJsonEntity, space.get().getKey(), dirtyViewPermissionsUsersString, space.get().getKey());
            functestRpc.setOSContentTextProperty(draft.getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);

            triggerJob();
            assertRecordMarkedAsClean(draft.getId());

            // Update that turns the draft into a current page: a new title, status CURRENT and
            // version number 1.
            Content page = Content.builder()
                    .id(draft.getId())
                    .type(PAGE)
                    .title("CreateBlueprintDraftPageEntityCleanupJob Test Published Draft")
                    .status(ContentStatus.CURRENT)
                    .version(Version.builder().number(1).build())
                    .build();
            draft = restClient.getAdminSession().contentService().update(page);
            // After publishing, the marker read through the same content id must be null or empty.
            assertRecordNotMarkedAsClean(draft.getId());

        } finally {
            // draft stays null if create threw, and then there is nothing to delete.
            if (draft != null) {
                // fetchOrNull gives null when no content exists for the id, so delete is called
                // only for content that is still there.
                Content persistedDraft = restClient.getAdminSession().contentService().find().withId(draft.getId()).fetchOrNull();
                if (persistedDraft != null) {
                    restClient.getAdminSession().contentService().delete(draft);
                }
            }
        }

    }

    @Test
    public void testBatchedCleanup() {
        // A first run handles any unmarked requests left from earlier tests, so the counts below
        // cover only the three pages seeded next.
        triggerJob();//cleanup any previous content and cleanup flags
        setBatchSize(2);

        // The users slot is filled with an empty string; batching only counts markers, so the
        // value does not matter here.
        String jsonEntity = String.format(sampleJsonEntity, space.get().getKey(), "", space.get().getKey());
        functestRpc.setOSContentTextProperty(page2.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);
        functestRpc.setOSContentTextProperty(page3.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);
        functestRpc.setOSContentTextProperty(page4.get().getId().asLong(), DRAFT_CREATE_REQUEST, jsonEntity);

        // With batch size 2 and three unmarked requests, one run should mark exactly two pages.
        triggerJob();

        String page2CleanMarker = functestRpc.getOSContentStringProperty(page2.get().getId().asLong(), CLEANED_RECORD_KEY);
        String page3CleanMarker = functestRpc.getOSContentStringProperty(page3.get().getId().asLong(), CLEANED_RECORD_KEY);
        String page4CleanMarker = functestRpc.getOSContentStringProperty(page4.get().getId().asLong(), CLEANED_RECORD_KEY);
        //Check that only "batchSize" clean markers were set
        assertThat(Stream.of(page2CleanMarker, page3CleanMarker, page4CleanMarker).filter(StringUtils::isNotBlank).count(), Matchers.is(2L));

        // The second run picks up the one page left over, after which all three must carry "3".
        triggerJob();//make sure that all are cleaned
        assertRecordMarkedAsClean(page2.get().getId());
        assertRecordMarkedAsClean(page3.get().getId());
        assertRecordMarkedAsClean(page4.get().getId());
    }

    private void assertRecordNotMarkedAsClean(ContentId contentID) {
        String cleanedRecordMarker = functestRpc.getOSContentStringProperty(contentID.asLong(), CLEANED_RECORD_KEY);
        // Passes when the property is absent (null) or empty.
        assertThat(cleanedRecordMarker, Matchers.isEmptyOrNullString());
    }

    private void assertRecordMarkedAsClean(ContentId contentID) {
        String cleanedRecordMarker = functestRpc.getOSContentStringProperty(contentID.asLong(), CLEANED_RECORD_KEY);
        // Requires exactly the current version, so a stale marker such as "1" fails.
        assertThat(cleanedRecordMarker, is(LATEST_CLEANED_VERSION));
    }

    private void triggerJob() {
        // Caches are flushed before and after the run, so property reads around the job are not
        // served from cached entries.
        restClient.getAdminSession().cache().flushAllCaches();
        restClient.getAdminSession().scheduler().triggerJob(new PluginQuartzJob(THIS_PLUGIN, "createBlueprintPageEntityCleanupJob"));
        restClient.getAdminSession().cache().flushAllCaches();
    }

    private void setBatchSize(int batchSize) {
        // Stored as a string, e.g. 2 becomes "2".
        rpcClient.getAdminSession().getFunctestComponent().setSystemProperty(JOB_BATCH_SIZE_KEY, batchSize + "");
    }
}
