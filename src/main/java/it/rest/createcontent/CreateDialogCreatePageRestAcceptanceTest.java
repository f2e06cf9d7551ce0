/*
 * Acceptance tests for the create-dialog "can-create-page" REST endpoint, called for the test
 * space as different users. Each test first changes global or space permissions through rpc,
 * logged in as admin. It then sends a GET as the chosen user and reads the body, parsing it as a
 * boolean or checking its text for an error message. tearDown revokes anonymous use, anonymous
 * view and edit on the test space, and unlicensed authenticated use, so each test starts from the
 * same permission state.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.AcceptanceTestHelper;
import com.atlassian.confluence.it.Group;
import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public class CreateDialogCreatePageRestAcceptanceTest extends AbstractRestTest {

    /**
     * Logs in as admin first, because the revocations below need administrator rights.
     */
    @After
    public void tearDown() {
        rpc.logIn(User.ADMIN);
        rpc.revokeAnonymousUsePermission();
        rpc.revokePermission(SpacePermission.VIEW, Space.TEST, User.ANONYMOUS);
        rpc.revokePermission(SpacePermission.PAGE_EDIT, Space.TEST, User.ANONYMOUS);
        rpc.admin.permissions.disableUnlicensedAuthenticatedUseConfluence();
    }

    @Test
    public void testAnonymousWithCreatePermissionsCanCreatePage() throws Exception {
        grantAnonymousPermission();
        Assert.assertTrue(Boolean.parseBoolean(canCreatePage(User.ANONYMOUS)));
    }

    @Test
    public void testAnonymousWithoutCreatePermissionsCannotCreatePage() throws Exception {
        enableAnonymousAccess();
        Assert.assertFalse(Boolean.parseBoolean(canCreatePage(User.ANONYMOUS)));
    }

    @Test
    public void testAnonymousWithCreatePermissionsWithoutGlobalAnonymousPermissionCannotCreatePage() throws Exception {
        grantAnonymousPermissionToSpace();
        // With space grants but no global anonymous use, the GET is rejected and RestHelper
        // throws; the test checks the exact message.
        RuntimeException exception = Assert.assertThrows(RuntimeException.class, () -> canCreatePage(User.ANONYMOUS));
        Assert.assertEquals("Unauthorized to GET resource, please check user credentials", exception.getMessage());
    }

    @Test
    public void testUnlicensedWithCreatePermissionsCanNotCreatePageWhenGlobalAnonymousAllowed() throws Exception {
        enableAnonymousAccess();
        enableUnlicensedAuthenticatedUseConfluence();

        rpc.grantPermission(SpacePermission.PAGE_EDIT, AcceptanceTestHelper.TEST_SPACE, User.TEST);
        // Taking the user out of confluence-users makes them unlicensed, even though they hold
        // edit permission in the space.
        rpc.removeUserFromGroup(User.TEST, Group.CONF_USERS);

        String response = canCreatePage(User.TEST);
        Assert.assertTrue(response.contains("Only licensed user can make this request"));

        // rollback
        rpc.addUserToGroup(User.TEST, Group.CONF_USERS);
    }

    @Test
    public void testUnlicensedWithCreatePermissionsCanNotCreatePageWhenGlobalAnonymousNotAllowed() throws Exception {
        disableAnonymousAccess();
        enableUnlicensedAuthenticatedUseConfluence();

        rpc.grantPermission(SpacePermission.PAGE_EDIT, AcceptanceTestHelper.TEST_SPACE, User.TEST);
        rpc.removeUserFromGroup(User.TEST, Group.CONF_USERS);

        String response = canCreatePage(User.TEST);
        Assert.assertTrue(response.contains("Only licensed user can make this request"));

        // rollback
        rpc.addUserToGroup(User.TEST, Group.CONF_USERS);
    }

    @Test
    public void testLoggedInUserWithCreatePermissionsCanCreatePage() throws Exception {
        grantAllPermissions(User.TEST);
        Assert.assertTrue(Boolean.parseBoolean(canCreatePage(User.TEST)));
    }

    @Test
    public void testLoggedInUserWithoutCreatePermissionsCannotCreatePage() throws Exception {
        // No permission is granted in this test, so the endpoint's default answer for TEST must
        // not parse as true.
        Assert.assertFalse(Boolean.parseBoolean(canCreatePage(User.TEST)));
    }

    /**
     * Returns the raw response body. Boolean.parseBoolean gives true only for "true" in any case,
     * so any other body reads as false.
     */
    private String canCreatePage(User user) {
        WebResource resource = getCanCreatePageResource(user);
        return RestHelper.doGet(resource, String.class, "application/json");
    }

    private WebResource getCanCreatePageResource(User fetchAsUser) {
        // Queries for the test space key with the title "TestPage", sending the request as
        // fetchAsUser.
        return RestHelper.newResource(baseUrl + "/rest/create-dialog/1.0/blueprints/can-create-page?spaceKey=" + Space.TEST.getKey() + "&pageTitle=TestPage", fetchAsUser);
    }

    /**
     * Turns on global anonymous access and grants anonymous view and edit on the test space;
     * grantAnonymousPermissionToSpace makes the same space grants without the global switch.
     */
    private void grantAnonymousPermission() {
        rpc.logIn(User.ADMIN);
        rpc.enableAnonymousAccess();
        rpc.grantAnonymousPermission(SpacePermission.VIEW, Space.TEST);
        rpc.grantAnonymousPermission(SpacePermission.PAGE_EDIT, Space.TEST);
    }

    private void grantAllPermissions(User user) {
        rpc.logIn(User.ADMIN);
        rpc.grantAllPermissionsExceptAdmin(user, Space.TEST);
    }

    private void enableAnonymousAccess() {
        rpc.logIn(User.ADMIN);
        rpc.enableAnonymousAccess();
    }

    private void disableAnonymousAccess() {
        rpc.logIn(User.ADMIN);
        rpc.disableAnonymousAccess();
    }

    private void grantAnonymousPermissionToSpace() {
        rpc.logIn(User.ADMIN);
        rpc.grantAnonymousPermission(SpacePermission.VIEW, Space.TEST);
        rpc.grantAnonymousPermission(SpacePermission.PAGE_EDIT, Space.TEST);
    }

    private void enableUnlicensedAuthenticatedUseConfluence() {
        rpc.admin.permissions.enableUnlicensedAuthenticatedUseConfluence();
    }
}
