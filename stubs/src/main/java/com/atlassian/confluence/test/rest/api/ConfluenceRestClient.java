package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;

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
}
