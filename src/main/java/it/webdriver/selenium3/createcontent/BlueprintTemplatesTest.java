/*
 * Browser tests that drive the blueprint template admin screens at global and space level and
 * check which template content new pages get and which lists show each template. They cover edits,
 * reverts, disabling and re-enabling. The fixtures are a plain user, a global admin and a space
 * granting each of them permissions, and every test shares them. The plugin is installed once for
 * the class. Before each test the active-object tables are reset and web sudo is turned off
 * through the admin RPC session, and the tests run in name order. Each test logs in as the admin,
 * acts through page objects and reads results by polling rendered text or querying template
 * panels.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestSession;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditGlobalTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditSpaceTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.ListBlueprintTemplates;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.component.editor.EditorContent;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.GlobalTemplatesPage;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.SpaceTemplatesPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.PageElement;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintGlobalTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission.CONFLUENCE_ADMIN;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint.HELLO_BLUEPRINT;
import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_A;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntil;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static java.util.UUID.randomUUID;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Test authoring of blueprint templates
 */
@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueprintTemplatesTest extends AbstractCreateContentTest
{
    /**
     * Title given to user-created templates so that they share a name with the blueprint template
     * referenced as HELLO_BLUEPRINT_TEMPLATE_A; the two name-clash tests rely on that match.
     */
    private static final String HELLO_BLUEPRINT_TEMPLATE_A_TITLE = "Hello Blueprint";

    //--------------------------------------------------------------------------------------------------------------
    // Fixtures
    //--------------------------------------------------------------------------------------------------------------

    @Fixture
    private static UserFixture user = userFixture().build();

    /**
     * Every test logs in as this account, because the global template pages need the global admin
     * permission and the space template pages need the space admin rights granted below.
     */
    @Fixture
    private static UserFixture admin = userFixture().globalPermission(CONFLUENCE_ADMIN).build();

    /**
     * The space whose space-level template pages are opened by most tests; the admin gets space
     * admin rights here so that space templates can be edited, reverted and disabled.
     */
    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(user, REGULAR_PERMISSIONS)
            .permission(admin, ADMIN_PERMISSIONS)
            .build();
    //--------------------------------------------------------------------------------------------------------------
    // Setup and Tear Down
    //--------------------------------------------------------------------------------------------------------------

    @BeforeClass
    public static void initialise()
    {
        // Runs once before any test in the class, so the plugin is in place for every blueprint
        // and template reference used below without being reinstalled per test.
        installHelloPlugin();
    }

    /**
     * The reset runs before every test, so no test can depend on template edits made by an earlier
     * one even though the method order is fixed.
     */
    @Before
    public void setUp() {
        // Clear all Ao tables before running the next test to avoid
        // flakiness caused by potentially conflicting data left by previous tests.
        refreshAoTables();
        // With web sudo off, the admin template pages open straight away, with no password prompt
        // interrupting the page objects.
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();
    }

    //--------------------------------------------------------------------------------------------------------------
    // Tests
    //--------------------------------------------------------------------------------------------------------------

    @Ignore
    @Test
    public void editedBlueprintTemplateIsAppliedAtSpaceLevel()
    {
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        ViewPage viewPage = openCreateDialogAndChooseBlueprint(ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        waitUntil(viewPage.getRenderedContent().getTextTimed(), containsString("Foo"));
    }

    /**
     * Saves "Foo" as the global content of the HOWDY template, then creates a page from the
     * blueprint and expects that content in it.
     */
    @Test
    public void editedBlueprintTemplateIsAppliedAtGlobalLevel()
    {
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");
        // The blueprint item is chosen by its full module key, and the result is bound as a
        // ViewPage, so choosing it yields a rendered page rather than an editor.
        ViewPage viewPage = openCreateDialogAndChooseBlueprint(ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        // Rendering is asynchronous, so the text is polled until it contains the edited content or
        // the poller times out.
        waitUntil(viewPage.getRenderedContent().getTextTimed(), containsString("Foo"));
    }

    @Ignore
    @Test
    public void spaceLevelTemplateOverridesGlobalLevelEditedTemplate()
    {
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        String globalEditedTemplateContent = "Foo";
        templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, globalEditedTemplateContent);

        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        assertFalse(spaceTemplatesPage.hasEditedTemplate(ItContentTemplateRef.HOWDY_TEMPLATE));
        EditSpaceTemplatePage spaceEditorPage = spaceTemplatesPage.editTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);

        EditorContent content = spaceEditorPage.getEditor().getContent();
        waitUntil(content.getRenderedContent().getTextTimed(), containsString(globalEditedTemplateContent));

        String spaceEditedTemplateContent = "Bar";
        content.setContent(spaceEditedTemplateContent);
        spaceEditorPage.save();

        ViewPage viewPage = openCreateDialogAndChooseBlueprint(ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        waitUntil(viewPage.getRenderedContent().getTextTimed(), containsString(spaceEditedTemplateContent));
    }

    /**
     * Saves "Foo" only for the space and then opens the same template in the global editor,
     * expecting the space edit not to show there.
     */
    @Test
    public void spaceLevelTemplateNotAppliedAtGlobalLevel()
    {
        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        spaceTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        BlueprintGlobalTemplatesPage globalTemplatesPage = product.visit(BlueprintGlobalTemplatesPage.class);
        EditGlobalTemplatePage editorPage = globalTemplatesPage.editTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);
        waitUntil(editorPage.getEditor().getContent().getRenderedContent().getTextTimed(), not(containsString("Foo")));
    }

    /**
     * Saves a space-level edit, reverts it and expects the space list to no longer mark the
     * template as edited.
     */
    @Test
    public void revertSpaceLevelTemplateEdit()
    {
        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        spaceTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        // Saving leaves the browser on a freshly loaded templates page, so the page object is
        // bound again to the current DOM without navigating.
        spaceTemplatesPage = product.getPageBinder().bind(BlueprintSpaceTemplatesPage.class, space.get());
        spaceTemplatesPage = spaceTemplatesPage.revertTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);
        assertFalse(spaceTemplatesPage.hasEditedTemplate(ItContentTemplateRef.HOWDY_TEMPLATE));
    }

    /**
     * Checks that the revert link is refused when its XSRF token is stripped: after the request
     * the template must still be marked as edited.
     */
    @Test
    public void revertSpaceLevelTemplateEditMissingXSRF() throws URISyntaxException
    {
        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        spaceTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        spaceTemplatesPage = product.getPageBinder().bind(BlueprintSpaceTemplatesPage.class, space.get());

        PageElement revertTemplateLink = spaceTemplatesPage.getRevertTemplateLink(ItContentTemplateRef.HOWDY_TEMPLATE);
        // The href must contain a query; if getQuery returned null, the split below would throw.
        URI revertUri = URI.create(revertTemplateLink.getAttribute("href"));
        String query = revertUri.getQuery();
        // Drops only the token parameter and keeps the rest in order, e.g. "a=1&atl_token=t&b=2"
        // becomes "a=1&b=2"; a query holding only the token becomes an empty string.
        String xsrfQuery = Arrays.stream(query.split("&"))
                .filter(s -> !s.startsWith("atl_token="))
                .collect(Collectors.joining("&"));
        // Rebuilds the link with the original scheme, authority, path and fragment but the reduced
        // query, and loads it directly as a plain navigation.
        product.getTester().gotoUrl(new URI(revertUri.getScheme(), revertUri.getAuthority(), revertUri.getPath(), xsrfQuery, revertUri.getFragment()).toString());

        // The templates page is visited again, so the check below reads state stored on the server
        // rather than the page left by the tokenless request.
        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());

        assertTrue("Missing XSRF should block revert", spaceTemplatesPage.hasEditedTemplate(ItContentTemplateRef.HOWDY_TEMPLATE));
    }

    /**
     * Same flow as the space-level revert, but the global page reports edits through
     * isBlueprintTemplateEdited.
     */
    @Test
    public void revertGlobalLevelTemplateEdit()
    {
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        globalTemplatesPage = product.getPageBinder().bind(BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage = globalTemplatesPage.revertTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);
        assertFalse(globalTemplatesPage.isBlueprintTemplateEdited(ItContentTemplateRef.HOWDY_TEMPLATE));
    }

    /**
     * Global counterpart of the space-level XSRF test: the token is stripped from the global
     * revert link the same way, and the template must stay edited.
     */
    @Test
    public void revertGlobalLevelTemplateEditMissingXSRF() throws URISyntaxException
    {
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        globalTemplatesPage = product.getPageBinder().bind(BlueprintGlobalTemplatesPage.class);
        PageElement revertTemplateLink = globalTemplatesPage.getRevertTemplateLink(ItContentTemplateRef.HOWDY_TEMPLATE);
        URI revertUri = URI.create(revertTemplateLink.getAttribute("href"));
        String query = revertUri.getQuery();
        String xsrfQuery = Arrays.stream(query.split("&"))
                .filter(s -> !s.startsWith("atl_token="))
                .collect(Collectors.joining("&"));
        // Only the query changes; the URI constructor re-encodes the remaining parts.
        product.getTester().gotoUrl(new URI(revertUri.getScheme(), revertUri.getAuthority(), revertUri.getPath(), xsrfQuery, revertUri.getFragment()).toString());

        globalTemplatesPage = product.visit(BlueprintGlobalTemplatesPage.class);

        assertTrue("Missing XSRF should block revert", globalTemplatesPage.isBlueprintTemplateEdited(ItContentTemplateRef.HOWDY_TEMPLATE));
    }

    /**
     * Edits the template globally to "Foo", overrides it in the space with "Bar", then reverts the
     * space edit. The space version must then fall back to the current global content "Foo", not
     * to the plugin default.
     */
    @Test
    public void revertSpaceLevelTemplatePointToUpdatedGlobalTemplate()
    {
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Foo");

        BlueprintSpaceTemplatesPage templatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        // The space edit returns the generic space templates page, which still offers revert and
        // edit for blueprint templates.
        SpaceTemplatesPage spaceTemplatesPage = templatesPage.editAndSaveTemplateContent(ItContentTemplateRef.HOWDY_TEMPLATE, "Bar");
        spaceTemplatesPage.revertTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);

        // The result of revertTemplate is not used; the page is visited afresh so the edited flag
        // is read after the revert has taken effect.
        spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        assertFalse(spaceTemplatesPage.hasEditedTemplate(ItContentTemplateRef.HOWDY_TEMPLATE));

        EditSpaceTemplatePage editSpaceTemplatePage = spaceTemplatesPage.editTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);
        // An exact match, so the reverted space editor must show exactly "Foo" and not "Bar" or a
        // mix of the two.
        waitUntil(editSpaceTemplatePage.getEditor().getContent().getRenderedContent().getTextTimed(), is("Foo"));
        // Cancelling leaves the stored template untouched, so the page created next reflects the
        // reverted state only.
        editSpaceTemplatePage.cancel();

        ViewPage viewPage = openCreateDialogAndChooseBlueprint(ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        waitUntil(viewPage.getRenderedContent().getTextTimed(), containsString("Foo"));
    }

    @Ignore
    @Test
    public void editedBlueprintTemplateDoesNotAppearInGlobalTemplateList()
    {
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        GlobalTemplatesPage globalTemplatesPage = templatesPage.editAndSaveTemplateContent(HELLO_BLUEPRINT_TEMPLATE_A, "Foo");
        assertThat(globalTemplatesPage.getTemplates().size(), is(0));
    }

    /**
     * Editing a blueprint template at space level must not turn it into a user template: the
     * space's user template list stays empty.
     */
    @Test
    public void editedBlueprintTemplateDoesNotAppearInSpaceTemplateList()
    {
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        SpaceTemplatesPage spaceTemplatesPage = templatesPage.editAndSaveTemplateContent(HELLO_BLUEPRINT_TEMPLATE_A, "Foo");

        assertThat(spaceTemplatesPage.getTemplates().size(), is(0));
    }

    /**
     * A user template with the blueprint template's title is created through the admin RPC session
     * with no space, and the blueprint template must still save with empty content.
     */
    @Test
    public void canEditGlobalBlueprintTemplateWithNameMatchingGlobalUserTemplate()
    {
        rpcClient.getAdminSession().createTemplate(HELLO_BLUEPRINT_TEMPLATE_A_TITLE, "A nice picture of a cat.", null);
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // If this method fails, then it would have failed with a FormException.
        globalTemplatesPage.editAndSaveTemplateContent(HELLO_BLUEPRINT_TEMPLATE_A, "");
    }

    /**
     * The reverse order: after the blueprint template is edited, a user template with the same
     * title must save without error.
     */
    @Test
    public void canCreateGlobalUserTemplateWithNameMatchingEditedGlobalBlueprintTemplate()
    {
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        GlobalTemplatesPage globalTemplatesPage = templatesPage.editAndSaveTemplateContent(HELLO_BLUEPRINT_TEMPLATE_A, "");
        globalTemplatesPage.createTemplate().setTitle(HELLO_BLUEPRINT_TEMPLATE_A_TITLE).save();
    }

    /**
     * A random UUID title keeps this title clear of any other template. The first save must
     * succeed, and the second must be rejected as a duplicate.
     */
    @Test
    public void cannotCreateTwoGlobalUserTemplatesWithSameTitle()
    {
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        String globalTemplateTitle = UUID.randomUUID().toString();
        globalTemplatesPage.createTemplate().setTitle(globalTemplateTitle).save();
        globalTemplatesPage.createTemplate().setTitle(globalTemplateTitle).saveAndExpectToFail();
    }

    @Test
    public void blueprintTemplateTitleCannotBeEdited()
    {
        // A fresh space holds no template edits. Its key is a random UUID with the hyphens
        // removed, which leaves 32 hex characters, and its name is another random UUID.
        Space newSpace = restClient.createSession(admin.get()).spaceService().create(
                Space.builder().key(randomUUID().toString().replaceAll("-", "")).name(randomUUID().toString()).build(), false);

        ListBlueprintTemplates blueprintTemplates = product.login(admin.get(), ListBlueprintTemplates.class, newSpace);

        // Opening the blueprint template in the editor must lock its title, since blueprint titles
        // come from the plugin.
        assertTrue(blueprintTemplates.edit(HELLO_BLUEPRINT_TEMPLATE_A).isTitleReadOnly());
    }

    @Test
    public void userCreatedTemplateTitleCanBeEdited()
    {
        Space newSpace = restClient.createSession(admin.get()).spaceService().create(
                Space.builder().key(randomUUID().toString().replaceAll("-", "")).name(randomUUID().toString()).build(), false);

        // The RPC call returns the new template's id, and the editor below is opened by that id
        // rather than by a blueprint reference.
        long templateId = rpcClient.getAdminSession().createTemplate("User created template", "Template content", newSpace);

        ListBlueprintTemplates blueprintTemplates = product.login(admin.get(), ListBlueprintTemplates.class, newSpace);

        assertFalse(blueprintTemplates.edit(templateId).isTitleReadOnly());
    }

    @Test
    public void userCanDisableBlueprintsInDefaultTheme()
    {
        // Disables the blueprint from the space template page, then checks the add-on templates
        // panel on that same page object.
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.disable(HELLO_BLUEPRINT);

        assertTrue(templatesPage.getAddOnTemplatesPanel().isDisabled(HELLO_BLUEPRINT));
    }

    @Test
    public void disableAndEnableBlueprint()
    {
        // Disables and then re-enables the blueprint on one page object and checks each state in
        // turn, so the space ends with the blueprint enabled.
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.disable(HELLO_BLUEPRINT);

        assertTrue(templatesPage.isDisabled(HELLO_BLUEPRINT));

        templatesPage.enable(HELLO_BLUEPRINT);
        assertTrue(templatesPage.isEnabled(HELLO_BLUEPRINT));
    }

    /**
     * A blueprint disabled in one space must still list its template on the global admin page,
     * because a space-level disable stays in that space.
     */
    @Test
    public void spaceLevelDisabledTemplateDoesAppearInGlobalAdmin()
    {
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.disable(HELLO_BLUEPRINT);

        BlueprintGlobalTemplatesPage globalTemplatesPage = product.visit(BlueprintGlobalTemplatesPage.class);
        assertTrue(globalTemplatesPage.getAddOnTemplatesPanel().hasTemplate(HELLO_BLUEPRINT_TEMPLATE_A));
    }

    @Test
    public void globallyDisabledTemplateDoesNotAppearInSpaceTools()
    {
        // A global disable must hide the template from the space tools panel; the blueprint is
        // re-enabled at the end because it affects every space.
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.disable(HELLO_BLUEPRINT);
        assertTrue(globalTemplatesPage.isDisabled(HELLO_BLUEPRINT));

        BlueprintSpaceTemplatesPage templatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        assertFalse(templatesPage.getAddOnTemplatesPanel().hasTemplate(HELLO_BLUEPRINT_TEMPLATE_A));

        // Re-enable the blueprint so we don't foul up other tests.
        globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.enable(HELLO_BLUEPRINT);
    }

    @Test
    public void createDialogWorksWhenAllBlueprintsDisabled()
    {
        // Disables every blueprint in the space, then opens the create dialog from the dashboard.
        // The dialog must still list at least one item, and it must be possible to create a page.
        BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.disableAllBlueprints();

        DashboardPage dashboardPage = product.visit(DashboardPage.class);
        BlueprintDialog blueprintDialog = dashboardPage.getHeader().openBlueprintDialog();

        // Blueprint dialog should show all items and we should be able to create a page now.
        waitUntilFalse(blueprintDialog.isShowMoreLinkVisible());
        assertThat(blueprintDialog.getNumItems(), greaterThanOrEqualTo(1));

        CreatePage editor = blueprintDialog.submitForCreatePageEditor();
        // A random title keeps the saved page distinct, so the title check below can only match
        // the page created here.
        String title = randomUUID().toString();
        editor.setTitle(title);
        ViewPage viewPage = editor.save();
        assertThat(viewPage.getTitle(), is(title));

        // Logging in again returns to the space template page from the created page, and all
        // blueprints are re-enabled there to restore the space.
        templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space.get());
        templatesPage.enableAllBlueprints();
    }
}
