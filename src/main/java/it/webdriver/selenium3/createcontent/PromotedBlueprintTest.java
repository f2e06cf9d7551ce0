/*
 * Drives the promote and demote controls on the space and global template screens, then checks the
 * create dialog's 'show more' link, which these tests expect only while the space has promoted
 * blueprints or templates. Fixtures provide a user who may create spaces, a site admin, and a
 * space that the admin administers. The class setup installs the blueprint plugin once. Before
 * each test, the space under SPACE_KEY is deleted, browser local storage is cleared and
 * refreshAoTables is called. A typical test creates a space, opens its templates page as admin,
 * toggles promotion, reloads the page and asserts both the flag and the link.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.InitCreateDialogPage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.SpaceTemplatesPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintGlobalTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission.CONFLUENCE_ADMIN;
import static com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission.CREATE_SPACE;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint.HELLO_BLUEPRINT;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static it.com.tormevex.confluence.plugins.createcontent.TestUtils.getTestResource;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * Functional test based on Hello Blueprint plugin. It tests promoting and demoting Blueprints and their templates from space and
 * global configuration screens. This test suite requires a version of Hello Blueprint that exposes a module HELLO_SPACE_BLUEPRINT_KEY.
 */
@RunWith(ConfluenceStatelessTestRunner.class)
public class PromotedBlueprintTest extends AbstractCreateContentTest {
    /**
     * Key that createSpaceFromSpaceDialog picks in the create-space dialog, as opposed to the
     * module key below, which is looked up as a SpaceBlueprint.
     */
    private static final String HELLO_SPACE_BLUEPRINT_ITEM_KEY = "com.atlassian.confluence.plugins.hello-blueprint:hello-space-blueprint-item";
    private static final String HELLO_SPACE_BLUEPRINT_KEY = "com.atlassian.confluence.plugins.hello-blueprint:my-space-blueprint";
    /**
     * Several tests create a space under this one key, which is why setUp deletes it before each
     * test.
     */
    private static final String SPACE_KEY = "OS";
    private static final String SPACE_NAME = "Outer Space";
    private static final String USER_TEMPLATE_TITLE = "User Template";

    /**
     * Passed as the map argument of createSpace, so no extra values go with the new space.
     */
    private Map<String, Object> emptyMap = Maps.newHashMap();

    /**
     * Has only the create-space permission; its 'show more' uses are the ones counted in
     * showMoreRemovedAfterThreeUses.
     */
    @Fixture
    private static UserFixture user = userFixture()
            .globalPermission(CREATE_SPACE)
            .build();

    /**
     * Blueprint lookups, space creation and the templates pages all run as this admin.
     */
    @Fixture
    private static UserFixture admin = userFixture()
            .globalPermission(CONFLUENCE_ADMIN)
            .build();

    /**
     * Gives the admin space-admin rights, so the user-template tests can open this space's
     * templates page.
     */
    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(admin, ADMIN_PERMISSIONS)
            .build();

    @BeforeClass
    public static void initialise() {
        // Runs once before any test, so the blueprint keys used below resolve.
        installHelloPlugin();
    }

    @Before
    public void setUp() throws Exception {
        // Each test that builds a space starts with no space under SPACE_KEY, even if an earlier
        // test left one behind.
        deleteSpaceIfExists(SPACE_KEY);
        // Clears dialog state kept in the browser by earlier tests; the 'localStorage &&' guard
        // skips the call where the object is absent.
        javascriptExecutor.executeScript("localStorage && localStorage.clear();");
        refreshAoTables();
    }

    @Test
    public void promotedItemsShownForHelloSpaceBlueprint() throws Exception {
        // Creates the space through the dialog as the plain user, choosing the space blueprint
        // item.
        createSpaceFromSpaceDialog(user.get(), SPACE_NAME, SPACE_KEY, HELLO_SPACE_BLUEPRINT_ITEM_KEY);
        waitUntilTrue("Show more link not present for a blueprint with promoted items", openCreateDialogOnCurrentPage().isShowMoreLinkVisible());
    }

    // The user's uses of "show more" in the space are kept for the user, so the user is made anew
    // after this test for the tests that expect the link.
    @Test
    @ResetFixtures(when = ResetFixtures.When.AFTER, value = "user")
    public void showMoreRemovedAfterThreeUses() throws Exception {
        // The space has promoted items, so the link starts out visible.
        createSpaceFromSpaceDialog(user.get(), SPACE_NAME, SPACE_KEY, HELLO_SPACE_BLUEPRINT_ITEM_KEY);

        // Each call opens the dialog, clicks 'show more' and cancels, so three calls give three
        // uses.
        verifyShowMore();
        verifyShowMore();
        verifyShowMore();

        // After three uses, the 'show more' link should be hidden.
        waitUntilFalse("Show more link present after being used three times for this space", openCreateDialogOnCurrentPage().isShowMoreLinkVisible());
    }

