package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in host: the space REST API (/rest/api/space). GET ?spaceKey=K (repeatable; all spaces
 * when none) answers {"results":[space JSON],"size":n} with the spaces the caller may view (site
 * administrators see every one). Space JSON: {"key","name"} plus, where "homepage" is expanded,
 * "homepage" {"id","type","status","title"}. POST {key}/permission with {"username":"u" or null
 * for anonymous users,"permissions":["VIEWSPACE",..]} grants those space permissions; the caller
 * must be a site or space administrator. DELETE {key} (site or space administrators) deletes the
 * space with all its content and the data kept for it at once and answers a long task {"id"}, which
 * GET /rest/api/longtask/{id} ({@link LongTasks}) reports finished. POST ?private=true|false with
 * {"key","name"} (users who may create spaces) creates a space whose home page "NAME Home" holds the
 * Default Space Content; public ones are viewable by the licensed users. It answers the space JSON
 * with its home page.
 */
@Path("space")
@Produces("application/json")
public class SpaceResource {
    @Context
    HttpServletRequest request;

    @GET
    public String find(@QueryParam("spaceKey") List<String> keys, @QueryParam("expand") String expand) throws Exception {
        String user = Auth.user(request);
        boolean homepage = expand != null && List.of(expand.split(",")).contains("homepage");
        Store store = Store.INSTANCE;
        synchronized (store) {
            List<Map<String, Object>> results = new ArrayList<>();
            // The answer has no start or limit, and every matching space comes back at once. The
            // real REST API pages its space results.
            for (String key : keys.isEmpty() ? store.spaces.keySet() : keys) {
                Store.Space space = store.spaces.get(key);
                if (space != null && (store.isSiteAdmin(user) || store.hasSpacePermission(user, key, Store.VIEW))) {
                    results.add(json(space, homepage));
                }
            }
            return ContentResource.JSON.writeValueAsString(Map.of("results", results, "size", results.size()));
        }
    }

    @POST
    @Consumes("application/json")
    public String create(@QueryParam("private") boolean isPrivate, String entity) throws Exception {
        String user = Auth.user(request);
        JsonNode json = ContentResource.JSON.readTree(entity);
        String key = json.path("key").asText(), name = json.path("name").asText(key);
        Store store = Store.INSTANCE;
        synchronized (store) {
            if (user == null) {
                throw Auth.unauthorized();
            }
            if (!store.isSiteAdmin(user) && !store.isLicensed(user) || !BlueprintResource.mayCreateSpace(user)) {
                throw Auth.forbidden("You are not permitted to create spaces.");
            }
            if (!key.matches("[A-Za-z0-9]+") || store.spaces.containsKey(key)) {
                throw BlueprintResource.error(400, key.matches("[A-Za-z0-9]+") ? "A space already exists with key " + key
                        : "Space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)");
            }
            Store.Space space = store.createSpace(key, name, user, false);
            // Only the home page body is filled in here. Spaces made by the RPC call createSpace
            // keep an empty home page.
            store.contents.get(space.homePageId).body = Blueprints.INSTANCE.spaceContent();
            if (!isPrivate) {
                BlueprintResource.makePublic(space);
            }
            return ContentResource.JSON.writeValueAsString(json(space, true));
        }
    }

    @POST
    @Path("{key}/permission")
    @Consumes("application/json")
    public void grant(@PathParam("key") String key, String entity) throws Exception {
        String user = Auth.user(request);
        JsonNode json = ContentResource.JSON.readTree(entity);
        Store store = Store.INSTANCE;
        synchronized (store) {
            if (!store.spaces.containsKey(key)) {
                throw new WebApplicationException(404);
            }
            if (!store.isSiteAdmin(user) && !store.hasSpacePermission(user, key, Store.SPACE_ADMIN)) {
                throw Auth.forbidden("Only administrators of the space can grant its permissions.");
            }
            String principal = json.path("username").isTextual() ? json.get("username").asText() : Store.ANONYMOUS;
            if (!principal.equals(Store.ANONYMOUS) && !store.users.containsKey(principal)) {
                throw BlueprintResource.error(400, "No such user: " + principal);
            }
            for (JsonNode permission : json.path("permissions")) {
                if (!Store.SPACE_PERMISSIONS.contains(permission.asText())) {
                    throw BlueprintResource.error(400, "No such space permission: " + permission.asText());
                }
                store.grantSpace(principal, key, permission.asText());
            }
        }
    }

    @DELETE
    @Path("{key}")
    public String delete(@PathParam("key") String key) throws Exception {
        String user = Auth.user(request);
        Store store = Store.INSTANCE;
        synchronized (store) {
            if (!store.spaces.containsKey(key)) {
                throw new WebApplicationException(404);
            }
            if (!store.isSiteAdmin(user) && !store.hasSpacePermission(user, key, Store.SPACE_ADMIN)) {
                throw user == null ? Auth.unauthorized() : Auth.forbidden("Only administrators of the space can delete it.");
            }
            store.spaces.remove(key);
            store.contents.values().removeIf(c -> key.equals(c.spaceKey));
            store.templates.values().removeIf(t -> key.equals(t.spaceKey));
            Blueprints.INSTANCE.forgetSpaces(false);
            String id = UUID.randomUUID().toString();
            LongTasks.DONE.add(id);
            return ContentResource.JSON.writeValueAsString(Map.of("id", id));
        }
    }

    /** The long tasks: each is done when submitted. */
    @Path("longtask")
    @Produces("application/json")
    public static class LongTasks {
        static final Set<String> DONE = new HashSet<>();

        @GET
        @Path("{id}")
        public String get(@PathParam("id") String id) throws Exception {
            synchronized (Store.INSTANCE) {
                if (!DONE.contains(id)) {
                    throw new WebApplicationException(404);
                }
            }
            return ContentResource.JSON.writeValueAsString(Map.of("id", id, "finished", true, "successful", true));
        }
    }

    /** The space's JSON, with its home page when asked and it still exists. */
    static Map<String, Object> json(Store.Space space, boolean homepage) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", space.key);
        json.put("name", space.name);
        Store.Content home = Store.INSTANCE.contents.get(space.homePageId);
        if (homepage && home != null) {
            json.put("homepage", ContentResource.reference(home));
        }
        return json;
    }
}
