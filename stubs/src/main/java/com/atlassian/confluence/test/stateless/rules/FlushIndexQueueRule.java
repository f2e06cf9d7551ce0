package com.atlassian.confluence.test.stateless.rules;

import org.junit.rules.ExternalResource;

import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;

/**
 * Replacement of the outside test framework's rule that lets a test flush the host's index queue.
 */
public class FlushIndexQueueRule extends ExternalResource {
    public void flushIndexQueue() {
        new ConfluenceRpcClient().getAdminSession().getSystemComponent().flushIndexQueue();
    }
}
