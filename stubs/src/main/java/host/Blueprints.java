/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.atlassian.confluence.plugins.createcontent.events.BlueprintPageCreateEvent;

/**
 * Stand-in host: the page-creation plugin's stored blueprints. The content blueprints and space
 * blueprints of the installed plugins, with their content template refs, are kept in step with the
 * plugins' modules ({@link #sync}); users may store content blueprints of their own. Pages, drafts
 * and spaces are made from them with the templates the plugins carry, as edited for the space or
 * globally. The stored blueprints outlive the store's reset, as the plugins do (the data kept per
 * space does not). Every page made from a blueprint is published by {@link #publish}. Callers
 * synchronize on the store.
 */
public class Blueprints {
    public static final Blueprints INSTANCE = new Blueprints();

    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /** A template variable, replaced by the context's value of that name. */
    private static final Pattern VARIABLE = Pattern.compile("<at:var at:name=\"([^\"]*)\"\\s*(?:/>|></at:var>)");
    /** The body of the "Default Space Content" system template while it is not edited. */
    static final String DEFAULT_SPACE_CONTENT = "<p>Welcome to your new space.</p>";

    /** A ref to a content template: the template of one page, with the refs of the pages beneath it. */
    public static class Ref {
        public UUID id = UUID.randomUUID();
        public long templateId;
        public String moduleCompleteKey, i18nNameKey;
        public boolean pluginClone;
        public List<Ref> children = new ArrayList<>();
    }

    public static class ContentBlueprint {
        public UUID id = UUID.randomUUID();
        public String moduleCompleteKey, i18nNameKey, createResult;
        public Ref indexPageTemplateRef;
        public List<Ref> contentTemplateRefs = new ArrayList<>();
        /** The plugin whose module it mirrors; null for one that a user stored. */
        @JsonIgnore
        public String pluginKey;
        /** The label of the pages made from it: the module's index-key. */
        @JsonIgnore
        public String label;
    }

    public static class SpaceBlueprint {
        public UUID id = UUID.randomUUID();
        public String moduleCompleteKey, i18nNameKey, category;
        public boolean pluginClone;
        public List<String> promotedBps = new ArrayList<>();
        @JsonIgnore
        public String pluginKey;
        /** The ref of the space home page: the module's first top-level ref. */
        @JsonIgnore
        public Ref homePage;

        public UUID getHomePageId() {
            return homePage == null ? null : homePage.id;
        }
    }

    public final List<ContentBlueprint> contentBlueprints = new ArrayList<>();
    public final List<SpaceBlueprint> spaceBlueprints = new ArrayList<>();
    /** Disabled blueprint modules by complete key, with "@spaceKey" when disabled in one space. */
    public final Set<String> disabledModules = new HashSet<>();
    /** "userKey@blueprint complete key" of the users who skip the blueprint's How-to-Use pages. */
    public final Set<String> howToUseSkipped = new HashSet<>();
    /** Template edits by {@link #editKey}: the storage body that replaces the plugin's template. */
    public final Map<String, String> edits = new HashMap<>();
    /** "blueprint complete key@spaceKey" or "user template id@spaceKey" of the items promoted in a space. */
    public final Set<String> promoted = new HashSet<>();
    /** The edited body of the "Default Space Content" system template, null while not edited. */
    public String spaceContent;
    /** Content string properties: the blueprint a page was made from; the blueprint whose index page it is. */
    static final String PAGE_OF = "blueprint.page-of", INDEX_OF = "blueprint.index-of";

