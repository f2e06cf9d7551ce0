package com.atlassian.confluence.it.usermanagement;

import com.atlassian.confluence.it.Group;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Replacement of the outside test framework's user administration, over the host's RPC calls.
 */
public class UserManagementHelper {
    private final ConfluenceRpc rpc;

    public UserManagementHelper(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public void createUser(User user) {
        rpc.call("createUser", user.getUsername(), user.getPassword(), user.getFullName(), user.getEmail());
    }

    public void addUserToGroup(User user, Group group) {
        rpc.addUserToGroup(user, group);
    }

    public void removeUserFromGroup(User user, Group group) {
        rpc.removeUserFromGroup(user, group);
    }

    public void removeUser(User user) {
        rpc.call("removeUser", user.getUsername());
    }
}
