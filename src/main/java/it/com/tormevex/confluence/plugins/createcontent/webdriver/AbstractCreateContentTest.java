package it.com.tormevex.confluence.plugins.createcontent.webdriver;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.api.ConfluenceRestSession;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.WelcomeToSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;

import it.com.tormevex.confluence.plugins.createcontent.HelloBlueprintPluginHelper;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;
import it.com.tormevex.confluence.plugins.createcontent.rest.BlueprintsAdminRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.SpaceBlueprintsRestHelper;

import org.junit.BeforeClass;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.interactions.Actions;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;

/**
 * Base of the create-content browser tests: the product, RPC and REST clients that the runner
 * injects, and the steps the tests share (logging in, opening the create dialog, choosing an item
 * or a user template, and reading pages back from the host).
 */
public abstract class AbstractCreateContentTest {
    private static final String HELLO_BLUEPRINT_ITEM = "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item";

    @Inject
    protected static ConfluenceTestedProduct product;

    @Inject
    protected static ConfluenceRpcClient rpcClient;

    @Inject
    protected static ConfluenceRestClient restClient;

    protected static JavascriptExecutor javascriptExecutor;

    @BeforeClass
    public static void setUpBrowser() {
        // Throws ClassCastException if the driver cannot run scripts; createSpaceDialog depends on
        // this executor.
        javascriptExecutor = (JavascriptExecutor) product.getTester().getDriver();
    }

    /**
     * Each call logs in a fresh RPC session as the admin.
     */
    private static ConfluenceRpc adminRpc() {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(product.getProductInstance().getBaseUrl());
        rpc.logIn(User.ADMIN);
        return rpc;
    }

    /** Installs the hello-blueprint test plugin unless the host has it. */
    public static void installHelloPlugin() {
        new HelloBlueprintPluginHelper().installHelloBlueprintPlugin(adminRpc());
    }

    /** Rebuilds the plugin's stored blueprints from the enabled plugins' modules. */
    protected static void refreshAoTables() {
        new BlueprintsAdminRestHelper(adminRpc()).refreshAoTables();
    }

    protected BlueprintDialog loginAndOpenCreateDialog(UserWithDetails user) {
        return product.login(user, DashboardPage.class).getHeader().openBlueprintDialog();
    }

    /** Opens the create dialog from the dashboard in the current session, anonymous or not. */
    protected BlueprintDialog openCreateDialog() {
        return product.visit(DashboardPage.class).getHeader().openBlueprintDialog();
    }

    protected ConfluenceHeader getBlueprintsHeader() {
        return product.getPageBinder().bind(ConfluenceHeader.class);
    }

    /** Opens the create dialog from the page the browser shows, in that page's space. */
    protected BlueprintDialog openCreateDialogOnCurrentPage() {
        return getBlueprintsHeader().openBlueprintDialog();
    }

    protected ViewPage loginAndNavigateToSpace(UserWithDetails user, Space space) {
        // The space must carry its home page reference.
        return product.loginAndView(user, space.getHomepageRef().get());
    }

    protected CreatePage loginAndChooseTemplate(UserWithDetails user, Space space, long templateId) {
        BlueprintDialog dialog = loginAndOpenCreateDialog(user);
        // The space is chosen before the template, so the new page goes into that space.
        dialog.openSpaceSelect().selectSpace(space);
        return dialog.selectTemplate(templateId).submitForCreatePageEditor();
    }

    protected CreatePage openCreateDialogAndChooseTemplate(long templateId) {
        return openCreateDialogOnCurrentPage().selectTemplate(templateId).submitForCreatePageEditor();
    }

    protected EditorPage openCreateDialogAndChooseTemplate(long templateId, Space space) {
        BlueprintDialog dialog = openCreateDialogOnCurrentPage();
        dialog.openSpaceSelect().selectSpace(space);
        return dialog.selectTemplate(templateId).submitForCreatePageEditor();
    }

    /** Selects the item in the dialog, submits it and binds what follows. */
    protected <T> T selectBlueprint(BlueprintDialog dialog, Class<T> next, String itemModuleCompleteKey) {
        dialog.selectContentType(itemModuleCompleteKey);
        return dialog.submit(next);
    }

