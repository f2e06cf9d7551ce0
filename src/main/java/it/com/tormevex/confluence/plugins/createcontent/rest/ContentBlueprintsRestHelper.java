/*
 * Builds and sends the JSON calls of the create-content plugin's content blueprint REST resource.
 * Each call addresses a path under one resource prefix on the host's base URL, sent as the given
 * user. Draft and page creation share one request body builder, while the calls that read, delete
 * or create blueprints go to the collection URL itself. No state is shared beyond the base URL.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.Page;
import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.Space;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintDraftEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.PageEntity;
import com.atlassian.plugin.ModuleCompleteKey;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.jersey.api.client.WebResource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls the content blueprint REST resource of the create-content plugin as a given user.
 */
public class ContentBlueprintsRestHelper {
    /**
     * Prefix of every call; the resource method appends its path to this.
     */
    private static final String CONTENT_BLUEPRINTS = "/rest/create-dialog/1.0/content-blueprints";

    /**
     * The resource method joins this to the prefix directly, so it must have no trailing slash.
     */
    private final String baseUrl;

    public ContentBlueprintsRestHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Creates a draft from the blueprint in the space, under the parent page when one is given. */
    public BlueprintDraftEntity createDraft(User user, Space space, Page parentPage, String blueprintModuleCompleteKey,
                                            Map<String, Object> context) {
        // A null parent page is sent as 0, the same value createPage accepts to mean no parent.
        long parentPageId = parentPage == null ? 0L : parentPage.getId();
        return TemporaryRestHelper.doPost(resource("/create-draft", user),
                createRequest(space.getKey(), parentPageId, blueprintModuleCompleteKey, context), BlueprintDraftEntity.class);
    }

    /** Creates a page from the blueprint in the space; a parent page id of 0 means none. */
    public PageEntity createPage(User user, String spaceKey, long parentPageId, String blueprintModuleCompleteKey,
                                 Map<String, Object> context) {
        return TemporaryRestHelper.doPost(resource("/create-content", user),
                createRequest(spaceKey, parentPageId, blueprintModuleCompleteKey, context), PageEntity.class);
    }

    public ContentBlueprint getContentBlueprintByPluginModuleKey(String moduleCompleteKey, User user) {
        // A GET on the collection URL with the key as a query parameter, for example
        // ...content-blueprints?pluginModuleKey=plugin:module.
        return TemporaryRestHelper.doGet(resource("", user).queryParam("pluginModuleKey", moduleCompleteKey),
                ContentBlueprint.class);
    }

    public ContentBlueprint getByPluginModuleKey(ModuleCompleteKey moduleCompleteKey, User user) {
        // Sends the complete key string, the plugin key and module key joined, through the string
        // overload.
        return getContentBlueprintByPluginModuleKey(moduleCompleteKey.getCompleteKey(), user);
    }

    public void deleteAllContentBlueprints(User user) {
        // A DELETE on the collection URL with no body.
        TemporaryRestHelper.sendUnchecked(resource("", user), "DELETE", null);
    }

    public ContentBlueprint createContentBlueprint(ContentBlueprint blueprint, User user) throws JsonProcessingException {
        // The response text is mapped back into a ContentBlueprint; an unreadable body surfaces as
        // JsonProcessingException.
        return TemporaryRestHelper.MAPPER.readValue(TemporaryRestHelper.send(resource("", user), "POST", blueprint),
                ContentBlueprint.class);
    }

    private static Map<String, Object> createRequest(String spaceKey, long parentPageId, String moduleCompleteKey,
                                                     Map<String, Object> context) {
        // A LinkedHashMap keeps the JSON keys in insertion order, for example
        // {"spaceKey":"DS","parentPageId":0,"moduleCompleteKey":"k","context":{...}}. A null
        // context is still put into the map.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("spaceKey", spaceKey);
        request.put("parentPageId", parentPageId);
        request.put("moduleCompleteKey", moduleCompleteKey);
        request.put("context", context);
        return request;
    }

    private WebResource resource(String path, User user) {
        // With an empty path this is the collection URL; with "/create-draft" it is that
        // sub-resource under it.
        return RestHelper.newResource(baseUrl + CONTENT_BLUEPRINTS + path, user);
    }
}
