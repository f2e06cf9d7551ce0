package host;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Stand-in host: the create dialog's per-user storage, kept as one stored string (bandana context
 * {@link #CONTEXT}, key "quick-create"): by username, the items the user used (no longer "new"),
 * whether the user dismissed the discover-new banner, and by space key how often the user used
 * "show more". Callers synchronize on the store.
 */
public final class UserStorage {
    static final String CONTEXT = "com.atlassian.confluence.plugins.createcontent.impl.DefaultUserStorageService";
    static final String KEY = "quick-create";

    public static class Entry {
        public Set<String> used = new LinkedHashSet<>();
        public boolean dismissed;
        public Map<String, Integer> showMore = new LinkedHashMap<>();
    }

    static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private UserStorage() {
    }

    /** The user's entry, made for a logged-in user; null for anonymous. */
    static Entry entry(String user) {
        if (user == null) {
            return null;
        }
        return ENTRIES.computeIfAbsent(user, u -> new Entry());
    }

    static boolean isNew(String user, String itemKey) {
        return user != null && !entry(user).used.contains(itemKey);
    }

    /** Marks the create-dialog items of the blueprint (complete key) used by the user. */
    static void usedBlueprint(String user, String blueprintKey) {
        if (user != null) {
            for (Map<String, Object> item : CreateDialogResource.sectionItems(CreateDialogResource.CREATE_DIALOG_SECTION)) {
                if (blueprintKey != null && blueprintKey.equals(item.get("blueprintModuleCompleteKey"))) {
                    entry(user).used.add((String) item.get("itemModuleCompleteKey"));
                }
            }
        }
    }

    static int showMoreUses(String user, String spaceKey) {
        return user == null ? 0 : entry(user).showMore.getOrDefault(spaceKey, 0);
    }

    static void remove(String user) {
        ENTRIES.remove(user);
    }

    static void clear() {
        ENTRIES.clear();
    }

    /** GET /rest/api/bandana?context=C&key=K: the stored string, "" when none; for site admins. */
    @Path("bandana")
    public static class Bandana {
        @Context
        HttpServletRequest request;

        @GET
        @Produces("text/plain")
        public String get(@QueryParam("context") String context, @QueryParam("key") String key) throws IOException {
            Auth.siteAdmin(request);
            synchronized (Store.INSTANCE) {
                return CONTEXT.equals(context) && KEY.equals(key) && !ENTRIES.isEmpty()
                        ? CreateDialogResource.JSON.writeValueAsString(ENTRIES) : "";
            }
        }
    }
}