    /**
     * Brings the stored blueprints of a plugin into step with its blueprint and space-blueprint
     * modules, in order and count, refs included; stored ones keep their ids. A plugin that is not
     * installed or not enabled has none.
     */
    public void sync(String pluginKey) {
        Plugins.Plugin plugin = Plugins.INSTANCE.plugins.get(pluginKey);
        List<ContentBlueprint> contents = new ArrayList<>();
        List<SpaceBlueprint> spaces = new ArrayList<>();
        for (Plugins.Module module : plugin == null || !plugin.enabled ? List.<Plugins.Module>of() : plugin.modules) {
            String key = plugin.completeKey(module.key);
            if (module.kind.equals("blueprint")) {
                ContentBlueprint blueprint = contentBlueprint(key);
                if (blueprint == null) {
                    blueprint = new ContentBlueprint();
                }
                blueprint.moduleCompleteKey = key;
                blueprint.pluginKey = pluginKey;
                blueprint.i18nNameKey = module.attribute("i18n-name-key");
                blueprint.createResult = module.attribute("create-result");
                blueprint.label = module.attribute("index-key");
                String index = module.attribute("index-template-key");
                blueprint.indexPageTemplateRef = index == null ? null
                        : ref(plugin, index, List.of(), blueprint.indexPageTemplateRef);
                blueprint.contentTemplateRefs = refs(plugin, module.children, blueprint.contentTemplateRefs);
                contents.add(blueprint);
            } else if (module.kind.equals("space-blueprint")) {
                SpaceBlueprint blueprint = spaceBlueprint(key);
                if (blueprint == null) {
                    blueprint = new SpaceBlueprint();
                }
                blueprint.moduleCompleteKey = key;
                blueprint.pluginKey = pluginKey;
                blueprint.i18nNameKey = module.attribute("i18n-name-key");
                blueprint.category = module.attribute("category");
                blueprint.promotedBps = new ArrayList<>();
                for (Plugins.Module child : module.children) {
                    if (child.kind.equals("promoted-blueprints")) {
                        for (Plugins.Module promoted : child.children) {
                            blueprint.promotedBps.add(plugin.completeKey(promoted.attribute("ref")));
                        }
                    }
                }
                List<Ref> top = refs(plugin, module.children,
                        blueprint.homePage == null ? List.of() : List.of(blueprint.homePage));
                blueprint.homePage = top.isEmpty() ? null : top.get(0);
                spaces.add(blueprint);
            }
        }
        contentBlueprints.removeIf(blueprint -> pluginKey.equals(blueprint.pluginKey));
        contentBlueprints.addAll(contents);
        spaceBlueprints.removeIf(blueprint -> pluginKey.equals(blueprint.pluginKey));
        spaceBlueprints.addAll(spaces);
    }

    /** The refs of the content-template elements, each reusing an old ref to the same template. */
    private static List<Ref> refs(Plugins.Plugin plugin, List<Plugins.Module> elements, List<Ref> old) {
        List<Ref> refs = new ArrayList<>();
        for (Plugins.Module element : elements) {
            if (element.kind.equals("content-template")) {
                String key = plugin.completeKey(element.attribute("ref"));
                Ref previous = old.stream().filter(r -> key.equals(r.moduleCompleteKey) && !refs.contains(r))
                        .findFirst().orElse(null);
                refs.add(ref(plugin, element.attribute("ref"), element.children, previous));
            }
        }
        return refs;
    }

    private static Ref ref(Plugins.Plugin plugin, String templateKey, List<Plugins.Module> children, Ref old) {
        String key = plugin.completeKey(templateKey);
        Ref ref = old != null && key.equals(old.moduleCompleteKey) ? old : new Ref();
        ref.moduleCompleteKey = key;
        Plugins.Module template = template(key);
        ref.i18nNameKey = template == null ? null : template.attribute("i18n-name-key");
        ref.children = refs(plugin, children, ref.children);
        return ref;
    }

    /** Syncs every installed plugin. */
    public void refresh() {
        for (String pluginKey : List.copyOf(Plugins.INSTANCE.plugins.keySet())) {
            sync(pluginKey);
        }
    }

    /** Removes every content blueprint; those of the plugins are then laid again. */
    public void deleteAllContentBlueprints() {
        contentBlueprints.clear();
        refresh();
    }

    /** Removes every space blueprint; those of the plugins are then laid again. */
    public void deleteAllSpaceBlueprints() {
        spaceBlueprints.clear();
        refresh();
    }

    /** Removes every content template ref; those of the plugins are then laid again. */
    public void deleteAllRefs() {
        for (ContentBlueprint blueprint : contentBlueprints) {
            blueprint.indexPageTemplateRef = null;
            blueprint.contentTemplateRefs.clear();
        }
        spaceBlueprints.forEach(blueprint -> blueprint.homePage = null);
        refresh();
    }

    /** The stored content blueprint of a plugin module, or null. */
    public ContentBlueprint contentBlueprint(String moduleCompleteKey) {
        return contentBlueprints.stream()
                .filter(b -> b.pluginKey != null && b.moduleCompleteKey.equals(moduleCompleteKey))
                .findFirst().orElse(null);
    }

    /** The stored space blueprint of a plugin module, or null. */
    public SpaceBlueprint spaceBlueprint(String moduleCompleteKey) {
        return spaceBlueprints.stream()
                .filter(b -> b.pluginKey != null && b.moduleCompleteKey.equals(moduleCompleteKey))
                .findFirst().orElse(null);
    }

