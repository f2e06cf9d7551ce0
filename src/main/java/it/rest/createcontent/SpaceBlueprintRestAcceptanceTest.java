/*
 * Acceptance tests for the space-blueprint REST endpoints, run against a live instance. Each test
 * looks up the plugin-provided hello space blueprint by module key, then creates spaces, a
 * personal space or copies of that blueprint, and checks the result over REST or through the rpc
 * client. setUp logs in as admin, installs the hello blueprint plugin if it is missing, builds the
 * four REST helpers from baseUrl and deletes all space blueprints, content blueprints and content
 * templates before each test. The two limited-mode tests switch a pair of site feature flags and
 * restore them in a finally block. Tests that copy a blueprint share assertThatSpaceBPNotEquals to
 * prove the copy got its own ids.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.PageTemplateForm;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintSpaceEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateDialogWebItemEntity;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.plugin.ModuleCompleteKey;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.UniformInterfaceException;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentTemplatesRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.PageTemplatesHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.SpaceBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.HelloBlueprintTester;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.Ignore;
import org.junit.Test;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

public class SpaceBlueprintRestAcceptanceTest extends AbstractRestTest {
    private static final String HELLO_BLUEPRINT_PLUGIN_KEY = "com.atlassian.confluence.plugins.hello-blueprint";
    /**
     * A module complete key is the plugin key, a colon and the module name, so this is the key the
     * space blueprint is looked up by in most tests.
     */
    private static final String HELLO_SPACE_BLUEPRINT_KEY = HELLO_BLUEPRINT_PLUGIN_KEY + ":my-space-blueprint";
    /**
     * Child A and child B keys are checked in this order against the children of the copied home
     * page template.
     */
    private static final String HELLO_BLUEPRINT_CHILD_A_KEY  = "com.atlassian.confluence.plugins.hello-blueprint:hierarchy-child-a-content-template";
    private static final String HELLO_BLUEPRINT_CHILD_B_KEY  = "com.atlassian.confluence.plugins.hello-blueprint:hierarchy-child-b-content-template";

    /**
     * All four helpers are rebuilt in setUp for each test, from the inherited baseUrl, and take
     * the acting user on every call.
     */
    private SpaceBlueprintsRestHelper spaceBpRest;
    private ContentBlueprintsRestHelper contentBpRest;
    private ContentTemplatesRestHelper contentTemplateRest;
    private PageTemplatesHelper pageTemplatesRest;

    @Override
    public void setUp() throws Exception {
        // The base setup runs before anything here touches the inherited rpc client or baseUrl.
        super.setUp();
        // Admin is logged in before the plugin install, which goes through the same rpc client.
        rpc.logIn(User.ADMIN);
        rpc.getPluginHelper().installPluginIfNotInstalled(HelloBlueprintTester.getHelloBlueprintPlugin());
        spaceBpRest = new SpaceBlueprintsRestHelper(baseUrl);
        contentBpRest = new ContentBlueprintsRestHelper(baseUrl);
        contentTemplateRest = new ContentTemplatesRestHelper(baseUrl);
        pageTemplatesRest = new PageTemplatesHelper(baseUrl);
        // Space blueprints, content blueprints and content templates are wiped in this order, so
        // no test sees objects a previous test saved.
        spaceBpRest.deleteAllSpaceBlueprints(User.ADMIN);
        contentBpRest.deleteAllContentBlueprints(User.ADMIN);
        contentTemplateRest.deleteAll(User.ADMIN);
    }

    @Test
    public void testPluginBackedSpaceBlueprint() {
        // Only the presence of an id and a home page id is checked here, not their values.
        SpaceBlueprint se = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);
        assertNotNull(se.getId());
        assertNotNull(se.getHomePageId());
    }

    @Test
    public void testSpaceIsCreated() {
        SpaceBlueprint blueprint = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);

        String spaceKey = "FOO";
        String spaceName = "Fooprint Space";
        // An empty context is passed; the child-B test shows that keys placed here change how the
        // space is built.
        final Map<String, Object> context = Maps.newHashMap();
        // The third argument is the space description, left empty here.
        final BlueprintSpaceEntity space = spaceBpRest.createSpace(spaceKey, spaceName, "", blueprint.getId(), context, User.ADMIN);
        assertNotNull(space);
        assertEquals(spaceKey, space.getKey());
        assertEquals(spaceName, space.getName());

        rpc.logIn(User.ADMIN);
        // The space is read back through the rpc client rather than the REST helper, so the check
        // does not depend on the endpoint under test.
        final Space createdSpace = rpc.getSpace(spaceKey);
        Page homePage = createdSpace.getHomePage();

        // The home page from the space is only used for its id; it is fetched again by that id so
        // its content can be checked.
        homePage = rpc.getExistingPage(homePage.getId());
        assertNotNull(homePage);
        // The expected text has its quotes escaped as &quot;, matching how the body is stored.
        assertThat(homePage.getContent(), containsString("This is the &quot;master&quot; Blueprint's page."));

        final List<Page> children = rpc.getChildren(homePage.getId());
        // Exactly two children are required, and the two asserts below rely on their order.
        assertThat(children.size(), is(2));

        final String parentTitle = homePage.getTitle();
        // Child titles are built from the parent title: a home page titled T gives children "T -
        // Child A" and "T - Child B".
        assertThat(children.get(0).getTitle(), is(parentTitle + " - Child A"));
        assertThat(children.get(1).getTitle(), is(parentTitle + " - Child B"));
    }

    @Test
    public void testPersonalSpaceCreatedInLimitedMode() {
        // The try/finally makes sure the feature flags switched below are put back even when an
        // assertion fails.
        try
        {
            rpc.logIn(User.ADMIN);

            // Turn synchrony off so the test runs in limited mode.
            rpc.darkFeatures.disableSiteFeature("site-wide.synchrony");
            // Limited mode needs both steps: the feature itself is disabled and its separate
            // ".disable" flag is enabled.
            rpc.darkFeatures.enableSiteFeature("site-wide.synchrony.disable");

            // A personal space key is "~" followed by the user name, so a user named bob would get
            // "~bob".
            String spaceKey = "~" + User.ADMIN.getName();
            // Only the user is passed; the key the server returns must equal the one derived
            // above.
            final BlueprintSpaceEntity personalSpace = spaceBpRest.createPersonalSpace(User.ADMIN);
            assertNotNull(personalSpace);
            assertThat(personalSpace.getKey(), is(spaceKey));
            // The rpc client is logged in as admin again before the space is read back.
            rpc.logIn(User.ADMIN);
            final Space createdSpace = rpc.getSpace(spaceKey);
            Page homePage = createdSpace.getHomePage();

            homePage = rpc.getExistingPage(homePage.getId());
            assertNotNull(homePage);

        }
        finally
        {
            // The flags are reversed in the opposite order from the setup, restoring the default
            // for later tests.
            rpc.darkFeatures.disableSiteFeature("site-wide.synchrony.disable");
            rpc.darkFeatures.enableSiteFeature("site-wide.synchrony");
        }
    }

    @Test
    public void testSpaceIsCreatedLimitedMode() {
        try
        {
            rpc.logIn(User.ADMIN);

            // Turn synchrony off so the test runs in limited mode.
            rpc.darkFeatures.disableSiteFeature("site-wide.synchrony");
            rpc.darkFeatures.enableSiteFeature("site-wide.synchrony.disable");

            // From here the steps and checks match testSpaceIsCreated, but they run with the
            // limited-mode flags on.
            final SpaceBlueprint blueprint = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);

            final String spaceKey = "FOO";
            final String spaceName = "Fooprint Space";
            final Map<String, Object> context = Maps.newHashMap();
            final BlueprintSpaceEntity space = spaceBpRest.createSpace(spaceKey, spaceName, "", blueprint.getId(), context, User.ADMIN);
            assertNotNull(space);
            assertEquals(spaceKey, space.getKey());
            assertEquals(spaceName, space.getName());

            rpc.logIn(User.ADMIN);
            final Space createdSpace = rpc.getSpace(spaceKey);
            Page homePage = createdSpace.getHomePage();

            homePage = rpc.getExistingPage(homePage.getId());
            assertNotNull(homePage);
            assertThat(homePage.getContent(), containsString("This is the &quot;master&quot; Blueprint's page."));

            final List<Page> children = rpc.getChildren(homePage.getId());
            assertThat(children.size(), is(2));

            final String parentTitle = homePage.getTitle();
            assertThat(children.get(0).getTitle(), is(parentTitle + " - Child A"));
            assertThat(children.get(1).getTitle(), is(parentTitle + " - Child B"));
        }
        finally
        {
            // Same restore as in the personal-space test, run whether or not the checks above
            // passed.
            rpc.darkFeatures.disableSiteFeature("site-wide.synchrony.disable");
            rpc.darkFeatures.enableSiteFeature("site-wide.synchrony");
        }
    }

    @Test
    @Ignore("TODO: CONFSRVDEV-28878")
    public void testSpaceHomePageCanBeEdited() {
        final SpaceBlueprint sourceBp = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);
        final UUID originalHomePageBlueprintId = sourceBp.getHomePageId();

        // An unsaved copy of the plugin blueprint: the id is null and the boolean is fixed at
        // false, while key, name key, promoted blueprints, wizard and category are copied from the
        // source.
        final SpaceBlueprint newSpaceBp = new SpaceBlueprint(null, sourceBp.getModuleCompleteKey(), sourceBp.getI18nNameKey(), false, sourceBp.getPromotedBps(), sourceBp.getDialogWizard(), sourceBp.getCategory());
        // The copy is paired with the source blueprint's home page id.
        final SpaceBlueprintEntity e = new SpaceBlueprintEntity(newSpaceBp, originalHomePageBlueprintId);

        final SpaceBlueprint savedSpaceBp = spaceBpRest.createSpaceBlueprint(e, User.ADMIN);
        // The saved copy must not share its id or its home page id with the source.
        assertThatSpaceBPNotEquals(sourceBp, savedSpaceBp);

        final ContentTemplateRef homePageBlueprintRef = contentTemplateRest.get(User.ADMIN, savedSpaceBp.getHomePageId());
        final String newName = "I am a new Content Blueprint now";

        // The home page template ref is turned into an editable page template form.
        final PageTemplateForm newHomePage = pageTemplatesRest.getFromContentTemplateRef(User.ADMIN, homePageBlueprintRef.getId());
        // An id of 0 would mean no stored page template was returned.
        assertThat(newHomePage.id, is(not(0L)));
        newHomePage.name = newName;
        pageTemplatesRest.update(User.ADMIN, newHomePage);
    }

    @Test
    @Ignore("We don't support creating custom Space Blueprints for now")
    public void testSpaceIsCreatedWithoutChildB() {
        final SpaceBlueprint sourceBp = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);

        // Same unsaved copy as in testSpaceHomePageCanBeEdited, paired with the source home page
        // id.
        final SpaceBlueprint newSpaceBp = new SpaceBlueprint(null, sourceBp.getModuleCompleteKey(), sourceBp.getI18nNameKey(), false, sourceBp.getPromotedBps(), sourceBp.getDialogWizard(), sourceBp.getCategory());
        final SpaceBlueprintEntity e = new SpaceBlueprintEntity(newSpaceBp, sourceBp.getHomePageId());

        final SpaceBlueprint newBp = spaceBpRest.createSpaceBlueprint(e, User.ADMIN);
        assertThatSpaceBPNotEquals(sourceBp, newBp);

        final ContentTemplateRef homePageBlueprintRef = contentTemplateRest.get(User.ADMIN, newBp.getHomePageId());
        final List<ContentTemplateRef> childBlueprints = homePageBlueprintRef.getChildren();
        // Before editing, the copied home page template has both children, A first and B second.
        assertThat(childBlueprints.size(), is(2));
        assertThat(childBlueprints.get(0).getModuleCompleteKey(), is(HELLO_BLUEPRINT_CHILD_A_KEY));
        assertThat(childBlueprints.get(1).getModuleCompleteKey(), is(HELLO_BLUEPRINT_CHILD_B_KEY));

        final PageTemplateForm newHomePage = pageTemplatesRest.getFromContentTemplateRef(User.ADMIN, homePageBlueprintRef.getId());
        final String newName = "I am a new Content Blueprint now";
        newHomePage.name = newName;
        pageTemplatesRest.update(User.ADMIN, newHomePage);

        // The ref is pointed at the renamed page template and its module key is cleared before it
        // is saved.
        homePageBlueprintRef.setTemplateId(newHomePage.id);
        homePageBlueprintRef.setModuleCompleteKey(null);
        contentTemplateRest.update(User.ADMIN, homePageBlueprintRef);
        // The first entry, child A, is removed from the local list and then deleted on the server
        // by its id.
        final ContentTemplateRef removedChild = childBlueprints.remove(0);
        final boolean childDeleted = contentTemplateRest.delete(User.ADMIN, removedChild.getId());
        assertTrue(childDeleted);

        final String spaceKey = "FOO";
        final String spaceName = "Fooprint Space";
        final Map<String, Object> context = Maps.newHashMap();
        // With this context flag set, the home page is expected to take the renamed template's
        // name as its title.
        context.put("UsePageTemplateNameForTitle", Boolean.TRUE);
        final BlueprintSpaceEntity space = spaceBpRest.createSpace(spaceKey, spaceName, "", newBp.getId(), context, User.ADMIN);
        assertNotNull(space);
        assertEquals(spaceKey, space.getKey());
        assertEquals(spaceName, space.getName());

        rpc.logIn(User.ADMIN);
        final Space createdSpace = rpc.getSpace(spaceKey);
        Page homePage = createdSpace.getHomePage();
        // The id must not be 0 before the page is fetched by it.
        assertThat("The space should have a home page", homePage.getId(), is(not(0L)));

        homePage = rpc.getExistingPage(homePage.getId());
        assertNotNull(homePage);
        assertThat(homePage.getTitle(), is(newName));
        assertThat(homePage.getContent(), containsString("This is the &quot;master&quot; Blueprint's page."));

        final List<Page> children = rpc.getChildren(homePage.getId());
        // Only one child page should remain, and its title is checked to end in " - Child B".
        assertThat(children.size(), is(1));

        final String parentTitle = homePage.getTitle();
        assertThat(children.get(0).getTitle(), is(parentTitle + " - Child B"));
    }

    @Test
    @Ignore("TODO: CONFSRVDEV-28878")
    public void testCanEditPluginSpaceBlueprintAsNewBlueprint() throws JSONException {
        final Collection<SpaceBlueprint> blueprints = spaceBpRest.getSpaceBlueprints(User.ADMIN);
        assertFalse(blueprints.isEmpty());
        // The lookup compares each name key with this text and returns null if none matches.
        SpaceBlueprint spaceBlueprint = findBlueprintWithName(blueprints, "Hello Space Blueprint");
        assertThat(spaceBlueprint.getModuleCompleteKey(), is(HELLO_SPACE_BLUEPRINT_KEY));
        assertNotNull(spaceBlueprint.getId());

        String newName = "I'm a new Space Blueprint now";
        // The new name is passed as the i18n name key, which is what the assert below reads back.
        final SpaceBlueprint newSpaceBp = new SpaceBlueprint(null, spaceBlueprint.getModuleCompleteKey(), newName, false, spaceBlueprint.getPromotedBps(), spaceBlueprint.getDialogWizard(), spaceBlueprint.getCategory());
        final SpaceBlueprintEntity entity = new SpaceBlueprintEntity(newSpaceBp, spaceBlueprint.getHomePageId());

        final SpaceBlueprint saved = spaceBpRest.createSpaceBlueprint(entity, User.ADMIN);
        assertThat(saved.getI18nNameKey(), is(newName));
        assertThatSpaceBPNotEquals(spaceBlueprint, saved);
    }

    /**
     * Checks that a saved copy got its own ids and its own home page template, with as many child
     * templates as the source.
     */
    private void assertThatSpaceBPNotEquals(final SpaceBlueprint sourceBp, final SpaceBlueprint newBp) throws JSONException {
        // Should share no IDs.
        assertThat(newBp.getHomePageId(), is(not(sourceBp.getHomePageId())));
        assertThat(newBp.getId(), is(not(sourceBp.getId())));

        // Both home page refs are loaded so their template ids and children can be compared.
        final ContentTemplateRef originalHomePageRef = contentTemplateRest.get(User.ADMIN, sourceBp.getHomePageId());
        final ContentTemplateRef clonedHomePageRef = contentTemplateRest.get(User.ADMIN, newBp.getHomePageId());

        // Template ref IDs should be altered on clone.
        assertThat(originalHomePageRef.getTemplateId(), is(not(clonedHomePageRef.getTemplateId())));
        // Only the number of child templates must match, not their ids.
        assertThat(clonedHomePageRef.getChildren(), hasSize(originalHomePageRef.getChildren().size()));
    }

    /**
     * The test passes only if the anonymous create call throws UniformInterfaceException.
     */
    @Test(expected = UniformInterfaceException.class)
    public void testAnonymousCannotCreateSpace() {
        // With anonymous use granted, creating a space as the anonymous user must still fail.
        rpc.grantAnonymousUsePermission();

        // The blueprint is looked up as admin, so the only anonymous call is the create below.
        final SpaceBlueprint blueprint = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);

        spaceBpRest.createSpace("ANONY", "My Anonymous Space", "This shouldn't exist", blueprint.getId(), Maps.newHashMap(), User.ANONYMOUS);
    }

    @Test
    @Ignore("We don't support creating Space Blueprints without a backing plugin for now")
    public void testCanEditUserSpaceBlueprint() {
        String oldName = "User Space Blueprint";
        // A blueprint with no backing plugin: module key, promoted blueprints, wizard and category
        // are all null.
        final SpaceBlueprint setupBlueprint = new SpaceBlueprint(null, null, oldName, false, null, null, null);
        final SpaceBlueprintEntity entity = new SpaceBlueprintEntity(setupBlueprint, null);

        final UUID blueprintId = spaceBpRest.createSpaceBlueprint(entity, User.ADMIN).getId();
        final SpaceBlueprint blueprint = spaceBpRest.getSpaceBlueprint(blueprintId, User.ADMIN);
        assertThat(blueprint.getI18nNameKey(), is(oldName));
        assertNotNull(blueprint.getId());
        // A null module key confirms the saved blueprint has no backing plugin.
        assertNull(blueprint.getModuleCompleteKey());

        String newName = "I'm a new Space Blueprint now";
        blueprint.setI18nNameKey(newName);
        // Saving an existing blueprint must keep its id while taking the new name.
        SpaceBlueprint saved = spaceBpRest.saveSpaceBlueprint(blueprint, User.ADMIN);
        assertThat(saved.getI18nNameKey(), is(newName));
        assertThat(saved.getId(), is(blueprint.getId()));
    }

    @Test
    public void testGetWebItems() {
        final List<CreateDialogWebItemEntity> webItems = spaceBpRest.getWebItems(User.ADMIN);
        // The list must contain at least one web item.
        assertThat(webItems.size(), is(not(0)));

        // The item key is the plugin key plus ":hello-space-blueprint-item"; the lookup returns
        // null if no item has that key.
        CreateDialogWebItemEntity helloBpItem = findWebItemWithKey(webItems, HELLO_BLUEPRINT_PLUGIN_KEY + ":hello-space-blueprint-item");
        assertThat(helloBpItem.getBlueprintModuleCompleteKey(), is(HELLO_SPACE_BLUEPRINT_KEY));
        assertNotNull(helloBpItem.getContentBlueprintId());
        assertFalse(StringUtils.isBlank(helloBpItem.getName()));
        assertFalse(StringUtils.isBlank(helloBpItem.getDescription()));
    }

    private CreateDialogWebItemEntity findWebItemWithKey(List<CreateDialogWebItemEntity> webItems, String itemKey) {
        // Linear scan that returns the first item whose item module key equals the given key.
        for (CreateDialogWebItemEntity webItem : webItems) {
            if (webItem.getItemModuleCompleteKey().equals(itemKey)) {
                return webItem;
            }
        }
        // Null means no web item carried the key.
        return null;
    }

    @Test
    public void testGetPromotedBps() {
        final SpaceBlueprint blueprint = spaceBpRest.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);

        // Promoted blueprints come from the plugin-backed space blueprint.
        final List<ModuleCompleteKey> promotedBps = blueprint.getPromotedBps();

        assertNotNull(promotedBps);
        // Exactly two are expected, and only the first is checked for a non-empty complete key.
        assertThat(promotedBps, hasSize(2));
        assertThat(promotedBps.get(0).getCompleteKey(), not(isEmptyOrNullString()));
    }

    private SpaceBlueprint findBlueprintWithName(final Collection<SpaceBlueprint> blueprints, final String name) {
        // Linear scan returning the first blueprint whose i18n name key equals the given name.
        for (SpaceBlueprint blueprint : blueprints) {
            if (blueprint.getI18nNameKey().equals(name))
                return blueprint;
        }
        // Null means no blueprint carried that name key.
        return null;
    }
}
