package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's button of the create-from-template macro on a
 * page (also on blueprint index pages).
 */
public class CreateFromTemplateButton {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private final By locator;

    /** The button found by the locator, or the page's first one for null. */
    public CreateFromTemplateButton(By locator) {
        this.locator = locator == null ? By.className("create-from-template-button") : locator;
    }

    private PageElement button() {
        return finder.find(locator);
    }

    public void buttonIsPresent() {
        Poller.waitUntilTrue(button().timed().isPresent());
    }

    public boolean isEnabled() {
        return button().timed().isEnabled().now();
    }

    /** Clicks a button of a user template: the editor of the new page opens. */
    public CreatePage click() {
        return product.bindAfter(button()::click, CreatePage.class);
    }

    /** Clicks a button of a blueprint that creates its page at once, and binds that page. */
    public ViewPage clickAndCreatePage() {
        return product.bindAfter(button()::click, ViewPage.class);
    }

    /** Clicks a button of a blueprint with a wizard, and binds the wizard. */
    public <T> T clickAndExpectWizard(Class<T> wizard) {
        button().click();
        return product.bind(wizard);
    }
}
