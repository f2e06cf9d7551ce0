package com.atlassian.confluence.webdriver;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

/**
 * Replacement of the outside browser test base class: the RPC client (as the admin) and the
 * browser product of the host at the base URL.
 */
public abstract class AbstractWebDriverTest {
    protected static ConfluenceRpc rpc = ConfluenceRpc.newInstance(ConfluenceRpc.BASE_URL);
    protected static ConfluenceTestedProduct product = new ConfluenceTestedProduct();

    static {
        rpc.logIn(User.ADMIN);
    }
}
