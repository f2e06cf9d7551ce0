package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's base of the create dialog (#create-dialog): it is
 * there once shown with its items loaded.
 */
public abstract class AbstractBlueprintDialog {
    @Inject
    protected ConfluenceTestedProduct product;

    @Inject
    protected GlobalElementFinder finder;

    protected PageElement dialog() {
        return finder.find(By.id("create-dialog"));
    }

    protected PageElement items() {
        return finder.find(By.id("create-dialog-items"));
    }

    @WaitUntil
    public void waitForBlueprints() {
        Poller.waitUntilTrue(dialog().timed().isVisible());
        Poller.waitUntilFalse(items().timed().hasClass("loading"));
        Poller.waitUntilTrue(finder.find(By.cssSelector("#create-dialog-items .create-dialog-item")).timed().isPresent());
    }

    public PageElement getSubmitButton() {
        return finder.find(By.id("create-dialog-submit"));
    }

    /** Submits the selection and binds what follows: a page once the browser has left the dialog's page. */
    public <T> T submit(Class<T> next) {
        return product.bindAfter(getSubmitButton()::click, next);
    }

    /** The number of items shown. */
    public int getNumItems() {
        return shownItems("");
    }

    /** The number of items shown with the "new" flag. */
    public int getNumNewItems() {
        return shownItems(".new");
    }

    private int shownItems(String selector) {
        return (int) product.getDriver().findElements(By.cssSelector("#create-dialog-items .create-dialog-item" + selector))
                .stream().filter(org.openqa.selenium.WebElement::isDisplayed).count();
    }

    public boolean isVisible() {
        return dialog().isVisible();
    }
}
