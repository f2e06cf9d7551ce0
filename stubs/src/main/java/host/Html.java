package host;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in host: the frame of the HTML pages it serves (head with the ajs- metas, one script, one
 * stylesheet, the header) and the page user. Callers synchronize on the store.
 */
final class Html {
    private Html() {
    }

    static String esc(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String enc(Object value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }

    /** The session's user, or null for anonymous, also when the user is no longer in the store. */
    static String user(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String user = session == null ? null : (String) session.getAttribute(Auth.SESSION_USER);
        synchronized (Store.INSTANCE) {
            return user != null && Store.INSTANCE.users.containsKey(user) ? user : null;
        }
    }

    /** Whether the user may see pages at all; else it is sent to the login page, back here after. */
    static boolean allowed(String user, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (user != null || Store.INSTANCE.anonymousUse()) {
            return true;
        }
        String query = request.getQueryString();
        response.sendRedirect("/login.action?os_destination=" + enc(request.getRequestURI() + (query == null ? "" : "?" + query)));
        return false;
    }

    static Map<String, String> spaceMetas(Store.Space space) {
        Map<String, String> metas = new LinkedHashMap<>();
        if (space != null) {
            metas.put("space-key", space.key);
            metas.put("space-name", space.name);
        }
        return metas;
    }

    static String crumb(String href, String text) {
        return "<li><a href=\"" + esc(href) + "\">" + esc(text) + "</a></li>";
    }

    static String spaceCrumb(Store.Space space) {
        return space == null ? "" : crumb("/display/" + space.key, space.name);
    }

    static String denied(Store.Space space) {
        return "<ol id=\"breadcrumbs\">" + spaceCrumb(space) + "</ol>"
                + "<div id=\"permission-denied\">You are not permitted to see this page.</div>";
    }

    /**
     * A whole page. The header (when asked) holds the create button for those who may create
     * somewhere, the Spaces menu (its create-space entry), the add-personal-space link, and for a
     * logged-in user the quick-create link (quick, or else to the user's personal space or the first
     * space by name where the user may add pages). Meta space-welcome: the welcome dialog is due.
     */
    static String page(HttpServletRequest request, String user, String title, Map<String, String> metas,
                       boolean header, String quick, String body) {
        Store store = Store.INSTANCE;
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title><script src=\"/s/jquery.js\"></script><script src=\"/s/host.js\"></script>")
                .append("<link rel=\"stylesheet\" href=\"/s/host.css\">");
        Map<String, String> all = new LinkedHashMap<>();
        all.put("remote-user", user == null ? "" : user);
        all.putAll(metas);
        all.put("atl-token", ActionServlet.token(request));
        if (spaceEntry(user) && !BlueprintResource.WELCOMED.contains(store.users.get(user).key)) {
            all.put("space-welcome", "true");
        }
        all.forEach((name, value) -> {
            if (value != null) {
                html.append("<meta name=\"ajs-").append(name).append("\" content=\"").append(esc(value)).append("\">");
            }
        });
        html.append("</head><body>");
        if (header) {
            html.append("<header id=\"header\"><a id=\"home-link\" href=\"/dashboard.action\">Home</a> ");
            if (store.spaces.keySet().stream().anyMatch(key -> CreateDialogResource.mayCreate(store, user, key))) {
                html.append("<a id=\"create-page-button\" href=\"#\">Create</a> ");
            }
            html.append("<a id=\"space-menu-link\" href=\"#\">Spaces</a><div id=\"space-menu\" style=\"display:none\">")
                    .append(spaceEntry(user) ? "<a id=\"create-space-header\" href=\"#\">Create space</a>" : "").append("</div> ")
                    .append(BlueprintResource.mayAddPersonalSpace(user) ? "<a id=\"add-personal-space-link\" href=\"#\">Add personal space</a> " : "");
            if (user != null) {
                if (quick == null) {
                    String key = store.spaces.containsKey("~" + user) ? "~" + user : store.spaces.values().stream()
                            .filter(s -> store.hasSpacePermission(user, s.key, Store.EDIT))
                            .min(Comparator.comparing((Store.Space s) -> s.name)).map(s -> s.key).orElse(null);
                    quick = "/pages/createpage.action" + (key == null ? "" : "?spaceKey=" + enc(key));
                }
                html.append("<a id=\"quick-create-page-button\" href=\"").append(esc(quick)).append("\">Quick create</a> ")
                        .append("<span id=\"user-name\">").append(esc(store.users.get(user).fullName))
                        .append("</span> <a id=\"logout-link\" href=\"/logout.action\">Log out</a>");
            } else {
                html.append("<a id=\"login-link\" href=\"/login.action\">Log in</a>");
            }
            html.append("</header>");
        }
        return html.append("<div id=\"content\">").append(body)
                .append("</div><meta name=\"ajs-page-ready\" content=\"true\"></body></html>").toString();
    }

    /**
     * Whether the user is offered the create-space dialog: may create spaces or personal spaces (also
     * with a personal space already, when the dialog may offer nothing).
     */
    static boolean spaceEntry(String user) {
        return BlueprintResource.mayCreateSpace(user) || user != null && Store.INSTANCE.hasGlobal(user, Store.PERSONAL_SPACE);
    }

    static void send(HttpServletResponse response, String html) throws IOException {
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().write(html);
    }
}
