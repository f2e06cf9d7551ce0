package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in host: the create dialog's REST resource of the page-creation plugin
 * (/rest/create-dialog/1.0), answered from the store.
 */
@Path("/")
@Produces("application/json")
public class CreateDialogResource {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String CREATE_DIALOG_SECTION = "system.create.dialog/content";

    @Context
    HttpServletRequest request;

    /** The requesting user, refused unless licensed or anonymous with anonymous use on. */
    String licensedUser() {
        return licensedUser(request);
    }

    static String licensedUser(HttpServletRequest request) {
        String user = Auth.user(request);
        Store store = Store.INSTANCE;
        synchronized (store) {
            if (user == null && !store.anonymousUse()) {
                throw Auth.unauthorized();
            }
            if (user != null && !store.isLicensed(user)) {
                throw Auth.forbidden("Only licensed user can make this request.");
            }
        }
        return user;
    }

    @GET
    @Path("blueprints/can-create-page")
    public String canCreatePage(@QueryParam("spaceKey") String spaceKey, @QueryParam("pageTitle") String pageTitle) {
        String user = licensedUser();
        Store store = Store.INSTANCE;
        synchronized (store) {
            boolean can = store.hasSpacePermission(user, spaceKey, Store.EDIT)
                    && (pageTitle == null || store.findCurrent(spaceKey, pageTitle) == null);
            return String.valueOf(can);
        }
    }

    /**
     * The create dialog's items for the space, less those of blueprints disabled there or globally; each
     * with "isNew" (not used yet by the logged-in user) and "promoted" (promoted in the space while the
     * user has used "show more" there less than 3 times). Makes the user's storage entry.
     */
    @GET
    @Path("blueprints/web-items")
    public String webItems(@QueryParam("spaceKey") String spaceKey) throws Exception {
        String user = licensedUser();
        Store store = Store.INSTANCE;
        synchronized (store) {
            if (!mayCreate(store, user, spaceKey)) {
                throw Auth.forbidden("You are not permitted to see Create dialog items for space: " + spaceKey);
            }
        }
        synchronized (store) {
            List<Map<String, Object>> items = sectionItems(CREATE_DIALOG_SECTION, user == null ? "" : user);
            items.removeIf(item -> Blueprints.INSTANCE.disabled((String) item.get("blueprintModuleCompleteKey"), spaceKey));
            UserStorage.entry(user);
            for (Map<String, Object> item : items) {
                item.put("isNew", UserStorage.isNew(user, (String) item.get("itemModuleCompleteKey")));
                item.put("promoted", promoted(user, item.get("blueprintModuleCompleteKey"), spaceKey));
            }
            return JSON.writeValueAsString(items);
        }
    }

    /** Remembers that the user skips the How-to-Use pages of the blueprint (complete key). */
    @POST
    @Path("blueprints/skip-how-to-use")
    public void skipHowToUse(@QueryParam("blueprintKey") String blueprintKey) {
        String user = licensedUser();
        synchronized (Store.INSTANCE) {
            if (user != null) {
                Blueprints.INSTANCE.howToUseSkipped.add(Store.INSTANCE.users.get(user).key + "@" + blueprintKey);
            }
        }
    }

    /** Whether the user (null for anonymous) may create pages or blog posts in the space. */
    static boolean mayCreate(Store store, String user, String spaceKey) {
        return store.hasSpacePermission(user, spaceKey, Store.EDIT) || store.hasSpacePermission(user, spaceKey, "EDITBLOG");
    }

    /** The user templates offered in a space: the global ones and the space's own. */
    @GET
    @Path("templates")
    public String templates(@QueryParam("spaceKey") String spaceKey) throws Exception {
        String user = licensedUser();
        List<Map<String, Object>> templates = new ArrayList<>();
        Store store = Store.INSTANCE;
        synchronized (store) {
            for (Store.Template template : store.templates.values()) {
                if (template.spaceKey == null || template.spaceKey.equals(spaceKey)) {
                    templates.add(Map.of("templateId", template.id, "name", template.title,
                            "promoted", promoted(user, template.id, spaceKey)));
                }
            }
        }
        return JSON.writeValueAsString(templates);
    }

    /** Whether the item (blueprint key or user template id) is shown as promoted in the space to the user. */
    static boolean promoted(String user, Object item, String spaceKey) {
        return Blueprints.INSTANCE.promoted.contains(item + "@" + spaceKey) && UserStorage.showMoreUses(user, spaceKey) < 3;
    }

    /** The user's discover-new state: whether the banner is off (dismissed, or anonymous). */
    @GET
    @Path("discover")
    public String discover() throws Exception {
        String user = licensedUser();
        synchronized (Store.INSTANCE) {
            return JSON.writeValueAsString(Map.of("dismissed", user == null || UserStorage.entry(user).dismissed));
        }
    }

    /** Records a use by the logged-in user: of an item (no longer new), "dismiss" of the banner, or "show more" in a space. */
    @POST
    @Path("discover/{what: used|dismiss|show-more}")
    public void use(@PathParam("what") String what, @QueryParam("itemKey") String itemKey,
                    @QueryParam("spaceKey") String spaceKey) {
        String user = licensedUser();
        synchronized (Store.INSTANCE) {
            UserStorage.Entry entry = UserStorage.entry(user);
            if (entry == null) {
                return;
            }
            switch (what) {
                case "used" -> entry.used.add(String.valueOf(itemKey));
                case "dismiss" -> entry.dismissed = true;
                default -> entry.showMore.merge(String.valueOf(spaceKey), 1, Integer::sum);
            }
        }
    }

