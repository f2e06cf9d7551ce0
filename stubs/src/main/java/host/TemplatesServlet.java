/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in host: the templates administration. The lists: the global one
 * (/admin/listpagetemplates.action, site administrators) and a space's
 * (/pages/templates2/listpagetemplates.action?key=K, its space administrators), each with the user
 * templates of its scope and the blueprints with their templates and edits; the global one also with
 * the space blueprints and the "Default Space Content" system template. The template editor
 * (editpagetemplate.action, createpagetemplate.action) of a user template (entityId; none for a new
 * one), a blueprint's template (moduleKey, blueprintKey; key=K for the space's edit) or the system
 * template (systemTemplateKey); its save (POST dosavepagetemplate.action) and the revert of an edit
 * (GET revertpagetemplate.action), both only with the session's atl_token, and then back to the list;
 * promotions in a space (POST dopromote.action, key, item, promote). The page script enables and
 * disables blueprints through the blueprint REST resource. Edits and promotions live in {@link Blueprints}.
 */
public class TemplatesServlet extends HttpServlet {
    static final String SYSTEM_TEMPLATE = CleanupJob.PLUGIN_KEY + ":default-space-content";
    static final Set<String> SYSTEM_SPACE_BLUEPRINTS = Set.of(CleanupJob.PLUGIN_KEY + ":create-blank-space-blueprint",
            CleanupJob.PLUGIN_KEY + ":create-personal-space-blueprint");
    private static final String T = "/pages/templates2/", GLOBAL = "/admin/listpagetemplates.action";

