/*
 * Drives the space blueprint REST resource for tests: it reads blueprints by id, by module key or
 * as a list, creates, saves and deletes them, and creates spaces from them. Each call goes through
 * resource, which joins the base URL, the space-blueprints path and a suffix. It then goes through
 * TemporaryRestHelper, which sends JSON and turns an error status into an exception. Only
 * enableSpaceBlueprint targets a second path, the modules resource, and it first needs a lookup to
 * learn the blueprint's id.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.SpaceBlueprintEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.BlueprintSpaceEntity;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateDialogWebItemEntity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.sun.jersey.api.client.WebResource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Calls the space blueprint REST resource of the create-content plugin as a given user.
 */
public class SpaceBlueprintsRestHelper {
    private static final String SPACE_BLUEPRINTS = "/rest/create-dialog/1.0/space-blueprints";
    /**
     * Ends in a slash so that a blueprint id can be appended directly.
     */
    private static final String MODULES = "/rest/create-dialog/1.0/modules/";

    private final String baseUrl;

    public SpaceBlueprintsRestHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Enables the space blueprint of that module key for the whole site. */
    public void enableSpaceBlueprint(String moduleCompleteKey, User user) throws JsonProcessingException {
        // The module key must resolve to a blueprint here, since its id is read at once to build
        // the modules URL.
        SpaceBlueprint blueprint = getSpaceBlueprintByModuleCompleteKey(moduleCompleteKey, user);
        // Sends a PUT with no body, and the null response type discards the answer. Only doPut
        // among the calls used here declares the checked JsonProcessingException, hence this
        // method's throws clause.
        TemporaryRestHelper.doPut(RestHelper.newResource(baseUrl + MODULES + blueprint.getId(), user), null, null);
    }

    public SpaceBlueprint getSpaceBlueprintByModuleCompleteKey(String moduleCompleteKey, User user) {
        return TemporaryRestHelper.doGet(resource("", user).queryParam("moduleCompleteKey", moduleCompleteKey),
                SpaceBlueprint.class);
    }

    public List<SpaceBlueprint> getSpaceBlueprints(User user) {
        return TemporaryRestHelper.doGetList(resource("", user), SpaceBlueprint.class);
    }

    public SpaceBlueprint getSpaceBlueprint(UUID id, User user) {
        return TemporaryRestHelper.doGet(resource("/" + id, user), SpaceBlueprint.class);
    }

    public SpaceBlueprint createSpaceBlueprint(SpaceBlueprintEntity entity, User user) {
        return TemporaryRestHelper.doPost(resource("", user), entity, SpaceBlueprint.class);
    }

    public SpaceBlueprint saveSpaceBlueprint(SpaceBlueprint blueprint, User user) {
        // The host's answer to the PUT is parsed back as the saved blueprint; an empty answer
        // yields null.
        return TemporaryRestHelper.read(TemporaryRestHelper.sendUnchecked(resource("/" + blueprint.getId(), user), "PUT",
                blueprint), SpaceBlueprint.class);
    }

    public void deleteAllSpaceBlueprints(User user) {
        TemporaryRestHelper.sendUnchecked(resource("", user), "DELETE", null);
    }

    /** Creates a space from the space blueprint, with its home page and the pages under it. */
    public BlueprintSpaceEntity createSpace(String spaceKey, String name, String description, UUID spaceBlueprintId,
                                            Map<String, Object> context, User user) {
        // A LinkedHashMap keeps the fields in insertion order when the map is serialized to JSON.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("spaceKey", spaceKey);
        request.put("name", name);
        request.put("description", description);
        request.put("spaceBlueprintId", spaceBlueprintId);
        request.put("context", context);
        return TemporaryRestHelper.doPost(resource("/create-space", user), request, BlueprintSpaceEntity.class);
    }

    public BlueprintSpaceEntity createPersonalSpace(User user) {
        // No entity is passed, so the POST carries no body.
        return TemporaryRestHelper.doPost(resource("/create-personal-space", user), null, BlueprintSpaceEntity.class);
    }

    /** The items of the create space dialog. */
    public List<CreateDialogWebItemEntity> getWebItems(User user) {
        return TemporaryRestHelper.doGetList(resource("/web-items", user), CreateDialogWebItemEntity.class);
    }

    private WebResource resource(String path, User user) {
        return RestHelper.newResource(baseUrl + SPACE_BLUEPRINTS + path, user);
    }
}