    protected <T> T loginAndChooseBlueprint(UserWithDetails user, Space space, Class<T> next, String itemModuleCompleteKey) {
        BlueprintDialog dialog = loginAndOpenCreateDialog(user);
        dialog.openSpaceSelect().selectSpace(space);
        return selectBlueprint(dialog, next, itemModuleCompleteKey);
    }

    /** Chooses the hello blueprint in the space and fills its wizard with the title and the name "Uncle Bob". */
    protected CreatePage loginAndSelectHelloBlueprint(UserWithDetails user, Space space, String title) {
        return loginAndChooseBlueprint(user, space, HelloBlueprintWizard.class, HELLO_BLUEPRINT_ITEM)
                .clickThroughToTitleForm().setTitle(title).setName("Uncle Bob").submitAndExpectEditor();
    }

    protected <T> T openCreateDialogAndChooseBlueprint(Class<T> next, String itemModuleCompleteKey) {
        return selectBlueprint(openCreateDialogOnCurrentPage(), next, itemModuleCompleteKey);
    }

    /** As {@link #openCreateDialogAndChooseBlueprint}, from the page view the browser shows. */
    protected <T> T openCreateDialogAndChooseBlueprintFromPage(Class<T> next, String itemModuleCompleteKey) throws Exception {
        // The browser must already show a page view, since ViewPage is bound to the current page
        // rather than visited.
        return selectBlueprint(product.getPageBinder().bind(ViewPage.class).getHeader().openBlueprintDialog(), next,
                itemModuleCompleteKey);
    }

    protected <T> T openCreateDialogFromPageAndChooseBlueprint(UserWithDetails user, Content page, Class<T> next,
                                                               String itemModuleCompleteKey) {
        return selectBlueprint(product.loginAndView(user, page).getHeader().openBlueprintDialog(), next, itemModuleCompleteKey);
    }

    protected String getSpaceKey(ViewPage viewPage) {
        return viewPage.getSpaceKey();
    }

    /** Asserts, through the content REST API, that the viewed page's parent is the given content. */
    protected void assertParentPage(ViewPage viewPage, Content parent) {
        // Read as admin with ancestors expanded; without that expansion the ancestor list would be
        // empty.
        Content page = restClient.getAdminSession().contentService().find(new Expansion("ancestors"))
                .withId(ContentId.of(ContentType.PAGE, viewPage.getPageId())).fetchOrNull();
        List<Content> ancestors = page.getAncestors();
        // Ancestors are root first, so the parent is the last one. A page with none compares null
        // with the parent's id.
        assertThat(ancestors.isEmpty() ? null : ancestors.get(ancestors.size() - 1).getId(), is(parent.getId()));
    }

    protected Content getExistingPage(Space space, String title) {
        // The RPC client takes its own Space type, built from the key and name only.
        return content(adminRpc().getExistingPage(new com.atlassian.confluence.it.Space(space.getKey(), space.getName()), title));
    }

    protected Content getExistingPage(long id) {
        return content(adminRpc().getExistingPage(id));
    }

    private static Content content(Page page) {
        // Only the id, title and space key are carried over, typed as a page; no page gives null.
        return page == null ? null : Content.builder().id(page.getContentId()).type(ContentType.PAGE)
                .title(page.getTitle()).space(page.getSpace().getKey()).build();
    }

    /** Views the page of that title in the space and asserts that it lists each of the contents. */
    protected ViewPage goToIndexPageAndCheckContent(Space space, String indexTitle, Content... listed) {
        ViewPage index = product.viewPage(getExistingPage(space, indexTitle));
        for (Content content : listed) {
            // A substring match: a title that only occurs inside longer text also passes.
            assertThat(index.getTextContent(), containsString(content.getTitle()));
        }
        return index;
    }

    protected void saveEditorAndCheckIndexPageContent(CreatePage editor, Space space, String indexTitle) throws Exception {
        // The saved page is read back by id, so its title is the one the host stored.
        goToIndexPageAndCheckContent(space, indexTitle, getExistingPage(editor.save().getPageId()));
    }

