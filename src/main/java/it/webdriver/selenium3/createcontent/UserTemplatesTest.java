/*
 * Browser tests checking that admin-made user templates, one global and one tied to a fixture
 * space, fill the create-page editor with their markup. The tests choose a template from the
 * dashboard, from a space, from a page in the same space, and from a space other than the
 * template's. Fixtures give one user regular rights in one space and only view rights in another.
 * Both templates are created once through the admin RPC session, and their ids sit in static
 * fields shared by every test. Each test waits for the editor HTML, sets a random title, saves,
 * and checks the text and sometimes the space and parent.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditorPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;

import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.VIEW;
import static com.atlassian.confluence.test.stateless.fixtures.PageFixture.pageFixture;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntil;
import static java.util.UUID.randomUUID;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.isEmptyString;

@RunWith(ConfluenceStatelessTestRunner.class)
@ExportedTestClass
public class UserTemplatesTest extends AbstractCreateContentTest {
    /**
     * The saved page's text is compared with this plain string, while the editor HTML is compared
     * exactly with the paragraph-wrapped form below.
     */
    private static final String TEMPLATE_CONTENT = "Here is some content Wheeee";
    private static final String TEMPLATE_HTML = "<p>" + TEMPLATE_CONTENT + "</p>";

    @Fixture
    private static UserFixture user = userFixture().build();

    @Fixture
    private static SpaceFixture space = spaceFixture().permission(user, REGULAR_PERMISSIONS).build();

    /**
     * The user may only view this space; the test that browses here still expects the new page to
     * land in the template's space.
     */
    @Fixture
    private static SpaceFixture anotherSpace = spaceFixture().permission(user, VIEW).build();

    /**
     * A random UUID title keeps this page's title unique.
     */
    @Fixture
    private static PageFixture page = pageFixture().space(space).author(user).title(randomUUID().toString()).build();

    private static long globalTemplateId;
    private static long spaceTemplateId;

    @BeforeClass
    public static void initialise() {
        // The global template gets null as its space, while the second one below gets space.get();
        // that argument is the only difference between them.
        globalTemplateId = rpcClient.getAdminSession().createTemplate(
                "My Global Template", TEMPLATE_HTML, null);

        spaceTemplateId = rpcClient.getAdminSession().createTemplate(
                "My awesome Template", TEMPLATE_HTML, space.get());
    }

    @Test
    public void newPageFromGlobalUserTemplateFromDashboard() {
        newPageFromDashboard(globalTemplateId);
    }

    @Test
    public void newPageFromSpaceUserTemplateFromDashboard() {
        newPageFromDashboard(spaceTemplateId);
    }

    /**
     * Shared by both dashboard tests: the title must start empty, and waitUntil polls until the
     * editor HTML equals the template markup exactly before anything is typed.
     */
    private void newPageFromDashboard(final long templateId) {
        CreatePage createPage = loginAndChooseTemplate(user.get(), space.get(), templateId);

        assertThat(createPage.getTitle(), isEmptyString());

        waitUntil(createPage.getEditor().getContent().getTimedHtml(), is(TEMPLATE_HTML));

        // A title is given before saving, and a random one avoids clashing with pages saved by
        // other tests.
        createPage.setTitle(randomUUID().toString());

        ViewPage viewPage = createPage.save();

        assertThat(viewPage.getTextContent(), is(TEMPLATE_CONTENT));
    }

    @Test
    public void newPageFromGlobalUserTemplateFromSpace() {
        loginAndNavigateToSpace(user.get(), space.get());

        CreatePage createPage = openCreateDialogAndChooseTemplate(globalTemplateId);

        assertThat(createPage.getTitle(), isEmptyString());

        waitUntil(createPage.getEditor().getContent().getTimedHtml(), is(TEMPLATE_HTML));

        createPage.setTitle(randomUUID().toString());

        ViewPage viewPage = createPage.save();

        assertThat(viewPage.getTextContent(), is(TEMPLATE_CONTENT));
        // The page was started from the space, so it must be saved into that space.
        assertThat(getSpaceKey(viewPage), is(space.get().getKey()));

        // No page was open when creating, so the space homepage is expected as parent.
        assertParentPage(viewPage, space.get().getHomepageRef().get());
    }

    @Test
    public void newPageFromSpaceUserTemplateFromSameSpace() {
        product.loginAndView(user.get(), page.get());

        BlueprintDialog blueprintDialog = openCreateDialogOnCurrentPage().selectTemplate(spaceTemplateId);

        CreatePage createPage = blueprintDialog.submitForCreatePageEditor();

        assertThat(createPage.getTitle(), isEmptyString());

        waitUntil(createPage.getEditor().getContent().getTimedHtml(), is(TEMPLATE_HTML));

        createPage.setTitle(randomUUID().toString());

        ViewPage viewPage = createPage.save();

        assertThat(viewPage.getTextContent(), is(TEMPLATE_CONTENT));
        assertThat(getSpaceKey(viewPage), is(space.get().getKey()));

        // Creating from an open page makes that page the expected parent, unlike the space-level
        // tests.
        assertParentPage(viewPage, page.get());
    }

    @Test
    public void newPageFromSpaceUserTemplateFromAnotherSpace() {
        loginAndNavigateToSpace(user.get(), anotherSpace.get());

        // The extra space argument picks the template from the fixture space while browsing
        // anotherSpace, and this path yields an EditorPage rather than a CreatePage.
        EditorPage editorPage = openCreateDialogAndChooseTemplate(spaceTemplateId, space.get());

        assertThat(editorPage.getTitle(), is(""));

        waitUntil(editorPage.getEditor().getContent().getTimedHtml(), is(TEMPLATE_HTML));

        editorPage.setTitle(randomUUID().toString());

        ViewPage viewPage = editorPage.save();

        assertThat(viewPage.getTextContent(), is(TEMPLATE_CONTENT));
        // The page lands in the template's space, not in anotherSpace where the user only has view
        // rights.
        assertThat(getSpaceKey(viewPage), is(space.get().getKey()));

        assertParentPage(viewPage, space.get().getHomepageRef().get());
    }

    @Test
    public void moreThanOneTemplateCanBeCreated() {
        String templateOneContent = "This is some content";
        String templateTwoContent = "More content";

        // These bodies are bare text without a paragraph tag, so the checks below use
        // containsString instead of exact equality.
        long templateOneId = rpcClient.getAdminSession().createTemplate(
                "My Template", templateOneContent, null);

        long templateTwoId =  rpcClient.getAdminSession().createTemplate(
                "Another Template", templateTwoContent, null);

        CreatePage createPageOne = loginAndChooseTemplate(user.get(), space.get(), templateOneId);

        waitUntil(createPageOne.getEditor().getContent().getTimedHtml(), containsString(templateOneContent));

        // The second template is chosen in the same logged-in session, without a new login.
        CreatePage createPageTwo = openCreateDialogAndChooseTemplate(templateTwoId);

        waitUntil(createPageTwo.getEditor().getContent().getTimedHtml(), containsString(templateTwoContent));
    }
}
