/*
 * Exported WebDriver tests of the create dialog. One creates a blank page from the dashboard in a
 * chosen space. The other submits an item supplied by a small plugin, which is built from a
 * classpath descriptor and i18n file, uploaded, installed once for the class and uninstalled after
 * it. Users and the space come from fixtures set up by the stateless test runner.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.InstallPluginRule;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;

import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.UUID;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.BLOG_EDIT;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.VIEW;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.isEmptyString;
import static org.junit.Assert.assertFalse;

@RunWith(ConfluenceStatelessTestRunner.class)
@ExportedTestClass
public class ExportedCreateDialogTest extends AbstractCreateContentTest {
    /**
     * Item keys are a plugin key and a module key joined by a colon. DIRECT_LINK_ITEM uses the key
     * of the plugin built below.
     */
    private static final String BLANK_PAGE = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page";
    private static final String DIRECT_LINK_ITEM = "direct-link.plugin.key:direct-link-item";

    @Fixture
    private static final UserFixture user = userFixture().build();

    @Fixture
    private static final UserFixture anotherUser = userFixture().build();

    @Fixture
    private static final UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    @Fixture
    private static final SpaceFixture space = spaceFixture().permission(user, REGULAR_PERMISSIONS)
            .permission(admin, ADMIN_PERMISSIONS).permission(anotherUser, BLOG_EDIT, VIEW).build();

    /**
     * Built under "direct-link.plugin.key", the same prefix as DIRECT_LINK_ITEM. The descriptor
     * and i18n files are packed from the direct-link-plugin classpath folder under the names the
     * plugin jar expects.
     */
    private static final UploadablePlugin directLinkPlugin =
            new UploadablePluginBuilder("direct-link.plugin.key", "Direct Link plugin")
                    .addClasspathResource("atlassian-plugin.xml", "direct-link-plugin/plugin-descriptor.xml")
                    .addClasspathResource("i18n.properties", "direct-link-plugin/i18n.properties")
                    .buildUploadablePlugin();

    /**
     * Installed before any test in the class and, because uninstallAtEnd is true, uninstalled
     * after the last one.
     */
    @ClassRule
    public static final InstallPluginRule installDirectLinkPlugin = InstallPluginRule.installPlugin()
            .fromUploadable(directLinkPlugin).uninstallAtEnd(true).build();

    /**
     * The title must be empty at once. The body HTML is polled until it equals the empty string,
     * and the check fails on timeout.
     */
    private void assertEmptyPage(final EditorPage editorPage) {
        final String EMPTY_PAGE = "";

        assertThat(editorPage.getTitle(), isEmptyString());
        Poller.waitUntil(editorPage.getEditor().getContent().getTimedHtml(), is(EMPTY_PAGE));
    }

    @Test
    public void createBlankPageFromDashboard() {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        assertFalse(createDialog.isParentVisible());
        // When create blank page, it goes to space selection first
        createDialog.openSpaceSelect().selectSpace(space.get());

        // The blank-page item is chosen only after a space is selected.
        createDialog.selectContentType(BLANK_PAGE);

        // as space homepage (no parent)
        assertThat(createDialog.isParentVisible(), is(false));

        // Submitting binds the editor page object, which must start with no title and no body.
        final CreatePage createPage = createDialog.submitForCreatePageEditor();
        assertEmptyPage(createPage);

        // Create and view page
        createPage.setTitle(UUID.randomUUID().toString());
        ViewPage viewPage = createPage.save();

        Breadcrumbs breadcrumbs = viewPage.getBreadcrumbs();
        int numberOfBreadcrumbs = breadcrumbs.getBreadcrumbCount();

        // Two breadcrumbs (space and home page), together with the parent check below, confirm the
        // page was placed under the space home page.
        assertThat("Should be 2 breadcrumbs for Space and Space Home Page",
                numberOfBreadcrumbs,
                is(2)
        );

        assertParentPage(viewPage, space.get().getHomepageRef().get());
    }

    @Test
    public void canSpecifyDirectLink() {
        // Logs in straight to the dashboard and opens the dialog from the header, without choosing
        // a space.
        DashboardPage dashboardPage = product.login(user.get(), DashboardPage.class);
        BlueprintDialog createDialog = dashboardPage.getHeader().openBlueprintDialog();

        createDialog.selectContentType(DIRECT_LINK_ITEM);

        createDialog.getSubmitButton().click();

        // Clicking submit navigates away from the dialog, so the dashboard page object is bound
        // afresh from the new page before its URL is checked.
        dashboardPage = product.getPageBinder().bind(DashboardPage.class);
        assertThat(dashboardPage.getUrl(), containsString("dashboard"));
    }
}