    /** What an editor request names: a user template, a blueprint's template or the system template, in a space or globally. */
    private static final class Target {
        String spaceKey, blueprintKey, templateKey, name, body;
        Store.Template template;
        boolean system, user;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI(), user = Html.user(request);
        if (!Html.allowed(user, request, response)) {
            return;
        }
        synchronized (Store.INSTANCE) {
            if (path.equals(GLOBAL) || path.equals(T + "listpagetemplates.action")) {
                String key = path.equals(GLOBAL) ? null : String.valueOf(request.getParameter("key"));
                Html.send(response, mayAdminister(user, key) ? list(request, user, key) : denied(request, user, key));
                return;
            }
            boolean revert = path.equals(T + "revertpagetemplate.action");
            Target target = target(request);
            if (!revert && !path.equals(T + "editpagetemplate.action") && !path.equals(T + "createpagetemplate.action")
                    || target == null || revert && target.user) {
                response.sendError(404);
            } else if (revert && !token(request, response)) {
                return;
            } else if (!mayAdminister(user, target.spaceKey)) {
                Html.send(response, denied(request, user, target.spaceKey));
            } else if (revert) {
                if (target.system) {
                    Blueprints.INSTANCE.spaceContent = null;
                } else {
                    Blueprints.INSTANCE.edits.remove(Blueprints.editKey(target.blueprintKey, target.templateKey, target.spaceKey));
                }
                response.sendRedirect(listUrl(target.spaceKey));
            } else {
                Html.send(response, editor(request, user, target, null));
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI(), user = Html.user(request);
        boolean promote = path.equals(T + "dopromote.action");
        if (!promote && !path.equals(T + "dosavepagetemplate.action")) {
            response.sendError(404);
            return;
        }
        if (!Html.allowed(user, request, response) || !token(request, response)) {
            return;
        }
        Store store = Store.INSTANCE;
        Blueprints blueprints = Blueprints.INSTANCE;
        synchronized (store) {
            if (promote) {
                String key = request.getParameter("key"), item = request.getParameter("item") + "@" + key;
                if (key == null || !mayAdminister(user, key)) {
                    response.sendError(403, PageServlet.DENIED);
                    return;
                } else if ("true".equals(request.getParameter("promote"))) {
                    blueprints.promoted.add(item);
                } else {
                    blueprints.promoted.remove(item);
                }
                response.setStatus(204);
                return;
            }
            Target target = target(request);
            if (target == null) {
                response.sendError(404);
                return;
            } else if (!mayAdminister(user, target.spaceKey)) {
                Html.send(response, denied(request, user, target.spaceKey));
                return;
            }
            String body = Objects.toString(request.getParameter("body"), "");
            if (target.system) {
                blueprints.spaceContent = body;
            } else if (!target.user) {
                blueprints.edits.put(Blueprints.editKey(target.blueprintKey, target.templateKey, target.spaceKey), body);
            } else {
                String title = Objects.toString(request.getParameter("title"), "").trim();
                String error = title.isEmpty() ? "A template name is required." : store.templates.values().stream()
                        .anyMatch(t -> t != target.template && Objects.equals(t.spaceKey, target.spaceKey) && t.title.equals(title))
                        ? "A template with this name already exists." : null;
                if (error != null) {
                    target.name = title;
                    target.body = body;
                    Html.send(response, editor(request, user, target, error));
                    return;
                }
                Store.Template template = target.template;
                if (template == null) {
                    template = new Store.Template();
                    template.id = store.nextId();
                    template.spaceKey = target.spaceKey;
                    store.templates.put(template.id, template);
                }
                template.title = title;
                template.body = body;
            }
            response.sendRedirect(listUrl(target.spaceKey));
        }
    }

    /** Whether the request carries the session's XSRF token; else it is refused with 403. */
    private static boolean token(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (ActionServlet.token(request).equals(request.getParameter(ActionServlet.TOKEN))) {
            return true;
        }
        response.sendError(403, ActionServlet.XSRF_REFUSAL);
        return false;
    }

    /** Site administrators administer the global templates, a space's administrators those of the space. */
    private static boolean mayAdminister(String user, String spaceKey) {
        Store store = Store.INSTANCE;
        return spaceKey == null ? store.isSiteAdmin(user) : store.hasSpacePermission(user, spaceKey, Store.SPACE_ADMIN);
    }

    private static String denied(HttpServletRequest request, String user, String spaceKey) {
        Store.Space space = spaceKey == null ? null : Store.INSTANCE.spaces.get(spaceKey);
        return Html.page(request, user, "Not permitted", Html.spaceMetas(space), true, null, Html.denied(space));
    }

    private static String listUrl(String spaceKey) {
        return spaceKey == null ? GLOBAL : T + "listpagetemplates.action?key=" + Html.enc(spaceKey);
    }

    /** The request's target, null when it names none that exists. */
    private static Target target(HttpServletRequest request) {
        Target target = new Target();
        String key = request.getParameter("key"), id = request.getParameter("entityId");
        target.spaceKey = key == null || key.isEmpty() ? null : key;
        if (request.getParameter("systemTemplateKey") != null) {
            target.system = true;
            target.spaceKey = null;
            target.name = "Default Space Content";
            target.body = Blueprints.INSTANCE.spaceContent();
            return SYSTEM_TEMPLATE.equals(request.getParameter("systemTemplateKey")) ? target : null;
        } else if (request.getParameter("moduleKey") != null) {
            target.blueprintKey = request.getParameter("blueprintKey");
            target.templateKey = request.getParameter("moduleKey");
            Blueprints.ContentBlueprint blueprint = Blueprints.INSTANCE.contentBlueprint(target.blueprintKey);
            Blueprints.Ref ref = blueprint == null ? null : refs(blueprint).stream()
                    .filter(r -> r.moduleCompleteKey.equals(target.templateKey)).findFirst().orElse(null);
            if (ref == null) {
                return null;
            }
            String edit = Blueprints.INSTANCE.edit(target.blueprintKey, target.templateKey, target.spaceKey);
            target.name = ref.i18nNameKey;
            target.body = edit != null ? edit : Blueprints.source(ref);
            return target;
        }
        target.user = true;
        if (id != null && !id.isEmpty()) {
            target.template = Store.INSTANCE.templates.get(PageServlet.number(id, 0));
            if (target.template == null) {
                return null;
            }
            target.spaceKey = target.template.spaceKey;
            target.name = target.template.title;
            target.body = target.template.body;
        }
        return target;
    }

    /** The blueprint's content template refs and its index page's. */
    private static List<Blueprints.Ref> refs(Blueprints.ContentBlueprint blueprint) {
        List<Blueprints.Ref> refs = new ArrayList<>(blueprint.contentTemplateRefs);
        if (blueprint.indexPageTemplateRef != null) {
            refs.add(blueprint.indexPageTemplateRef);
        }
        return refs;
    }

    private static String editor(HttpServletRequest request, String user, Target target, String error) {
        Store.Space space = target.spaceKey == null ? null : Store.INSTANCE.spaces.get(target.spaceKey);
        StringBuilder html = new StringBuilder("<h1>").append(target.user && target.template == null ? "Create" : "Edit")
                .append(" template</h1><form id=\"templateform\" method=\"post\" action=\"" + T + "dosavepagetemplate.action\">");
        if (error != null) {
            html.append("<div class=\"aui-message error\">").append(Html.esc(error)).append("</div>");
        }
        Map<String, String> hidden = new LinkedHashMap<>();
        hidden.put(ActionServlet.TOKEN, ActionServlet.token(request));
        hidden.put("key", target.spaceKey);
        hidden.put("entityId", target.template == null ? null : String.valueOf(target.template.id));
        hidden.put("moduleKey", target.templateKey);
        hidden.put("blueprintKey", target.blueprintKey);
        hidden.put("systemTemplateKey", target.system ? SYSTEM_TEMPLATE : null);
        hidden.forEach((name, value) -> html.append(value == null ? "" : "<input type=\"hidden\" name=\"" + name
                + "\" value=\"" + Html.esc(value) + "\">"));
        html.append("<label>Name <input id=\"template-name\" name=\"title\" value=\"").append(Html.esc(target.name))
                .append(target.user ? "\">" : "\" readonly>").append("</label><div id=\"wysiwygTextarea\" class=\"editor-content\" ")
                .append("contenteditable=\"true\">").append(Objects.toString(target.body, "")).append("</div>")
                .append("<input type=\"hidden\" id=\"editor-body\" name=\"body\"><button id=\"template-save\" type=\"submit\">Save</button> ")
                .append(link("", "template-cancel", listUrl(target.spaceKey), "Cancel")).append("</form>");
        return Html.page(request, user, "Template - " + Objects.toString(target.name, "new"), Html.spaceMetas(space), true, null,
                html.toString());
    }

    private static String link(String className, String id, String href, String text) {
        return "<a" + (className.isEmpty() ? "" : " class=\"" + className + "\"") + (id == null ? "" : " id=\"" + id + "\"")
                + " href=\"" + Html.esc(href) + "\">" + text + "</a> ";
    }

    private static String toggle(boolean disabled) {
        return disabled ? link("blueprint-enable", null, "#", "Enable") : link("blueprint-disable", null, "#", "Disable");
    }

    /** A space's promote or demote link of the item; nothing globally. */
    private static String promotion(String spaceKey, String item) {
        return spaceKey == null ? "" : Blueprints.INSTANCE.promoted.contains(item + "@" + spaceKey)
                ? link("demote-link", null, "#", "Demote") : link("promote-link", null, "#", "Promote");
    }

    private static String list(HttpServletRequest request, String user, String spaceKey) {
        Store store = Store.INSTANCE;
        Blueprints blueprints = Blueprints.INSTANCE;
        Store.Space space = spaceKey == null ? null : store.spaces.get(spaceKey);
        String inSpace = space == null ? "" : "&key=" + Html.enc(spaceKey);
        StringBuilder html = new StringBuilder(space == null ? "<h1>Templates</h1>" : "<h1 id=\"space-tools-title\">Space tools</h1>"
                + "<ul id=\"space-tools-tabs\"><li><a>Overview</a></li><li class=\"active-tab\"><a>Templates</a></li></ul>")
                .append("<div id=\"templates-page\" data-scope=\"").append(space == null ? "global" : "space")
                .append("\"><div id=\"user-templates\"><h2>Page templates</h2>")
                .append(link("", "create-template-link", T + "createpagetemplate.action" + inSpace.replace('&', '?'), "Create template"))
                .append("<ul id=\"user-templates-list\">");
        store.templates.values().stream().filter(t -> Objects.equals(t.spaceKey, spaceKey)).forEach(t -> html
                .append("<li class=\"user-template\" data-template-id=\"").append(t.id).append("\"><span class=\"template-name\">")
                .append(Html.esc(t.title)).append("</span> ").append(link("edit-template-link", null, T + "editpagetemplate.action?entityId=" + t.id, "Edit"))
                .append(promotion(spaceKey, String.valueOf(t.id))).append("</li>"));
        html.append("</ul></div><div id=\"blueprints-panel\"><h2>Add-on templates</h2>")
                .append(link("", "blueprints-disable-all", "#", "Disable all")).append(link("", "blueprints-enable-all", "#", "Enable all"));
        for (Blueprints.ContentBlueprint blueprint : blueprints.contentBlueprints) {
            String key = blueprint.moduleCompleteKey;
            if (blueprint.pluginKey == null || blueprint.contentTemplateRefs.isEmpty() || space != null && blueprints.disabledModules.contains(key)) {
                continue;
            }
            boolean disabled = blueprints.disabledModules.contains(space == null ? key : key + "@" + spaceKey);
            html.append("<div class=\"blueprint").append(disabled ? " disabled" : "").append("\" data-blueprint-key=\"").append(Html.esc(key))
                    .append("\" data-blueprint-id=\"").append(blueprint.id).append("\"><h3 class=\"blueprint-name\">")
                    .append(Html.esc(blueprint.i18nNameKey)).append("</h3>").append(toggle(disabled)).append(promotion(spaceKey, key)).append("<ul>");
            for (Blueprints.Ref ref : refs(blueprint)) {
                String query = "?moduleKey=" + Html.enc(ref.moduleCompleteKey) + "&blueprintKey=" + Html.enc(key) + inSpace;
                boolean edited = blueprints.edits.containsKey(Blueprints.editKey(key, ref.moduleCompleteKey, spaceKey));
                boolean globally = !edited && space != null && blueprints.edits.containsKey(Blueprints.editKey(key, ref.moduleCompleteKey, null));
                html.append("<li class=\"blueprint-template").append(edited ? " edited" : globally ? " globally-edited" : "")
                        .append("\" data-template-key=\"").append(Html.esc(ref.moduleCompleteKey)).append("\"><span class=\"template-name\">")
                        .append(Html.esc(ref.i18nNameKey)).append("</span> ").append(link("edit-template-link", null, T + "editpagetemplate.action" + query, "Edit"))
                        .append(edited ? link("revert-template-link", null, T + "revertpagetemplate.action" + query + "&" + ActionServlet.TOKEN
                                + "=" + Html.enc(ActionServlet.token(request)), "Revert") : "").append("</li>");
            }
            html.append("</ul></div>");
        }
        html.append("</div>");
        if (space == null) {
            html.append("<div id=\"space-blueprints-section\"><h2>Space blueprints</h2>")
                    .append(link("", "space-blueprints-disable-all", "#", "Disable all")).append(link("", "space-blueprints-enable-all", "#", "Enable all"));
            for (Blueprints.SpaceBlueprint blueprint : blueprints.spaceBlueprints) {
                boolean disabled = blueprints.disabledModules.contains(blueprint.moduleCompleteKey);
                if (blueprint.pluginKey != null && !SYSTEM_SPACE_BLUEPRINTS.contains(blueprint.moduleCompleteKey)) {
                    html.append("<div class=\"space-blueprint").append(disabled ? " disabled" : "").append("\" data-blueprint-key=\"")
                            .append(Html.esc(blueprint.moduleCompleteKey)).append("\" data-blueprint-id=\"").append(blueprint.id)
                            .append("\"><h3 class=\"blueprint-name\">").append(Html.esc(blueprint.i18nNameKey)).append("</h3>")
                            .append(toggle(disabled)).append("</div>");
                }
            }
            String system = "?systemTemplateKey=" + Html.enc(SYSTEM_TEMPLATE);
            boolean edited = blueprints.spaceContent != null;
            html.append("</div><div id=\"system-templates\"><h2>System templates</h2><ul><li class=\"system-template\" data-template-key=\"")
                    .append(SYSTEM_TEMPLATE).append("\"><span class=\"template-name\">Default Space Content").append(edited ? " (Edited)" : "")
                    .append("</span> ").append(link("edit-template-link", null, T + "editpagetemplate.action" + system, "Edit"))
                    .append(edited ? link("revert-template-link", null, T + "revertpagetemplate.action" + system + "&" + ActionServlet.TOKEN
                            + "=" + Html.enc(ActionServlet.token(request)), "Revert") : "").append("</li></ul></div>");
        }
        return Html.page(request, user, space == null ? "Templates" : "Space tools - " + space.name, Html.spaceMetas(space), true, null,
                html.append("</div>").toString());
    }
}
