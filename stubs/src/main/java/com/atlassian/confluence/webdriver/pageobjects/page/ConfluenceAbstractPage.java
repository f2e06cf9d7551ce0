package com.atlassian.confluence.webdriver.pageobjects.page;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.header.ConfluenceHeader;
import com.atlassian.pageobjects.Page;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's base of the host's pages: it is there once the
 * host's script marked the body ready and the page's own element is shown.
 */
public abstract class ConfluenceAbstractPage implements Page {
    @Inject
    protected ConfluenceTestedProduct product;

    @Inject
    protected GlobalElementFinder finder;

    /** The element that only this page has. */
    protected abstract By marker();

    @WaitUntil
    protected void waitForPage() {
        Poller.waitUntilTrue(finder.find(By.cssSelector("body.page-ready")).timed().isPresent());
        Poller.waitUntilTrue(finder.find(marker()).timed().isPresent());
    }

    public ConfluenceHeader getHeader() {
        return product.bind(ConfluenceHeader.class);
    }

    /** The value of the page's meta tag ajs-KEY, or null. */
    public String getMetadata(String key) {
        return (String) ((org.openqa.selenium.JavascriptExecutor) product.getDriver()).executeScript(
                "var m = document.querySelector('meta[name=\"ajs-' + arguments[0] + '\"]'); return m && m.content;", key);
    }
}
