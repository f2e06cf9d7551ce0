package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;

/**
 * Replacement of the outside test framework's REST client of the host at the base URL.
 */
public class ConfluenceRestClient {
    private final String baseUrl;

    public ConfluenceRestClient() {
        this(ConfluenceRpc.BASE_URL);
    }

    public ConfluenceRestClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A session of the host's admin user. */
    public ConfluenceRestSession getAdminSession() {
        return new ConfluenceRestSession(baseUrl, "admin", "admin");
    }

    /** A session of that user, sending its username and password. */
    public ConfluenceRestSession createSession(UserWithDetails user) {
        return new ConfluenceRestSession(baseUrl, user.getUsername(), user.getPassword());
    }
}
