/*
 * Checks that the header's quick-create button saves a new page in the space being viewed, or in
 * the user's personal space when started from a page outside any space. Fixtures provide a user, a
 * space where that user has regular permissions, and a parent page and blog post in that space.
 * Each test logs in, waits for the button, enters the test's own name as the title and 'hello' as
 * the body, and saves. It then asserts the space key, the text and the last linked breadcrumb.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.BlogPostFixture;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.page.PeopleDirectoryPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Poller;

import javax.inject.Inject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.BlogPostFixture.blogFixture;
import static com.atlassian.confluence.test.stateless.fixtures.PageFixture.pageFixture;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

/**
 * IT test class for quick create dropdown
 */
@RunWith(ConfluenceStatelessTestRunner.class)
@ExportedTestClass
public class QuickCreateButtonTest {
    /**
     * Has no global permissions; access to the space comes only from globalSpace's grant.
     */
    @Fixture
    private static final UserFixture user = userFixture().build();

    @Fixture
    private static final SpaceFixture globalSpace = spaceFixture()
            .permission(user, REGULAR_PERMISSIONS)
            .build();

    /**
     * The test expects a page created from here to be nested under this page.
     */
    @Fixture
    private static final PageFixture parentPage = pageFixture()
            .space(globalSpace)
            .author(user)
            .title("Parent Page")
            .build();

    /**
     * A page created from a blog post lands under the space's 'Pages' crumb, not under the post.
     */
    @Fixture
    private static final BlogPostFixture blogPost = blogFixture()
            .space(globalSpace)
            .author(user)
            .title("A blog post")
            .build();

    @Inject
    protected static ConfluenceTestedProduct product;

    @Inject
    protected static ConfluenceRpcClient rpcClient;

    @Inject
    protected static ConfluenceRestClient restClient;

    /**
     * Gives each test's page a distinct title taken from the running method's name.
     */
    @Rule
    public final TestName testName = new TestName();

    @Test
    public void testQuickCreateOnPage() {
        final ViewPage viewPage = product.loginAndView(
                user.get(),
                parentPage.get());

        // Waits for the button before clicking, since it may render after the page loads.
        waitUntilTrue(viewPage.getHeader().quickCreatePageVisible());

        final CreatePage createPage = viewPage.getHeader().clickQuickCreatePage();
        final String pageName = testName.getMethodName();
        createPage.setTitle(pageName);
        createPage.getEditor().getContent().type("hello");

        final ViewPage savedPage = createPage.save();

        assertThat(savedPage.getSpaceKey(), is(globalSpace.get().getKey()));
        assertThat(savedPage.getTextContent(), is("hello"));

        final Breadcrumbs breadcrumbs = savedPage.getBreadcrumbs();
        // The count minus one is the last linked crumb, for example index 2 of 3, which should be
        // the parent's title; polling allows for late rendering.
        Poller.waitUntil(
                breadcrumbs.getLinkBreadcrumb(breadcrumbs.getBreadcrumbCount() - 1)
                        .timed()
                        .getText(),
                is(parentPage.get().getTitle()));
    }

    @Test
    public void testQuickCreateOnBlogPost() {
        final ViewPage viewPage = product.loginAndView(
                user.get(),
                blogPost.get());

        waitUntilTrue(viewPage.getHeader().quickCreatePageVisible());

        final CreatePage createPage = viewPage.getHeader().clickQuickCreatePage();
        final String pageName = testName.getMethodName();
        createPage.setTitle(pageName);
        createPage.getEditor().getContent().type("hello");

        final ViewPage savedPage = createPage.save();

        assertThat(savedPage.getSpaceKey(), is(globalSpace.get().getKey()));
        assertThat(savedPage.getTextContent(), is("hello"));

        final Breadcrumbs breadcrumbs = savedPage.getBreadcrumbs();
        // Shares the breadcrumb lookup with the page test, but here it expects the fixed 'Pages'
        // crumb.
        Poller.waitUntil(
                breadcrumbs.getLinkBreadcrumb(breadcrumbs.getBreadcrumbCount() - 1)
                        .timed()
                        .getText(),
                is("Pages"));
    }

    @Test
    public void testQuickCreateOutsideSpace() {
        // Gives the user a personal space, where quick create is expected to land when no space is
        // in view.
        String personalSpaceKey = rpcClient.getAdminSession().createPersonalSpace(user.get()).getKey();
        // Expanding homepage fills the home page reference that is read after saving.
        Space personalSpace = restClient.getAdminSession().spaceService()
                .find(new Expansion("homepage"))
                .withKeys(personalSpaceKey)
                .fetchOrNull();

        // The people directory belongs to no space, which is the case under test.
        PeopleDirectoryPage notAPage = product.login(
                user.get(),
                PeopleDirectoryPage.class);

        waitUntilTrue(notAPage.getHeader().quickCreatePageVisible());

        final CreatePage createPage = notAPage.getHeader().clickQuickCreatePage();
        final String pageName = testName.getMethodName();
        createPage.setTitle(pageName);
        createPage.getEditor().getContent().type("hello");

        final ViewPage savedPage = createPage.save();

        assertThat(savedPage.getSpaceKey(), is(personalSpace.getKey()));
        assertThat(savedPage.getTextContent(), is("hello"));

        // The personal space's home page should be the new page's parent and thus the last linked
        // crumb.
        final Content expectedParent = personalSpace.getHomepageRef().get();
        final Breadcrumbs breadcrumbs = savedPage.getBreadcrumbs();
        Poller.waitUntil(
                breadcrumbs.getLinkBreadcrumb(breadcrumbs.getBreadcrumbCount() - 1)
                        .timed()
                        .getText(),
                is(expectedParent.getTitle()));
    }
}
