/*
 * Browser tests for the create-from-template macro. Each test saves a page holding the macro,
 * views it as some user, and checks several things: whether the button is enabled, the wizard or
 * editor it opens, and the title, parent, space and body of the page it makes. Some tests instead
 * open the macro's edit form and check which templates it lists. Macro pages come from a
 * storage-format XML file on the classpath whose $-prefixed placeholders are replaced with a
 * blueprint key or template id, a title and a space key. The page is then saved as admin through
 * the REST client. Fixture users hold different permissions in two spaces, and class setup stores
 * one template id for the template-based test.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.utils.Classpath;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateFromTemplateMacroForm;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateGlobalPageTemplate;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditSpaceTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.MacroBrowserDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.Editor;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.pageobjects.elements.timeout.TimeoutType;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintGlobalTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.api.model.content.ContentRepresentation.STORAGE;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.VIEW;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static java.util.UUID.randomUUID;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith (ConfluenceStatelessTestRunner.class)
public class CreateFromTemplateMacroTest extends AbstractCreateContentTest {
    // The search term typed into the macro browser to find and insert the create-from-template
    // macro in the editor.
    private static final String CREATE_FROM_TEMPLATE_MACRO_NAME = "template";
    private static final String TEMPLATE_ID_MACRO_FIELD = "$templateId";
    private static final String TITLE_MACRO_FIELD = "$title";
    private static final String SPACE_KEY_MACRO_FIELD = "$spaceKey";
    // The whole spaceKey parameter element as it appears in the XML. It is stripped out, not
    // filled in, when no target space is given, so the macro then carries no spaceKey at all.
    private static final String SPACE_KEY_MACRO_PARAMETER = "<ac:parameter ac:name=\"spaceKey\">"+SPACE_KEY_MACRO_FIELD+"</ac:parameter>";
    private static final String BLUEPRINT_KEY_MACRO_FIELD = "$blueprintKey";
    private static final String BLANK_PAGE = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page";
    // Compared against template ids offered by the macro form, to show that the non-blueprint
    // entries are not listed.
    private static final UUID BLANK_PAGE_UUID = new UUID(0, 0);
    private static final UUID BLOG_POST_UUID = new UUID(0, 1);


    // A plain user whose rights come only from the space fixtures below.
    @Fixture
    private static UserFixture user = userFixture().build();

    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    // The user can create content here, so macro buttons aimed at this space are enabled for them.
    @Fixture
    private static SpaceFixture space = spaceFixture().permission(user, REGULAR_PERMISSIONS).permission(admin, ADMIN_PERMISSIONS).build();

    // The user may only view this space, which is why a macro aimed at it shows a disabled button
    // for them.
    @Fixture
    private static SpaceFixture anotherSpace = spaceFixture().permission(user, VIEW).permission(admin, ADMIN_PERMISSIONS).build();

    // Set once in initialise and read by the test that builds a macro from a template id rather
    // than a blueprint key.
    private static long templateId;

    @BeforeClass
    public static void initialise() {
        // The hello plugin supplies the hello-blueprint and view-result-blueprint module keys used
        // throughout, so it must be installed before any test runs.
        installHelloPlugin();
        // The template is created in the main space and its returned id is kept for
        // titleSetInMacroIsUsedWhenCreatingPageFromGlobalTemplate.
        templateId = rpcClient.getAdminSession().createTemplate("New Global Template", "Template content", space.get());
    }

    @Test
    public void insertCreateFromTemplateMacroWithXss() {
        //this is to avoid the websudo prompt
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();

        // The admin holds the global admin permission the global templates page needs.
        final BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(
                admin.get(), BlueprintGlobalTemplatesPage.class);

        final CreateGlobalPageTemplate createPageTemplate = globalTemplatesPage.createGlobalTemplate();

        // A name made of script markup. The test expects it to appear as a template name in the
        // macro form's list.
        final String templateName = "<script>var newVar = 2;</script>";

        // Waits for the editor to be active so that setting the name does not race the page
        // loading.
        Poller.waitUntilTrue(createPageTemplate.getEditor().isEditorCurrentlyActive());
        createPageTemplate.setName(templateName);

        createPageTemplate.create();

        // Opens a blank page editor and inserts the macro. The template created just above should
        // then be among the templates offered.
        final CreateFromTemplateMacroForm macroForm = selectBlueprintAndOpenCreateFromTemplateMacroForm(BLANK_PAGE);
        macroForm.templateNamePresent(templateName);
    }

    @Test
    public void howToUsePageIsShownWhenButtonClicked() {
        // A random title is enough here because the test only checks that the wizard opens on its
        // how-to-use page.
        ViewPage page = createAndViewCreateMacroPage(
                user.get(), "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", randomUUID().toString(), space.get());

        HelloBlueprintWizard helloPageOneDialog = page.getCreateFromTemplateButton().clickAndExpectWizard(HelloBlueprintWizard.class);
        assertTrue(helloPageOneDialog.isOnHowToUsePage());
    }


    @Test
    public void createFromTemplateMacroButtonEnabledForUserWithCreateContentPermissions() {
        final ViewPage viewPage = createAndViewCreateMacroPage(user.get(), "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", randomUUID().toString(), space.get());
        assertTrue(viewPage.getCreateFromTemplateButton().isEnabled());
    }

    @Test
    public void createFromTemplateMacroButtonDisabledForUserWithoutCreateContentPermissions() {
        // The page itself is saved in the main space, but the macro targets anotherSpace, where
        // the user only has VIEW.
        final ViewPage viewPage = createAndViewCreateMacroPage(user.get(), "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", randomUUID().toString(), anotherSpace.get());
        assertFalse(viewPage.getCreateFromTemplateButton().isEnabled());
    }

    @Test
    public void titleSetInMacroIsUsedWhenCreatingPageFromGlobalTemplate() {
        final String customPageTitle = randomUUID().toString();
        // Builds the macro from the stored template id instead of a blueprint key. Clicking it
        // goes straight to the editor, whose title should be the one set in the macro.
        final Content page = createPageWithTemplateMacroButton(templateId, customPageTitle, space.get());
        final ViewPage viewPage = product.login(user.get(), ViewPage.class, page);
        final CreatePage editor = viewPage.getCreateFromTemplateButton().click();
        assertThat(editor.getTitle(), is(customPageTitle));
    }

    @Test
    public void titleSetInMacroDoesNotOverrideTitleSetInBlueprintWizard() {
        final String title = randomUUID().toString();
        final ViewPage macroPage = createAndViewCreateMacroPage(user.get(), "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", title, space.get());
        final long macroPageId = macroPage.getPageId();

        HelloBlueprintWizard wizard = macroPage.getCreateFromTemplateButton().clickAndExpectWizard(HelloBlueprintWizard.class);
        // Advances the wizard to its title form, where the macro's title is prefilled.
        wizard = wizard.clickThroughToTitleForm();

        // The title may take a while to load, so poll it with a longer timeout.
        Poller.waitUntil(timedTitleValue(wizard), is(title));

        String pageTitle = randomUUID().toString();
        // Typing a different title in the wizard must win over the macro's title, as the assertion
        // on the saved page shows.
        final CreatePage createPage = wizard.setTitle(pageTitle).setName("Uncle Bob").submitAndExpectEditor();
        
        ViewPage newPage = createPage.save();
        assertThat(newPage.getTitle(), is(pageTitle));

        // Ensure that the new page's parent page is the page from which it was created
        Content parentPage = getExistingPage(macroPageId);
        assertParentPage(newPage, parentPage);
    }

    @Test
    public void titleSetInMacroDoesOverrideDefaultBlueprintTitle() {
        final String pageTitle = randomUUID().toString();
        final ViewPage macroPage = createAndViewCreateMacroPage(user.get(), "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint", pageTitle, space.get());
        final long macroPageId = macroPage.getPageId();
        // view-result-blueprint goes straight to a saved page without a wizard, so the macro title
        // becomes the page title.
        final ViewPage newPage = macroPage.getCreateFromTemplateButton().clickAndCreatePage();

        assertThat(newPage.getTitle(), is(pageTitle));

        // Ensure that the new page's parent page is the page from which it was created
        Content parentPage = getExistingPage(macroPageId);
        assertParentPage(newPage, parentPage);
    }

    @Test
    public void defaultBlueprintTitleIsUsedWhenNoTitleIsSetInMacro() {
        // An empty string replaces the $title placeholder, leaving the macro with an empty title.
        final String noMacroTitle = "";
        final ViewPage viewPage = createAndViewCreateMacroPage(user.get(), "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint", noMacroTitle, space.get());
        final ViewPage newPage = viewPage.getCreateFromTemplateButton().clickAndCreatePage();
        // The new page's title only has to differ from the empty string, which shows the blueprint
        // supplied a default.
        assertThat(noMacroTitle, not(newPage.getTitle()));
    }

    @Test
    public void createFromTemplateMacroEditorDoesNotShowNonBlueprints() {
        product.login(admin.get(), DashboardPage.class);
        // The form is opened from a blank page editor as admin, so it lists the templates the
        // admin can see.
        final CreateFromTemplateMacroForm macroForm = selectBlueprintAndOpenCreateFromTemplateMacroForm(BLANK_PAGE);

        macroForm.templateNameNotPresent("Blank page");
        assertFalse(macroForm.hasTemplateUuid(BLANK_PAGE_UUID));

        macroForm.templateNameNotPresent("Blog post");
        assertFalse(macroForm.hasTemplateUuid(BLOG_POST_UUID));
    }
    
    @Test
    @Ignore
    public void createFromTemplateMacroEditorRefreshesTemplateListWithAutocomplete() {
        final String newTemplateName = "New Test Space Template";
        // Adds a space template so the list can be checked both before and after switching the
        // space through autocomplete.
        rpcClient.getAdminSession().createTemplate(newTemplateName, "Template content", space.get());

        product.login(admin.get(), DashboardPage.class);

        final CreateFromTemplateMacroForm macroForm =
                selectBlueprintAndOpenCreateFromTemplateMacroForm(BLANK_PAGE);


        macroForm.inputSpaceWithAutocomplete(space.get().getName());
        macroForm.templateNamePresent(newTemplateName);

        macroForm.selectTemplate(newTemplateName);
        // Switching to anotherSpace should drop the template created only in the main space.
        macroForm.inputSpaceWithAutocomplete(anotherSpace.get().getName());
        macroForm.templateNameNotPresent(newTemplateName);
    }

    @Test
    public void createFromTemplateMacroEditorDoesNotChangeTemplateIfPresentInNewSpace() {
        product.login(admin.get(), DashboardPage.class);

        final CreateFromTemplateMacroForm macroForm =
                selectBlueprintAndOpenCreateFromTemplateMacroForm(BLANK_PAGE);

        // The selected template is expected to survive a change of space key because the same
        // template exists in the new space.
        macroForm.templateNamePresent("Howdy Blueprint");
        macroForm.selectTemplate("Howdy Blueprint");
        macroForm.inputSpaceKey(space.get().getKey());

        assertThat(macroForm.getSelectedTemplateName(), is("Howdy Blueprint"));
    }

    @Test
    public void createFromTemplateMacroCreatesContentAfterBlueprintTemplateHasBeenEdited() {
        // The macro page is created before the template is edited. The button must then use the
        // edited template content rather than anything captured when the page was saved.
        ViewPage pageWithCreateButton = createAndViewCreateMacroPage( admin.get(), "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint", randomUUID().toString(), space.get());
        long pageId = pageWithCreateButton.getPageId();

        BlueprintSpaceTemplatesPage templatesPage =
                product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        EditSpaceTemplatePage editorPage = templatesPage.editTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);

        // Replaces the howdy template body with the text that the assertion below expects in the
        // new page.
        editorPage.getEditor().getContent().setContent("Foo");
        editorPage.save();

        // Reload the page holding the create button
        pageWithCreateButton = product.visit(ViewPage.class, String.valueOf(pageId));
         // Create page from template
        ViewPage newHowdyPage = pageWithCreateButton.getCreateFromTemplateButton().clickAndCreatePage();
        assertThat(newHowdyPage.getTextContent(), is("Foo"));
    }

    @Test
    public void addBlueprintOnIndexPagesCreatesContentAfterContentTemplateHasBeenEdited()
    {
        // Creates a howdy page through the create dialog, which also gives the space a howdy index
        // page to visit later.
        ViewPage howdyPage = loginAndChooseBlueprint(admin.get(), space.get(), ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        
        long pageId = howdyPage.getPageId();
        BlueprintSpaceTemplatesPage templatesPage =
                product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        EditSpaceTemplatePage editorPage = templatesPage.editTemplate(ItContentTemplateRef.HOWDY_TEMPLATE);

        editorPage.getEditor().getContent().setContent("Foo");
        editorPage.save();

        // The page made above is passed in as existing content. The returned index page carries
        // its own create-from-template button.
        ViewPage howdyIndexPage = goToIndexPageAndCheckContent(space.get(), "Howdy Blueprint", getExistingPage(pageId));

        // Create page from template
        ViewPage newHowdyPage = howdyIndexPage.getCreateFromTemplateButton().clickAndCreatePage();
        assertThat(newHowdyPage.getTextContent(), is("Foo"));
        // The page made from the index button must land in the same space as the index.
        assertThat(newHowdyPage.getSpaceKey(), is(space.get().getKey()));
    }

    @Test
    public void blankSpaceKeyCreatesPageInCurrentSpace() {
        final String pageTitle = randomUUID().toString();
        // A null space removes the spaceKey parameter entirely. The new page is still expected to
        // be created, carrying the macro's title.
        ViewPage macroPage = createAndViewCreateMacroPage(admin.get(), "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint", pageTitle, null);
        ViewPage newPage = macroPage.getCreateFromTemplateButton().clickAndCreatePage();
        assertThat(newPage.getTitle(), is(pageTitle));
    }

    @Test
    public void createFromTemplateMacroCreatesChildPagesFromBlueprintThatByPassesEditor() {
        ViewPage page = createAndViewCreateMacroPage(
                user.get(), "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", randomUUID().toString(), space.get());
        // Rebinds a view page object to the page now shown before reading its id.
        page = product.getPageBinder().bind(ViewPage.class);
        long parentPageId = page.getPageId();

        HelloBlueprintWizard helloPageOneDialog = page.getCreateFromTemplateButton().clickAndExpectWizard(HelloBlueprintWizard.class);
        // The hello blueprint wizard saves the page itself without opening the editor. The parent
        // check below covers that path.
        ViewPage childPage = helloPageOneDialog.fillDefaultsAndSave(randomUUID().toString());

        // Ensure that the new page's parent page is the page from which it was created
        Content parentPage = getExistingPage(parentPageId);
        assertParentPage(childPage, parentPage);
    }

    @Test
    public void createFromTemplateMacroCreatesChildPagesFromBlueprintThatDoesNotByPassEditor() {
        ViewPage page = createAndViewCreateMacroPage(
                user.get(), "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint", randomUUID().toString(), space.get());
        page = product.getPageBinder().bind(ViewPage.class);
        long parentPageId = page.getPageId();

        // This blueprint opens the editor path before saving, the counterpart of the test above.
        ViewPage childPage = page.getCreateFromTemplateButton().clickAndCreatePage();

        // Ensure that the new page's parent page is the page from which it was created
        Content parentPage = getExistingPage(parentPageId);
        assertParentPage(childPage, parentPage);
    }

    // Builds a macro page for a blueprint and opens it as the given user. The page is always saved
    // by admin in the main space; targetSpace only sets the macro's spaceKey. Placeholders are
    // replaced in a fixed order: blueprint key, title, then space.
    private ViewPage createAndViewCreateMacroPage(UserWithDetails user, String moduleCompleteKey, String title, Space targetSpace) {
        // The file bytes are decoded with the platform default charset.
        String content = new String(Classpath.getBytes("xml/helloBlueprintCreateFromTemplateMacro.xml"));
        content = content.replace(BLUEPRINT_KEY_MACRO_FIELD, moduleCompleteKey);
        content = content.replace(TITLE_MACRO_FIELD, title);
        if (targetSpace != null) {
            content = content.replace(SPACE_KEY_MACRO_FIELD, targetSpace.getKey());
        } else {
          // The full parameter element is removed, including its tags, rather than just the
          // placeholder. Doing only the placeholder would leave an empty spaceKey parameter.
          content = content.replace(SPACE_KEY_MACRO_PARAMETER, "");
        }

        // A random title keeps each created page distinct within the space across tests.
        Content page = restClient.createSession(admin.get()).contentService().create(
                                                                      Content.builder()
                                                                             .space(space.get())
                                                                             .title(randomUUID().toString())
                                                                             .type(ContentType.PAGE)
                                                                             .body(content, STORAGE)
                                                                             .build());
        
        // Logging in as the given user decides which permissions apply when the macro button
        // renders.
        return product.login(user, ViewPage.class, page);
    }

    // Builds a page whose macro points at a template id, saved as admin in the given space. It
    // returns the content without viewing it.
    private Content createPageWithTemplateMacroButton(long templateId, String title, Space space) {
        String content = new String(Classpath.getBytes("xml/templateCreateFromTemplateMacro.xml"));
        content = content.replace(TEMPLATE_ID_MACRO_FIELD, String.valueOf(templateId));
        content = content.replace(TITLE_MACRO_FIELD, title);
        content = content.replace(SPACE_KEY_MACRO_FIELD, space.getKey());

        return restClient.createSession(admin.get()).contentService().create(
                Content.builder()
                    .space(space)
                    .title(randomUUID().toString())
                    .type(ContentType.PAGE)
                    .body(content, STORAGE)
                    .build());
    }

    // Picks the given content type in the create dialog and opens the editor. It then focuses the
    // body so the macro browser inserts into it, and binds the macro's edit form that appears
    // after selection.
    private CreateFromTemplateMacroForm selectBlueprintAndOpenCreateFromTemplateMacroForm(String blueprintKey) {
        BlueprintDialog createDialog = openCreateDialog();
        createDialog.selectContentType(blueprintKey);
        CreatePage editorPage = createDialog.submitForCreatePageEditor();

        Editor editor = editorPage.getEditor();
        // Focusing the content first gives the macro browser an insertion point in the body.
        editor.getContent().focus();
        MacroBrowserDialog macroBrowser = editor.openMacroBrowser();
        macroBrowser.searchForFirst(CREATE_FROM_TEMPLATE_MACRO_NAME).select();

        return product.getPageBinder().bind(CreateFromTemplateMacroForm.class);
    }

    private TimedQuery<String> timedTitleValue(HelloBlueprintWizard wizard) {
        // Polls the wizard's title with a fixed 5000 timeout, whatever timeout type the poller
        // asks for, since the title can load slowly.
        return Queries.forSupplier((TimeoutType timeoutType) -> 5000L, wizard::getTitle);
    }
}
