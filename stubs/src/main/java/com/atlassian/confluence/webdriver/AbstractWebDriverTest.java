package com.atlassian.confluence.webdriver;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

/**
 * Replacement of the outside browser test base class: the RPC client and the browser product of
 * the host at the base URL.
 */
public abstract class AbstractWebDriverTest {
    protected static ConfluenceRpc rpc;
    protected static ConfluenceTestedProduct product;
}
