/*
 * Implements the blueprint-instance client by building URLs under the experimental REST base plus
 * cc/content/blueprint and POSTing the instance as the request body, returning a CompletionStage
 * of the parsed response. Both methods start from newContentWebResource, add the expansions to the
 * finished path and then post. The provider and executor are passed straight to the superclass.
 */
package it.rest.createcontent.client;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;
import com.atlassian.confluence.api.service.content.ContentBlueprintService;
import com.atlassian.confluence.rest.client.AbstractRemoteService;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.sun.jersey.api.client.WebResource;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

/**
 * Implementation of {@link RemoteExperimentalContentBlueprintService}
 */
public class RemoteExperimentalContentBlueprintServiceImpl extends AbstractRemoteService<ContentBlueprintService>
        implements RemoteExperimentalContentBlueprintService {
    public RemoteExperimentalContentBlueprintServiceImpl(AuthenticatedWebResourceProvider authenticatedWebResourceProvider, ExecutorService executorService) {
        super(authenticatedWebResourceProvider, executorService);
    }

    @Override
    public CompletionStage<Content> publishInstanceCompletionStage(Content instance, Expansion... expansions) {
        // The path ends in the instance's numeric id, so publishing requires getId to be set; id
        // 42 gives .../cc/content/blueprint/instance/42.
        WebResource webResource = newContentWebResource().path("blueprint")
                .path("instance")
                .path(String.valueOf(instance.getId().asLong()));
        // addExpansions returns a resource, which replaces the old one; without the reassignment
        // the posted resource would be the one built before this call.
        webResource = addExpansions(webResource, expansions);
        return postCompletionStage(webResource, Content.class, instance);
    }

    @Override
    public CompletionStage<ContentBlueprintInstance> createInstanceCompletionStage(ContentBlueprintInstance instance, Expansion... expansions) {
        // Unlike publish, the serialised blueprint id comes before "instance", giving
        // .../blueprint/{blueprintId}/instance; the spec and its blueprint id must be present.
        WebResource webResource = newContentWebResource().path("blueprint")
                .path(instance.getContentBlueprintSpec().getBlueprintId().serialise())
                .path("instance");

        webResource = addExpansions(webResource, expansions);

        return postCompletionStage(webResource, ContentBlueprintInstance.class, instance);
    }

    /**
     * Common prefix for both requests: the experimental REST base followed by cc/content. It is
     * public, so callers can append further paths.
     */
    public WebResource newContentWebResource() {
        return newExperimentalRestWebResource()
                .path("cc")
                .path("content");
    }

}
