/*
 * Resets the in-memory store, loads shipped plugins and refreshes blueprints before mapping the
 * servlets. It then binds to loopback only and blocks in join until stopped.
 */
package host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

/**
 * Stand-in host: a small in-memory wiki server on 127.0.0.1 that answers the calls the suites
 * make. It is not the real host program. Start: {@code java host.HostServer [port]}; GET
 * /status answers once it is up, GET /status/shutdown stops it.
 */
public class HostServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1990;
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        Store.INSTANCE.baseUrl = "http://127.0.0.1:" + port;
        Store.INSTANCE.reset();
        Plugins.INSTANCE.loadShipped();
        Blueprints.INSTANCE.refresh();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                response.getWriter().write("OK");
                if ("/shutdown".equals(request.getPathInfo())) {
                    new Thread(() -> {
                        try {
                            server.stop();
                        } catch (Exception ignored) {
                            // stopping anyway
                        }
                    }).start();
                }
            }
        }), "/status/*");
        context.addServlet(new ServletHolder(new RpcServlet()), "/rpc/json/*");
        ServletHolder login = new ServletHolder(new LoginServlet());
        for (String path : new String[] {"/dologin.action", "/login.action", "/logout.action"}) {
            context.addServlet(login, path);
        }
        ServletHolder pages = new ServletHolder(new PageServlet());
        for (String path : new String[] {"/", "/s/*", "/dashboard.action", "/pages/*", "/display/*",
                "/browsepeople.action", "/plugins/sidebar/*", "/spacedirectory/*"}) {
            context.addServlet(pages, path);
        }
        ServletHolder templates = new ServletHolder(new TemplatesServlet());
        context.addServlet(templates, "/pages/templates2/*");
        context.addServlet(templates, "/admin/*");
        context.addServlet(new ServletHolder(new ActionServlet()), "/plugins/createcontent/*");
        context.addServlet(jersey(new CreateDialogResource(), new BlueprintResource.ContentBlueprints(),
                new BlueprintResource.SpaceBlueprints(), new BlueprintResource.Modules(),
                new BlueprintResource.TemplateRefs(), new BlueprintResource.Admin(), new Macros()), "/rest/create-dialog/1.0/*");
        context.addServlet(jersey(new PluginResource()), "/rest/plugins/1.0/*");
        ServletHolder pluginRest = new ServletHolder(PluginRest.INSTANCE);
        pluginRest.setInitOrder(0);
        context.addServlet(pluginRest, "/rest/*");
        context.addServlet(jersey(new ContentResource(), new SpaceResource(), new SpaceResource.LongTasks(),
                new BlueprintInstanceResource(), new UserStorage.Bandana()), "/rest/api/*");
        context.addServlet(new ServletHolder(new DialogScripts()), "/s/plugin/*");
        context.addServlet(jersey(new BlueprintInstanceResource.Experimental()), "/rest/experimental/*");
        context.addServlet(jersey(new SchedulerResource()), "/rest/scheduler/1.0/*");
        context.addServlet(jersey(new CacheResource()), "/rest/cache/1.0/*");
        server.setHandler(context);
        server.start();
        server.join();
    }

    private static ServletHolder jersey(Object... singletons) {
        DefaultResourceConfig config = new DefaultResourceConfig();
        for (Object singleton : singletons) {
            config.getSingletons().add(singleton);
        }
        return new ServletHolder(new ServletContainer(config));
    }
}
