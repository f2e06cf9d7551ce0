/* Stand-in host: part of the small in-memory server the suites run against, not the real host. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

/**
 * Stand-in host: the create-from-template macro. On page views its storage
 * ({@code <ac:structured-macro ac:name="create-from-template">} with the parameters
 * blueprintModuleCompleteKey or templateId, title, spaceKey, buttonLabel) is shown as a
 * {@code button.create-from-template-button} that the page script acts on; the macro form of the
 * editor lists a space's templates from GET /rest/create-dialog/1.0/create-from-template/templates?spaceKey=K.
 * Callers of the static methods synchronize on the store.
 */
@Path("create-from-template")
@Produces("application/json")
public class Macros {
    private static final Pattern MACRO = Pattern.compile(
            "<ac:structured-macro\\s+ac:name=\"create-from-template\"[^>]*>(.*?)</ac:structured-macro>", Pattern.DOTALL);
    private static final Pattern PARAM = Pattern.compile("<ac:parameter\\s+ac:name=\"([^\"]*)\"[^>]*>(.*?)</ac:parameter>", Pattern.DOTALL);

    @Context
    HttpServletRequest request;

    /** The body of a page as its view shows it: each create-from-template macro as its button. */
    static String render(Store.Content page, String user) {
        Matcher macro = MACRO.matcher(page.body);
        StringBuilder html = new StringBuilder();
        while (macro.find()) {
            Map<String, String> params = new LinkedHashMap<>();
            Matcher param = PARAM.matcher(macro.group(1));
            while (param.find()) {
                params.put(param.group(1), unescape(param.group(2).replaceAll("<[^>]*>", "")).trim());
            }
            String space = params.getOrDefault("spaceKey", "");
            space = space.isEmpty() ? page.spaceKey : space;
            String label = params.getOrDefault("buttonLabel", "");
            macro.appendReplacement(html, Matcher.quoteReplacement(button(space, params.get("blueprintModuleCompleteKey"),
                    params.get("templateId"), params.get("title"), space.equals(page.spaceKey) ? page.id : 0,
                    label.isEmpty() ? "Create from template" : label, user)));
        }
        return macro.appendTail(html).toString();
    }

    /**
     * A create-from-template button: of a blueprint (with its create result) or a user template, for
     * the space, the title and the parent page (0: none); disabled unless the user may add pages there.
     */
    static String button(String spaceKey, String blueprintKey, String templateId, String title, long parentId,
                         String label, String user) {
        Blueprints.ContentBlueprint blueprint = blueprintKey == null ? null : Blueprints.INSTANCE.contentBlueprint(blueprintKey);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("space-key", spaceKey);
        data.put("blueprint-key", blueprintKey);
        data.put("create-result", blueprint == null ? null : blueprint.createResult);
        data.put("template-id", templateId);
        data.put("title", title);
        data.put("parent-id", parentId == 0 ? null : parentId);
        StringBuilder html = new StringBuilder("<button type=\"button\" class=\"create-from-template-button\"");
        data.forEach((name, value) -> html.append(value == null ? "" : " data-" + name + "=\"" + Html.esc(value) + "\""));
        return html.append(Store.INSTANCE.hasSpacePermission(user, spaceKey, Store.EDIT) ? "" : " disabled").append(">")
                .append(Html.esc(label)).append("</button>").toString();
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * The templates of the macro form for the space: each enabled content blueprint but the blank
     * page and the blog post ({"value":"blueprint:B","uuid","name"}), then the global and the space's
     * user templates ({"value":"template:ID","name"}).
     */
    @GET
    @Path("templates")
    public String templates(@QueryParam("spaceKey") String spaceKey) throws Exception {
        CreateDialogResource.licensedUser(request);
        List<Map<String, Object>> templates = new ArrayList<>();
        synchronized (Store.INSTANCE) {
            for (Blueprints.ContentBlueprint blueprint : Blueprints.INSTANCE.contentBlueprints) {
                String key = blueprint.moduleCompleteKey;
                if (blueprint.pluginKey != null && !BlueprintResource.ALWAYS_ENABLED.contains(key)
                        && !Blueprints.INSTANCE.disabled(key, spaceKey)) {
                    templates.add(Map.of("value", "blueprint:" + key, "uuid", blueprint.id, "name", String.valueOf(blueprint.i18nNameKey)));
                }
            }
            for (Store.Template template : Store.INSTANCE.templates.values()) {
                if (template.spaceKey == null || template.spaceKey.equals(spaceKey)) {
                    templates.add(Map.of("value", "template:" + template.id, "name", template.title));
                }
            }
            return CreateDialogResource.JSON.writeValueAsString(templates);
        }
    }
}
