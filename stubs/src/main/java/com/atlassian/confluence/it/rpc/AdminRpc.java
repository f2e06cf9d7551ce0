package com.atlassian.confluence.it.rpc;

import com.atlassian.confluence.it.rpc.delegates.admin.DarkFeatureRpc;

/**
 * Replacement of the outside test framework's admin delegates of the RPC client.
 */
public class AdminRpc {
    public final DarkFeatureRpc darkFeature;
    public final Permissions permissions;

    AdminRpc(ConfluenceRpc rpc) {
        this.darkFeature = new DarkFeatureRpc(rpc);
        this.permissions = new Permissions(rpc);
    }

    /** Site-wide use settings. */
    public static class Permissions {
        private final ConfluenceRpc rpc;

        Permissions(ConfluenceRpc rpc) {
            this.rpc = rpc;
        }

        public void enableAnonymousUseConfluence() {
            rpc.call("setAnonymousUse", true);
        }

        public void disableAnonymousUseConfluence() {
            rpc.call("setAnonymousUse", false);
        }

        public void enableUnlicensedAuthenticatedUseConfluence() {
            rpc.call("setUnlicensedAuthenticatedUse", true);
        }

        public void disableUnlicensedAuthenticatedUseConfluence() {
            rpc.call("setUnlicensedAuthenticatedUse", false);
        }
    }
}
