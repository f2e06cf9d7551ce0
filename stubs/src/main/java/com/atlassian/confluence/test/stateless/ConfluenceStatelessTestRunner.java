package com.atlassian.confluence.test.stateless;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.elements.GlobalElementFinder;

import org.junit.runners.model.InitializationError;

/**
 * Replacement of the outside test framework's runner of browser tests against the host at the
 * base URL: the REST tests' runner, which also injects the browser product, one for the whole
 * JVM, and its element finder.
 */
public class ConfluenceStatelessTestRunner extends ConfluenceStatelessRestTestRunner {
    private static ConfluenceTestedProduct product;

    public ConfluenceStatelessTestRunner(Class<?> klass) throws InitializationError {
        super(klass);
    }

    @Override
    protected Object injected(Class<?> type) {
        if (type == ConfluenceTestedProduct.class) {
            return product();
        }
        return type == GlobalElementFinder.class ? product().getElementFinder() : super.injected(type);
    }

    /** The browser product, made when first asked for. */
    private static synchronized ConfluenceTestedProduct product() {
        if (product == null) {
            product = new ConfluenceTestedProduct();
        }
        return product;
    }
}
