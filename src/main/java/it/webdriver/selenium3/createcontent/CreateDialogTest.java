/*
 * Drives the create-content dialog in a browser as users with different permissions, checking
 * which content types and parent page it offers, which space it picks and where the new page or
 * blog post ends up. The static fixtures give four users, two spaces, a page, a page that gets
 * restricted, and a blog post, all shared by every test. initialise adds the page restriction, the
 * group change and a space template once, before any test runs. Most tests log in, open the dialog
 * from a header, sidebar or dashboard, pick an item by module key or a template by id, then
 * inspect the editor or the saved page. Tests that turn on anonymous access rely on the after-each
 * hook to turn it off again.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.people.Anonymous;
import com.atlassian.confluence.api.model.people.Subject;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.BlogPostFixture;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.InitCreateDialogPage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.ListBlueprintsTemplatesPage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.RestrictedPage;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.ConfluenceSidebar;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.AbstractEditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreateBlog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.UUID;

import org.junit.After;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static it.com.tormevex.confluence.plugins.createcontent.TestUtils.getTestResource;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalToIgnoringCase;
import static org.hamcrest.Matchers.isEmptyString;
import static org.hamcrest.Matchers.notNullValue;

@RunWith(ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateDialogTest extends AbstractCreateContentTest
{
    /**
     * Module keys of dialog items; selectContentType and hasTemplateItem find the dialog entry by
     * these exact strings.
     */
    private static final String BLANK_PAGE = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page";
    private static final String BLOG_POST = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blog-post";
    private static final String DECISION_PAGE = "com.atlassian.confluence.plugins.confluence-business-blueprints:decisions-blueprint-item";

    /**
     * Has no extra global permissions. It gets regular permissions in space, but only page edit
     * and view in anotherSpace, which is why the space picker defaults to anotherSpace when this
     * user starts from there.
     */
    @Fixture
    private static final UserFixture user = UserFixture.userFixture().build();

    /**
     * Has only CAN_USE and CREATE_SPACE and no space permissions. initialise also removes it from
     * the group named there.
     */
    @Fixture
    private static final UserFixture userWithoutEditableSpaces = UserFixture.userFixture()
                            .globalPermission(GlobalPermission.CAN_USE, GlobalPermission.CREATE_SPACE).build();

    /**
     * Can only edit blogs and view in both spaces, so the dialog lets this user create blog posts,
     * not pages.
     */
    @Fixture
    private static final UserFixture anotherUser = UserFixture.userFixture().build();

    /**
     * Is a global admin and a space admin in space, but has only view rights in anotherSpace. That
     * makes spacePickerDoesNotDefaultToCurrentSpace expect space rather than the space being
     * viewed.
     */
    @Fixture
    private static final UserFixture admin = UserFixture.userFixture()
                                                        .globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    @Fixture
    private static final SpaceFixture space = SpaceFixture.spaceFixture()
                                                    .permission(user, SpacePermission.REGULAR_PERMISSIONS)
                                                    .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
                                                    .permission(anotherUser, SpacePermission.BLOG_EDIT, SpacePermission.VIEW)
                                                    .build();

    /**
     * The ABC name prefix is what spacePickerWorksWithTypeAndClick types into the space search to
     * find this space.
     */
    @Fixture
    private static final SpaceFixture anotherSpace = SpaceFixture.spaceFixture()
                                                    .namePrefix("ABC")
                                                    .permission(anotherUser, SpacePermission.BLOG_EDIT, SpacePermission.VIEW)
                                                    .permission(user, SpacePermission.PAGE_EDIT, SpacePermission.VIEW)
                                                    .permission(admin, SpacePermission.VIEW)
                                                    .build();

    /**
     * Random UUID titles keep the fixture titles from clashing with content left by other runs in
     * the same space.
     */
    @Fixture
    private static final PageFixture page = PageFixture.pageFixture().space(space).author(admin).title(UUID.randomUUID().toString()).build();

    /**
     * Built like page, then made unviewable to the other users by the read restriction added in
     * initialise.
     */
    @Fixture
    private static final PageFixture restrictedPage = PageFixture.pageFixture().space(space).author(admin).title(UUID.randomUUID().toString()).build();

    @Fixture
    private static final BlogPostFixture blog = BlogPostFixture.blogFixture().space(space).author(admin).title(UUID.randomUUID().toString()).build();

    private static long bpTemplateId;

    @BeforeClass
    public static void initialise()
    {
        // Granting READ on this page to admin alone restricts it, so user gets the restricted view
        // in createFromNotViewablePage. The session is opened as admin, who is also the page's
        // author.
        rpcClient.createSession(admin.get()).getPermissionsComponent().grantContentPermission(admin.get(), OperationKey.READ, restrictedPage.get());
        // The group is named by a literal string and the user is found by username. This runs
        // after the fixture has been built with its global permissions.
        rpcClient.getAdminSession().getUserComponent().removeUserFromGroup(userWithoutEditableSpaces.get().getUsername(), "confluence-users");
        // The returned id is the only handle to the template; selectTemplate needs it to find the
        // item in the dialog.
        bpTemplateId = rpcClient.getAdminSession().createTemplate("Hello Blueprint Template", "This is a new template", null);
    }

    @After
    public void disableAnonymousAccess()
    {
        // Runs after every test, even ones that never enabled anonymous access. This way no test
        // leaves anonymous access switched on for the next one.
        rpcClient.getAdminSession().getSystemComponent().disableAnonymousAccess();
    }

    /**
     * The title is checked once, straight away, but the body is polled through a timed query. It
     * fails only if the editor's HTML is still not empty when the poll times out.
     */
    private void assertEmptyPage(EditorPage editorPage)
    {
        final String EMPTY_PAGE = "";
        assertThat(editorPage.getTitle(), isEmptyString());
        Poller.waitUntil(editorPage.getEditor().getContent().getTimedHtml(), is(EMPTY_PAGE));
    }

    @Test
    public void createBlankPageFromBlogPost()
    {
        // Starting from a blog post, a blank page offers no parent field. After saving, the page
        // lands under the space home page rather than under the blog post.
        ViewPage testPageView = product.loginAndView(user.get(), blog.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        assertThat(createDialog.isParentVisible(), is(false));
        CreatePage createPage = createDialog.submitForCreatePageEditor();
        assertEmptyPage(createPage);
        createPage.setTitle(UUID.randomUUID().toString());
        ViewPage viewPage = createPage.save();
        assertParentPage(viewPage, space.get().getHomepageRef().get());
    }

    @Test
    public void createPageFromSearchResults()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        createDialog.waitForBlueprints();
        createDialog.openSpaceSelect().selectSpace(space.get());
        createDialog.addSearchText("blog");
        // Waits for the submit button to be enabled so the search is not submitted before the
        // dialog has finished loading.
        Poller.waitUntilTrue(createDialog.getSubmitButton().timed().isEnabled());
        createDialog.submitSearch();
        // The dialog closing is what shows the create action started. Only then can the blog
        // editor be bound, since searching for "blog" is expected to pick the blog post item.
        Poller.waitUntilFalse("Create should have been triggered.", createDialog.isVisibleTimed());
        CreateBlog editor = product.getPageBinder().bind(CreateBlog.class);
        assertEmptyPage(editor);
    }

    @Test
    public void createBlankPageFromTestPage()
    {
        // Admin first switches on the Pages option in the sidebar's configure mode. Admin then
        // logs out so that user can log in next in the same browser.
        ViewPage adminViewPage = product.loginAndView(admin.get(), page.get());
        ConfluenceSidebar sidebar = adminViewPage.getSidebar();
        sidebar.enterConfigureMode();
        sidebar.clickPagesNavOption();
        sidebar.clickDone();
        product.logOut();
        ViewPage userViewPage = product.loginAndView(user.get(), page.get());
        BlueprintDialog createDialog = userViewPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        // From the header on a page, the parent field is shown and the blog post item is listed.
        assertThat(createDialog.isParentVisible(), is(true));

        assertThat(createDialog.hasTemplateItem(BLOG_POST), is(true));

        createDialog.clickCancel();

        // The sidebar's child-page action opens the dialog with this page already set as parent.
        // In that case the blog post item is not offered.
        createDialog = userViewPage.getSidebar().clickCreateChildPage();
        assertThat(createDialog.isParentVisible(), is(true));
        assertThat(createDialog.getParentTitle(), is(page.get().getTitle()));
        assertThat(createDialog.hasTemplateItem(BLOG_POST), is(false));

        CreatePage createPage = createDialog.submitForCreatePageEditor();
        createPage.setTitle(UUID.randomUUID().toString());
        ViewPage viewPage = createPage.save();
        // The saved page must sit under the page whose sidebar was used, not under the space home
        // page.
        assertParentPage(viewPage, page.get());
    }

    @Test
    public void createFromNotViewablePage()
    {
        // Binds the restricted view that user sees in place of the page content.
        RestrictedPage testPage = product.login(user.get(), RestrictedPage.class, restrictedPage.get());
        BlueprintDialog createDialog = testPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        ViewPage childPage = createDialog.submitForCreatePageEditor().setTitle(UUID.randomUUID().toString()).save();
        // Because user cannot view the current page, the new page is put under the space home
        // page. That page's title is the last text breadcrumb.
        assertThat(childPage.getBreadcrumbs().getLastTextBreadcrumb(), is(space.get().getHomepageRef().get().getTitle()));
    }

    @Test
    public void createFromEditorPageCanPickParent()
    {
        ViewPage testPageView = product.loginAndView(user.get(), page.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        createDialog.submitForCreatePageEditor();
        // After submitting, the browser is on the editor, so a fresh header is bound there to open
        // the dialog a second time.
        ConfluenceHeader header = product.getPageBinder().bind(ConfluenceHeader.class);
        BlueprintDialog editorCreateDialog = header.openBlueprintDialog();
        // The dialog opened from the editor still names the page the draft was started from as its
        // parent.
        assertThat(editorCreateDialog.getParentTitle(), is(page.get().getTitle()));
    }

    @Test
    public void createBlogPost()
    {
        // anotherUser can only create blog posts, so the blog post item is the one chosen here.
        BlueprintDialog createDialog = loginAndOpenCreateDialog(anotherUser.get());
        createDialog.selectContentType(BLOG_POST);
        assertThat(createDialog.isParentVisible(), is(false));
        CreateBlog editor = createDialog.submitForCreateBlogEditor();
        assertEmptyPage(editor);
    }

    @Test
    public void createBlogPostAsAnonymous()
    {
        // Each anonymous test enables anonymous access, then grants space rights to an Anonymous
        // subject through the REST admin session. The dashboard is then visited without logging
        // in.
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();
        // Both constructor arguments are null; the object only stands for the anonymous subject in
        // the permission call.
        Anonymous anonymous = new Anonymous(null, null);
        restClient.getAdminSession().permissions().addSpacePermissions(space.get(), anonymous, SpacePermission.BLOG_EDIT, SpacePermission.VIEW);
        DashboardPage dashboardPage = product.visit(DashboardPage.class);
        BlueprintDialog createDialog = dashboardPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLOG_POST);
        assertThat(createDialog.isParentVisible(), is(false));
        CreateBlog editor = createDialog.submitForCreateBlogEditor();
        assertEmptyPage(editor);
    }

    @Test
    public void createBlankPageAsAnonymous()
    {
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();
        Anonymous anonymous = new Anonymous(null, null);
        // Page edit rather than blog edit, so the blank page item can be created anonymously.
        restClient.getAdminSession().permissions().addSpacePermissions(space.get(), anonymous, SpacePermission.PAGE_EDIT, SpacePermission.VIEW);
        DashboardPage dashboardPage = product.visit(DashboardPage.class);
        BlueprintDialog createDialog = dashboardPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        assertThat(createDialog.isParentVisible(), is(false));
        CreatePage editor = createDialog.submitForCreatePageEditor();
        assertEmptyPage(editor);
    }

    @Ignore
    @Test
    public void createButtonNotVisibleIfUserHasNoEditableSpaces()
    {
        DashboardPage dashboardPage = product.login(userWithoutEditableSpaces.get(), DashboardPage.class);
        Poller.waitUntilFalse("Create button should not be visible", dashboardPage.getHeader().getCreateButtonVisibility());
    }

    @Test
    public void anonymousUserCanOpenCreateButtonIfTheyHaveEditableSpaces()
    {
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();
        Anonymous anonymous = new Anonymous(null, null);
        restClient.getAdminSession().permissions().addSpacePermissions(space.get(), anonymous, SpacePermission.PAGE_EDIT, SpacePermission.VIEW);
        // Goes to the home page without logging in, so the header reflects what an anonymous
        // visitor may create.
        DashboardPage dashboardPage = product.gotoHomePage();
        Poller.waitUntilTrue("Create button should not be visible", dashboardPage.getHeader().getCreateButtonVisibility());
    }


    @Test
    public void userWithOnlyBlogCreatePermissionCanCreateBlogInSpace()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(anotherUser.get());
        createDialog.selectContentType(BLOG_POST);
        CreateBlog editor = createDialog.submitForCreateBlogEditor();
        // With blog rights in both spaces, the breadcrumbs here must name anotherSpace.
        assertBreadcrumbsMatchSpace(editor, anotherSpace.get());
    }

    @Test
    public void spacePickerDefaultsToCurrentSpace()
    {
        // user views anotherSpace and can edit pages there, so the picker keeps that space.
        spacePickerDefaults(user.get(), anotherSpace.get(), anotherSpace.get());
    }

    @Test
    public void spacePickerDoesNotDefaultToCurrentSpaceIfNoCreatePermission()
    {
        // admin views anotherSpace but has only view rights there, so the dialog must pick space
        // instead.
        spacePickerDefaults(admin.get(), anotherSpace.get(), space.get());
    }

    /**
     * Visits targetSpace as targetUser and submits a blank page without touching the space picker.
     * The editor breadcrumbs then show which space the picker chose by default.
     */
    private void spacePickerDefaults(UserWithDetails targetUser, Space targetSpace, Space expectedSpace)
    {
        ViewPage viewPage = loginAndNavigateToSpace(targetUser, targetSpace);
        BlueprintDialog createDialog = viewPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        CreatePage editor = createDialog.submitForCreatePageEditor();
        assertBreadcrumbsMatchSpace(editor, expectedSpace);
    }

    @Test
    public void spacePickerWorksWithTypeAndClick()
    {
        BlueprintDialog dialog = loginAndOpenCreateDialog(user.get());
        // Typing "abc" narrows the list through the fixture's ABC name prefix before the space is
        // clicked.
        dialog.openSpaceSelect().search("abc").selectSpace(anotherSpace.get());
        // The content type is chosen after the space, because changing space reloads the dialog's
        // items.
        dialog.selectContentType(BLANK_PAGE);
        CreatePage editor = dialog.submitForCreatePageEditor();
        assertBreadcrumbsMatchSpace(editor, anotherSpace.get());
    }

    @Test
    public void editTemplatesLinkAppearsForSpaceAdminUser()
    {
        BlueprintDialog blueprintDialog = loginAndOpenCreateDialog(admin.get());
        blueprintDialog.assertThatEditTemplatesLinkIsPresent();
        ListBlueprintsTemplatesPage templatesPage = blueprintDialog.clickEditTemplatesLink();
        // The page title is compared ignoring case; the active tab must read Templates.
        Poller.waitUntil(templatesPage.titleText().getText(), equalToIgnoringCase("Space tools"));
        Poller.waitUntilTrue(templatesPage.activeTabText().hasText("Templates"));
    }

    @Test
    public void newPagesCreatedInSelectedSpace()
    {
        ViewPage testPageView = product.loginAndView(user.get(), page.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        // Although the dialog opens on a page in space, choosing anotherSpace overrides that page
        // as the default parent.
        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());
        createDialog.selectContentType(BLANK_PAGE);
        CreatePage editor = createDialog.submitForCreatePageEditor();
        String title = UUID.randomUUID().toString();
        editor.setTitle(title);
        ViewPage viewPage = editor.save();
        assertThat(viewPage.getTitle(), is(title));
        // The new page's parent is anotherSpace's home page, not the page the dialog was opened
        // from.
        assertParentPage(viewPage, anotherSpace.get().getHomepageRef().get());
    }

    @Test
    public void newBlogIsCreatedInSelectedSpace()
    {
        ViewPage testPageView = product.loginAndView(anotherUser.get(), page.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());
        createDialog.selectContentType(BLOG_POST);
        CreateBlog editor = createDialog.submitForCreateBlogEditor();
        String title = UUID.randomUUID().toString();
        editor.setTitle(title);
        ViewPage viewPage = editor.save();
        assertThat(viewPage.getTitle(), is(title));
        // Checked by space key, because a blog post has no parent page to compare.
        assertThat(getSpaceKey(viewPage), is(anotherSpace.get().getKey()));
    }

    @Test
    public void templatesAndSubmitButtonAreAvailableAfterChangingSpaces()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());
        // After each space change, the template list must drop its loading class and the submit
        // button must be enabled again. Both switches are checked so that switching back works
        // too.
        Poller.waitUntilFalse(createDialog.getTemplateContainer().timed().hasClass("loading"));
        Poller.waitUntilTrue(createDialog.getSubmitButton().timed().isEnabled());

        createDialog.openSpaceSelect().selectSpace(space.get());
        Poller.waitUntilFalse(createDialog.getTemplateContainer().timed().hasClass("loading"));
        Poller.waitUntilTrue(createDialog.getSubmitButton().timed().isEnabled());
    }

    @Test
    public void customiseTemplatesLinkAppearInCreateDialogForAdminUser()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(admin.get());
        createDialog.openSpaceSelect().selectSpace(space.get());
        assertThat(createDialog.getButtonPanelLink().getText(), is("Add or customise templates for the selected space"));
        // The link must carry the key of the selected space, so it follows the picker rather than
        // the space being viewed.
        assertThat(createDialog.getButtonPanelUrlLink(), containsString("/pages/templates2/listpagetemplates.action?key=" + space.get().getKey()));
    }

    @Test
    public void findMoreBlueprintsLinkAppearInCreateDialogForNonAdminUserInNonOnDemandInstances()
    {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());
        // A user without admin rights gets the marketplace link in place of the template link.
        assertThat(createDialog.getButtonPanelLink().getText(), is("Find more content you can create"));
        assertThat(createDialog.getButtonPanelUrlLink(), containsString("/plugins/servlet/upm/marketplace/featured?category=Blueprints"));
    }

    @Ignore
    @Test
    public void parentNotShownWhenNoVisibleItemSelected()
    {
        ViewPage testPageView = product.loginAndView(user.get(), page.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        createDialog.selectContentType(BLANK_PAGE);
        assertThat(createDialog.isParentVisible(), is(true));

        createDialog.addSearchText("FAKE ITEM");
        assertThat(createDialog.isParentVisible(), is(false));

        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());
        assertThat(createDialog.isParentVisible(), is(false));

        createDialog.openSpaceSelect().selectSpace(space.get());
        assertThat(createDialog.isParentVisible(), is(false));
    }

    @Test
    public void parentShownWhenSelectingTemplatePageFromAPage()
    {
        ViewPage testPageView = product.loginAndView(user.get(), page.get());
        BlueprintDialog createDialog = testPageView.getHeader().openBlueprintDialog();
        // The template id comes from initialise. Picking it from a page shows the parent field,
        // just like the blank page item does.
        createDialog.selectTemplate(bpTemplateId);
        assertThat(createDialog.isParentVisible(), is(true));
    }

    @Test
    public void parentNotShownWhenSelectingTemplatePageFromDashBoard()
    {
        DashboardPage dashboardPage = product.login(user.get(), DashboardPage.class);
        BlueprintDialog createDialog = dashboardPage.getHeader().openBlueprintDialog();
        createDialog.selectTemplate(bpTemplateId);
        // From the dashboard there is no current page, so the same template shows no parent field.
        assertThat(createDialog.isParentVisible(), is(false));
    }

    @Test
    public void selectDecisionTemplateTitleDescLinkShouldHaveAttributeBlank()
    {
        DashboardPage dashboardPage = product.login(user.get(), DashboardPage.class);
        BlueprintDialog createDialog = dashboardPage.getHeader().openBlueprintDialog();
        createDialog.selectContentType(DECISION_PAGE);
        // Clicking submit on this item moves the dialog to a further step instead of opening an
        // editor. That step holds the description title link checked below.
        createDialog.getSubmitButton().click();

        PageElement titleLink=createDialog.getCreateDialogDescTitleLink();
        assertThat(titleLink,notNullValue());
        // The link must open in a new browser tab, through target="_blank".
        Assert.assertTrue(titleLink.hasAttribute("target","_blank"));
    }

    @Ignore
    @Test
    public void defaultSelectionBlueprintShouldWork() throws Exception
    {
        UploadablePluginBuilder builder = new UploadablePluginBuilder("blueprint.selector.plugin.key", "Blueprint Selector plugin")
                .addFile("atlassian-plugin.xml", getTestResource("selector-plugin/plugin-descriptor.xml"))
                .addFile("i18n.properties", getTestResource("selector-plugin/i18n.properties"))
                .addFile("template.xml", getTestResource("selector-plugin/template.xml"))
                .addFile("blueprint-selector.js", getTestResource("selector-plugin/blueprint-selector.js"));

        UploadablePlugin selectorPlugin = builder.buildUploadablePlugin();
        if (!rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(selectorPlugin))
        {
            rpcClient.getAdminSession().getPluginComponent().installPlugin(selectorPlugin);
        }

        DashboardPage dashboardPage = product.login(user.get(), InitCreateDialogPage.class, ImmutableMap.of("selectBp1", "1"));
        final BlueprintDialog createDialog = dashboardPage.getBlueprintDialog();
        createDialog.waitForBlueprints();

        assertThat(createDialog.getSelectedTemplate(), is("blueprint.selector.plugin.key:bp-item"));
    }

    /**
     * Compares only the first text breadcrumb, by space name, to tell which space the editor is
     * creating in.
     */
    private void assertBreadcrumbsMatchSpace(AbstractEditorPage<?, ?> editor, Space space)
    {
        assertThat(editor.getBreadcrumbs().getTextBreadcrumb(0), is(space.getName()));
    }
}
