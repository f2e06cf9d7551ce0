package com.atlassian.confluence.test.rpc.api.permissions;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.permissions.OperationKey;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;

/**
 * Replacement of the outside test framework's permission calls: content restrictions and a
 * user's space permissions.
 */
public class PermissionsRpc {
    private final ConfluenceRpc rpc;

    public PermissionsRpc(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    /**
     * The user's permissions in the space, directly or by a group, by the lower-case names of the
     * {@link SpacePermission}s, e.g. "view".
     */
    public List<String> getPermissionsForUser(String spaceKey, String username) {
        List<String> names = new ArrayList<>();
        rpc.call("getPermissionsForUser", spaceKey, username).forEach(held -> {
            for (SpacePermission permission : SpacePermission.values()) {
                if (permission.getValue().equals(held.asText())) {
                    names.add(permission.name().toLowerCase());
                }
            }
        });
        return names;
    }

    /** Restricts the operation on the content to the users granted it, adding this one. */
    public void grantContentPermission(UserWithDetails user, OperationKey operation, Content content) {
        rpc.call("grantContentPermission", operation.name().toLowerCase(), content.getId().asLong(), user.getUsername());
    }
}
