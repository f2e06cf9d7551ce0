package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;

/**
 * Helps the browser tests of blueprints: the RPC client, the browser product and the user they act as.
 */
public class BlueprintWebDriverTestHelper {
    /**
     * All three are fixed at construction and never replaced; none is checked for null.
     */
    private final ConfluenceRpc rpc;
    private final ConfluenceTestedProduct product;
    private final User user;

    public BlueprintWebDriverTestHelper(ConfluenceRpc rpc, ConfluenceTestedProduct product, User user) {
        this.rpc = rpc;
        this.product = product;
        this.user = user;
    }
}
