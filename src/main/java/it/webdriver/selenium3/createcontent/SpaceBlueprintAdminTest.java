/*
 * Tests the admin controls for space blueprints, using the global and space template admin pages
 * and the create space dialog. A static admin user with Confluence admin permission and a space
 * that user administers are set up once for the whole class, and the hello plugin is installed
 * before any test runs. Tests switch blueprints off either through the global templates page or
 * through the create-dialog REST modules resource, and then check what the create space dialog
 * shows. Blueprint state is shared by every test in the class, so tests that disable a blueprint
 * switch it back on before they end.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItSpaceBlueprint;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintGlobalTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ConfluenceStatelessTestRunner.class)
public class SpaceBlueprintAdminTest extends AbstractCreateContentTest {

    /**
     * Base of the REST resource the two private helpers call: they append "space-blueprint/" and a
     * blueprint id, then send DELETE to disable the blueprint or PUT to enable it.
     */
    private static final String MODULES_REST_RESOURCE_URL = "/rest/create-dialog/1.0/modules/";
    /**
     * Key of the entry shown in the create space dialog, which differs from the blueprint module
     * key below; dialog checks use this key and REST lookups use the module key.
     */
    private static final String HELLO_SPACE_BLUEPRINT_CREATE_DIALOG_ENTRY = "com.atlassian.confluence.plugins.hello-blueprint:hello-space-blueprint-item";
    private static final String HELLO_SPACE_BLUEPRINT_MODULE_COMPLETE_KEY = "com.atlassian.confluence.plugins.hello-blueprint:my-space-blueprint";
    private static final ItSpaceBlueprint HELLO_SPACE_BLUEPRINT = new ItSpaceBlueprint(HELLO_SPACE_BLUEPRINT_MODULE_COMPLETE_KEY);

    /**
     * Static, so one admin user serves every test in the class.
     */
    @Fixture
    private static UserFixture admin = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    /**
     * Only the space template admin page test uses this space; the admin user is given space admin
     * permission on it.
     */
    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(admin, SpacePermission.ADMIN_PERMISSIONS).build();

    @BeforeClass
    public static void initialise() {
        installHelloPlugin();
    }

    @Test
    public void systemBlueprintsNotPresentInList() {
        // System blueprints from the create content plugin, which must not be listed on the global
        // templates page.
        final ItSpaceBlueprint blankSpaceBlueprint = new ItSpaceBlueprint("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-blueprint");
        final ItSpaceBlueprint personalSpaceBlueprint = new ItSpaceBlueprint("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-personal-space-blueprint");

        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        Assert.assertFalse(templatesPage.hasSpaceBlueprint(blankSpaceBlueprint));
        Assert.assertFalse(templatesPage.hasSpaceBlueprint(personalSpaceBlueprint));

    }

    @Test
    public void disableAndEnableSpaceBlueprintLink() {
        // Turns off the secure admin session prompt so the admin page loads straight after login.
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // Disabling and then re-enabling leaves the blueprint enabled for later tests; the test
        // passes if both page actions complete.
        templatesPage.disableSpaceBlueprint(HELLO_SPACE_BLUEPRINT);
        templatesPage.enableSpaceBlueprint(HELLO_SPACE_BLUEPRINT);
    }

    @Test
    public void disabledBlueprintsDoNotAppearInCreateDialog() {
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // Disabled through the admin page, then checked from the user's side in the create space
        // dialog.
        templatesPage.disableSpaceBlueprint(HELLO_SPACE_BLUEPRINT);
        CreateSpaceDialog createSpaceDialog = loginAndOpenCreateSpaceDialog(admin.get());
        Assert.assertFalse(createSpaceDialog.isSpaceBlueprintPresent(HELLO_SPACE_BLUEPRINT_CREATE_DIALOG_ENTRY));
        // Enabled again for the tests that expect the hello space blueprint.
        enableSpaceBlueprint(HELLO_SPACE_BLUEPRINT_MODULE_COMPLETE_KEY, admin.get());
    }

    @Test
    public void spaceBlueprintsNotPresentInSpaceTemplateAdminPage() {
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        // Space blueprints are only managed globally, so a space-level templates page has no
        // section for them.
        Assert.assertFalse(templatesPage.isSpaceBlueprintsSectionPresent());
    }

    @Test
    public void createSpaceDialogWorksWhenAllBlueprintsDisabled() {
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // With every space blueprint disabled, the dialog must still open and still offer the
        // blank space option.
        templatesPage.disableAllSpaceBlueprints();
        // Opened in the session logged in above, without a second login.
        CreateSpaceDialog createSpaceDialog = openCreateSpaceDialog();
        Assert.assertFalse(createSpaceDialog.isSpaceBlueprintPresent(HELLO_SPACE_BLUEPRINT_CREATE_DIALOG_ENTRY));
        // Create Blank Space Blueprint should be visible
        createSpaceDialog.clickBlankSpace();
        // Enable space blueprints again.
        templatesPage = product.visit(BlueprintGlobalTemplatesPage.class);
        // Re-enables all blueprints through the page so later tests see them again.
        templatesPage.enableAllSpaceBlueprints();
    }

    @Test
    public void createSpaceDialogLoadsWhenBlankSpaceBlueprintDisabled() {
        // Disabled through the REST helper instead of the admin page; it takes the blueprint key,
        // while the dialog check below uses the blank space item key.
        disableSpaceBlueprint("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-blueprint", admin.get());
        final CreateSpaceDialog createSpaceDialog = loginAndOpenCreateSpaceDialog(admin.get());
        // Other blueprints must still be listed while the blank space blueprint is off.
        Assert.assertTrue(createSpaceDialog.isSpaceBlueprintPresent(HELLO_SPACE_BLUEPRINT_CREATE_DIALOG_ENTRY));
        Assert.assertFalse(createSpaceDialog.isSpaceBlueprintPresent("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-item"));
        enableSpaceBlueprint("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-blueprint", admin.get());
    }

    /**
     * Looks up the blueprint by module complete key to get its id, then sends DELETE as the given
     * user; for an id of 42 the path is "/rest/create-dialog/1.0/modules/space-blueprint/42".
     */
    private void disableSpaceBlueprint(String moduleCompleteKey, UserWithDetails user) {
        SpaceBlueprint blueprint = getSpaceBlueprintByModuleCompleteKey(moduleCompleteKey, user);
        restClient.createSession(user)
                .resource(MODULES_REST_RESOURCE_URL + "space-blueprint/" + blueprint.getId())
                .delete();
    }

    /**
     * Same lookup and path as disableSpaceBlueprint, but sends PUT, which turns the blueprint back
     * on.
     */
    private void enableSpaceBlueprint(String moduleCompleteKey, UserWithDetails user) {
        SpaceBlueprint blueprint = getSpaceBlueprintByModuleCompleteKey(moduleCompleteKey, user);
        restClient.createSession(user)
                .resource(MODULES_REST_RESOURCE_URL + "space-blueprint/" + blueprint.getId())
                .put();
    }
}
