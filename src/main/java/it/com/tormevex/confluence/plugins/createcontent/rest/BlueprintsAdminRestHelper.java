package it.com.tormevex.confluence.plugins.createcontent.rest;

import com.atlassian.confluence.it.RestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;

/**
 * Calls the admin REST resource of the create-content plugin.
 */
public class BlueprintsAdminRestHelper {
    private static final String REFRESH = "/rest/create-dialog/1.0/admin/refresh";

    private final ConfluenceRpc rpc;

    public BlueprintsAdminRestHelper(ConfluenceRpc rpc) {
        this.rpc = rpc;
    }

    /**
     * Rebuilds the stored content blueprints, space blueprints and template refs from the modules
     * of the enabled plugins.
     */
    public void refreshAoTables() {
        // Sent as admin, with no body, whatever user the rpc is logged in as.
        TemporaryRestHelper.sendUnchecked(RestHelper.newResource(rpc.getBaseUrl() + REFRESH, User.ADMIN), "POST", null);
    }
}
