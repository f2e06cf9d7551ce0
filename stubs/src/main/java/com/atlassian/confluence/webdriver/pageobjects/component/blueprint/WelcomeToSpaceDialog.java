package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's welcome dialog that comes before a user's first
 * create-space dialog.
 */
public class WelcomeToSpaceDialog {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    public void waitUntilVisible() {
        Poller.waitUntilTrue(finder.find(By.id("welcome-to-spaces-dialog")).timed().isVisible());
    }

    public CreateSpaceDialog clickCreate() {
        finder.find(By.id("welcome-create-button")).click();
        return product.bind(CreateSpaceDialog.class);
    }

    public void close() {
        finder.find(By.id("welcome-close")).click();
        Poller.waitUntilFalse(finder.find(By.id("welcome-to-spaces-dialog")).timed().isPresent());
    }
}
