/*
 * WebDriver tests for creating personal spaces, both from the header menu and through the personal
 * space blueprint in the create space dialog. One fixture user may create a personal space but not
 * other spaces, a second has the reverse, and a plain third user is used to check who can view the
 * new space. The class setup removes the two restricted users from the default users group, so
 * only their fixture permissions apply. Tests that create or expect a personal space reset the
 * first user's fixture beforehand, because a user who already owns a personal space is no longer
 * offered the option.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.rpc.api.UserRpc;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.PermissionsRpc;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.util.test.annotations.ExportedTestClass;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.AddPersonalSpaceForm;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.Keys;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntil;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@ExportedTestClass
@RunWith (ConfluenceStatelessTestRunner.class)
public class PersonalSpaceBlueprintsTest extends AbstractCreateContentTest
{
    // Module key of the personal space blueprint, used both to check whether the blueprint is
    // present in the dialog and to select it.
    private static final String PERSONAL_SPACE_BLUEPRINT_ITEM_KEY = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-personal-space-item";
    private static final String VIEW_PERMISSION = "view";
    // Format pattern filled with the owner's full name; a full name X gives "About Me (X)", which
    // the new space's home page must contain.
    private static final String PERSONAL_SPACE_ABOUT_ME_TEXT = "About Me (%s)";
    // The group the restricted users are removed from in initialise, so that group-granted
    // permissions don't mask their fixture permissions.
    private static final String CONFLUENCE_USERS_GROUP = "confluence-users";

    // May use the site and create a personal space, but not other spaces; every test that creates
    // or expects a personal space uses this user.
    @Fixture
    private static UserFixture userWithNoCreateSpacePermission = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CAN_USE)
            .globalPermission(GlobalPermission.PERSONAL_SPACE)
            .build();

    // Can create spaces but not personal spaces, to test that the create space dialog
    // doesn't show the personal space blueprint if a user can't create personal spaces
    @Fixture
    private static UserFixture userWithNoPersonalSpacePermission = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CAN_USE)
            .globalPermission(GlobalPermission.CREATE_SPACE)
            .build();

    // Default-permission user; their permissions on the new personal space show whether the space
    // was made viewable by others.
    @Fixture
    private static UserFixture otherUser = UserFixture.userFixture().build();

    @BeforeClass
    public static void initialise()
    {
        // Remove both restricted users from the `confluence-users` group so that they only have
        // the global permissions granted by their fixtures
        UserRpc userRpc = rpcClient.getAdminSession().getUserComponent();
        userRpc.removeUserFromGroup(userWithNoCreateSpacePermission.get().getUsername(), CONFLUENCE_USERS_GROUP);
        userRpc.removeUserFromGroup(userWithNoPersonalSpacePermission.get().getUsername(), CONFLUENCE_USERS_GROUP);
    }

    // Reset first, because this user must not yet have a personal space for the menu item to be
    // offered.
    @Test
    @ResetFixtures(when = ResetFixtures.When.BEFORE, value = "userWithNoCreateSpacePermission")
    public void testAddPersonalSpaceFromMenu()
    {
        DashboardPage dashboardPage = product.login(userWithNoCreateSpacePermission.get(), DashboardPage.class);

        // Close the tour guide if it is shown
        getKeyboard().sendKeys(Keys.ESCAPE).perform();

        ConfluenceHeader header = dashboardPage.getHeader();

        assertTrue(header.hasAddPersonalSpaceInMenu());

        // Clicking the menu entry opens the create space dialog directly on the personal space
        // step, which the title check below confirms.
        CreateSpaceDialog createSpaceDialog = header.clickAddPersonalSpace();

        waitUntilTrue(createSpaceDialog.isVisibleTimed());

        // Wraps getTitle in a timed query with a fixed 5000 ms timeout for every timeout type, so
        // waitUntil polls until the title matches or five seconds pass, instead of reading it once
        // while the dialog may still be rendering.
        TimedQuery<String> title = Queries.forSupplier(timeoutType -> 5000L, createSpaceDialog::getTitle);
        waitUntil(title, is("Create a personal space"));

        // Submitting creates the space and lands on its home page, whose text is checked for the
        // owner's "About Me" heading.
        ViewPage spacePage = createSpaceDialog.waitForSubmitEnabledAndSubmit(ViewPage.class);
        assertThat(spacePage.getTextContent(), containsString(String.format(PERSONAL_SPACE_ABOUT_ME_TEXT,
                userWithNoCreateSpacePermission.get().getFullName())));

        // Make sure the "Add Personal Space" button does not appear for users who already have a personal space
        assertFalse(spacePage.getHeader().hasAddPersonalSpaceInMenu());
    }

    @Test
    public void createSpaceDialogDoesNotDisplayPersonalSpaceBlueprintIfUserHasNoPermissions()
    {
        // This user can create spaces, so the dialog opens, but without the personal space
        // permission the blueprint must be absent.
        CreateSpaceDialog createSpaceDialog = loginAndOpenCreateSpaceDialog(userWithNoPersonalSpacePermission.get());
        assertFalse(createSpaceDialog.isSpaceBlueprintPresent(PERSONAL_SPACE_BLUEPRINT_ITEM_KEY));
    }

    @Test
    @ResetFixtures(when = ResetFixtures.When.BEFORE, value = "userWithNoCreateSpacePermission")
    public void createSpaceDialogDoesNotDisplayPersonalSpaceBlueprintIfUserAlreadyHasAPersonalSpace()
    {
        // Create the personal space through the admin RPC session so the user already owns one
        // before the dialog is opened.
        rpcClient.getAdminSession().createPersonalSpace(userWithNoCreateSpacePermission.get());
        CreateSpaceDialog createSpaceDialog = loginAndOpenCreateSpaceDialog(userWithNoCreateSpacePermission.get());
        assertFalse(createSpaceDialog.isSpaceBlueprintPresent(PERSONAL_SPACE_BLUEPRINT_ITEM_KEY));
    }

    @Test
    @ResetFixtures(when = ResetFixtures.When.BEFORE, value = "userWithNoCreateSpacePermission")
    public void createPublicPersonalSpace()
    {
        CreateSpaceDialog createSpaceDialog = loginAndOpenCreateSpaceDialog(userWithNoCreateSpacePermission.get());
        // After the reset this user has no personal space and holds the permission, so the
        // blueprint must be offered.
        assertTrue(createSpaceDialog.isSpaceBlueprintPresent(PERSONAL_SPACE_BLUEPRINT_ITEM_KEY));

        // Selecting the blueprint and submitting the first step moves the same dialog on to the
        // personal space form; the second submit below creates the space.
        createSpaceDialog.selectSpaceBlueprint(PERSONAL_SPACE_BLUEPRINT_ITEM_KEY)
                .waitForSubmitEnabledAndSubmit(AddPersonalSpaceForm.class);

        ViewPage spacePage = createSpaceDialog.submit(ViewPage.class);
        assertThat(spacePage.getTextContent(), containsString(String.format(PERSONAL_SPACE_ABOUT_ME_TEXT,
                userWithNoCreateSpacePermission.get().getFullName())));
        PermissionsRpc permissionsRpc = rpcClient.getAdminSession().getPermissionsComponent();

        // Personal space keys are the username with a tilde in front, e.g. username "abc" gives
        // "~abc".
        String privatePersonalSpaceKey = "~" + userWithNoCreateSpacePermission.get().getUsername();
        List<String> personalSpacePermissionsForOwner = permissionsRpc.getPermissionsForUser(privatePersonalSpaceKey,
                userWithNoCreateSpacePermission.get().getUsername());
        List<String> personalSpacePermissionsForOtherUsers = permissionsRpc.getPermissionsForUser(privatePersonalSpaceKey,
                otherUser.get().getUsername());

        assertThat(personalSpacePermissionsForOwner, hasItem(VIEW_PERMISSION));
        // Another user holding view permission shows that the space was created public rather than
        // restricted to its owner.
        assertThat(personalSpacePermissionsForOtherUsers, hasItem(VIEW_PERMISSION));
    }
}
