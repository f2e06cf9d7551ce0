package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;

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
        return session(User.ADMIN);
    }

    /** A session of that user, sending its username and password. */
    public ConfluenceRpcSession createSession(UserWithDetails user) {
        return session(new User(user.getUsername(), user.getPassword(), user.getFullName(), ""));
    }

    private ConfluenceRpcSession session(User user) {
        ConfluenceRpc rpc = ConfluenceRpc.newInstance(baseUrl);
        rpc.logIn(user);
        return new ConfluenceRpcSession(rpc);
    }
}