    /** The stored id of a plugin's content or space blueprint module, or null. */
    public UUID idOf(String moduleCompleteKey) {
        synchronized (Store.INSTANCE) {
            ContentBlueprint content = contentBlueprint(moduleCompleteKey);
            SpaceBlueprint space = spaceBlueprint(moduleCompleteKey);
            return content != null ? content.id : space != null ? space.id : null;
        }
    }

    /** The module complete key of the stored content or space blueprint of that id, or null. */
    public String moduleKeyOf(UUID id) {
        for (ContentBlueprint blueprint : contentBlueprints) {
            if (blueprint.id.equals(id)) {
                return blueprint.moduleCompleteKey;
            }
        }
        for (SpaceBlueprint blueprint : spaceBlueprints) {
            if (blueprint.id.equals(id)) {
                return blueprint.moduleCompleteKey;
            }
        }
        return null;
    }

    /** The stored ref of that id, at any depth, or null. */
    public Ref ref(UUID id) {
        List<Ref> roots = new ArrayList<>();
        for (ContentBlueprint blueprint : contentBlueprints) {
            if (blueprint.indexPageTemplateRef != null) {
                roots.add(blueprint.indexPageTemplateRef);
            }
            roots.addAll(blueprint.contentTemplateRefs);
        }
        for (SpaceBlueprint blueprint : spaceBlueprints) {
            if (blueprint.homePage != null) {
                roots.add(blueprint.homePage);
            }
        }
        return find(roots, id);
    }

