/*
 * Browser tests for the welcome dialog that comes before the create-space dialog. It shows on a
 * user's first try to create a space, is skipped once the user has reached the create-space
 * dialog, and keeps showing if the user only closes it. Fixture users are static and shared across
 * tests, so progress past the dialog carries over, hence the fixture reset on one test.
 * loginAndClickCreateSpaceButton sets the dashboardPage and welcomeDialog fields, which the
 * calling test then uses.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.WelcomeToSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.pageobjects.PageBinder;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;

@RunWith(ConfluenceStatelessTestRunner.class)
public class WelcomeToSpaceDialogTest {
    @Inject
    private static ConfluenceTestedProduct product;

    @Fixture
    private static UserFixture user = userFixture()
    .globalPermission(GlobalPermission.CREATE_SPACE)
    .build();

    /**
     * Only the header test uses this user, so the other tests cannot move it past the welcome
     * dialog first.
     */
    @Fixture
    private static UserFixture anotherUser = userFixture()
            .globalPermission(GlobalPermission.CREATE_SPACE)
            .build();

    private PageBinder pageBinder;
    /**
     * Set by loginAndClickCreateSpaceButton or the header test before use; they are null until
     * then.
     */
    private WelcomeToSpaceDialog welcomeDialog;
    private DashboardPage dashboardPage;

    @Before
    public void setUp() {
         pageBinder = product.getPageBinder();
    }

    @Test
    public void welcomeDialogInHeader() {
        dashboardPage = product.login(anotherUser.get(), DashboardPage.class);

        ConfluenceHeader header = dashboardPage.getHeader();

        header.openSpacesMenu();

        // The class argument says which dialog to bind; on this user's first try the welcome
        // dialog is expected.
        welcomeDialog =  header.clickCreateSpace(WelcomeToSpaceDialog.class);
        welcomeDialog.waitUntilVisible();

        // Open `Create Space` dialog with `clickCreate`
        CreateSpaceDialog createSpaceDialog = welcomeDialog.clickCreate();
        createSpaceDialog.waitUntilVisible();

        // Click `clickBlankSpace`, then `clickCancel`
        createSpaceDialog.clickBlankSpace();
        // Reaching the create-space dialog and cancelling it is what the reopen below relies on to
        // skip the welcome dialog.
        createSpaceDialog.clickCancel();

        // Open header.clickCreateSpace(CreateSpaceDialog.class).
        // We shouldn't see `WelcomeToSpaceDialog` again
        header.openSpacesMenu();
        // Binding CreateSpaceDialog directly and waiting for it to show is the check that the
        // welcome dialog is skipped this time.
        createSpaceDialog = header.clickCreateSpace(CreateSpaceDialog.class);
        createSpaceDialog.waitUntilVisible();
    }

    @Test
    public void welcomeToSpaceDialogWillOpenAtTheFirstTimeUserWantsToCreateSpace() {
        loginAndClickCreateSpaceButton(user.get());

        CreateSpaceDialog openCreateSpaceDialog = welcomeDialog.clickCreate();
        // Going on to the create-space dialog, even though it is cancelled, is the step that
        // should stop the welcome dialog from returning.
        openCreateSpaceDialog.cancel();

        // The 2nd time user tries to create space, WelcomeToSpaceDialog
        // shouldn't show up
        dashboardPage.clickCreateSpaceButton();
        // The wait on this dialog is the assertion here; no welcome dialog is bound on this second
        // click.
        CreateSpaceDialog createDialog = pageBinder.bind(CreateSpaceDialog.class);
        createDialog.waitUntilVisible();
    }

    // The user is made anew first, since another test gets this user past the welcome dialog.
    @Test
    @ResetFixtures("user")
    public void welcomeDialogStillShowingUpNextTimeIfUserClosesIt() {
        loginAndClickCreateSpaceButton(user.get());

        // Closing the dialog, unlike clicking through to create, must not count as having seen it.
        welcomeDialog.close();

        // Click the 'Create space' button again.
        // WelcomeToSpaceDialog should still appear
        dashboardPage.clickCreateSpaceButton();
        welcomeDialog.waitUntilVisible();
    }

    /**
     * The parameter hides the static user fixture, so the caller chooses which user logs in.
     */
    private void loginAndClickCreateSpaceButton(UserWithDetails user) {
        dashboardPage = product.login(user, DashboardPage.class);

        dashboardPage.clickCreateSpaceButton();

        // WelcomeToSpaceDialog should appear at the 1st time
        welcomeDialog = pageBinder.bind(WelcomeToSpaceDialog.class);
        welcomeDialog.waitUntilVisible();
    }
}
