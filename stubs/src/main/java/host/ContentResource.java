/* Part of the stand-in host. */
package host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in host: the content REST API (/rest/api/content): create, get by id and status (current
 * when not given), update (publishing a draft when status "current" is sent for it) and delete.
 * Content JSON: {"id":1,"type":"page","status":"draft","title":"T"} plus, as expanded, "space"
 * {"key","name"}, "version" {"number"}, "ancestors" (root first), "body" {"storage":{"value",
 * "representation"}} and "history" {"createdBy":{"username"}}. A body sent in any representation is
 * kept as the storage body; the parent is the last ancestor sent.
 */
@Path("content")
@Produces("application/json")
public class ContentResource {
    static final ObjectMapper JSON = new ObjectMapper();

    @Context
    HttpServletRequest request;

    @POST
    public String create(String entity, @QueryParam("expand") String expand) throws Exception {
        String user = Auth.user(request);
        JsonNode json = JSON.readTree(entity);
        Store store = Store.INSTANCE;
        synchronized (store) {
            String spaceKey = json.path("space").path("key").asText();
            if (!store.spaces.containsKey(spaceKey)) {
                throw new WebApplicationException(400);
            }
            Store.Content content = store.createContent(json.path("type").asText("page"), json.path("status").asText("current"),
                    json.path("title").asText(), spaceKey, parentId(json), body(json), user);
            return json(content, expand);
        }
    }

    @GET
    @Path("{id}")
    public String get(@PathParam("id") long id, @QueryParam("status") String status, @QueryParam("expand") String expand) throws Exception {
        Auth.user(request);
        synchronized (Store.INSTANCE) {
            return json(find(id, status), expand);
        }
    }

    @PUT
    @Path("{id}")
    public String update(@PathParam("id") long id, String entity, @QueryParam("expand") String expand) throws Exception {
        Auth.user(request);
        JsonNode json = JSON.readTree(entity);
        synchronized (Store.INSTANCE) {
            Store.Content content = Store.INSTANCE.contents.get(id);
            if (content == null) {
                throw new WebApplicationException(404);
            }
            if (content.status.equals("draft") && json.path("status").asText().equals("current")) {
                content.status = "current";
                CleanupJob.draftPublished(content);
            }
            content.title = json.path("title").asText(content.title);
            // Takes any version number sent, or keeps the old one when none is sent, unlike
            // Confluence, which refuses an update whose version number is not the current one plus
            // one.
            content.version = json.path("version").path("number").asInt(content.version);
            if (json.has("body")) {
                content.body = body(json);
            }
            if (json.has("ancestors")) {
                content.parentId = parentId(json);
            }
            return json(content, expand);
        }
    }

    @DELETE
    @Path("{id}")
    public void delete(@PathParam("id") long id, @QueryParam("status") String status) {
        Auth.user(request);
        synchronized (Store.INSTANCE) {
            // Removes the content outright, whatever its status, unlike Confluence, which moves
            // current content to the trash and purges only on request.
            Store.INSTANCE.contents.remove(find(id, status).id);
        }
    }

    private static Store.Content find(long id, String status) {
        Store.Content content = Store.INSTANCE.contents.get(id);
        if (content == null || !content.status.equals(status == null ? "current" : status)) {
            throw new WebApplicationException(404);
        }
        return content;
    }

    static long parentId(JsonNode json) {
        JsonNode ancestors = json.path("ancestors");
        return ancestors.size() == 0 ? 0 : ancestors.get(ancestors.size() - 1).path("id").asLong();
    }

    private static String body(JsonNode json) {
        JsonNode body = json.path("body");
        return body.size() == 0 ? "" : body.elements().next().path("value").asText();
    }

    static String json(Store.Content content, String expand) throws Exception {
        Store store = Store.INSTANCE;
        List<String> expansions = expand == null ? List.of() : List.of(expand.split(","));
        Map<String, Object> json = reference(content);
        if (expansions.contains("space")) {
            json.put("space", Map.of("key", content.spaceKey, "name", store.spaces.get(content.spaceKey).name));
        }
        if (expansions.contains("version")) {
            json.put("version", Map.of("number", content.version));
        }
        if (expansions.contains("ancestors")) {
            json.put("ancestors", store.ancestors(content).stream().map(ContentResource::reference).toList());
        }
        if (expansions.contains("body.storage")) {
            json.put("body", Map.of("storage", Map.of("value", content.body, "representation", "storage")));
        }
        if (expansions.contains("history") && content.creator != null) {
            json.put("history", Map.of("createdBy", Map.of("username", content.creator)));
        }
        return JSON.writeValueAsString(json);
    }

    static Map<String, Object> reference(Store.Content content) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", content.id);
        json.put("type", content.type);
        json.put("status", content.status);
        json.put("title", content.title);
        return json;
    }
}
