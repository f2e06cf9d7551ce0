/*
 * Performs the JSON requests of the REST helpers: send does the HTTP call and the status check,
 * and read turns the body into the requested type. The do methods pair those two steps for each
 * HTTP verb. The unchecked variants wrap Jackson's JsonProcessingException in an
 * UncheckedIOException, so their callers need no throws clause; doPut and doDelete keep it
 * checked. One shared ObjectMapper serves every call.
 */
package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import java.io.UncheckedIOException;
import java.util.List;

/**
 * JSON calls of the create-content REST resources. An error status is raised as a
 * {@link UniformInterfaceException} whose message is the body the host answered.
 */
public final class TemporaryRestHelper {
    /**
     * Ignoring unknown properties lets answers carry fields that the local types lack without
     * failing to parse.
     */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private TemporaryRestHelper() {
    }

    public static <T> T doPut(WebResource resource, Object entity, Class<T> responseType) throws JsonProcessingException {
        return read(send(resource, "PUT", entity), responseType);
    }

    public static <T> T doDelete(WebResource resource, Object entity, Class<T> responseType) throws JsonProcessingException {
        return read(send(resource, "DELETE", entity), responseType);
    }

    static <T> T doGet(WebResource resource, Class<T> responseType) {
        return read(sendUnchecked(resource, "GET", null), responseType);
    }

    static <T> List<T> doGetList(WebResource resource, Class<T> elementType) {
        try {
            return MAPPER.readValue(sendUnchecked(resource, "GET", null),
                    MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    static <T> T doPost(WebResource resource, Object entity, Class<T> responseType) {
        return read(sendUnchecked(resource, "POST", entity), responseType);
    }

    static String sendUnchecked(WebResource resource, String method, Object entity) {
        try {
            return send(resource, method, entity);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends the entity as JSON (none when null) and returns the body of a successful answer. */
    static String send(WebResource resource, String method, Object entity) throws JsonProcessingException {
        WebResource.Builder builder = resource.accept("application/json").type("application/json");
        ClientResponse response = entity == null ? builder.method(method, ClientResponse.class)
                : builder.method(method, ClientResponse.class, MAPPER.writeValueAsString(entity));
        // A 204 or an answer without an entity gives an empty body, which read later maps to null.
        String body = response.getStatus() != 204 && response.hasEntity() ? response.getEntity(String.class) : "";
        // Any status of 300 or above, redirects included, fails the call with the body as the
        // message, for example a 404 carrying an error JSON.
        if (response.getStatus() >= 300) {
            throw new UniformInterfaceException(body, response, false);
        }
        return body;
    }

    static <T> T read(String body, Class<T> responseType) {
        // A null response type discards the body, and an empty body gives null rather than a parse
        // error.
        if (responseType == null || body.isEmpty()) {
            return null;
        }
        try {
            // String bodies are returned raw instead of being parsed as JSON, so a plain-text
            // answer such as true comes back unchanged.
            return responseType == String.class ? responseType.cast(body) : MAPPER.readValue(body, responseType);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
