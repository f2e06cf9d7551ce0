package host;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.WebApplicationException;

/**
 * Stand-in host: the page-creation plugin's web actions under /plugins/createcontent/. Each action
 * that changes state takes the session's XSRF token (atl_token), for the methods it names; a
 * request without it is refused by the host's XSRF check.
 */
public class ActionServlet extends HttpServlet {
    public static final String TOKEN = "atl_token";
    public static final String XSRF_REFUSAL = "XSRF check failed: the request carries no valid security token.";
    static final Map<String, Set<String>> ACTIONS = Map.of(
            "docreatepage.action", Set.of("POST"),
            "create-view.action", Set.of("POST"),
            "createpage.action", Set.of("GET", "POST"),
            "draft-createpage.action", Set.of("GET"),
            "createpage-defaultspace.action", Set.of("GET"),
            "do-edit-template.action", Set.of("POST"),
            "revert-template.action", Set.of("POST"));

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String action = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        Set<String> methods = ACTIONS.get(action);
        if (methods == null || !methods.contains(request.getMethod())) {
            response.sendError(404, "No action " + action + " for " + request.getMethod());
            return;
        }
        String user;
        try {
            user = Auth.user(request);
        } catch (WebApplicationException e) {
            response.sendError(401);
            return;
        }
        if (!token(request).equals(request.getParameter(TOKEN))) {
            response.sendError(403, XSRF_REFUSAL);
            return;
        }
        // Unlike the host's real actions, which do their work and render full pages, every allowed
        // call here only writes an empty page titled with the action name, with the user in
        // data-user.
        response.setContentType("text/html");
        response.getWriter().write("<html><head><title>" + action + "</title></head><body data-user=\""
                + (user == null ? "" : user) + "\"></body></html>");
    }

    /** The XSRF token of the request's session, made on first use. */
    static String token(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(TOKEN);
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute(TOKEN, token);
        }
        return token;
    }
}