    @Test
    public void promoteAndDemoteBlueprintFromAdminScreen() throws Exception {
        // The lookup runs as admin and yields the id that createSpace needs.
        SpaceBlueprint helloSpaceBlueprint = getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, admin.get());
        createSpace(SPACE_KEY, SPACE_NAME, "", helloSpaceBlueprint.getId(), emptyMap, admin.get());
        // Reads the space back; fetchOrNull gives null if creation failed, which the assertion
        // catches.
        Space helloSpace = restClient.getAdminSession().spaceService().find().withKeys(SPACE_KEY).fetchOrNull();
        assertThat(helloSpace, notNullValue());

        // Logging in straight to this space's templates page skips the navigation steps.
        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, helloSpace);

        // This space blueprint promotes the howdy blueprint (see
        // promotedBlueprintsDeletedForSpaceWhenSpaceIsDeleted), so both are demoted before the
        // link is expected to disappear.
        spaceTemplatesPage.demote(HELLO_BLUEPRINT);
        spaceTemplatesPage.demote(ItContentBlueprint.HOWDY_BLUEPRINT);
        // Reloads the page so that isPromoted reads the stored state.
        product.visit(BlueprintSpaceTemplatesPage.class, helloSpace);
        assertFalse(spaceTemplatesPage.isPromoted(HELLO_BLUEPRINT));
        assertFalse(spaceTemplatesPage.isPromoted(ItContentBlueprint.HOWDY_BLUEPRINT));

        // With nothing promoted, the tests expect the dialog to have no 'show more' link.
        BlueprintDialog dialog = openCreateDialogOnCurrentPage();
        Poller.waitUntilFalse(dialog.isShowMoreLinkVisible());
        // Closes the dialog so that the next click reaches the templates page.
        dialog.clickCancel();

        // Promoting a single blueprint is enough for the link to come back.
        spaceTemplatesPage.promote(HELLO_BLUEPRINT);
        product.visit(BlueprintSpaceTemplatesPage.class, helloSpace);
        assertTrue(spaceTemplatesPage.isPromoted(HELLO_BLUEPRINT));

        Poller.waitUntilTrue(openCreateDialogOnCurrentPage().isShowMoreLinkVisible());
    }

    @Test
    public void blueprintRemainsPromotedAfterTemplateEdit() throws Exception {
        // The blank space blueprint is used here, so the promotion below is made only by this
        // test.
        SpaceBlueprint blankSpaceBlueprint = getSpaceBlueprintByModuleCompleteKey("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-blueprint", admin.get());
        createSpace(SPACE_KEY, SPACE_NAME, "", blankSpaceBlueprint.getId(), emptyMap, admin.get());
        Space helloSpace = restClient.getAdminSession().spaceService().find().withKeys(SPACE_KEY).fetchOrNull();
        assertThat(helloSpace, notNullValue());

        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, helloSpace);
        templatesPage.promote(ItContentBlueprint.HOWDY_BLUEPRINT);
        // Saving a template edit returns a fresh page object, and the check is that promotion
        // survives the edit.
        SpaceTemplatesPage spaceTemplatesPage = templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");
        assertTrue(spaceTemplatesPage.isPromoted(ItContentBlueprint.HOWDY_BLUEPRINT));

        BlueprintDialog blueprintDialog = openCreateDialogOnCurrentPage();

        waitUntilTrue(blueprintDialog.isShowMoreLinkVisible());
        // Closes the dialog before going back to the page's demote control.
        blueprintDialog.cancel();

        spaceTemplatesPage.demote(ItContentBlueprint.HOWDY_BLUEPRINT);
        // Reloads the page to confirm that the demotion was stored.
        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, helloSpace);

        assertFalse(spaceTemplatesPage.isPromoted(ItContentBlueprint.HOWDY_BLUEPRINT));
    }

    @Test
    public void noPromoteLinkInGlobalTemplateScreen() throws Exception{
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // Promotion is per space, so the global screen is expected to offer no control for it.
        assertFalse(globalTemplatesPage.hasPromoteOrDemoteLink(ItContentBlueprint.HOWDY_BLUEPRINT));
    }

    @Test
    public void promotedBlueprintsDeletedForSpaceWhenSpaceIsDeleted() throws Exception {
        SpaceBlueprint helloSpaceBlueprint = getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, admin.get());
        createSpace(SPACE_KEY, SPACE_NAME, "", helloSpaceBlueprint.getId(), emptyMap, admin.get());
        Space spaceOne = restClient.getAdminSession().spaceService().find().withKeys(SPACE_KEY).fetchOrNull();
        assertThat(spaceOne, notNullValue());

        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, spaceOne);
        // Creating from this space blueprint alone leaves the howdy blueprint promoted.
        assertTrue(spaceTemplatesPage.isPromoted(ItContentBlueprint.HOWDY_BLUEPRINT));

        deleteSpaceIfExists(spaceOne.getKey());
        // Flushes the index queue so the deletion settles before the same key is reused.
        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();

        SpaceBlueprint blankSpaceBlueprint = getSpaceBlueprintByModuleCompleteKey("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-blueprint", admin.get());
        // Recreates the same key from the blank blueprint; the final assertion shows that
        // promotion from the deleted space is not carried over.
        createSpace(SPACE_KEY, SPACE_NAME, "", blankSpaceBlueprint.getId(), emptyMap, admin.get());
        Space spaceTwo = restClient.getAdminSession().spaceService().find().withKeys(SPACE_KEY).fetchOrNull();
        assertThat(spaceTwo, notNullValue());

        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, spaceTwo);
        assertFalse(spaceTemplatesPage.isPromoted(ItContentBlueprint.HOWDY_BLUEPRINT));
    }

    @Test
    public void promoteAndDemoteTemplatesFromAdminScreen() throws Exception {
        // Creates a user template in the fixture space and keeps its numeric id, which the page
        // methods use to find the template.
        long templateId = rpcClient.getAdminSession().createTemplate(USER_TEMPLATE_TITLE, "Foo", space.get());
        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        // Promotion is addressed by template id, because user templates have no ItContentBlueprint
        // constant.
        spaceTemplatesPage.promoteUserTemplate(templateId);
        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());

        assertTrue(spaceTemplatesPage.isPromoted(templateId));
        BlueprintDialog dialog = openCreateDialogOnCurrentPage();
        Poller.waitUntilTrue(dialog.isShowMoreLinkVisible());
        dialog.clickCancel();

        spaceTemplatesPage.demoteUserTemplate(templateId);
        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());

        assertFalse(spaceTemplatesPage.isPromoted(templateId));
        // Demoting the only promoted template should hide the link again.
        Poller.waitUntilFalse(openCreateDialogOnCurrentPage().isShowMoreLinkVisible());
    }

    @Test
    public void noPromoteLinkInGlobalUserTemplateScreen() throws Exception {
        // A null space makes this a global template, so only the global screen lists it.
        long templateId = rpcClient.getAdminSession().createTemplate(USER_TEMPLATE_TITLE, "Foo", null);
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        assertFalse(globalTemplatesPage.hasPromoteOrDemoteLink(templateId));
    }

    @Ignore
    @Test
    public void unpromotedTemplatesShownWhenDefaultSelectionExists() throws Exception{
        // Builds a plugin from test resources whose script preselects a blueprint in the create
        // dialog.
        UploadablePluginBuilder builder = new UploadablePluginBuilder("blueprint.selector.plugin.key", "Blueprint Selector plugin")
                .addFile("atlassian-plugin.xml", getTestResource("selector-plugin/plugin-descriptor.xml"))
                .addFile("i18n.properties", getTestResource("selector-plugin/i18n.properties"))
                .addFile("template.xml", getTestResource("selector-plugin/template.xml"))
                .addFile("blueprint-selector.js", getTestResource("selector-plugin/blueprint-selector.js"));

        UploadablePlugin selectorPlugin = builder.buildUploadablePlugin();

        // Installs only when absent, so reruns do not install it twice.
        if (!rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(selectorPlugin))
        {
            rpcClient.getAdminSession().getPluginComponent().installPlugin(selectorPlugin);
        }

        createSpaceFromSpaceDialog(user.get(), SPACE_NAME, SPACE_KEY, HELLO_SPACE_BLUEPRINT_ITEM_KEY);
        // Opens the create dialog with selectBp1=1 passed as a parameter.
        DashboardPage dashboardPage = product.login(user.get(), InitCreateDialogPage.class, ImmutableMap.of("selectBp1", "1"));
        BlueprintDialog createDialog = dashboardPage.getBlueprintDialog();
        createDialog.waitForBlueprints();
        // now() reads the state once without polling, which is sound only because
        // waitForBlueprints has already returned.
        assertFalse(createDialog.isShowMoreLinkVisible().now());
        assertThat(createDialog.getSelectedTemplate(), is("blueprint.selector.plugin.key:bp-item"));
    }

    /**
     * Each call uses 'show more' once: it waits for the link, clicks it, waits for it to hide and
     * cancels.
     */
    private void verifyShowMore() {
        BlueprintDialog blueprintDialog = openCreateDialogOnCurrentPage();
        blueprintDialog.waitForBlueprints();
        waitUntilTrue(blueprintDialog.isShowMoreLinkVisible());
        blueprintDialog.clickShowMore();
        blueprintDialog.waitForShowMoreHidden();
        blueprintDialog.cancel();
    }
}
