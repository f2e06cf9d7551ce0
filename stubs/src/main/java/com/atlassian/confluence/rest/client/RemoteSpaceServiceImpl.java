package com.atlassian.confluence.rest.client;

import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.longtasks.LongTaskSubmission;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.jersey.api.client.WebResource;

/**
 * Replacement of the outside REST client of the space service, over the host's /rest/api/space.
 */
public class RemoteSpaceServiceImpl extends AbstractRemoteService<SpaceService> {
    public RemoteSpaceServiceImpl(AuthenticatedWebResourceProvider provider, ExecutorService executor) {
        super(provider, executor);
    }

    public RemoteSpaceFinder find(Expansion... expansions) {
        return new RemoteSpaceFinder(expansions);
    }

    public CompletionStage<Space> createCompletionStage(Space space, boolean isPrivate) {
        return postCompletionStage(newRestWebResource().path("space").queryParam("private", String.valueOf(isPrivate)),
                Space.class, space);
    }

    public CompletionStage<LongTaskSubmission> deleteCompletionStage(Space space) {
        return call(newRestWebResource().path("space").path(space.getKey()), "DELETE", LongTaskSubmission.class, null);
    }

    /** Finds spaces by key, with expansions. */
    public class RemoteSpaceFinder {
        private final Expansion[] expansions;
        private String[] keys = {};

        RemoteSpaceFinder(Expansion[] expansions) {
            this.expansions = expansions;
        }

        public RemoteSpaceFinder withKeys(String... keys) {
            this.keys = keys;
            return this;
        }

        /** The first space found, or null. */
        public CompletionStage<Space> fetchOrNullCompletionStage() {
            WebResource resource = addExpansions(newRestWebResource().path("space"), expansions);
            for (String key : keys) {
                resource = resource.queryParam("spaceKey", key);
            }
            return getCompletionStage(resource, JsonNode.class).thenApply(page -> page.path("results").size() == 0
                    ? null : JSON.convertValue(page.get("results").get(0), Space.class));
        }

        public CompletionStage<Optional<Space>> fetchCompletionStage() {
            return fetchOrNullCompletionStage().thenApply(Optional::ofNullable);
        }
    }
}
