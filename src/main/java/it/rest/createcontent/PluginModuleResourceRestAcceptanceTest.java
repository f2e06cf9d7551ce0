package it.rest.createcontent;

import com.atlassian.confluence.it.GlobalPermission;
import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;
import it.com.tormevex.confluence.plugins.createcontent.HelloBlueprintPluginHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.SpaceBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.TemporaryRestHelper;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

/**
 * Tests for the plugin module REST resource.
 */
public class PluginModuleResourceRestAcceptanceTest extends AbstractRestTest
{
    @Rule
    public ExpectedException expectedEx = ExpectedException.none();

    /**
     * Module ids are appended to this path, so it must keep its trailing slash.
     */
    private static final String MODULES_REST_RESOURCE_URL = "/rest/create-dialog/1.0/modules/";

    @Override
    public void setUp() throws Exception
    {
        super.setUp();

        rpc.logIn(User.ADMIN);
        // Every test assumes the hello-blueprint plugin is installed and that the requests start
        // from an admin session.
        new HelloBlueprintPluginHelper().installHelloBlueprintPlugin(rpc);
    }

    @Test
    public void testSiteAdminUserCanEnablePluginModuleGlobally() throws JsonProcessingException
    {
        // given: created hello-blueprint plugin installed globally is enabled;

        // when: change a plugin module state to enable action;
        final WebResource resource = getChangePluginModuleStateResource(
            "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", User.ADMIN, null);

        TemporaryRestHelper.doPut(resource, null, null);

        // then: do nothing, just passed :)
    }

    @Test
    public void testNonSiteAdminUserCannotEnablePluginModuleGlobally()
    {
        // given: lets revoke permission for 'test' user
        rpc.logIn(User.ADMIN);
        // With the global admin permission removed, the same PUT that succeeds for the admin must
        // come back with a rejection message in the body instead of throwing.
        rpc.revokePermission(GlobalPermission.CONFLUENCE_ADMIN, User.TEST);

        // when: change a plugin module state to enable action;
        final WebResource resource = getChangePluginModuleStateResource(
            "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", User.TEST, null);

        String response = (String) RestHelper.doPut(resource, "");

        // then: check a response
        MatcherAssert.assertThat(response, Matchers.containsString("Only site administrators can make this request"));
    }

    @Test
    public void testSpaceAdminCanEnablePluginModuleBySpace() throws JsonProcessingException
    {
        // given: make 'test' user a space administrator of TEST space;
        rpc.logIn(User.ADMIN);
        // The space admin permission on TEST alone is enough for a space-scoped enable. No global
        // admin right is granted.
        rpc.grantPermission(SpacePermission.ADMINISTER, Space.TEST, User.TEST);

        // when: change a plugin module state to enable action;
        final WebResource resource = getChangePluginModuleStateResource(
            "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", User.TEST, Space.TEST.getKey());

        TemporaryRestHelper.doPut(resource, null, null);

        // then: do nothing, just passed :)
    }

    @Test
    public void testNonSpaceAdminCannotEnablePluginModuleBySpace()
    {
        // given: nothing, relax :)

        // when: change a plugin module state to enable action;
        final WebResource resource = getChangePluginModuleStateResource(
            "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint", User.TEST, Space.TEST.getKey());

        String response = (String) RestHelper.doPut(resource, "");

        // then: check a response
        MatcherAssert.assertThat(response, Matchers.containsString("Only space administrators for TST can make this request"));
    }

    @Test
    public void testSiteAdminUserCanEnableSpacePluginModuleGlobally() throws JsonProcessingException
    {
        // given: created hello-blueprint plugin installed globally is space blueprint
        // when: change a plugin module state to enable action;
        SpaceBlueprintsRestHelper sbpHelper = new SpaceBlueprintsRestHelper(baseUrl);
        sbpHelper.enableSpaceBlueprint("com.atlassian.confluence.plugins.hello-blueprint:my-space-blueprint", User.ADMIN);

        // then: do nothing, just passed :)
    }

    @Test
    public void testNonSiteAdminUserCannotEnableSpacePluginModuleGlobally() throws JsonProcessingException
    {
        // given: lets revoke permission for 'test' user
        rpc.logIn(User.ADMIN);
        rpc.revokePermission(GlobalPermission.CONFLUENCE_ADMIN, User.TEST);

        // then: expect the request to be rejected
        expectedEx.expect(UniformInterfaceException.class);
        expectedEx.expectMessage(Matchers.containsString("Only site administrators can make this request"));
        // when: change a plugin module state to enable action;
        SpaceBlueprintsRestHelper sbpHelper = new SpaceBlueprintsRestHelper(baseUrl);
        sbpHelper.enableSpaceBlueprint("com.atlassian.confluence.plugins.hello-blueprint:my-space-blueprint", User.TEST);
    }

    @Test
    public void testBlankPageBlueprintCannotBeDisabled() throws JsonProcessingException
    {
        // given : there is a Blank Page blueprint under rpc.baseUrl;

        // when: we try disabling it;
        expectedEx.expect(UniformInterfaceException.class);
        // The blank page and blog post blueprints must refuse deletion, meaning disabling. The
        // rejection surfaces as a client exception carrying this message.
        expectedEx.expectMessage(Matchers.containsString("You cannot disable this blueprint"));
        final WebResource resource = getChangePluginModuleStateResource(
            "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page", User.ADMIN, null);

        TemporaryRestHelper.doDelete(resource, null, null);
    }

    @Test
    public void testBlogPostBlueprintCannotBeDisabled() throws JsonProcessingException
    {
        // given : there is a Blog Post blueprint under rpc.baseUrl;

        // when: we try disabling it;
        expectedEx.expect(UniformInterfaceException.class);
        expectedEx.expectMessage(Matchers.containsString("You cannot disable this blueprint"));
        final WebResource resource = getChangePluginModuleStateResource(
                "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blog-post", User.ADMIN, null);

        TemporaryRestHelper.doDelete(resource, null, null);
    }

    /**
     * Get JSON REST resource to change plugin module state.
     */
    private WebResource getChangePluginModuleStateResource(final String moduleCompleteKey, final User restAsUser, final String spaceKey)
    {
        final ContentBlueprintsRestHelper helper = new ContentBlueprintsRestHelper(baseUrl);
        final ContentBlueprint blueprint = helper.getContentBlueprintByPluginModuleKey(moduleCompleteKey, restAsUser);

        // For example, with id 42 and space key TST this gives base +
        // "/rest/create-dialog/1.0/modules/42?spaceKey=TST".
        String url = baseUrl + MODULES_REST_RESOURCE_URL + blueprint.getId() + (spaceKey != null ? "?spaceKey=" + spaceKey : "");

        return RestHelper.newResource(url, restAsUser);
    }
}
