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
 * publishing a draft. A draft made from a blueprint with an index page makes that page under the
 * space home page the first time, and is published under the parent sent, else under the index
 * page; any other draft keeps its own parent unless one is sent.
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
            JsonNode ancestors = content.path("ancestors");
            Blueprints.ContentBlueprint blueprint = blueprintOf(draft);
            if (blueprint != null && blueprint.indexPageTemplateRef != null) {
                draft.parentId = indexPage(blueprint, draft.spaceKey, user).id;
            }
            if (ancestors.size() > 0) {
                draft.parentId = ContentResource.parentId(content);
            }
            draft.title = content.path("title").asText(draft.title);
            draft.status = "current";
            CleanupJob.draftPublished(draft);
            return ContentResource.json(draft, expand);
        }
    }

    /** The stored blueprint that the draft was made from, or null. */
    private static Blueprints.ContentBlueprint blueprintOf(Store.Content draft) throws Exception {
        String kept = draft.textProperties.get(CleanupJob.REQUEST);
        if (kept == null) {
            return null;
        }
        Map<String, Object> request = Blueprints.JSON.readValue(kept, new TypeReference<Map<String, Object>>() { });
        return Blueprints.INSTANCE.contentBlueprint((String) request.get("moduleCompleteKey"));
    }

    /** The blueprint's index page in the space, made under the home page when there is none. */
    private static Store.Content indexPage(Blueprints.ContentBlueprint blueprint, String spaceKey, String user) {
        Store store = Store.INSTANCE;
        Blueprints.Ref index = blueprint.indexPageTemplateRef;
        Store.Content page = store.findCurrent(spaceKey, index.i18nNameKey);
        if (page == null) {
            page = store.createContent("page", "current", index.i18nNameKey, spaceKey, store.spaces.get(spaceKey).homePageId,
                    Blueprints.INSTANCE.render(index, Map.of()), user);
        }
        return page;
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
            synchronized (Store.INSTANCE) {
                Blueprints.ContentBlueprint blueprint = BlueprintResource.ContentBlueprints.blueprintToCreate(user, create);
                Store.Content made = content.path("status").asText().equals("draft")
                        ? BlueprintResource.ContentBlueprints.draft(blueprint, create, user)
                        : Blueprints.INSTANCE.create(blueprint, "current", create.spaceKey, 0, create.context, user);
                if (made == null) {
                    throw Auth.unauthorized();
                }
                made.title = content.path("title").asText(made.title);
                Map<String, Object> answer = new java.util.LinkedHashMap<>();
                answer.put("content", Blueprints.JSON.readTree(ContentResource.json(made, expand)));
                answer.put("contentBlueprintSpec", instance.path("contentBlueprintSpec"));
                return Blueprints.JSON.writeValueAsString(answer);
            }
        }
    }
}
