package host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in host: the login form's action. Right credentials (os_username, os_password) make the
 * session's user; wrong ones answer 401.
 */
public class LoginServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String username = request.getParameter("os_username");
        Store store = Store.INSTANCE;
        synchronized (store) {
            Store.User user = username == null ? null : store.users.get(username);
            if (user == null || !user.password.equals(request.getParameter("os_password"))) {
                response.sendError(401, "Wrong username or password");
                return;
            }
        }
        request.getSession(true).setAttribute(Auth.SESSION_USER, username);
        response.setContentType("text/plain");
        response.getWriter().write("Logged in as " + username);
    }
}
