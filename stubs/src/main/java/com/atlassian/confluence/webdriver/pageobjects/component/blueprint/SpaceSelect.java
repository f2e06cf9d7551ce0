package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's space picker of the create dialog.
 */
public class SpaceSelect {
    @Inject
    private GlobalElementFinder finder;

    public SpaceSelect search(String text) {
        finder.find(By.id("space-select-search")).type(text);
        return this;
    }

    /** Picks the space and waits until the dialog shows it and its items. */
    public void selectSpace(Space space) {
        finder.find(By.cssSelector("#space-select-dropdown li.space-option[data-space-key='" + space.getKey() + "']")).click();
        Poller.waitUntil(finder.find(By.id("space-select-trigger")).timed().getText(), org.hamcrest.Matchers.is(space.getName()));
        Poller.waitUntilFalse(finder.find(By.id("create-dialog-items")).timed().hasClass("loading"));
    }
}
