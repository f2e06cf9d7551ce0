/*
 * Acceptance tests for the create-dialog web-items REST endpoint for the fixed test space, run as
 * a permitted user and as a user lacking permission, both named and anonymous. Permitted cases are
 * set up as admin through `rpc`, fetch the items as the target user and decode them with Gson into
 * an array that must be non-empty. Refused cases read the raw response body and look for the
 * permission error text.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateDialogWebItemEntity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;

import java.lang.reflect.Type;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class CreateDialogWebItemsRestAcceptanceTest extends AbstractRestTest
{
    @Test
    public void testUserRequestWithPermission() throws Exception
    {
        rpc.logIn(User.ADMIN);
        //edit permission to create blueprints in the test space
        rpc.grantPermission(SpacePermission.PAGE_EDIT, Space.TEST, User.TEST);

        WebResource resource = getWebItemsResource(User.TEST);
        CreateDialogWebItemEntity[] items = getWebItemsFromResource(resource);

        // Only checks that at least one item comes back, not which items.
        Assert.assertTrue(items.length > 0);
    }

    @Test
    public void testUserRequestWithoutPermission() throws Exception
    {
        WebResource resource =  getWebItemsResource(User.TEST);
        // No edit permission is granted here, so the body is read as a plain string and must hold
        // the refusal message naming the test space key.
        String error = RestHelper.doRawGet(resource, String.class, "application/json");
        Assert.assertThat(error, Matchers.containsString("You are not permitted to see Create dialog items for space: " + Space.TEST.getKey()));
    }

    @Test
    public void testAnonymousRequestWithPermission() throws Exception
    {
        rpc.logIn(User.ADMIN);
        //edit permission for anonymous user to create blueprints in the test space
        rpc.grantAnonymousUsePermission();
        rpc.grantPermission(SpacePermission.PAGE_EDIT, Space.TEST, User.ANONYMOUS);
        rpc.grantPermission(SpacePermission.VIEW, Space.TEST, User.ANONYMOUS);

        WebResource resource = getWebItemsResource(User.ANONYMOUS);
        CreateDialogWebItemEntity[] items = getWebItemsFromResource(resource);

        Assert.assertTrue(items.length > 0);
    }

    @Test
    public void testAnonymousRequestWithoutPermission() throws Exception
    {
        rpc.logIn(User.ADMIN);
        // Anonymous access is enabled but no space permission is granted, so the request is
        // expected to be refused; only the message prefix is matched.
        rpc.enableAnonymousAccess();
        WebResource resource =  getWebItemsResource(User.ANONYMOUS);
        String error = RestHelper.doRawGet(resource, String.class, "application/json");
        Assert.assertThat(error, Matchers.containsString("You are not permitted to see Create dialog items for space"));
    }

    private WebResource getWebItemsResource(User fetchAsUser)
    {
        // The space key is joined directly into the URL string as the `spaceKey` parameter, not
        // added through `queryParam`.
        return RestHelper.newResource(baseUrl + "/rest/create-dialog/1.0/blueprints/web-items?spaceKey=" + Space.TEST.getKey(), fetchAsUser);
    }

    private CreateDialogWebItemEntity[] getWebItemsFromResource(WebResource resource)
    {
        String json = RestHelper.getJsonResponseString(resource);
        // An anonymous `TypeToken` subclass captures the array type, so Gson can build
        // `CreateDialogWebItemEntity[]` from a top-level JSON array.
        Type type = new TypeToken<CreateDialogWebItemEntity[]>(){}.getType();
        return new Gson().fromJson(json, type);
    }

}
