/*
 * Declares an asynchronous client for blueprint instances: one call creates an instance from a
 * blueprint and the other publishes an instance as content, each returning a CompletionStage.
 */
package it.rest.createcontent.client;

import com.atlassian.annotations.ExperimentalApi;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.template.ContentBlueprintInstance;

import java.util.concurrent.CompletionStage;

/**
 * REST client for content blueprint instances.
 */
@ExperimentalApi
public interface RemoteExperimentalContentBlueprintService {

    /**
     * Publishes an existing instance, with optional expansions sent along with the request.
     */
    CompletionStage<Content> publishInstanceCompletionStage(Content instance, Expansion... expansions);

    /**
     * Creates a new instance from the blueprint named in its spec.
     */
    CompletionStage<ContentBlueprintInstance> createInstanceCompletionStage(ContentBlueprintInstance instance, Expansion... expansions);

}
