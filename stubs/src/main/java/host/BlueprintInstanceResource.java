/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Stand-in host: the blueprint instances of the content REST API (/rest/api/content/blueprint):
 * publishing a draft through {@link Blueprints#publish}: under the parent sent, else a blueprint's
 * under its index page; any other draft keeps its own parent. A title taken in the space is refused.
 */
@Path("content/blueprint")
@Produces("application/json")
@Consumes("application/json")
public class BlueprintInstanceResource {
    @Context
    HttpServletRequest request;

    @POST
    @Path("instance/{draftId}")
    public String publish(@PathParam("draftId") long draftId, String entity, @QueryParam("expand") String expand) throws Exception {
        String user = Auth.user(request);
        JsonNode content = Blueprints.JSON.readTree(entity);
        Store store = Store.INSTANCE;
        synchronized (store) {
            Store.Content draft = store.contents.get(draftId);
            if (draft == null || !draft.status.equals("draft")) {
                throw BlueprintResource.error(404, "No draft " + draftId);
            }
            if (!store.hasSpacePermission(user, draft.spaceKey, Store.EDIT)) {
                throw Auth.forbidden("You are not permitted to create content in space: " + draft.spaceKey);
            }
            draft.title = content.path("title").asText(draft.title);
            String clash = Blueprints.clash(draft.spaceKey, draft.type, draft.title);
            if (clash != null) {
                throw BlueprintResource.error(400, clash);
            }
            return ContentResource.json(Blueprints.INSTANCE.publish(draft, ContentResource.parentId(content), user), expand);
        }
    }

    /**
     * The experimental REST API's blueprint instances (/rest/experimental/cc/content/blueprint):
     * publishing a draft as above, and creating a page or a draft, with the title sent, from the
     * blueprint that the spec's id ("moduleCompleteKey@spaceKey") names, rendered with its context.
     */
    @Path("cc/content/blueprint")
    public static class Experimental extends BlueprintInstanceResource {
        @POST
        @Path("{blueprintId}/instance")
        public String create(@PathParam("blueprintId") String blueprintId, String entity,
                             @QueryParam("expand") String expand) throws Exception {
            String user = CreateDialogResource.licensedUser(request);
            JsonNode instance = Blueprints.JSON.readTree(entity);
            JsonNode content = instance.path("content");
            BlueprintResource.CreateRequest create = new BlueprintResource.CreateRequest();
            create.moduleCompleteKey = blueprintId.substring(0, blueprintId.lastIndexOf('@'));
            create.spaceKey = blueprintId.substring(blueprintId.lastIndexOf('@') + 1);
            create.context = Blueprints.JSON.convertValue(instance.path("contentBlueprintSpec").path("context"),
                    new TypeReference<Map<String, Object>>() { });
            if (content.has("title")) {
                create.context.put("title", content.path("title").asText());
            }
            synchronized (Store.INSTANCE) {
                Blueprints.ContentBlueprint blueprint = BlueprintResource.ContentBlueprints.blueprintToCreate(user, create);
                Store.Content made = content.path("status").asText().equals("draft")
                        ? BlueprintResource.ContentBlueprints.draft(blueprint, create, user)
                        : Blueprints.INSTANCE.create(blueprint, "current", create.spaceKey, 0, create.context, user);
                if (made == null) {
                    throw Auth.unauthorized();
                }
                Map<String, Object> answer = new java.util.LinkedHashMap<>();
                answer.put("content", Blueprints.JSON.readTree(ContentResource.json(made, expand)));
                answer.put("contentBlueprintSpec", instance.path("contentBlueprintSpec"));
                return Blueprints.JSON.writeValueAsString(answer);
            }
        }
    }
}
