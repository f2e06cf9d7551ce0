package com.atlassian.confluence.it;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

/**
 * Replacement of the outside test framework's REST helper: Jersey calls to the host as a user.
 */
public final class RestHelper {
    private RestHelper() {
    }

    /** A resource at an absolute URL that sends the user's credentials; none for ANONYMOUS. */
    public static WebResource newResource(String absoluteUrl, User user) {
        Client client = Client.create();
        if (user != null && !user.isAnonymous()) {
            client.addFilter(new HTTPBasicAuthFilter(user.getUsername(), user.getPassword()));
        }
        return client.resource(absoluteUrl);
    }

    /** PUTs the body and returns the answer's body, an error's too. */
    public static Object doPut(WebResource resource, String body) {
        return resource.put(ClientResponse.class, body).getEntity(String.class);
    }

    /** GETs the resource and returns the body whatever the status. */
    public static <T> T doRawGet(WebResource resource, Class<T> type, String mediaType) {
        return resource.accept(mediaType).get(ClientResponse.class).getEntity(type);
    }

    /** GETs the resource; a 401 answer is raised as an exception. */
    public static <T> T doGet(WebResource resource, Class<T> type, String mediaType) {
        ClientResponse response = resource.accept(mediaType).get(ClientResponse.class);
        if (response.getStatus() == 401) {
            throw new RuntimeException("Unauthorized to GET resource, please check user credentials");
        }
        return response.getEntity(type);
    }

    public static String getJsonResponseString(WebResource resource) {
        return resource.accept("application/json").get(String.class);
    }
}
