/* Part of the stand-in host. */
package host;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

/**
 * Stand-in host: its job scheduler (/rest/scheduler/1.0), for site admins. A job is named by its
 * group and name: the host's own jobs are in group "DEFAULT", a plugin's jobs are the job modules
 * of its descriptor, in the group of its plugin key, while it is enabled. Jobs run only when
 * triggered, as the host keeps no schedule, so pausing and resuming all jobs stop and start
 * nothing; both are answered.
 */
@Path("jobs")
public class SchedulerResource {
    /** What the jobs do, by "group:name". */
    static final Map<String, Runnable> JOBS = Map.of(
            "DEFAULT:PropertyEntryGardeningJob", SchedulerResource::gardenProperties,
            CleanupJob.PLUGIN_KEY + ":createBlueprintPageEntityCleanupJob", CleanupJob::run);

    @Context
    HttpServletRequest request;

    @POST
    @Path("run")
    public void run(@QueryParam("group") String group, @QueryParam("name") String name) {
        Auth.siteAdmin(request);
        Runnable job = JOBS.get(group + ":" + name);
        if (job == null || !(group.equals("DEFAULT") || declared(group, name))) {
            throw new WebApplicationException(404);
        }
        synchronized (Store.INSTANCE) {
            job.run();
        }
    }

    @POST
    @Path("pause")
    public void pause() {
        Auth.siteAdmin(request);
    }

    @POST
    @Path("resume")
    public void resume() {
        Auth.siteAdmin(request);
    }

    /** Whether an enabled plugin of that key declares the job. */
    private static boolean declared(String pluginKey, String jobKey) {
        return Plugins.INSTANCE.enabled().stream().filter(plugin -> plugin.key.equals(pluginKey))
                .flatMap(plugin -> plugin.modules("job").stream()).anyMatch(module -> jobKey.equals(module.key));
    }

    /**
     * The host's gardening of content properties. Properties are kept on their content and go when
     * it is deleted, so none are left over to remove.
     */
    private static void gardenProperties() {
    }
}
