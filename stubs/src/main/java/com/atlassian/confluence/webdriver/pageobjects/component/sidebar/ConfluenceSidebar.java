package com.atlassian.confluence.webdriver.pageobjects.component.sidebar;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's space sidebar of a page view.
 */
public class ConfluenceSidebar {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    public void enterConfigureMode() {
        finder.find(By.id("sidebar-configure")).click();
        Poller.waitUntilTrue(finder.find(By.id("sidebar-config")).timed().isVisible());
    }

    public void clickPagesNavOption() {
        finder.find(By.id("pages-nav-option")).click();
    }

    /** Leaves configure mode once the host has stored the choice. */
    public void clickDone() {
        finder.find(By.id("sidebar-config-done")).click();
        Poller.waitUntilFalse(finder.find(By.id("sidebar-config")).timed().isVisible());
    }

    public BlueprintDialog clickCreateChildPage() {
        finder.find(By.id("sidebar-create-child-page")).click();
        return product.bind(BlueprintDialog.class);
    }
}
