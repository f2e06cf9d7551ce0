package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.rpc.api.permissions.PermissionsRpc;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Replacement of the outside test framework's RPC session: the host's calls as one user.
 */
public class ConfluenceRpcSession {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final ConfluenceRpc rpc;

    ConfluenceRpcSession(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    public FunctestRpc getFunctestComponent() {
        return new FunctestRpc(rpc);
    }

    public PermissionsRpc getPermissionsComponent() {
        return new PermissionsRpc(rpc);
    }

    public UserRpc getUserComponent() {
        return new UserRpc(rpc);
    }

    public SystemRpc getSystemComponent() {
        return new SystemRpc();
    }

    public PluginRpc getPluginComponent() {
        return new PluginRpc();
    }

    /** Makes a user page template with that storage body in the space, or a global one for a null space; its id. */
    public long createTemplate(String title, String storageBody, Space space) {
        return rpc.call("createTemplate", title, storageBody, space == null ? null : space.getKey()).asLong();
    }

    /** Makes the user's personal space; the answer carries its home page. */
    public Space createPersonalSpace(UserWithDetails user) {
        return JSON.convertValue(rpc.call("createPersonalSpace", user.getUsername()), Space.class);
    }

    /** Site-wide settings. */
    public class SystemRpc {
        public void enableAnonymousAccess() {
            rpc.enableAnonymousAccess();
        }

        public void disableAnonymousAccess() {
            rpc.disableAnonymousAccess();
        }

        public void flushIndexQueue() {
            rpc.flushIndexQueue();
        }
    }

    /** The host's plugins. */
    public class PluginRpc {
        public void installPlugin(UploadablePlugin plugin) {
            rpc.getPluginHelper().installPlugin(plugin);
        }

        public boolean isPluginInstalled(UploadablePlugin plugin) {
            return rpc.getPluginHelper().isPluginInstalled(plugin);
        }
    }
}
