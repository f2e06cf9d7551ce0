/*
 * Keeps every answer in in-memory collections and runs each call while holding the store's lock,
 * so calls never overlap and nothing they change survives the process, unlike a server with
 * persistent, concurrently used storage.
 */
package host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in host: the remote procedure calls of the test framework, as POST /rpc/json/{method} with
 * a JSON array of arguments and a JSON answer. Calls run as the user of the request. Creating a
 * page notifies the watchers of its space ({@link Notifications}).
 */
public class RpcServlet extends HttpServlet {
    static final ObjectMapper JSON = new ObjectMapper();
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method = request.getPathInfo().substring(1);
        JsonNode args = JSON.readTree(request.getInputStream());
        Object answer;
        try {
            String user = Auth.user(request);
            synchronized (Store.INSTANCE) {
                answer = call(method, args, user);
            }
        } catch (WebApplicationException e) {
            response.sendError(e.getResponse().getStatus(), String.valueOf(e.getResponse().getEntity()));
            return;
        } catch (IllegalArgumentException e) {
            response.sendError(400, e.getMessage());
            return;
        }
        response.setContentType("application/json");
        JSON.writeValue(response.getOutputStream(), answer);
    }

    private Object call(String method, JsonNode args, String user) {
        Store store = Store.INSTANCE;
        switch (method) {
            case "reset" -> {
                store.reset();
                Blueprints.INSTANCE.forgetSpaces(true);
                UserStorage.clear();
            }
            case "disableWebSudo" -> {
                // the host never asks for an admin re-login
            }
            case "isDarkFeatureEnabled" -> {
                return store.darkFeatures.contains(args.get(0).asText());
            }
            case "enableSiteFeature" -> store.darkFeatures.add(args.get(0).asText());
            case "disableSiteFeature" -> store.darkFeatures.remove(args.get(0).asText());
            case "flushIndexQueue" -> {
                // the store is searched directly, so there is no queue to flush
            }
            case "getConfiguredBaseUrl" -> {
                return store.baseUrl;
            }
            case "setAnonymousUse" -> {
                if (args.get(0).asBoolean()) {
                    store.grantGlobal(Store.ANONYMOUS, Store.USE);
                } else {
                    store.revokeGlobal(Store.ANONYMOUS, Store.USE);
                }
            }
            case "setUnlicensedAuthenticatedUse" -> store.unlicensedAuthenticatedUse = args.get(0).asBoolean();
            case "revokeGlobalPermission" -> store.revokeGlobal(principal(args.get(1)), args.get(0).asText());
            case "grantSpacePermission" -> store.grantSpace(principal(args.get(2)), space(args.get(1)).key, args.get(0).asText());
            case "revokeSpacePermission" -> store.revokeSpace(principal(args.get(2)), space(args.get(1)).key, args.get(0).asText());
            case "grantAllPermissionsExceptAdmin" -> {
                String key = space(args.get(1)).key;
                Store.SPACE_PERMISSIONS.stream().filter(p -> !p.equals(Store.SPACE_ADMIN))
                        .forEach(p -> store.grantSpace(principal(args.get(0)), key, p));
            }
            case "addUserToGroup" -> store.groups.computeIfAbsent(args.get(1).asText(), g -> new java.util.LinkedHashSet<>())
                    .add(existingUser(args.get(0)));
            case "removeUserFromGroup" -> store.groups.getOrDefault(args.get(1).asText(), new java.util.HashSet<>())
                    .remove(existingUser(args.get(0)));
            case "createUser" -> {
                if (store.users.containsKey(args.get(0).asText())) {
                    throw new IllegalArgumentException("A user already exists with name " + args.get(0).asText());
                }
                return store.createUser(args.get(0).asText(), args.get(1).asText(), args.get(2).asText(), args.get(3).asText()).key;
            }
            case "grantGlobalPermission" -> store.grantGlobal(principal(args.get(1)), args.get(0).asText());
            case "removeUser" -> {
                store.removeUser(existingUser(args.get(0)));
                UserStorage.remove(args.get(0).asText());
            }
            case "createSpace" -> {
                return spaceJson(store.createSpace(args.get(0).asText(), args.get(1).asText(), user, false));
            }
            case "createContent" -> {
                space(args.get(3));
                return contentJson(store.createContent(args.get(0).asText(), args.get(1).asText(), args.get(2).asText(),
                        args.get(3).asText(), 0, args.get(4).asText(), args.get(5).isNull() ? user : existingUser(args.get(5))));
            }
            case "setContentProperty" -> {
                Map<String, String> properties = properties(args.get(0), args.get(1));
                if (args.get(3).isNull()) {
                    properties.remove(args.get(2).asText());
                } else {
                    properties.put(args.get(2).asText(), args.get(3).asText());
                }
            }
            case "getContentProperty" -> {
                return properties(args.get(0), args.get(1)).get(args.get(2).asText());
            }
            case "setSystemProperty" -> {
                if (args.get(1).isNull()) {
                    store.systemProperties.remove(args.get(0).asText());
                } else {
                    store.systemProperties.put(args.get(0).asText(), args.get(1).asText());
                }
            }
            case "createDraft" -> {
                space(args.get(4));
                return store.createContent(args.get(1).asText(), "draft", args.get(2).asText(), args.get(4).asText(), 0,
                        args.get(3).asText(), existingUser(args.get(0))).id;
            }
            case "doesDraftExist" -> {
                // Draft.NEW asks for a legacy (unshared) draft of a new page by that user, type and space
                return store.contents.values().stream().anyMatch(c -> c.status.equals("draft") && !c.shared
                        && c.creator != null && c.creator.equals(args.get(1).asText()) && c.type.equals(args.get(2).asText())
                        && c.spaceKey.equals(args.get(3).asText()));
            }
            case "getSpace" -> {
                return spaceJson(space(args.get(0)));
            }
            case "createSpaces" -> {
                List<String> keys = new ArrayList<>();
                for (int i = 0; i < args.get(0).asInt(); i++) {
                    String key = "SPACE" + store.nextId();
                    store.createSpace(key, "Space " + key, user, false);
                    keys.add(key);
                }
                return keys;
            }
            case "createPersonalSpace" -> {
                Store.User owner = store.users.get(existingUser(args.get(0)));
                return spaceJson(store.createSpace("~" + owner.name, owner.fullName, owner.name, true));
            }
            case "createPage" -> {
                JsonNode page = args.get(0);
                space(page.get("spaceKey"));
                Store.Content created = store.createContent("page", "current", page.get("title").asText(),
                        page.get("spaceKey").asText(), page.path("parentId").asLong(), page.path("content").asText(), user);
                Notifications.pageCreated(created);
                return contentJson(created);
            }
            case "setWatchSpace" -> {
                Set<String> watchers = space(args.get(1)).watchers;
                if (args.get(2).asBoolean()) {
                    watchers.add(existingUser(args.get(0)));
                } else {
                    watchers.remove(args.get(0).asText());
                }
            }
            case "setMailServer" -> store.mailServer = args.get(0).isNull() ? null : args.get(0).asText() + ":" + args.get(1).asInt();
            case "flushMailQueue" -> {
                try {
                    Notifications.flush();
                } catch (MessagingException e) {
                    throw new WebApplicationException(Response.status(502).entity("Sending mail failed: " + e).build());
                }
            }
            case "getExistingPage" -> {
                Store.Content page = store.findCurrent(args.get(0).asText(), args.get(1).asText());
                return page == null ? null : contentJson(page);
            }
            case "getExistingPageById" -> {
                Store.Content page = store.contents.get(args.get(0).asLong());
                return page == null ? null : contentJson(page);
            }
            case "getChildren" -> {
                return store.children(args.get(0).asLong()).stream().map(RpcServlet::contentJson).toList();
            }
            case "createTemplate" -> {
                Store.Template template = new Store.Template();
                template.id = store.nextId();
                template.title = args.get(0).asText();
                template.body = args.get(1).asText();
                template.spaceKey = args.get(2).isNull() ? null : space(args.get(2)).key;
                store.templates.put(template.id, template);
                return template.id;
            }
            case "grantContentPermission" -> {
                if (!args.get(0).asText().equals("read")) {
                    throw new IllegalArgumentException("Only read can be granted on content");
                }
                content(args.get(1)).readers.add(existingUser(args.get(2)));
            }
            case "getPermissionsForUser" -> {
                String key = space(args.get(0)).key, name = existingUser(args.get(1));
                return Store.SPACE_PERMISSIONS.stream().filter(p -> store.hasSpacePermission(name, key, p)).toList();
            }
            case "getLabels" -> {
                Store.Content content = store.contents.get(args.get(0).asLong());
                return content == null ? List.of() : content.labels;
            }
            default -> throw new IllegalArgumentException("No such call: " + method);
        }
        return null;
    }

    private static Map<String, String> properties(JsonNode contentId, JsonNode kind) {
        Store.Content content = content(contentId);
        return kind.asText().equals("text") ? content.textProperties : content.stringProperties;
    }

    private static Store.Content content(JsonNode id) {
        Store.Content content = Store.INSTANCE.contents.get(id.asLong());
        if (content == null) {
            throw new IllegalArgumentException("No such content: " + id.asLong());
        }
        return content;
    }

    private static String principal(JsonNode username) {
        return username.isNull() || username.asText().isEmpty() ? Store.ANONYMOUS : existingUser(username);
    }

    private static String existingUser(JsonNode username) {
        if (!Store.INSTANCE.users.containsKey(username.asText())) {
            throw new IllegalArgumentException("No such user: " + username.asText());
        }
        return username.asText();
    }

    private static Store.Space space(JsonNode key) {
        Store.Space space = Store.INSTANCE.spaces.get(key.asText());
        if (space == null) {
            throw new IllegalArgumentException("No such space: " + key.asText());
        }
        return space;
    }

    /** The space's REST JSON with its home page, and "homePageId". */
    static Map<String, Object> spaceJson(Store.Space space) {
        Map<String, Object> json = SpaceResource.json(space, true);
        json.put("homePageId", space.homePageId);
        return json;
    }

    static Map<String, Object> contentJson(Store.Content content) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", content.id);
        json.put("type", content.type);
        json.put("status", content.status);
        json.put("title", content.title);
        json.put("spaceKey", content.spaceKey);
        json.put("parentId", content.parentId);
        json.put("content", content.body);
        json.put("creator", content.creator);
        return json;
    }
}
