/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.io.IOException;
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
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Stand-in host: the blueprint paths of the page-creation plugin's REST resource
 * (/rest/create-dialog/1.0/): content blueprints, space blueprints, the state of their modules,
 * content template refs and the admin refresh, answered from {@link Blueprints} and the store.
 * Each path is a root resource of its own beside {@link CreateDialogResource}.
 */
public final class BlueprintResource {
    static final String SPACE_DIALOG_SECTION = "system.create.space.dialog/content";
    /** The blueprints that cannot be disabled. */
    static final Set<String> ALWAYS_ENABLED = Set.of(CleanupJob.PLUGIN_KEY + ":create-blank-page",
            CleanupJob.PLUGIN_KEY + ":create-blog-post");
    static final String PERSONAL_SPACE_ITEM = CleanupJob.PLUGIN_KEY + ":create-personal-space-item";
    /** The keys of the users who pressed Create in the welcome dialog of the create-space dialog. */
    static final Set<String> WELCOMED = new HashSet<>();

    private BlueprintResource() {
    }

    /** The body of the create calls. */
    public static class CreateRequest {
        public String spaceKey, name, description, moduleCompleteKey;
        public long parentPageId;
        public UUID spaceBlueprintId;
        public Map<String, Object> context = new LinkedHashMap<>();
    }

    static WebApplicationException error(int status, String message) {
        return new WebApplicationException(Response.status(status).entity(message).type("text/plain").build());
    }

    static String json(Object answer) throws IOException {
        return Blueprints.JSON.writeValueAsString(answer);
    }

    /** Whether the user (null anonymous) may create spaces: site administrators always. */
    static boolean mayCreateSpace(String user) {
        return user != null && (Store.INSTANCE.hasGlobal(user, Store.CREATE_SPACE) || Store.INSTANCE.isSiteAdmin(user));
    }

    /** Whether the user (null anonymous) may add a personal space: permitted and none yet. */
    static boolean mayAddPersonalSpace(String user) {
        return user != null && Store.INSTANCE.hasGlobal(user, Store.PERSONAL_SPACE) && !Store.INSTANCE.spaces.containsKey("~" + user);
    }

    /** Lets the licensed users see the space. */
    static void makePublic(Store.Space space) {
        Store.INSTANCE.grantSpace("group:" + Store.LICENSED_GROUP, space.key, Store.VIEW);
    }

    static <T> T found(T answer, Object id) {
        if (answer == null) {
            throw error(404, "Not found: " + id);
        }
        return answer;
    }

    @Produces("application/json")
    abstract static class Base {
        @Context
        HttpServletRequest request;

        String licensedUser() {
            return CreateDialogResource.licensedUser(request);
        }

        String siteAdmin() {
            String user = licensedUser();
            if (!Store.INSTANCE.isSiteAdmin(user)) {
                throw Auth.forbidden("Only site administrators can make this request.");
            }
            return user;
        }

        /** The user, who must be authenticated. */
        String authenticatedUser() {
            String user = licensedUser();
            if (user == null) {
                throw Auth.unauthorized();
            }
            return user;
        }
    }

    @Path("content-blueprints")
    public static class ContentBlueprints extends Base {
        @GET
        public String get(@QueryParam("pluginModuleKey") String pluginModuleKey) throws IOException {
            licensedUser();
            synchronized (Store.INSTANCE) {
                return json(found(Blueprints.INSTANCE.contentBlueprint(pluginModuleKey), pluginModuleKey));
            }
        }

        /** Stores a content blueprint of the user's; it and each of its refs get an id when they have none. */
        @POST
        @Consumes("application/json")
        public String create(String body) throws IOException {
            siteAdmin();
            Blueprints.ContentBlueprint blueprint = Blueprints.JSON.readValue(body, Blueprints.ContentBlueprint.class);
            synchronized (Store.INSTANCE) {
                Blueprints.INSTANCE.contentBlueprints.add(blueprint);
                return json(blueprint);
            }
        }

        @DELETE
        public void deleteAll() {
            siteAdmin();
            synchronized (Store.INSTANCE) {
                Blueprints.INSTANCE.deleteAllContentBlueprints();
            }
        }

        /**
         * A draft from the blueprint. It is shared when shared drafts are on for the space or the
         * site; an anonymous user's unshared draft is not stored, and its id is 0.
         */
        @POST
        @Path("create-draft")
        @Consumes("application/json")
        public String createDraft(String body) throws IOException {
            String user = licensedUser();
            CreateRequest request = Blueprints.JSON.readValue(body, CreateRequest.class);
            Store store = Store.INSTANCE;
            synchronized (store) {
                Blueprints.ContentBlueprint blueprint = blueprintToCreate(user, request);
                Store.Content draft = draft(blueprint, request, user);
                UserStorage.usedBlueprint(user, request.moduleCompleteKey);
                long draftId = draft == null ? 0 : draft.id;
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("draftId", draftId);
                answer.put("title", draft == null ? Blueprints.INSTANCE.title(blueprint, request.context) : draft.title);
                answer.put("spaceKey", request.spaceKey);
                answer.put("url", store.baseUrl + "/plugins/createcontent/draft-createpage.action?draftId=" + draftId);
                return json(answer);
            }
        }

