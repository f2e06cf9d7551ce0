/* Part of the stand-in host. */
package host;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;

/**
 * Stand-in host: its caches (/rest/cache/1.0), for site admins. The host answers everything from
 * its store and caches nothing, so a flush has nothing to drop.
 */
@Path("flush")
public class CacheResource {
    @Context
    HttpServletRequest request;

    @POST
    public void flush() {
        Auth.siteAdmin(request);
    }
}
