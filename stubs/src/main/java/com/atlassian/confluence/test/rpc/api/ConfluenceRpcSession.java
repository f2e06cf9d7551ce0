package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Replacement of the outside test framework's RPC session: the host's calls as one user.
 */
public class ConfluenceRpcSession {
    private final ConfluenceRpc rpc;

    ConfluenceRpcSession(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public FunctestRpc getFunctestComponent() {
        return new FunctestRpc(rpc);
    }
}
