/* Part of the stand-in host. */
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in host: the page-creation plugin's draft cleanup job, as the host runs it for the job
 * module of the plugin's descriptor. Each content whose text property
 * {@value #REQUEST} is not marked cleaned at {@value #VERSION} has the usernames in its
 * viewPermissionsUsers rewritten as user keys, the rest of the text kept as it is, and is
 * marked; at most the batch size (system property {@value #BATCH_SIZE}, 100 if unset) a run.
 * Publishing a draft drops its mark.
 */
final class CleanupJob {
    static final String PLUGIN_KEY = "com.atlassian.confluence.plugins.confluence-create-content-plugin";
    static final String REQUEST = "create.blueprint.page.draft.request";
    static final String CLEANED = "create.blueprint.page.draft.cleaned";
    static final String VERSION = "3";
    static final String BATCH_SIZE = "CreateBlueprintDraftPageEntityCleanupJob-batchSize";
    private static final Pattern VIEW_PERMISSIONS_USERS = Pattern.compile("\"viewPermissionsUsers\"\\s*:\\s*\"([^\"]*)\"");

    private CleanupJob() {
    }

    /** One run; callers synchronize on the store. */
    static void run() {
        Store store = Store.INSTANCE;
        long batchSize = Long.parseLong(store.systemProperties.getOrDefault(BATCH_SIZE, "100"));
        store.contents.values().stream()
                .filter(content -> content.textProperties.containsKey(REQUEST)
                        && !VERSION.equals(content.stringProperties.get(CLEANED)))
                .limit(batchSize)
                .forEach(content -> {
                    content.textProperties.put(REQUEST, clean(store, content.textProperties.get(REQUEST)));
                    content.stringProperties.put(CLEANED, VERSION);
                });
    }

    /** The request with each username in viewPermissionsUsers replaced by its user's key. */
    private static String clean(Store store, String request) {
        Matcher matcher = VIEW_PERMISSIONS_USERS.matcher(request);
        if (!matcher.find() || matcher.group(1).isEmpty()) {
            return request;
        }
        List<String> keys = new ArrayList<>();
        for (String name : matcher.group(1).split(",")) {
            Store.User user = store.users.get(name.trim());
            keys.add(user == null ? name : user.key);
        }
        return request.substring(0, matcher.start(1)) + String.join(",", keys) + request.substring(matcher.end(1));
    }

    /** Called as a draft is published. */
    static void draftPublished(Store.Content content) {
        content.stringProperties.remove(CLEANED);
    }
}
