package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's banner of the create dialog's new items.
 */
public class DiscoverNewBanner {
    @Inject
    private GlobalElementFinder finder;

    public String getLinkText() {
        return finder.find(By.id("discover-new-link")).getText();
    }

    /** Shows only the new items, or all of them again. */
    public void toggleNewFilter() {
        String text = getLinkText();
        finder.find(By.id("discover-new-link")).click();
        Poller.waitUntil(finder.find(By.id("discover-new-link")).timed().getText(), org.hamcrest.Matchers.not(text));
    }

    public void dismiss() {
        finder.find(By.id("discover-new-dismiss")).click();
        Poller.waitUntilFalse(finder.find(By.id("discover-new-banner")).timed().isVisible());
    }
}
