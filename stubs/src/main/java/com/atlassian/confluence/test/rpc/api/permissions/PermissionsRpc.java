package com.atlassian.confluence.test.rpc.api.permissions;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;

/**
 * Replacement of the outside test framework's permission calls: content restrictions.
 */
public class PermissionsRpc {
    private final ConfluenceRpc rpc;

    public PermissionsRpc(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    /** Restricts the operation on the content to the users granted it, adding this one. */
    public void grantContentPermission(UserWithDetails user, OperationKey operation, Content content) {
        rpc.call("grantContentPermission", operation.name().toLowerCase(), content.getId().asLong(), user.getUsername());
    }
}
