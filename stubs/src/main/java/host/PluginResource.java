/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * Stand-in host: its plugin administration REST resource (/rest/plugins/1.0/), for site
 * administrators. A plugin jar is POSTed to install it, or to upgrade it when its key is installed
 * already; a plugin is read and uninstalled by its key. Installing, upgrading and uninstalling
 * bring the stored blueprints and the plugin's REST modules ({@link PluginRest}) into step with it.
 */
@Path("/")
@Produces("application/json")
public class PluginResource {
    @Context
    HttpServletRequest request;

    @POST
    @Consumes("application/octet-stream")
    public String install(byte[] jar) throws IOException {
        Auth.siteAdmin(request);
        Plugins.Plugin plugin;
        try {
            plugin = Plugins.readJar(jar);
            PluginRest.INSTANCE.install(plugin);
        } catch (IOException | ReflectiveOperationException | ServletException | LinkageError e) {
            throw BlueprintResource.error(400, e.getMessage());
        }
        synchronized (Store.INSTANCE) {
            synchronized (Plugins.INSTANCE) {
                Plugins.INSTANCE.plugins.put(plugin.key, plugin);
            }
            Blueprints.INSTANCE.sync(plugin.key);
            return json(plugin);
        }
    }

    @GET
    @Path("{key}")
    public String get(@PathParam("key") String key) throws IOException {
        Auth.siteAdmin(request);
        synchronized (Store.INSTANCE) {
            return json(BlueprintResource.found(Plugins.INSTANCE.plugins.get(key), key));
        }
    }

    @DELETE
    @Path("{key}")
    public void uninstall(@PathParam("key") String key) {
        Auth.siteAdmin(request);
        synchronized (Store.INSTANCE) {
            synchronized (Plugins.INSTANCE) {
                BlueprintResource.found(Plugins.INSTANCE.plugins.remove(key), key);
            }
            PluginRest.INSTANCE.uninstall(key);
            Blueprints.INSTANCE.sync(key);
        }
    }

    private static String json(Plugins.Plugin plugin) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("key", plugin.key);
        json.put("name", plugin.name);
        json.put("version", plugin.version);
        json.put("enabled", plugin.enabled);
        return Blueprints.JSON.writeValueAsString(json);
    }
}