    private static Ref find(List<Ref> refs, UUID id) {
        for (Ref ref : refs) {
            Ref found = ref.id.equals(id) ? ref : find(ref.children, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The installed plugin of a module complete key, or null. */
    private static Plugins.Plugin pluginOf(String moduleCompleteKey) {
        int colon = moduleCompleteKey == null ? -1 : moduleCompleteKey.indexOf(':');
        return colon < 0 ? null : Plugins.INSTANCE.plugins.get(moduleCompleteKey.substring(0, colon));
    }

    /** The content-template module of that complete key in the installed plugins, or null. */
    private static Plugins.Module template(String moduleCompleteKey) {
        return module(moduleCompleteKey, "content-template");
    }

    /** The module of that kind and complete key in the installed plugins, or null. */
    static Plugins.Module module(String moduleCompleteKey, String kind) {
        Plugins.Plugin plugin = pluginOf(moduleCompleteKey);
        if (plugin != null) {
            for (Plugins.Module module : plugin.modules(kind)) {
                if (plugin.completeKey(module.key).equals(moduleCompleteKey)) {
                    return module;
                }
            }
        }
        return null;
    }

    /**
     * The storage body of a ref's template: the plugin resource named "template", each variable
     * replaced by the context's value, escaped; empty when there is no template.
     */
    String render(Ref ref, Map<String, Object> context) {
        return fill(source(ref), context);
    }

    /** As {@link #render(Ref, Map)}, the content blueprint's template as edited for the space or globally. */
    String render(ContentBlueprint blueprint, Ref ref, String spaceKey, Map<String, Object> context) {
        String edit = edit(blueprint.moduleCompleteKey, ref.moduleCompleteKey, spaceKey);
        return fill(edit != null ? edit : source(ref), context);
    }

    private static String fill(String template, Map<String, Object> context) {
        return VARIABLE.matcher(template).replaceAll(variable -> Matcher.quoteReplacement(
                escape(String.valueOf(context.getOrDefault(variable.group(1), "")))));
    }

    /** The ref's template as the plugin carries it (the resource named "template"), empty when there is none. */
    static String source(Ref ref) {
        Plugins.Module template = template(ref.moduleCompleteKey);
        Plugins.Plugin plugin = pluginOf(ref.moduleCompleteKey);
        for (Plugins.Module resource : template == null ? List.<Plugins.Module>of() : template.children) {
            byte[] body = plugin.resources.get(resource.attribute("location"));
            if (resource.kind.equals("resource") && "template".equals(resource.attribute("name")) && body != null) {
                return new String(body, StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** The key of a template edit: of the blueprint's template, in the space or globally (null). */
    static String editKey(String blueprintKey, String templateKey, String spaceKey) {
        return blueprintKey + "|" + templateKey + "|" + (spaceKey == null ? "" : spaceKey);
    }

    /** The edit of the blueprint's template that holds in the space (null: globally): the space's, else the global one, else null. */
    String edit(String blueprintKey, String templateKey, String spaceKey) {
        String edit = spaceKey == null ? null : edits.get(editKey(blueprintKey, templateKey, spaceKey));
        return edit != null ? edit : edits.get(editKey(blueprintKey, templateKey, null));
    }

    /** The current "Default Space Content": the body of the home page of a new blank space. */
    String spaceContent() {
        return spaceContent != null ? spaceContent : DEFAULT_SPACE_CONTENT;
    }

    /** Whether the blueprint module is disabled for the space (or globally); blank page and blog post never are. */
    boolean disabled(String moduleCompleteKey, String spaceKey) {
        return moduleCompleteKey != null && !BlueprintResource.ALWAYS_ENABLED.contains(moduleCompleteKey)
                && (disabledModules.contains(moduleCompleteKey) || disabledModules.contains(moduleCompleteKey + "@" + spaceKey));
    }

    /**
     * Drops the template edits, promotions and blueprint states kept for spaces: those of spaces that no
     * longer exist, or of every space; answers how many spaces had any.
     */
    int forgetSpaces(boolean all) {
        Set<String> keys = new HashSet<>();
        edits.keySet().forEach(key -> keys.add(key.substring(key.lastIndexOf('|') + 1)));
        for (String entry : promoted) {
            keys.add(entry.substring(entry.lastIndexOf('@') + 1));
        }
        disabledModules.stream().filter(m -> m.contains("@")).forEach(m -> keys.add(m.substring(m.lastIndexOf('@') + 1)));
        keys.remove("");
        if (!all) {
            keys.removeAll(Store.INSTANCE.spaces.keySet());
        }
        for (String key : keys) {
            edits.keySet().removeIf(k -> k.endsWith("|" + key));
            promoted.removeIf(p -> p.endsWith("@" + key));
            disabledModules.removeIf(m -> m.endsWith("@" + key));
        }
        return keys.size();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A param of the blueprint's module, or null. */
    static String param(ContentBlueprint blueprint, String name) {
        Plugins.Module module = blueprint == null ? null : module(blueprint.moduleCompleteKey, "blueprint");
        return module == null ? null : module.params.get(name);
    }

    /**
     * The title of a page from the blueprint: the context's "title", else the module's "title" param
     * ("{time}" the time now), else the name of its first template.
     */
    String title(ContentBlueprint blueprint, Map<String, Object> context) {
        Object title = context.get("title");
        String param = param(blueprint, "title");
        if (title != null) {
            return title.toString();
        } else if (param != null) {
            return param.replace("{time}", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")));
        }
        return blueprint.contentTemplateRefs.isEmpty() ? blueprint.i18nNameKey : blueprint.contentTemplateRefs.get(0).i18nNameKey;
    }

    /** The message when a current content of that type in the space has the title, else null. */
    static String clash(String spaceKey, String type, String title) {
        boolean clash = Store.INSTANCE.contents.values().stream().anyMatch(c -> c.status.equals("current")
                && c.type.equals(type) && c.spaceKey.equals(spaceKey) && c.title.equals(title));
        return clash ? "A " + (type.equals("page") ? "page" : "blog post") + " with the title '" + title
                + "' already exists in this space." : null;
    }

    /** The message when a draft from a blueprint takes the title its index page, not made yet in the space, is to have; else null. */
    String reserved(Store.Content draft, String title) {
        ContentBlueprint blueprint = draft == null ? null : blueprintOf(draft);
        return blueprint != null && blueprint.indexPageTemplateRef != null && title.equals(blueprint.indexPageTemplateRef.i18nNameKey)
                && indexPage(blueprint, draft.spaceKey, false, null) == null ? "The page title '" + title + "' is reserved." : null;
    }

    /**
     * Stores a draft from the content blueprint, or a page published at once (status "current"; refused
     * when its title is taken): the template the context's "template" names (a complete key), else the
     * first, rendered with the context, labelled with the blueprint's label and each word of the
     * context's "labelsString".
     */
    Store.Content create(ContentBlueprint blueprint, String status, String spaceKey, long parentId,
                         Map<String, Object> context, String user) {
        String title = title(blueprint, context), clash = clash(spaceKey, "page", title);
        if (status.equals("current") && clash != null) {
            throw BlueprintResource.error(400, clash);
        }
        Ref ref = blueprint.contentTemplateRefs.stream().filter(r -> r.moduleCompleteKey.equals(context.get("template")))
                .findFirst().orElse(blueprint.contentTemplateRefs.isEmpty() ? null : blueprint.contentTemplateRefs.get(0));
        Store.Content content = Store.INSTANCE.createContent("page", "draft", title, spaceKey, parentId,
                ref == null ? "" : render(blueprint, ref, spaceKey, context), user);
        content.stringProperties.put(PAGE_OF, blueprint.moduleCompleteKey);
        if (blueprint.label != null) {
            content.labels.add(blueprint.label);
        }
        for (String label : String.valueOf(context.getOrDefault("labelsString", "")).split("\\s+")) {
            if (!label.isEmpty()) {
                content.labels.add(label);
            }
        }
        return status.equals("current") ? publish(content, parentId, user) : content;
    }

    /** The plugin blueprint that the content was made from, or null. */
    ContentBlueprint blueprintOf(Store.Content content) {
        String key = content.stringProperties.get(PAGE_OF);
        return key == null ? null : contentBlueprint(key);
    }

    /**
     * Publishes a draft (its title checked by the caller) under the parent, or when 0: a blueprint's
     * under its index page, made the first time, else under the space home page; any other draft keeps
     * its parent. Publishes the blueprint page event and notifies the space's watchers.
     */
    Store.Content publish(Store.Content page, long parentId, String user) {
        ContentBlueprint blueprint = blueprintOf(page);
        Store.Content index = blueprint == null || blueprint.indexPageTemplateRef == null ? null
                : indexPage(blueprint, page.spaceKey, true, user);
        page.parentId = parentId != 0 ? parentId : index != null ? index.id
                : blueprint != null ? homePageId(page.spaceKey) : page.parentId;
        page.status = "current";
        CleanupJob.draftPublished(page);
        if (blueprint != null) {
            Events.INSTANCE.publish(new BlueprintPageCreateEvent(page));
        }
        Notifications.pageCreated(page);
        return page;
    }

    /** The id of the space's current home page, 0 when it has none. */
    static long homePageId(String spaceKey) {
        Store store = Store.INSTANCE;
        Store.Content home = store.contents.get(store.spaces.get(spaceKey).homePageId);
        return home != null && home.status.equals("current") ? home.id : 0;
    }

    /**
     * The blueprint's index page in the space, known by its id (so also once renamed), or null; when
     * there is none and asked to, made by the user under the home page, titled by the index template's
     * name, with " (2)", " (3)"... while that title is taken. It notifies no one.
     */
    Store.Content indexPage(ContentBlueprint blueprint, String spaceKey, boolean make, String user) {
        Store store = Store.INSTANCE;
        for (Store.Content page : store.contents.values()) {
            if (page.status.equals("current") && page.spaceKey.equals(spaceKey)
                    && blueprint.moduleCompleteKey.equals(page.stringProperties.get(INDEX_OF))) {
                return page;
            }
        }
        if (!make || blueprint.indexPageTemplateRef == null) {
            return null;
        }
        String name = blueprint.indexPageTemplateRef.i18nNameKey, title = name;
        for (int n = 2; clash(spaceKey, "page", title) != null; n++) {
            title = name + " (" + n + ")";
        }
        Store.Content index = store.createContent("page", "current", title, spaceKey, homePageId(spaceKey),
                render(blueprint, blueprint.indexPageTemplateRef, spaceKey, Map.of()), user);
        index.stringProperties.put(INDEX_OF, blueprint.moduleCompleteKey);
        return index;
    }

    /**
     * Creates a space from the space blueprint: its home page takes the home page ref's template (with
     * none, the Default Space Content), each child ref makes a page beneath, titled "parent title -
     * template name", and the blueprint's promoted blueprints are promoted in the space.
     */
    Store.Space createSpace(SpaceBlueprint blueprint, String key, String name, String description,
                            Map<String, Object> context, String user) {
        Store store = Store.INSTANCE;
        Store.Space space = store.createSpace(key, name, user, false);
        space.description = description;
        Store.Content home = store.contents.get(space.homePageId);
        home.body = blueprint.homePage == null ? spaceContent() : render(blueprint.homePage, context);
        if (blueprint.homePage != null) {
            createChildren(blueprint.homePage, home, context, user);
        }
        blueprint.promotedBps.forEach(promotedKey -> promoted.add(promotedKey + "@" + key));
        return space;
    }

    private void createChildren(Ref parent, Store.Content parentPage, Map<String, Object> context, String user) {
        for (Ref child : parent.children) {
            Store.Content page = Store.INSTANCE.createContent("page", "current", parentPage.title + " - " + child.i18nNameKey,
                    parentPage.spaceKey, parentPage.id, render(child, context), user);
            createChildren(child, page, context, user);
        }
    }
}
