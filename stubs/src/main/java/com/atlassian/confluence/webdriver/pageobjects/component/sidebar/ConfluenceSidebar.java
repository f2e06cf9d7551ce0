package com.atlassian.confluence.webdriver.pageobjects.component.sidebar;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.interactions.Actions;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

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

    public TimedCondition isCollapsed() {
        return finder.find(By.tagName("body")).timed().hasClass("sidebar-collapsed");
    }

    /** Presses the key that collapses or expands the sidebar. */
    public void triggerKeyboardShortcut() {
        new Actions(product.getDriver()).sendKeys("[").perform();
    }

    public PageElement getQuickLinksSectionButton() {
        return finder.find(By.cssSelector(".acs-nav-sections .quick-links-section"));
    }

    public BlueprintDialog clickCreateChildPage() {
        finder.find(By.id("sidebar-create-child-page")).click();
        return product.bind(BlueprintDialog.class);
    }
}
