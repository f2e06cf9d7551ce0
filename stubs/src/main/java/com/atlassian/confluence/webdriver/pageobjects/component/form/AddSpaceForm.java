package com.atlassian.confluence.webdriver.pageobjects.component.form;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.interactions.Actions;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's blank-space form of the create-space dialog.
 */
public class AddSpaceForm {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private PageElement field(String name) {
        return finder.find(By.cssSelector("#create-dialog input[name=" + name + "]"));
    }

    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(field("name").timed().isVisible());
    }

    /** Types the name and waits until the key made from it is the expected one. */
    public void appendToNameAndWaitForValidation(String name, String expectedKey) {
        field("name").type(name);
        Poller.waitUntil(() -> field("spaceKey").getValue(), Matchers.is(expectedKey));
    }

    public Actions getActions() {
        return new Actions(product.getDriver());
    }

    public boolean isPermissionPrivate() {
        return field("private").asWebElement().isSelected();
    }

    public void setPermissionPrivate(boolean privateSpace) {
        if (isPermissionPrivate() != privateSpace) {
            field("private").click();
        }
    }
}
