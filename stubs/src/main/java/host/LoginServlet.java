/*
 * Checks credentials against the store under its lock and then stores the username in a new or
 * existing session.
 */
package host;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in host: the login page (/login.action), its action (/dologin.action) and /logout.action.
 * Right credentials (os_username, os_password) make the session's user. With an os_destination
 * the action redirects there (or back to the login page on failure); without one it answers in
 * text, and 401 for wrong credentials.
 */
public class LoginServlet extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (request.getRequestURI().equals("/logout.action")) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            response.sendRedirect("/login.action");
            return;
        }
        if (!request.getRequestURI().equals("/login.action")) {
            response.sendError(405);
            return;
        }
        String destination = request.getParameter("os_destination");
        String body = ("true".equals(request.getParameter("error"))
                ? "<div id=\"login-error\" class=\"aui-message error\">Sorry, your username and password are incorrect - please try again.</div>" : "")
                + "<form id=\"loginform\" method=\"post\" action=\"/dologin.action\"><h1>Log in</h1>"
                + "<label>Username <input id=\"os_username\" name=\"os_username\"></label>"
                + "<label>Password <input id=\"os_password\" name=\"os_password\" type=\"password\"></label>"
                + "<input type=\"hidden\" name=\"os_destination\" value=\""
                + Html.esc(destination == null || destination.isEmpty() ? "/dashboard.action" : destination)
                + "\"><button id=\"loginButton\" type=\"submit\">Log in</button></form>";
        synchronized (Store.INSTANCE) {
            Html.send(response, Html.page(request, Html.user(request), "Log in", Map.of(), false, null, body));
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!request.getRequestURI().equals("/dologin.action")) {
            response.sendError(405);
            return;
        }
        String username = request.getParameter("os_username");
        String destination = request.getParameter("os_destination");
        boolean browser = destination != null && !destination.isEmpty();
        Store store = Store.INSTANCE;
        synchronized (store) {
            Store.User user = username == null ? null : store.users.get(username);
            if (user == null || !user.password.equals(request.getParameter("os_password"))) {
                if (browser) {
                    response.sendRedirect("/login.action?error=true&os_destination=" + Html.enc(destination));
                } else {
                    response.sendError(401, "Wrong username or password");
                }
                return;
            }
        }
        request.getSession(true).setAttribute(Auth.SESSION_USER, username);
        if (browser) {
            response.sendRedirect(destination.startsWith("/") && !destination.startsWith("//") ? destination : "/dashboard.action");
            return;
        }
        response.setContentType("text/plain");
        response.getWriter().write("Logged in as " + username);
    }
}
