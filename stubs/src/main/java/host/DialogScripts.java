package host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in host: the scripts of the enabled plugins' web resources whose context is "create-dialog",
 * served at /s/plugin/{plugin key}/{resource name} from the plugin's resources; host.js loads them
 * into pages with the create dialog.
 */
public class DialogScripts extends HttpServlet {
    static final String CONTEXT = "create-dialog";

    /** The .js resources of the create-dialog web resources: {plugin, resource name, location}. */
    static List<String[]> scripts() {
        List<String[]> scripts = new ArrayList<>();
        for (Plugins.Plugin plugin : Plugins.INSTANCE.enabled()) {
            for (Plugins.Module resources : plugin.modules("web-resource")) {
                if (resources.children.stream().anyMatch(c -> c.kind.equals("context") && CONTEXT.equals(c.text))) {
                    resources.children.stream().filter(c -> c.kind.equals("resource") && String.valueOf(c.attribute("name")).endsWith(".js"))
                            .forEach(c -> scripts.add(new String[] {plugin.key, c.attribute("name"), c.attribute("location")}));
                }
            }
        }
        return scripts;
    }

    /** The URLs host.js loads. */
    static List<String> urls() {
        return scripts().stream().map(s -> "/s/plugin/" + Html.enc(s[0]) + "/" + Html.enc(s[1])).toList();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] path = String.valueOf(request.getPathInfo()).split("/");
        byte[] script = null;
        synchronized (Plugins.INSTANCE) {
            for (String[] s : scripts()) {
                if (path.length == 3 && s[0].equals(path[1]) && s[1].equals(path[2])) {
                    script = Plugins.INSTANCE.plugins.get(s[0]).resources.get(s[2]);
                }
            }
        }
        if (script == null) {
            response.sendError(404);
            return;
        }
        response.setContentType("application/javascript;charset=utf-8");
        response.setHeader("Cache-Control", "no-cache");
        response.getOutputStream().write(script);
    }
}
