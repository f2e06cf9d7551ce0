package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Replacement of the outside test framework's RPC client of the host at the base URL.
 */
public class ConfluenceRpcClient {
    private final String baseUrl;

    public ConfluenceRpcClient() {
        this(ConfluenceRpc.BASE_URL);
    }

    public ConfluenceRpcClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** A session of the host's admin user. */
    public ConfluenceRpcSession getAdminSession() {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(baseUrl);
        rpc.logIn(com.atlassian.confluence.it.User.ADMIN);
        return new ConfluenceRpcSession(rpc);
    }
}
