package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.plugins.createcontent.rest.PageTemplateForm;
import com.sun.jersey.api.client.WebResource;

import java.util.UUID;

/**
 * Calls the page template REST resource of the create-content plugin as a given user.
 */
public class PageTemplatesHelper {
    private static final String PAGE_TEMPLATES = "/rest/create-dialog/1.0/page-templates";

    private final String baseUrl;

    public PageTemplatesHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The page template that a content template ref points at. */
    public PageTemplateForm getFromContentTemplateRef(User user, UUID contentTemplateRefId) {
        // The id goes in the query string, not the path; a null id throws NullPointerException
        // before any request is sent.
        return TemporaryRestHelper.doGet(resource(user).queryParam("contentTemplateRefId", contentTemplateRefId.toString()),
                PageTemplateForm.class);
    }

    public void update(User user, PageTemplateForm form) {
        // The PUT goes to the collection URL with no id in it, and the answer body is dropped.
        TemporaryRestHelper.sendUnchecked(resource(user), "PUT", form);
    }

    private WebResource resource(User user) {
        return RestHelper.newResource(baseUrl + PAGE_TEMPLATES, user);
    }
}
