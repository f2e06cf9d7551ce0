package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Replacement of the outside test framework's user administration calls.
 */
public class UserRpc {
    private final ConfluenceRpc rpc;

    UserRpc(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public void removeUserFromGroup(String username, String group) {
        rpc.call("removeUserFromGroup", username, group);
    }

    public void removeUser(String username) {
        rpc.call("removeUser", username);
    }
}
