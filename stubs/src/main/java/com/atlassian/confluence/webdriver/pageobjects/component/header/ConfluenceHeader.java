package com.atlassian.confluence.webdriver.pageobjects.component.header;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

/**
 * Replacement of the outside browser framework's header of the host's pages.
 */
public class ConfluenceHeader {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    public BlueprintDialog openBlueprintDialog() {
        finder.find(By.id("create-page-button")).click();
        return product.bind(BlueprintDialog.class);
    }

    public void openSpacesMenu() {
        finder.find(By.id("space-menu-link")).click();
        Poller.waitUntilTrue(finder.find(By.id("space-menu")).timed().isVisible());
    }

    /** Clicks "Create space" in the open Spaces menu and binds what shows. */
    public <T> T clickCreateSpace(Class<T> next) {
        finder.find(By.id("create-space-header")).click();
        return product.bind(next);
    }

    public boolean hasAddPersonalSpaceInMenu() {
        return finder.find(By.id("add-personal-space-link")).isPresent();
    }

    public CreateSpaceDialog clickAddPersonalSpace() {
        finder.find(By.id("add-personal-space-link")).click();
        return product.bind(CreateSpaceDialog.class);
    }

    public TimedCondition getCreateButtonVisibility() {
        return finder.find(By.id("create-page-button")).timed().isVisible();
    }

    public TimedCondition quickCreatePageVisible() {
        return finder.find(By.id("quick-create-page-button")).timed().isVisible();
    }

    public CreatePage clickQuickCreatePage() {
        finder.find(By.id("quick-create-page-button")).click();
        return product.bind(CreatePage.class);
    }
}
