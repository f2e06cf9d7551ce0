/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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

/**
 * Stand-in host: the page-creation plugin's stored blueprints. The content blueprints and space
 * blueprints of the installed plugins, with their content template refs, are kept in step with the
 * plugins' modules ({@link #sync}); users may store content blueprints of their own. Pages, drafts
 * and spaces are made from them with the templates the plugins carry. The stored blueprints outlive
 * the store's reset, as the plugins do. Callers synchronize on the store.
 */
public class Blueprints {
    public static final Blueprints INSTANCE = new Blueprints();

    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    /** A template variable, replaced by the context's value of that name. */
    private static final Pattern VARIABLE = Pattern.compile("<at:var at:name=\"([^\"]*)\"\\s*/>");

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
        Plugins.Plugin plugin = pluginOf(moduleCompleteKey);
        if (plugin != null) {
            for (Plugins.Module module : plugin.modules("content-template")) {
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
        Plugins.Module template = template(ref.moduleCompleteKey);
        if (template == null) {
            return "";
        }
        Plugins.Plugin plugin = pluginOf(ref.moduleCompleteKey);
        for (Plugins.Module resource : template.children) {
            byte[] body = plugin.resources.get(resource.attribute("location"));
            if (resource.kind.equals("resource") && "template".equals(resource.attribute("name")) && body != null) {
                Matcher variables = VARIABLE.matcher(new String(body, StandardCharsets.UTF_8));
                return variables.replaceAll(variable -> Matcher.quoteReplacement(
                        escape(String.valueOf(context.getOrDefault(variable.group(1), "")))));
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The title of a page from the blueprint: the context's "title", else the name of its first template. */
    String title(ContentBlueprint blueprint, Map<String, Object> context) {
        Object title = context.get("title");
        if (title != null) {
            return title.toString();
        }
        return blueprint.contentTemplateRefs.isEmpty() ? blueprint.i18nNameKey : blueprint.contentTemplateRefs.get(0).i18nNameKey;
    }

    /**
     * Stores a page or draft from the content blueprint: its first template rendered with the
     * context, labelled with the blueprint's label and each word of the context's "labelsString".
     */
    Store.Content create(ContentBlueprint blueprint, String status, String spaceKey, long parentId,
                         Map<String, Object> context, String user) {
        String body = blueprint.contentTemplateRefs.isEmpty() ? "" : render(blueprint.contentTemplateRefs.get(0), context);
        Store.Content content = Store.INSTANCE.createContent("page", status, title(blueprint, context), spaceKey,
                parentId, body, user);
        if (blueprint.label != null) {
            content.labels.add(blueprint.label);
        }
        for (String label : String.valueOf(context.getOrDefault("labelsString", "")).split("\\s+")) {
            if (!label.isEmpty()) {
                content.labels.add(label);
            }
        }
        return content;
    }

    /**
     * Creates a space from the space blueprint: its home page takes the home page ref's template,
     * and each child ref makes a page beneath, titled "parent title - template name".
     */
    Store.Space createSpace(SpaceBlueprint blueprint, String key, String name, String description,
                            Map<String, Object> context, String user) {
        Store store = Store.INSTANCE;
        Store.Space space = store.createSpace(key, name, user, false);
        space.description = description;
        if (blueprint.homePage != null) {
            Store.Content home = store.contents.get(space.homePageId);
            home.body = render(blueprint.homePage, context);
            createChildren(blueprint.homePage, home, context, user);
        }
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
