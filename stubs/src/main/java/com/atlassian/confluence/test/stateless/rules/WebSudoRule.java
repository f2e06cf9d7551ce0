package com.atlassian.confluence.test.stateless.rules;

import org.junit.rules.ExternalResource;

import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

/**
 * Replacement of the outside test framework's rule for the admin re-login: with false, it is
 * turned off on the host before each test.
 */
public class WebSudoRule extends ExternalResource {
    private final boolean enabled;

    public WebSudoRule(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected void before() {
        if (!enabled) {
            new ConfluenceRpcClient().getAdminSession().getFunctestComponent().disableWebSudo();
        }
    }
}
