package host;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Stand-in host: tells who sends a request, by HTTP basic auth or by the login session.
 */
public final class Auth {
    public static final String SESSION_USER = "host.user";

    private Auth() {
    }

    /**
     * The username of the request, or null for an anonymous one. Wrong credentials, and an
     * unlicensed user while unlicensed authenticated use is off, are refused with 401.
     */
    public static String user(HttpServletRequest request) {
        Store store = Store.INSTANCE;
        String header = request.getHeader("Authorization");
        String username = null;
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            synchronized (store) {
                Store.User user = store.users.get(pair[0]);
                if (user == null || pair.length < 2 || !user.password.equals(pair[1])) {
                    throw unauthorized();
                }
            }
            username = pair[0];
        } else if (request.getSession(false) != null) {
            username = (String) request.getSession(false).getAttribute(SESSION_USER);
        }
        synchronized (store) {
            if (username != null && !store.users.containsKey(username)) {
                throw unauthorized();
            }
            if (username != null && !store.isLicensed(username) && !store.unlicensedAuthenticatedUse) {
                throw unauthorized();
            }
        }
        return username;
    }

    /** The user of the request, who must be a site administrator. */
    public static String siteAdmin(HttpServletRequest request) {
        String user = user(request);
        if (user == null) {
            throw unauthorized();
        }
        synchronized (Store.INSTANCE) {
            if (!Store.INSTANCE.isSiteAdmin(user)) {
                throw forbidden("Only site administrators can make this request.");
            }
        }
        return user;
    }

    public static WebApplicationException unauthorized() {
        return new WebApplicationException(Response.status(401)
                .entity("Client must be authenticated to access this resource.").type("text/plain").build());
    }

    public static WebApplicationException forbidden(String message) {
        return new WebApplicationException(Response.status(403).entity(message).type("text/plain").build());
    }
}
