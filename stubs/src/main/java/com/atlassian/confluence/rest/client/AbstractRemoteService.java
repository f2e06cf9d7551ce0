package com.atlassian.confluence.rest.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.rest.client.authentication.AuthenticatedWebResourceProvider;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

/**
 * Replacement of the outside REST client's base of the remote services: JSON calls to the host's
 * REST API, each run on the executor. An error status fails the stage with a
 * {@link UniformInterfaceException} whose message is the host's answer.
 *
 * @param <S> the service interface that the calls back
 */
public abstract class AbstractRemoteService<S> {
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AuthenticatedWebResourceProvider provider;
    private final ExecutorService executor;

    protected AbstractRemoteService(AuthenticatedWebResourceProvider provider, ExecutorService executor) {
        this.provider = provider;
        this.executor = executor;
    }

    /** The root of the host's REST API. */
    protected WebResource newRestWebResource() {
        return provider.newWebResource("/rest/api");
    }

    /** The root of the host's experimental REST API. */
    protected WebResource newExperimentalRestWebResource() {
        return provider.newWebResource("/rest/experimental");
    }

    /** Adds the expansions as the expand parameter, e.g. {@code expand=space,body.storage}. */
    protected WebResource addExpansions(WebResource resource, Expansion[] expansions) {
        List<String> names = new ArrayList<>();
        for (Expansion expansion : expansions == null ? new Expansion[0] : expansions) {
            names(expansion, "", names);
        }
        return names.isEmpty() ? resource : resource.queryParam("expand", String.join(",", names));
    }

    private static void names(Expansion expansion, String prefix, List<String> names) {
        String name = prefix + expansion.getPropertyName();
        if (expansion.getSubExpansions().length == 0) {
            names.add(name);
        }
        for (Expansion sub : expansion.getSubExpansions()) {
            names(sub, name + ".", names);
        }
    }

    protected <T> CompletionStage<T> getCompletionStage(WebResource resource, Class<T> type) {
        return call(resource, "GET", type, null);
    }

    protected <T> CompletionStage<T> postCompletionStage(WebResource resource, Class<T> type, Object entity) {
        return call(resource, "POST", type, entity);
    }

    protected <T> CompletionStage<T> putCompletionStage(WebResource resource, Class<T> type, Object entity) {
        return call(resource, "PUT", type, entity);
    }

    protected CompletionStage<Void> deleteCompletionStage(WebResource resource) {
        return call(resource, "DELETE", Void.class, null);
    }

    protected <T> CompletionStage<T> call(WebResource resource, String method, Class<T> type, Object entity) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                WebResource.Builder builder = resource.accept("application/json").type("application/json");
                ClientResponse response = entity == null ? builder.method(method, ClientResponse.class)
                        : builder.method(method, ClientResponse.class, JSON.writeValueAsString(entity));
                String body = response.getStatus() != 204 && response.hasEntity() ? response.getEntity(String.class) : "";
                if (response.getStatus() >= 300) {
                    throw new UniformInterfaceException(body, response, false);
                }
                return type == Void.class || body.isEmpty() ? null : JSON.readValue(body, type);
            } catch (java.io.IOException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }
}
