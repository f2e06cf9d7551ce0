/*
 * Integration tests check who may read a content template reference through the create-dialog REST
 * endpoint. setUp logs in as admin, installs the hello-blueprint plugin if it is missing, and
 * builds REST helpers against baseUrl. Each test then looks up the hello space blueprint's home
 * page id and requests its template ref as different users. Each test changes global permissions
 * or users inside a try block and reverts them in finally, logging back in as admin first, so
 * later tests in the same batch start from the same state.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.Group;
import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.usermanagement.UserManagementHelper;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentTemplatesRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.SpaceBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.HelloBlueprintTester;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;

public class ContentTemplateRefRestAcceptanceTest extends AbstractRestTest {
    private static final String HELLO_BLUEPRINT_PLUGIN_KEY = "com.atlassian.confluence.plugins.hello-blueprint";
    /**
     * Complete module key: the plugin key, a colon, then the space blueprint module name.
     */
    private static final String HELLO_SPACE_BLUEPRINT_KEY = HELLO_BLUEPRINT_PLUGIN_KEY + ":my-space-blueprint";

    private UserManagementHelper userHelper;
    private SpaceBlueprintsRestHelper spaceBlueprintsRestHelper;
    private ContentTemplatesRestHelper contentTemplateRestHelper;

    @Override
    public void setUp() throws Exception {
        // super.setUp must run first because it supplies rpc, baseUrl and testHelper, which are
        // used below.
        super.setUp();

        rpc.logIn(User.ADMIN);
        // Installing only when missing lets setUp run before every test without reinstalling the
        // plugin.
        rpc.getPluginHelper().installPluginIfNotInstalled(HelloBlueprintTester.getHelloBlueprintPlugin());
        spaceBlueprintsRestHelper = new SpaceBlueprintsRestHelper(baseUrl);
        contentTemplateRestHelper = new ContentTemplatesRestHelper(baseUrl);
        userHelper = testHelper.getUserHelper();
    }

    @Ignore("TODO: CONFSRVDEV-28878")
    @Test
    public void testAnonymousUserCanGetContentTemplateRefWhenSpaceEnabledAnonymousAccess() {
        rpc.logIn(User.ADMIN);
        try {
            rpc.admin.permissions.enableAnonymousUseConfluence();
            // The blueprint is always fetched as admin, so only the template ref request depends
            // on the user under test.
            SpaceBlueprint sourceBp = spaceBlueprintsRestHelper.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);
            Assert.assertNotNull(sourceBp.getHomePageId());

            // Passes null as the user to the helper while anonymous use is enabled.
            ContentTemplateRef homePageTemplateRef = contentTemplateRestHelper.get(null, sourceBp.getHomePageId());
            Assert.assertNotNull(homePageTemplateRef);
        } finally {
            // The admin session is restored before reverting permissions, whatever the try block
            // changed or wherever it failed.
            rpc.logIn(User.ADMIN);
            rpc.admin.permissions.disableAnonymousUseConfluence();
        }
    }

    @Ignore("TODO: CONFSRVDEV-28878")
    @Test
    public void testUnlicensedUserCanNotGetContentTemplateRefWhenGlobalAndSpaceHasUnlicensedUserPermission() {
        rpc.logIn(User.ADMIN);
        try {
            userHelper.createUser(User.TEST2);
            userHelper.addUserToGroup(User.TEST2, Group.USERS);
            SpaceBlueprint sourceBp = spaceBlueprintsRestHelper.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);
            Assert.assertNotNull(sourceBp.getHomePageId());

            // The first request succeeds while TEST2 is in the users group, which shows the later
            // failure comes from the group removal.
            ContentTemplateRef homePageTemplateRef = contentTemplateRestHelper.get(User.TEST2, sourceBp.getHomePageId());
            Assert.assertNotNull(homePageTemplateRef);

            userHelper.removeUserFromGroup(User.TEST2, Group.USERS);
            // A raw GET returns the error body as a string instead of parsing it into a
            // ContentTemplateRef, so its message text can be matched.
            WebResource resource = RestHelper.newResource(baseUrl + "/rest/create-dialog/1.0/templatesRefs/" + sourceBp.getHomePageId(), User.TEST2);
            final String error = RestHelper.doRawGet(resource, String.class, "application/json");
            MatcherAssert.assertThat(error, Matchers.containsString("Client must be authenticated to access this resource"));
        } finally {
            rpc.logIn(User.ADMIN);
            userHelper.removeUser(User.TEST2);
        }
    }

    @Test
    public void testUnlicensedUserCanNotGetContentTemplateRefWhenEnableUnlicensedAuthenticatedUse() {
        rpc.logIn(User.ADMIN);
        try {
            // Unlicensed authenticated use is enabled here, so after the group removal the
            // expected error is the licence message rather than the authentication message.
            rpc.admin.permissions.enableUnlicensedAuthenticatedUseConfluence();
            userHelper.createUser(User.TEST2);
            userHelper.addUserToGroup(User.TEST2, Group.USERS);
            SpaceBlueprint sourceBp = spaceBlueprintsRestHelper.getSpaceBlueprintByModuleCompleteKey(HELLO_SPACE_BLUEPRINT_KEY, User.ADMIN);
            Assert.assertNotNull(sourceBp.getHomePageId());

            ContentTemplateRef homePageTemplateRef = contentTemplateRestHelper.get(User.TEST2, sourceBp.getHomePageId());
            Assert.assertNotNull(homePageTemplateRef);

            userHelper.removeUserFromGroup(User.TEST2, Group.USERS);
            final WebResource resource = RestHelper.newResource(baseUrl + "/rest/create-dialog/1.0/templatesRefs/" + sourceBp.getHomePageId(), User.TEST2);
            final String error = RestHelper.doRawGet(resource, String.class, "application/json");
            MatcherAssert.assertThat(error, Matchers.containsString("Only licensed user can make this request."));
        } finally {
            rpc.logIn(User.ADMIN);
            // Both changes are undone on every exit path: the unlicensed-use setting is turned off
            // and the TEST2 user created in the try block is deleted.
            rpc.admin.permissions.disableUnlicensedAuthenticatedUseConfluence();
            userHelper.removeUser(User.TEST2);
        }
    }
}
