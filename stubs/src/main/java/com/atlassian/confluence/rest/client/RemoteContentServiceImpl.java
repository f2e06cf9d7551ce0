package com.atlassian.confluence.rest.client;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

/**
 * Replacement of the outside REST client of the content service, over the host's
 * /rest/api/content.
 */
public class RemoteContentServiceImpl extends AbstractRemoteService<ContentService> {
    public RemoteContentServiceImpl(AuthenticatedWebResourceProvider provider, ExecutorService executor) {
        super(provider, executor);
    }

    public RemoteContentFinder find(Expansion... expansions) {
        return new RemoteContentFinder(expansions);
    }

    public CompletionStage<Content> createCompletionStage(Content content) {
        return postCompletionStage(content(), Content.class, content);
    }

    public CompletionStage<Content> updateCompletionStage(Content content) {
        return putCompletionStage(content().path(String.valueOf(content.getId().asLong())), Content.class, content);
    }

    public CompletionStage<Void> deleteCompletionStage(Content content) {
        WebResource resource = content().path(String.valueOf(content.getId().asLong()));
        return deleteCompletionStage(content.getStatus() == null ? resource
                : resource.queryParam("status", content.getStatus().serialise()));
    }

    private WebResource content() {
        return newRestWebResource().path("content");
    }

    /** Finds one content by id, with a status and expansions. */
    public class RemoteContentFinder {
        private final Expansion[] expansions;
        private ContentId id;
        private ContentStatus status;

        RemoteContentFinder(Expansion[] expansions) {
            this.expansions = expansions;
        }

        public RemoteContentFinder withStatus(ContentStatus status) {
            this.status = status;
            return this;
        }

        public RemoteContentFinder withId(ContentId id) {
            this.id = id;
            return this;
        }

        /** The content, or null where the host has none. */
        public CompletionStage<Content> fetchOrNullCompletionStage() {
            WebResource resource = addExpansions(content().path(String.valueOf(id.asLong())), expansions);
            if (status != null) {
                resource = resource.queryParam("status", status.serialise());
            }
            return getCompletionStage(resource, Content.class).exceptionally(failure -> {
                if (failure.getCause() instanceof UniformInterfaceException
                        && ((UniformInterfaceException) failure.getCause()).getResponse().getStatus() == 404) {
                    return null;
                }
                throw failure instanceof RuntimeException ? (RuntimeException) failure : new IllegalStateException(failure);
            });
        }
    }
}