    /** The URLs of the plugin scripts the create dialog loads ({@link DialogScripts}). */
    @GET
    @Path("web-resources")
    public String webResources() throws Exception {
        return JSON.writeValueAsString(DialogScripts.urls());
    }

    static List<Map<String, Object>> sectionItems(String section) {
        return sectionItems(section, null);
    }

    /**
     * The web items of a create dialog section, declared by the enabled plugins; with the dialog's
     * fields for the user ("" anonymous) when one is given: contentType, directLink, createResult,
     * the wizard pages, the content templates (key, name) and whether the user skips How-to-Use pages.
     */
    static List<Map<String, Object>> sectionItems(String section, String user) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Plugins.Plugin plugin : Plugins.INSTANCE.enabled()) {
            for (Plugins.Module module : plugin.modules("web-item")) {
                if (!section.equals(module.attribute("section"))) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("name", module.label);
                item.put("description", module.description);
                item.put("itemModuleCompleteKey", plugin.completeKey(module.key));
                String blueprintKey = module.params.get("blueprintKey");
                if (blueprintKey != null) {
                    item.put("blueprintModuleCompleteKey", plugin.completeKey(blueprintKey));
                    item.put("contentBlueprintId", Blueprints.INSTANCE.idOf(plugin.completeKey(blueprintKey)));
                }
                if (user != null) {
                    Plugins.Module blueprint = plugin.modules("blueprint").stream()
                            .filter(m -> m.key.equals(blueprintKey)).findFirst().orElse(null);
                    List<Map<String, String>> wizard = new ArrayList<>();
                    if (blueprint != null) {
                        blueprint.children.stream().filter(c -> c.kind.equals("dialog-wizard"))
                                .flatMap(c -> c.children.stream()).filter(c -> c.kind.equals("dialog-page"))
                                .forEach(page -> wizard.add(page.attributes));
                    }
                    item.put("contentType", blueprint != null && "blogpost".equals(blueprint.attribute("content-type")) ? "blogpost" : "page");
                    if (module.params.containsKey("directLink")) {
                        item.put("directLink", module.params.get("directLink"));
                    }
                    if (!wizard.isEmpty()) {
                        item.put("wizard", wizard);
                        Store.User u = Store.INSTANCE.users.get(user);
                        item.put("howToUseSkipped", u != null && Blueprints.INSTANCE.howToUseSkipped
                                .contains(u.key + "@" + item.get("blueprintModuleCompleteKey")));
                    }
                    Blueprints.ContentBlueprint stored = blueprint == null ? null
                            : Blueprints.INSTANCE.contentBlueprint(plugin.completeKey(blueprintKey));
                    if (stored != null) {
                        item.put("createResult", stored.createResult);
                        item.put("templates", stored.contentTemplateRefs.stream()
                                .map(r -> Map.of("key", r.moduleCompleteKey, "name", String.valueOf(r.i18nNameKey))).toList());
                    }
                }
                items.add(item);
            }
        }
        return items;
    }

    @GET
    @Path("spaces")
    public String spaces(@QueryParam("promotedSpaceKey") String promotedSpaceKey,
                         @QueryParam("promotedSpacesLimit") @DefaultValue("10") int promotedSpacesLimit,
                         @QueryParam("otherSpacesLimit") @DefaultValue("10") int otherSpacesLimit) throws Exception {
        String user = licensedUser();
        Store store = Store.INSTANCE;
        Set<String> promoted = new LinkedHashSet<>();
        List<String> others = new ArrayList<>();
        synchronized (store) {
            if (promotedSpaceKey != null && mayCreate(store, user, promotedSpaceKey)) {
                promoted.add(promotedSpaceKey);
            }
            store.contents.values().stream()
                    .filter(c -> user != null && user.equals(c.creator) && c.status.equals("current"))
                    .sorted(Comparator.comparingLong((Store.Content c) -> c.created).reversed())
                    .map(c -> c.spaceKey)
                    .filter(key -> mayCreate(store, user, key))
                    .forEach(promoted::add);
            for (Store.Space space : store.spaces.values()) {
                if (!promoted.contains(space.key) && mayCreate(store, user, space.key)) {
                    others.add(space.key);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("promotedSpaces", spaceList(store, user, promoted.stream().limit(promotedSpacesLimit).toList()));
            answer.put("otherSpaces", spaceList(store, user, others.stream().limit(otherSpacesLimit).toList()));
            return JSON.writeValueAsString(answer);
        }
    }

    /** The spaces as id (key) and text (name), with "admin" true where the user administers it. */
    private static Map<String, Object> spaceList(Store store, String user, List<String> keys) {
        List<Map<String, Object>> spaces = new ArrayList<>();
        for (String key : keys) {
            Map<String, Object> space = new LinkedHashMap<>();
            space.put("id", key);
            space.put("text", store.spaces.get(key).name);
            if (store.hasSpacePermission(user, key, Store.SPACE_ADMIN)) {
                space.put("admin", true);
            }
            spaces.add(space);
        }
        return Map.of("spaces", spaces);
    }
}