    protected CreateSpaceDialog loginAndOpenCreateSpaceDialog(UserWithDetails user) {
        product.login(user, DashboardPage.class).clickCreateSpaceButton();
        return createSpaceDialog();
    }

    /** Opens the create-space dialog from the dashboard in the current session. */
    protected CreateSpaceDialog openCreateSpaceDialog() {
        product.visit(DashboardPage.class).clickCreateSpaceButton();
        return createSpaceDialog();
    }

    /** The create-space dialog, once past the welcome dialog where that shows first. */
    private static CreateSpaceDialog createSpaceDialog() {
        // The id of whichever dialog is visible; with neither, jQuery yields undefined, which
        // Selenium returns as null.
        String shown = "return jQuery('#welcome-to-spaces-dialog:visible, #create-dialog.create-space-dialog:visible').attr('id')";
        // Waits until one of the two dialogs shows.
        Poller.waitUntil(() -> (String) javascriptExecutor.executeScript(shown), notNullValue());
        // The script runs again to learn which one; the welcome dialog is clicked through to reach
        // the create-space dialog.
        return "welcome-to-spaces-dialog".equals(javascriptExecutor.executeScript(shown))
                ? product.getPageBinder().bind(WelcomeToSpaceDialog.class).clickCreate()
                : product.getPageBinder().bind(CreateSpaceDialog.class);
    }

    /**
     * Logs in, makes a space from the space blueprint item through the create-space dialog, with
     * the name and the key that the name gives, and shows its home page.
     */
    protected void createSpaceFromSpaceDialog(UserWithDetails user, String spaceName, String spaceKey,
                                              String spaceBlueprintItemKey) throws Exception {
        CreateSpaceDialog dialog = loginAndOpenCreateSpaceDialog(user).selectSpaceBlueprint(spaceBlueprintItemKey);
        // The first submit picks the blueprint and shows the space form; the name is typed and the
        // call waits until the form's validation has run against the expected key.
        dialog.waitForSubmitEnabledAndSubmit(AddSpaceForm.class).appendToNameAndWaitForValidation(spaceName, spaceKey);
        // The second submit creates the space and lands on its home page.
        dialog.waitForSubmitEnabledAndSubmit(ViewPage.class);
    }

    /** Deletes the space of that key, with its content, if there is one, and waits until it is gone. */
    protected static void deleteSpaceIfExists(String spaceKey) {
        ConfluenceRestSession session = restClient.getAdminSession();
        SpaceService spaces = session.spaceService();
        // No space of that key gives an empty Optional, and nothing is deleted. The delete is a
        // long task, so the call blocks until it finishes.
        spaces.find().withKeys(spaceKey).fetch().map(spaces::delete).ifPresent(task ->
                session.longTask().doLongTaskAndWaitForResult(() -> task, "Deleting the space " + spaceKey));
    }

    /** The space blueprint of that module, as the user reads it through the plugin's REST resource. */
    protected SpaceBlueprint getSpaceBlueprintByModuleCompleteKey(String moduleCompleteKey, UserWithDetails user) {
        return spaceBlueprints().getSpaceBlueprintByModuleCompleteKey(moduleCompleteKey, itUser(user));
    }

    /** Creates a space from the space blueprint through the plugin's REST resource, as the user. */
    protected void createSpace(String spaceKey, String name, String description, UUID spaceBlueprintId,
                               Map<String, Object> context, UserWithDetails user) throws Exception {
        spaceBlueprints().createSpace(spaceKey, name, description, spaceBlueprintId, context, itUser(user));
    }

    private static SpaceBlueprintsRestHelper spaceBlueprints() {
        return new SpaceBlueprintsRestHelper(product.getProductInstance().getBaseUrl());
    }

    private static User itUser(UserWithDetails user) {
        // Name, password and full name are copied into the User the REST helpers send requests as;
        // the last value is left empty.
        return new User(user.getUsername(), user.getPassword(), user.getFullName(), "");
    }

    protected Actions getKeyboard() {
        // A new Actions each call, bound to the current driver, so no queued actions carry over.
        return new Actions(product.getTester().getDriver());
    }
}