        @POST
        @Path("create-content")
        @Consumes("application/json")
        public String createContent(String body) throws IOException {
            String user = licensedUser();
            CreateRequest request = Blueprints.JSON.readValue(body, CreateRequest.class);
            synchronized (Store.INSTANCE) {
                Store.Content page = Blueprints.INSTANCE.create(blueprintToCreate(user, request), "current",
                        request.spaceKey, request.parentPageId, request.context, user);
                UserStorage.usedBlueprint(user, request.moduleCompleteKey);
                return json(Map.of("id", page.id, "title", page.title, "spaceKey", page.spaceKey,
                        "url", "/pages/viewpage.action?pageId=" + page.id));
            }
        }

        /**
         * Stores a draft from the blueprint, which keeps the create request for its publishing;
         * null for an anonymous user's unshared draft.
         */
        static Store.Content draft(Blueprints.ContentBlueprint blueprint, CreateRequest request, String user) throws IOException {
            Store store = Store.INSTANCE;
            boolean shared = store.darkFeatures.contains("shared-drafts." + request.spaceKey)
                    || store.darkFeatures.contains("site-wide.shared-drafts");
            if (user == null && !shared) {
                return null;
            }
            Store.Content draft = Blueprints.INSTANCE.create(blueprint, "draft", request.spaceKey,
                    request.parentPageId, request.context, user);
            draft.shared = shared;
            draft.textProperties.put(CleanupJob.REQUEST, draftRequest(blueprint, request));
            return draft;
        }

        /** The create request as the draft keeps it. */
        private static String draftRequest(Blueprints.ContentBlueprint blueprint, CreateRequest request) throws IOException {
            Map<String, Object> kept = new LinkedHashMap<>();
            kept.put("spaceKey", request.spaceKey);
            kept.put("contentBlueprintId", blueprint.id);
            kept.put("parentPageId", request.parentPageId);
            kept.put("moduleCompleteKey", request.moduleCompleteKey);
            kept.put("context", request.context);
            return json(kept);
        }

        static Blueprints.ContentBlueprint blueprintToCreate(String user, CreateRequest request) {
            if (!Store.INSTANCE.hasSpacePermission(user, request.spaceKey, Store.EDIT)) {
                throw Auth.forbidden("You are not permitted to create content in space: " + request.spaceKey);
            }
            return found(Blueprints.INSTANCE.contentBlueprint(request.moduleCompleteKey), request.moduleCompleteKey);
        }
    }

    @Path("space-blueprints")
    public static class SpaceBlueprints extends Base {
        /** The space blueprint of a module, or all of them. */
        @GET
        public String get(@QueryParam("moduleCompleteKey") String moduleCompleteKey) throws IOException {
            licensedUser();
            synchronized (Store.INSTANCE) {
                if (moduleCompleteKey == null) {
                    return json(Blueprints.INSTANCE.spaceBlueprints);
                }
                return json(found(Blueprints.INSTANCE.spaceBlueprint(moduleCompleteKey), moduleCompleteKey));
            }
        }

        @GET
        @Path("{id}")
        public String get(@PathParam("id") UUID id) throws IOException {
            licensedUser();
            synchronized (Store.INSTANCE) {
                return json(found(spaceBlueprint(id), id));
            }
        }

        @DELETE
        public void deleteAll() {
            siteAdmin();
            synchronized (Store.INSTANCE) {
                Blueprints.INSTANCE.deleteAllSpaceBlueprints();
            }
        }

        @POST
        @Path("create-space")
        @Consumes("application/json")
        public String createSpace(String body) throws IOException {
            String user = authenticatedUser();
            CreateRequest request = Blueprints.JSON.readValue(body, CreateRequest.class);
            synchronized (Store.INSTANCE) {
                Blueprints.SpaceBlueprint blueprint = found(spaceBlueprint(request.spaceBlueprintId), request.spaceBlueprintId);
                if (Store.INSTANCE.spaces.containsKey(request.spaceKey)) {
                    throw error(400, "A space already exists with key " + request.spaceKey);
                }
                Store.Space space = Blueprints.INSTANCE.createSpace(blueprint, request.spaceKey, request.name,
                        request.description, request.context, user);
                if (!Boolean.TRUE.equals(request.context.get("private"))) {
                    makePublic(space);
                }
                return json(Map.of("key", space.key, "name", space.name));
            }
        }

        /** The user's personal space, "~username". */
        @POST
        @Path("create-personal-space")
        public String createPersonalSpace() throws IOException {
            String user = authenticatedUser();
            Store store = Store.INSTANCE;
            synchronized (store) {
                if (store.spaces.containsKey("~" + user)) {
                    throw error(400, "A space already exists with key ~" + user);
                }
                Store.Space space = store.createSpace("~" + user, store.users.get(user).fullName, user, true);
                makePublic(space);
                return json(Map.of("key", space.key, "name", space.name));
            }
        }

