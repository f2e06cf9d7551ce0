/*
 * Wraps the REST collection of content template refs. Each method builds a URL from the base URL,
 * the fixed resource path and an optional id suffix. It then hands that URL to
 * TemporaryRestHelper, which sends JSON and raises an error status as an exception.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.sun.jersey.api.client.WebResource;

import java.util.UUID;

/**
 * Calls the content template ref REST resource of the create-content plugin as a given user.
 */
public class ContentTemplatesRestHelper {
    private static final String TEMPLATE_REFS = "/rest/create-dialog/1.0/templatesRefs";

    private final String baseUrl;

    public ContentTemplatesRestHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Reads a template ref; a null user sends no credentials. */
    public ContentTemplateRef get(User user, UUID id) {
        return TemporaryRestHelper.doGet(resource("/" + id, user), ContentTemplateRef.class);
    }

    public void update(User user, ContentTemplateRef templateRef) {
        TemporaryRestHelper.sendUnchecked(resource("/" + templateRef.getId(), user), "PUT", templateRef);
    }

    public boolean delete(User user, UUID id) {
        // An empty answer, as on status 204, parses as false; only a body reading true, in any
        // letter case, gives true.
        return Boolean.parseBoolean(TemporaryRestHelper.sendUnchecked(resource("/" + id, user), "DELETE", null));
    }

    public void deleteAll(User user) {
        // An empty suffix targets the collection itself rather than a single ref.
        TemporaryRestHelper.sendUnchecked(resource("", user), "DELETE", null);
    }

    private WebResource resource(String path, User user) {
        return RestHelper.newResource(baseUrl + TEMPLATE_REFS + path, user);
    }
}
