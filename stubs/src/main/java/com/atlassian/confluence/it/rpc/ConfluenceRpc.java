package com.atlassian.confluence.it.rpc;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.it.Draft;
import com.atlassian.confluence.it.GlobalPermission;
import com.atlassian.confluence.it.Group;
import com.atlassian.confluence.it.Label;
import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.SpacePermission;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.plugin.PluginHelper;
import com.atlassian.confluence.it.rpc.delegates.admin.DarkFeatureRpc;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

/**
 * Replacement of the outside test framework's RPC client. Each call is an HTTP POST of its
 * arguments to the host's /rpc/json/{method}, sent as the logged-in user.
 */
public class ConfluenceRpc {
    /** The host's base URL: system property {@code baseurl}, by default the stand-in host on this machine. */
    public static final String BASE_URL = System.getProperty("baseurl", "http://127.0.0.1:1990");
    private static final ObjectMapper JSON = new ObjectMapper();

    public final AdminRpc admin = new AdminRpc(this);
    public final DarkFeaturesHelper darkFeatures = new DarkFeaturesHelper(this);
    public final AuthenticatedWebResourceProvider baseResourceProvider;

    private final String baseUrl;
    private final Client client = Client.create();
    private User user = User.ANONYMOUS;

    private ConfluenceRpc(String baseUrl) {
        this.baseUrl = baseUrl;
        this.baseResourceProvider = new AuthenticatedWebResourceProvider(client, baseUrl, "");
    }

    public static ConfluenceRpc newInstance(String baseUrl) {
        return new ConfluenceRpc(baseUrl);
    }

    /** Calls a host procedure as the logged-in user and returns its JSON answer. */
    public JsonNode call(String method, Object... args) {
        ClientResponse response = client.resource(baseUrl + "/rpc/json/" + method)
                .type("application/json")
                .post(ClientResponse.class, write(args));
        String body = response.getEntity(String.class);
        if (response.getStatus() != 200) {
            throw new IllegalStateException("RPC " + method + " failed with " + response.getStatus() + ": " + body);
        }
        try {
            return JSON.readTree(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String write(Object[] args) {
        try {
            return JSON.writeValueAsString(args);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void logIn(User user) {
        this.user = user;
        client.removeAllFilters();
        if (!user.isAnonymous()) {
            client.addFilter(new HTTPBasicAuthFilter(user.getUsername(), user.getPassword()));
        }
        baseResourceProvider.setAuthContext(user.getUsername(), user.getPassword().toCharArray());
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getConfiguredBaseUrl() {
        return call("getConfiguredBaseUrl").asText();
    }

    public boolean isDarkFeatureEnabled(String key) {
        return call("isDarkFeatureEnabled", key).asBoolean();
    }

    public DarkFeaturesHelper getDarkFeaturesHelper() {
        return darkFeatures;
    }

    public PluginHelper getPluginHelper() {
        return new PluginHelper(baseResourceProvider);
    }

    public long createDraft(Draft draft) {
        return call("createDraft", draft.getCreator().getUsername(), draft.getType(), draft.getTitle(),
                draft.getContent(), draft.getSpace().getKey()).asLong();
    }

    public boolean doesDraftExist(String draftId, String username, String contentType, String spaceKey) {
        return call("doesDraftExist", draftId, username, contentType, spaceKey).asBoolean();
    }

    public void flushIndexQueue() {
        call("flushIndexQueue");
    }

    /** The current page of that title in the space, or null. */
    public Page getExistingPage(Space space, String title) {
        return page(call("getExistingPage", space.getKey(), title));
    }

    public Page getExistingPage(long id) {
        return page(call("getExistingPageById", id));
    }

    public List<Page> getChildren(long pageId) {
        List<Page> children = new ArrayList<>();
        call("getChildren", pageId).forEach(child -> children.add(page(child)));
        return children;
    }

    public Object createPage(Page page) {
        return page(call("createPage", new PageArgument(page)));
    }

    public List<Label> getLabels(long contentId) {
        List<Label> labels = new ArrayList<>();
        call("getLabels", contentId).forEach(name -> labels.add(new Label(name.asText())));
        return labels;
    }

    public Space getSpace(String key) {
        return space(call("getSpace", key));
    }

    public Iterable<String> createSpaces(int count) {
        List<String> keys = new ArrayList<>();
        call("createSpaces", count).forEach(key -> keys.add(key.asText()));
        return keys;
    }

    public Space createPersonalSpace(User user) {
        return space(call("createPersonalSpace", user.getUsername()));
    }

    public void revokePermission(GlobalPermission permission, User user) {
        call("revokeGlobalPermission", permission.getValue(), user.getUsername());
    }

    public void revokePermission(SpacePermission permission, Space space, User user) {
        call("revokeSpacePermission", permission.getValue(), space.getKey(), user.getUsername());
    }

    public void grantPermission(SpacePermission permission, Space space, User user) {
        grantPermission(permission, space.getKey(), user);
    }

    public void grantPermission(SpacePermission permission, String spaceKey, User user) {
        call("grantSpacePermission", permission.getValue(), spaceKey, user.getUsername());
    }

    public void grantAnonymousPermission(SpacePermission permission, Space space) {
        grantPermission(permission, space, User.ANONYMOUS);
    }

    public void grantAllPermissionsExceptAdmin(User user, Space space) {
        call("grantAllPermissionsExceptAdmin", user.getUsername(), space.getKey());
    }

    public void grantAnonymousUsePermission() {
        call("setAnonymousUse", true);
    }

    public void revokeAnonymousUsePermission() {
        call("setAnonymousUse", false);
    }

    public void enableAnonymousAccess() {
        call("setAnonymousUse", true);
    }

    public void disableAnonymousAccess() {
        call("setAnonymousUse", false);
    }

    public void addUserToGroup(User user, Group group) {
        call("addUserToGroup", user.getUsername(), group.getName());
    }

    public void removeUserFromGroup(User user, Group group) {
        call("removeUserFromGroup", user.getUsername(), group.getName());
    }

    private static Page page(JsonNode json) {
        if (json == null || json.isNull()) {
            return null;
        }
        Space space = new Space(json.get("spaceKey").asText(), json.get("spaceKey").asText());
        return new Page(json.get("id").asLong(), space, json.get("title").asText(), json.get("content").asText(),
                json.get("parentId").asLong());
    }

    private static Space space(JsonNode json) {
        Space space = new Space(json.get("key").asText(), json.get("name").asText());
        space.setHomePage(new Page(json.get("homePageId").asLong(), space, null, null, 0));
        return space;
    }

    /** A page as the createPage call sends it. */
    public static class PageArgument {
        public final String spaceKey;
        public final String title;
        public final String content;
        public final long parentId;

        PageArgument(Page page) {
            this.spaceKey = page.getSpace().getKey();
            this.title = page.getTitle();
            this.content = page.getContent();
            this.parentId = page.getParentId();
        }
    }
}
