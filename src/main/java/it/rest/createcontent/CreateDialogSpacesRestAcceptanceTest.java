/*
 * Acceptance tests for the create-dialog spaces REST endpoint, which returns space keys split into
 * a promoted list and an other list. Each test first sets up spaces and permissions through `rpc`,
 * often logging in as admin, then queries the endpoint as the user under test and asserts on the
 * parsed `Response`. `fetchSpaces` adds only the query parameters it is given. `extractSpaceKeys`
 * reduces each JSON section to an ordered list of unique keys. Page-creating helpers flush the
 * index queue before returning, so the endpoint sees the new pages.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sun.jersey.api.client.WebResource;

import it.com.tormevex.confluence.plugins.createcontent.AbstractRestTest;

import java.util.List;
import java.util.Map;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class CreateDialogSpacesRestAcceptanceTest extends AbstractRestTest
{
    @Test
    public void testRequestParameterDefaults()
    {
        // Create at least 11 spaces, so default limits can be tested
        createSpacesAndPages(User.TEST, 11);
        // Add another space where TEST is only granted edit permission
        createSpacesAndGrantPermission(User.TEST, 1, SpacePermission.PAGE_EDIT);

        Response response = fetchSpaces(User.TEST);

        // Check promoted spaces limit. Default is 10
        Assert.assertThat(response.promotedSpaces, Matchers.hasSize(10));
        // Check other spaces limit. Default is 10
        Assert.assertThat(response.otherSpaces.size(), Matchers.is(Matchers.lessThanOrEqualTo(10)));
    }

    @Test
    public void testRequestWithParameters()
    {
        // Create at least 3 spaces, so promoted spaces limits can be tested
        createSpacesAndPages(User.TEST, 3);
        // Add another space where TEST is only granted edit permission
        String[] editableSpaces = createSpacesAndGrantPermission(User.TEST, 1, SpacePermission.PAGE_EDIT);

        // The edit-only space is passed as the required promoted key, with a promoted limit of 2
        // and an other limit of 3; the three page-bearing spaces exceed the promoted limit of 2.
        Response response = fetchSpaces(User.TEST, editableSpaces[0], 2, 3);

        // Check that promoted spaces limit has been applied - limit is 2
        Assert.assertThat(response.promotedSpaces, Matchers.hasSize(2));
        // Check that other spaces limit has been applied - limit is 3
        Assert.assertThat(response.otherSpaces.size(), Matchers.is(Matchers.lessThanOrEqualTo(3)));
    }

    @Test
    public void testThatSpaceIsPromotedWhenUserCreatesPageInThatSpace()
    {
        Space personalSpace = createPageInPersonalSpace(User.TEST);

        Response response = fetchSpaces(User.TEST);

        Assert.assertThat(response.promotedSpaces, Matchers.hasItem(personalSpace.getKey()));
    }

    @Test
    public void testThatAllSpacesWithEditPermissionAreReturned()
    {
        String[] viewOnlySpaces = createSpacesAndGrantPermission(User.TEST, 3, SpacePermission.VIEW);
        String[] editableSpaces = createSpacesAndGrantPermission(User.TEST, 3, SpacePermission.PAGE_EDIT);

        Response response = fetchSpaces(User.TEST);

        // `hasItems` needs every edit-permitted key to appear, while `everyItem(not(isIn(...)))`
        // fails if any view-only key shows up among the other spaces.
        Assert.assertThat("Editable spaces should be included in the returned list", response.otherSpaces,
                Matchers.hasItems(editableSpaces));

        Assert.assertThat("view-only spaces should not be contained in the returned list", response.otherSpaces,
                Matchers.everyItem(Matchers.not(Matchers.isIn(viewOnlySpaces))));
    }

    @Test
    public void testThatAnonymousUserCanSeeSpacesWithAnonymousPermission()
    {
        try
        {
            rpc.enableAnonymousAccess();

            String[] editableSpaces = createSpacesAndGrantPermission(User.ANONYMOUS, 1, SpacePermission.PAGE_EDIT);

            Response response = fetchSpaces(User.ANONYMOUS);

            Assert.assertThat("Anonymous user should be able to see anonymous-editable spaces",
                    response.otherSpaces, Matchers.hasItems(editableSpaces));
        }
        finally
        {
            // Runs even when an assertion fails, so anonymous access does not stay enabled for
            // later tests.
            rpc.disableAnonymousAccess();
        }
    }

    private Response fetchSpaces(User fetchAsUser) throws JSONException
    {
        // Passing nulls leaves out all three parameters, so the server's defaults apply.
        return fetchSpaces(fetchAsUser, null, null, null);
    }

    private Response fetchSpaces(User fetchAsUser, String requiredSpace, Integer promotedSpacesLimit, Integer otherSpacesLimit)
            throws JSONException
    {
        // Each `queryParam` call returns a new resource instead of changing `query`, so the result
        // is reassigned every time; a null argument adds no parameter at all.
        WebResource query = spacesRestResource(fetchAsUser);
        if (requiredSpace != null)
        {
            query = query.queryParam("promotedSpaceKey", requiredSpace);
        }

        if (promotedSpacesLimit != null)
        {
            query = query.queryParam("promotedSpacesLimit", promotedSpacesLimit.toString());
        }
        if (otherSpacesLimit != null)
        {
            query = query.queryParam("otherSpacesLimit", otherSpacesLimit.toString());
        }

        return new Response(new JSONObject(RestHelper.getJsonResponseString(query)));
    }

    private static List<String> extractSpaceKeys(JSONObject jsonResponse, final String responseKey) throws JSONException
    {
        // Expects the section to be an object holding a `spaces` array of entities with `id` and
        // `text` fields; a missing field throws `JSONException`.
        JSONArray spaces = jsonResponse.getJSONObject(responseKey).getJSONArray("spaces");
        // Use a linked map to maintain order
        Map<String, Space> spaceEntities = Maps.newLinkedHashMap();

        for (int i = 0; i < spaces.length(); i++)
        {
            JSONObject spaceEntity = spaces.getJSONObject(i);
            Space space = new Space(spaceEntity.getString("id"), spaceEntity.getString("text"));
            // If two entities produce the same key, the later one replaces the earlier value but
            // keeps the first position, so the returned keys are unique and in first-seen order.
            spaceEntities.put(space.getKey(), space);
        }

        return Lists.newArrayList(spaceEntities.keySet());
    }

    private static class Response
    {
        final List<String> promotedSpaces;
        final List<String> otherSpaces;

        Response(JSONObject jsonResponse) throws JSONException
        {
            promotedSpaces = extractSpaceKeys(jsonResponse, "promotedSpaces");
            otherSpaces = extractSpaceKeys(jsonResponse, "otherSpaces");
        }
    }

    /**
     * Runs as admin and grants every given permission on every new space. For example, 2 spaces
     * and 2 permissions make 4 grant calls. Keys come back in the order `createSpaces` yields
     * them.
     */
    private String[] createSpacesAndGrantPermission(User user, int spaceCount, SpacePermission... permissions)
    {
        rpc.logIn(User.ADMIN);
        Iterable<String> spaceKeys = rpc.createSpaces(spaceCount);
        for (String spaceKey : spaceKeys)
        {
            for (SpacePermission permission : permissions)
            {
                rpc.grantPermission(permission, spaceKey, user);
            }
        }

        return Iterables.toArray(spaceKeys, String.class);
    }

    private void flushIndexingQueue()
    {
        // Leaves the session logged in as admin; later `rpc` calls that need another user log in
        // again themselves.
        rpc.logIn(User.ADMIN);
        rpc.flushIndexQueue();
    }

    private Space createPageInPersonalSpace(User user)
    {
        rpc.logIn(user);
        Space personalSpace = rpc.createPersonalSpace(user);
        
        createPageInSpace(user, personalSpace);
        // The flush follows page creation so that the new page is indexed before the endpoint is
        // queried.
        flushIndexingQueue();

        return personalSpace;
    }

    private void createPageInSpace(User user, Space space)
    {
        rpc.logIn(user);
        rpc.createPage(new Page(space, "some page", "some content"));
    }

    private WebResource spacesRestResource(User fetchAsUser)
    {
        return RestHelper.newResource(baseUrl + "/rest/create-dialog/1.0/spaces", fetchAsUser);
    }

    private String[] createSpacesAndPages(User user, int spaceCount)
    {
        // The user gets both view and edit rights, then creates one page in each new space, giving
        // every space activity by that user. A `Space` is built from the key alone, with the key
        // doubling as its name.
        String[] editableSpaces = createSpacesAndGrantPermission(user, spaceCount, SpacePermission.VIEW, SpacePermission.PAGE_EDIT);

        for (String spaceKey : editableSpaces)
        {
            createPageInSpace(user, new Space(spaceKey, spaceKey));
        }

        flushIndexingQueue();

        return editableSpaces;
    }
}
