package com.atlassian.confluence.rest.client.authentication;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter;

/**
 * Replacement of the outside REST client's provider of web resources on the host's base URL,
 * carrying the credentials of its auth context.
 */
public class AuthenticatedWebResourceProvider {
    private final Client client;
    private final String baseUrl;
    private String username;
    private char[] password;

    public AuthenticatedWebResourceProvider(Client client, String baseUrl, String path) {
        this.client = client;
        this.baseUrl = baseUrl + path;
    }

    public void setAuthContext(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** A resource at the base URL plus path, sent with the auth context's credentials. */
    public WebResource newWebResource(String path) {
        WebResource resource = client.resource(baseUrl + path);
        if (username != null && !username.isEmpty()) {
            resource.addFilter(new HTTPBasicAuthFilter(username, new String(password)));
        }
        return resource;
    }
}