        /**
         * The items of the create space dialog whose space blueprint is enabled: the personal space
         * one for a user who may add a personal space, the others for users who may create spaces.
         */
        @GET
        @Path("web-items")
        public String webItems() throws IOException {
            String user = licensedUser();
            synchronized (Store.INSTANCE) {
                List<Map<String, Object>> items = CreateDialogResource.sectionItems(SPACE_DIALOG_SECTION);
                items.removeIf(item -> Blueprints.INSTANCE.disabledModules.contains(item.get("blueprintModuleCompleteKey"))
                        || !(PERSONAL_SPACE_ITEM.equals(item.get("itemModuleCompleteKey")) ? mayAddPersonalSpace(user) : mayCreateSpace(user)));
                return json(items);
            }
        }

        /** Remembers that the user pressed Create in the welcome dialog. */
        @POST
        @Path("welcomed")
        public void welcomed() {
            String user = authenticatedUser();
            synchronized (Store.INSTANCE) {
                WELCOMED.add(Store.INSTANCE.users.get(user).key);
            }
        }

        private static Blueprints.SpaceBlueprint spaceBlueprint(UUID id) {
            return Blueprints.INSTANCE.spaceBlueprints.stream().filter(b -> b.id.equals(id)).findFirst().orElse(null);
        }
    }

    /**
     * Enables (PUT) or disables (DELETE) a blueprint module by its stored id (modules/{id}, or
     * modules/content-blueprint/{id} and modules/space-blueprint/{id}): for the site, by site
     * administrators, or for the space of ?spaceKey=, by its space administrators.
     */
    @Path("modules")
    public static class Modules extends Base {
        @PUT
        @Path("{id}")
        public void enable(@PathParam("id") UUID id, @QueryParam("spaceKey") String spaceKey) {
            setEnabled(id, spaceKey, true);
        }

        @DELETE
        @Path("{id}")
        public void disable(@PathParam("id") UUID id, @QueryParam("spaceKey") String spaceKey) {
            setEnabled(id, spaceKey, false);
        }

        @PUT
        @Path("{kind: (content|space)-blueprint}/{id}")
        public void enableKind(@PathParam("id") UUID id, @QueryParam("spaceKey") String spaceKey) {
            setEnabled(id, spaceKey, true);
        }

        @DELETE
        @Path("{kind: (content|space)-blueprint}/{id}")
        public void disableKind(@PathParam("id") UUID id, @QueryParam("spaceKey") String spaceKey) {
            setEnabled(id, spaceKey, false);
        }

        private void setEnabled(UUID id, String spaceKey, boolean enabled) {
            Store store = Store.INSTANCE;
            String user = spaceKey == null ? siteAdmin() : licensedUser();
            synchronized (store) {
                if (spaceKey != null && !store.hasSpacePermission(user, spaceKey, Store.SPACE_ADMIN)) {
                    throw Auth.forbidden("Only space administrators for " + spaceKey + " can make this request.");
                }
                String module = found(Blueprints.INSTANCE.moduleKeyOf(id), id);
                if (!enabled && ALWAYS_ENABLED.contains(module)) {
                    throw error(400, "You cannot disable this blueprint.");
                }
                String disabled = spaceKey == null ? module : module + "@" + spaceKey;
                if (enabled) {
                    Blueprints.INSTANCE.disabledModules.remove(disabled);
                } else {
                    Blueprints.INSTANCE.disabledModules.add(disabled);
                }
            }
        }
    }

    @Path("templatesRefs")
    public static class TemplateRefs extends Base {
        @GET
        @Path("{id}")
        public String get(@PathParam("id") UUID id) throws IOException {
            licensedUser();
            synchronized (Store.INSTANCE) {
                return json(found(Blueprints.INSTANCE.ref(id), id));
            }
        }

        @DELETE
        public void deleteAll() {
            siteAdmin();
            synchronized (Store.INSTANCE) {
                Blueprints.INSTANCE.deleteAllRefs();
            }
        }
    }

    @Path("admin")
    public static class Admin extends Base {
        /**
         * Brings the stored blueprints into step with every installed plugin, dropping the stored
         * template edits and blueprint states as a rebuild of the plugin's tables does.
         */
        @POST
        @Path("refresh")
        public void refresh() {
            siteAdmin();
            synchronized (Store.INSTANCE) {
                Blueprints.INSTANCE.edits.clear();
                Blueprints.INSTANCE.disabledModules.clear();
                Blueprints.INSTANCE.refresh();
            }
        }

        /** Drops the data kept for spaces that no longer exist; answers how many spaces had any. */
        @DELETE
        @Path("cleanup")
        public String cleanup() {
            siteAdmin();
            synchronized (Store.INSTANCE) {
                return String.valueOf(Blueprints.INSTANCE.forgetSpaces(false));
            }
        }
    }
}
