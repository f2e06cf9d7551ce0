package com.atlassian.confluence.rest.client;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.service.content.ContentBlueprintService;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;

/**
 * Replacement of the outside REST client of the content blueprint service.
 */
public class RemoteContentBlueprintServiceImpl extends AbstractRemoteService<ContentBlueprintService> {
    public RemoteContentBlueprintServiceImpl(AuthenticatedWebResourceProvider provider, ExecutorService executor) {
        super(provider, executor);
    }

    /** Publishes the blueprint draft that the content's id names. */
    public CompletionStage<Content> publishInstanceCompletionStage(Content content, Expansion... expansions) {
        return postCompletionStage(addExpansions(newRestWebResource().path("content").path("blueprint")
                .path("instance").path(String.valueOf(content.getId().asLong())), expansions), Content.class, content);
    }
}
