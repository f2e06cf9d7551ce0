package host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in host: the HTML pages the browser suites visit (dashboard, page and blog views, the
 * editor and its save, people and space directories), the static files under /s/
 * and the sidebar options. The editor of ?draftId= publishes that draft (one made from a blueprint) on
 * save, through {@link Blueprints#publish}.
 */
public class PageServlet extends HttpServlet {
    static final Map<String, String> STATIC = Map.of(
            "/s/jquery.js", "META-INF/resources/webjars/jquery/3.7.1/jquery.min.js",
            "/s/host.js", "host/host.js",
            "/s/host.css", "host/host.css");
    static final Set<String> PAGES = Set.of("/", "/dashboard.action", "/pages/viewpage.action", "/pages/createpage.action",
            "/pages/createblogpost.action", "/browsepeople.action", "/spacedirectory/view.action", "/pages/editpage.action");
    static final String DENIED = "You are not permitted to see this page.";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        if (STATIC.containsKey(path)) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(STATIC.get(path))) {
                response.setContentType(path.endsWith(".css") ? "text/css" : "application/javascript");
                response.setHeader("Cache-Control", "no-cache");
                in.transferTo(response.getOutputStream());
            }
            return;
        }
        if (!PAGES.contains(path) && !path.startsWith("/display/")) {
            response.sendError(404);
            return;
        }
        String user = Html.user(request);
        if (!Html.allowed(user, request, response)) {
            return;
        }
        Store store = Store.INSTANCE;
        String html;
        synchronized (store) {
            if (path.startsWith("/display/")) {
                // An unknown space key falls through to the switch, whose default gives null and
                // so a 404.
                Store.Space space = store.spaces.get(URLDecoder.decode(path.substring(9), StandardCharsets.UTF_8));
                if (space != null) {
                    response.sendRedirect("/pages/viewpage.action?pageId=" + space.homePageId);
                    return;
                }
            }
            html = switch (path) {
                case "/", "/dashboard.action" -> dashboard(request, user);
                case "/pages/viewpage.action" -> view(request, user);
                case "/pages/createpage.action", "/pages/createblogpost.action" -> editor(request, user,
                        path.contains("blog") ? "blogpost" : "page", request.getParameter("spaceKey"),
                        request.getParameter("parentPageId"), null, null, null);
                case "/pages/editpage.action" -> editPage(request, user);
                case "/browsepeople.action" -> people(request, user);
                case "/spacedirectory/view.action" -> spaceDirectory(request, user);
                default -> null;
            };
        }
        if (html == null) {
            response.sendError(404);
        } else {
            Html.send(response, html);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        String user = Html.user(request);
        if (!path.equals("/pages/doeditor.action") && !path.equals("/plugins/sidebar/options")) {
            response.sendError(404);
            return;
        }
        if (!Html.allowed(user, request, response)) {
            return;
        }
        // The token is checked only after the login check, so an anonymous visitor without
        // anonymous use is redirected before any 403.
        if (!ActionServlet.token(request).equals(request.getParameter(ActionServlet.TOKEN))) {
            response.sendError(403, ActionServlet.XSRF_REFUSAL);
            return;
        }
        Store store = Store.INSTANCE;
        synchronized (store) {
            String spaceKey = request.getParameter("spaceKey");
            Store.Space space = store.spaces.get(spaceKey);
            if (path.equals("/plugins/sidebar/options")) {
                if (space == null || !store.hasSpacePermission(user, spaceKey, Store.SPACE_ADMIN)) {
                    response.sendError(403, DENIED);
                } else {
                    space.navigation = "pages".equals(request.getParameter("nav")) ? "pages" : null;
                    response.setStatus(204);
                }
                return;
            }
            String type = "blogpost".equals(request.getParameter("contentType")) ? "blogpost" : "page";
            String title = request.getParameter("title") == null ? "" : request.getParameter("title").trim();
            String body = request.getParameter("body");
            String parent = request.getParameter("parentPageId");
            Store.Content draft = draft(request), edited = edited(request, user);
            // An edit that keeps its own title skips the clash check; otherwise editing page "A"
            // would clash with itself. An empty title wins over the other errors, and the reserved
            // check runs only when no earlier error was found.
            String error = title.isEmpty() ? "You must specify a title." : edited != null && edited.title.equals(title) ? null
                    : Blueprints.clash(spaceKey, type, title);
            error = error != null ? error : Blueprints.INSTANCE.reserved(draft, title);
            // When any condition fails, including a missing permission with no error text, the
            // editor is sent again; for a missing space or permission, that editor is the denied
            // page.
            if (error == null && space != null && store.hasSpacePermission(user, spaceKey, permission(type))
                    && (draft == null || draft.spaceKey.equals(spaceKey))
                    && (edited == null || edited.spaceKey.equals(spaceKey) && edited.type.equals(type))) {
                Store.Content content;
                if (edited != null) {
                    content = edited;
                    edited.title = title;
                    edited.body = body == null ? "" : body;
                    edited.version++;
                } else if (draft != null) {
                    draft.title = title;
                    draft.body = body == null ? "" : body;
                    content = Blueprints.INSTANCE.publish(draft, parentId(space, type, parent), user);
                } else {
                    content = store.createContent(type, "current", title, spaceKey, parentId(space, type, parent), body, user);
                    Notifications.pageCreated(content);
                }
                response.sendRedirect("/pages/viewpage.action?pageId=" + content.id
                        + (edited == null && content.stringProperties.containsKey(Blueprints.PAGE_OF) ? "&createdFromBlueprint=true" : ""));
                return;
            }
            Html.send(response, editor(request, user, type, spaceKey, parent, title, body, error));
        }
    }

    /** The draft of the request's draftId, or null. */
    static Store.Content draft(HttpServletRequest request) {
        Store.Content draft = Store.INSTANCE.contents.get(number(request.getParameter("draftId"), 0));
        return draft != null && draft.status.equals("draft") ? draft : null;
    }

    /** The current page or blog post of the request's pageId (an edit of it), when the user may view it; else null. */
    static Store.Content edited(HttpServletRequest request, String user) {
        Store.Content content = Store.INSTANCE.contents.get(number(request.getParameter("pageId"), 0));
        return content != null && content.status.equals("current") && Store.INSTANCE.canView(user, content) ? content : null;
    }

    /** The editor of an existing page or blog post (pageId): saving it updates its title and body. */
    private static String editPage(HttpServletRequest request, String user) {
        Store.Content content = edited(request, user);
        return content == null ? null : editor(request, user, content.type, content.spaceKey, String.valueOf(content.parentId),
                content.title, content.body, null);
    }

    static String permission(String type) {
        return type.equals("blogpost") ? "EDITBLOG" : Store.EDIT;
    }

    /** The parent of new content: none for blog posts, the home page when not given, 0 for the top. */
    static long parentId(Store.Space space, String type, String parent) {
        // For example, a missing or non-numeric parent gives the space's home page, while "0"
        // gives a top-level page.
        return type.equals("blogpost") ? 0 : number(parent, space.homePageId);
    }

    static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static String dashboard(HttpServletRequest request, String user) {
        String button = Html.spaceEntry(user) ? "<button id=\"create-space-button\">Create space</button>" : "";
        return Html.page(request, user, "Dashboard", Map.of(), true, null, "<div id=\"dashboard\"><h1>Dashboard</h1>"
                + button + spaceList(user, "dashboard-spaces") + "</div>");
    }

    private static String spaceDirectory(HttpServletRequest request, String user) {
        String link = Html.spaceEntry(user) ? "<a id=\"addSpaceLink\" href=\"#\">Create space</a>" : "";
        return Html.page(request, user, "Space directory", Map.of(), true, null, "<div id=\"space-directory\"><h1>Spaces</h1>"
                + link + spaceList(user, "space-directory-list") + "</div>");
    }

    /** The spaces the user may view, by name, as links to them. */
    private static String spaceList(String user, String id) {
        Store store = Store.INSTANCE;
        StringBuilder list = new StringBuilder("<ul id=\"" + id + "\">");
        store.spaces.values().stream().filter(s -> store.hasSpacePermission(user, s.key, Store.VIEW))
                .sorted(Comparator.comparing((Store.Space s) -> s.name))
                .forEach(s -> list.append(Html.crumb("/display/" + s.key, s.name)));
        return list.append("</ul>").toString();
    }

    private static String view(HttpServletRequest request, String user) {
        Store store = Store.INSTANCE;
        Store.Content content = store.contents.get(number(request.getParameter("pageId"), 0));
        Store.Space space = content == null ? null : store.spaces.get(content.spaceKey);
        if (space == null) {
            return null;
        }
        Map<String, String> metas = Html.spaceMetas(space);
        if (!store.canView(user, content)) {
            return Html.page(request, user, "Page not found", metas, true, null, Html.denied(space));
        }
        boolean page = content.type.equals("page");
        metas.put("page-id", String.valueOf(content.id));
        metas.put("page-title", content.title);
        metas.put("content-type", content.type);
        if (page) {
            metas.put("create-parent-id", String.valueOf(content.id));
            metas.put("create-parent-title", content.title);
        }
        Blueprints blueprints = Blueprints.INSTANCE;
        Blueprints.ContentBlueprint made = blueprints.blueprintOf(content);
        String popup = Blueprints.param(made, "index-popup");
        if ("true".equals(request.getParameter("createdFromBlueprint")) && popup != null
                && blueprints.indexPage(made, space.key, false, user) != null) {
            metas.put("index-popup", popup);
            metas.put("index-popup-key", made.label);
        }
        StringBuilder body = new StringBuilder("<div class=\"acs-side-bar\"><a class=\"space-name\" href=\"/display/")
                .append(Html.esc(space.key)).append("\">").append(Html.esc(space.name)).append("</a>")
                .append("<div class=\"acs-nav-sections\"><div class=\"quick-links-section\"><a href=\"#\">Space shortcuts</a></div>")
                .append("<ul class=\"blueprint-links\">");
        for (Blueprints.ContentBlueprint blueprint : blueprints.contentBlueprints) {
            Store.Content index = blueprint.pluginKey == null ? null : blueprints.indexPage(blueprint, space.key, false, user);
            if (index != null && store.canView(user, index)) {
                body.append("<li class=\"blueprint ").append(Html.esc(blueprint.label))
                        .append("\"><a href=\"/pages/viewpage.action?pageId=").append(index.id).append("\">").append(Html.esc(index.title)).append("</a></li>");
            }
        }
        body.append("</ul></div>");
        if (store.hasSpacePermission(user, space.key, Store.SPACE_ADMIN)) {
            String pages = "pages".equals(space.navigation) ? " checked" : "", none = pages.isEmpty() ? " checked" : "";
            body.append("<a id=\"sidebar-configure\" href=\"#\">Configure sidebar</a><div id=\"sidebar-config\" style=\"display:none\">")
                    .append("<label><input type=\"radio\" id=\"pages-nav-option\" name=\"nav\" value=\"pages\"").append(pages)
                    .append("> Page tree</label><label><input type=\"radio\" id=\"no-nav-option\" name=\"nav\" value=\"\"")
                    .append(none).append("> None</label><button id=\"sidebar-config-done\">Done</button></div>");
        }
        if ("pages".equals(space.navigation) && page) {
            body.append("<a id=\"sidebar-create-child-page\" href=\"#\">Create child page</a>");
        }
        body.append("</div><ol id=\"breadcrumbs\">").append(Html.spaceCrumb(space));
        // Only top-level content gets the "Pages" crumb after the space crumb.
        if (content.parentId == 0) {
            body.append(Html.crumb("/pages/listpages.action?key=" + space.key, "Pages"));
        }
        store.ancestors(content).forEach(a -> body.append(Html.crumb("/pages/viewpage.action?pageId=" + a.id, a.title)));
        body.append("</ol>").append(store.hasSpacePermission(user, space.key, permission(content.type))
                ? "<a id=\"editPageLink\" href=\"/pages/editpage.action?pageId=" + content.id + "\">Edit</a>" : "")
                .append("<h1 id=\"title-text\">").append(Html.esc(content.title))
                .append("</h1><div id=\"main-content\" class=\"wiki-content\">").append(Macros.render(content, user))
                .append(indexList(content, user)).append("</div>");
        String quick = "/pages/createpage.action?spaceKey=" + Html.enc(space.key) + "&parentPageId=" + (page ? content.id : 0);
        return Html.page(request, user, content.title + " - " + space.name, metas, true, quick, body.toString());
    }

    /**
     * For a blueprint's index page: the list of the space's current pages with the blueprint's label,
     * or when there are none and the blueprint declares one, its blank experience.
     */
    private static String indexList(Store.Content index, String user) {
        Store store = Store.INSTANCE;
        String of = index.stringProperties.get(Blueprints.INDEX_OF);
        Blueprints.ContentBlueprint blueprint = of == null ? null : Blueprints.INSTANCE.contentBlueprint(of);
        if (blueprint == null) {
            return "";
        }
        StringBuilder list = new StringBuilder();
        store.contents.values().stream().filter(c -> c.status.equals("current") && c.spaceKey.equals(index.spaceKey)
                        && c.labels.contains(blueprint.label) && store.canView(user, c))
                .forEach(c -> list.append(Html.crumb("/pages/viewpage.action?pageId=" + c.id, c.title)));
        String blank = Blueprints.param(blueprint, "blank-title");
        if (list.isEmpty() && blank != null) {
            // The class is taken from the part of the key after its first colon: "p:m" gives "m".
            return "<div class=\"blueprint-blank-experience " + Html.esc(of.substring(of.indexOf(':') + 1))
                    + "\"><div class=\"content\"><h2>" + Html.esc(blank) + "</h2><p>"
                    + Html.esc(Blueprints.param(blueprint, "blank-description")) + "</p></div><p>" + Macros.button(index.spaceKey,
                    of, null, null, 0, Blueprints.param(blueprint, "blank-button"), user) + "</p></div>";
        }
        return "<ul class=\"blueprint-index-list\">" + list + "</ul>";
    }

    /**
     * The editor of new content, or of the request's draft; title and body set when it comes back
     * from a failed save, with the error.
     */
    private static String editor(HttpServletRequest request, String user, String type, String spaceKey, String parent,
                                 String title, String body, String error) {
        Store store = Store.INSTANCE;
        Store.Content draft = draft(request);
        // A null title means a fresh open, so the draft fills the fields; after a failed save, the
        // submitted values are kept instead.
        if (draft != null && title == null) {
            spaceKey = draft.spaceKey;
            parent = String.valueOf(draft.parentId);
            title = draft.title;
            body = draft.body;
        }
        Store.Space space = spaceKey == null ? null : store.spaces.get(spaceKey);
        Map<String, String> metas = Html.spaceMetas(space);
        if (space == null || !store.hasSpacePermission(user, spaceKey, permission(type))) {
            return Html.page(request, user, "Not permitted", metas, true, null, Html.denied(space));
        }
        long parentId = parentId(space, type, parent);
        Store.Content parentPage = store.contents.get(parentId);
        StringBuilder html = new StringBuilder("<ol id=\"breadcrumbs\">").append(Html.spaceCrumb(space));
        if (parentPage != null && parentPage.type.equals("page")) {
            metas.put("create-parent-id", String.valueOf(parentPage.id));
            metas.put("create-parent-title", parentPage.title);
            store.ancestors(parentPage).forEach(a -> html.append(Html.crumb("/pages/viewpage.action?pageId=" + a.id, a.title)));
            html.append(Html.crumb("/pages/viewpage.action?pageId=" + parentPage.id, parentPage.title));
        }
        // Without a draft or submitted values, the body comes from the templateId's template, if
        // any, and the title from the request.
        if (title == null) {
            Store.Template template = store.templates.get(number(request.getParameter("templateId"), 0));
            body = template == null ? null : template.body;
            title = request.getParameter("title");
        }
        html.append("</ol><form id=\"editpageform\" method=\"post\" action=\"/pages/doeditor.action\">");
        if (error != null) {
            html.append("<div class=\"aui-message error\">").append(Html.esc(error)).append("</div>");
        }
        Map.of("spaceKey", space.key, "parentPageId", String.valueOf(parentId), "contentType", type,
                ActionServlet.TOKEN, ActionServlet.token(request), "draftId", draft == null ? "" : String.valueOf(draft.id),
                "pageId", String.valueOf(number(request.getParameter("pageId"), 0)))
                .forEach((name, value) -> html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(Html.esc(value)).append("\">"));
        html.append("<div id=\"rte-toolbar\"><button id=\"rte-button-insert-macro\" type=\"button\">Insert macro</button></div>")
                .append("<input id=\"content-title\" name=\"title\" placeholder=\"Page title\" value=\"").append(Html.esc(title))
                .append("\"><div id=\"wysiwygTextarea\" class=\"editor-content\" contenteditable=\"true\">")
                .append(body == null ? "" : body).append("</div><input type=\"hidden\" id=\"editor-body\" name=\"body\">")
                .append("<button id=\"rte-button-publish\" type=\"submit\">Save</button></form>");
        return Html.page(request, user, (type.equals("page") ? "Add Page - " : "Add Blog Post - ") + space.name, metas,
                true, null, html.toString());
    }

    private static String people(HttpServletRequest request, String user) {
        StringBuilder body = new StringBuilder("<div id=\"people-directory\"><h1>People</h1><ul>");
        Store.INSTANCE.users.values().stream().sorted(Comparator.comparing((Store.User u) -> String.valueOf(u.fullName)))
                .forEach(u -> body.append("<li class=\"person\">").append(Html.esc(u.fullName)).append("</li>"));
        return Html.page(request, user, "People", Map.of(), true, null, body.append("</ul></div>").toString());
    }
}
