package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

/**
 * Replacement of the outside browser framework's create-space dialog: its space blueprint items,
 * then the form of the chosen one.
 */
public class CreateSpaceDialog {
    private static final String BLANK_SPACE_ITEM = "com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-space-item";

    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private PageElement dialog() {
        return finder.find(By.cssSelector("#create-dialog.create-space-dialog"));
    }

    private PageElement submitButton() {
        return finder.find(By.id("create-dialog-submit"));
    }

    @WaitUntil
    public void waitUntilVisible() {
        Poller.waitUntilTrue(isVisibleTimed());
    }

    public TimedCondition isVisibleTimed() {
        return dialog().timed().isVisible();
    }

    public String getTitle() {
        return dialog().find(By.className("dialog-title")).getText();
    }

    private PageElement item(String itemModuleCompleteKey) {
        Poller.waitUntilFalse(finder.find(By.id("create-dialog-items")).timed().hasClass("loading"));
        return finder.find(By.cssSelector("#create-dialog-items li[data-item-module-complete-key='" + itemModuleCompleteKey + "']"));
    }

    public boolean isSpaceBlueprintPresent(String itemModuleCompleteKey) {
        return item(itemModuleCompleteKey).isPresent();
    }

    public CreateSpaceDialog selectSpaceBlueprint(String itemModuleCompleteKey) {
        PageElement item = item(itemModuleCompleteKey).click();
        Poller.waitUntilTrue(item.timed().hasClass("selected"));
        return this;
    }

    /** Picks the blank space and moves on to its form. */
    public AddSpaceForm clickBlankSpace() {
        return selectSpaceBlueprint(BLANK_SPACE_ITEM).waitForSubmitEnabledAndSubmit(AddSpaceForm.class);
    }

    public TimedCondition isSubmitButtonEnabled() {
        return submitButton().timed().isEnabled();
    }

    /** Submits and binds what follows: a page once the browser has left the dialog's page. */
    public <T> T submit(Class<T> next) {
        return product.bindAfter(submitButton()::click, next);
    }

    public <T> T waitForSubmitEnabledAndSubmit(Class<T> next) {
        Poller.waitUntilTrue(isSubmitButtonEnabled());
        return submit(next);
    }

    /** Submits a form whose space key the host refuses; the dialog stays with the key's error. */
    public void submitExpectSpaceKeyError() {
        submitButton().click();
        Poller.waitUntilTrue(finder.find(By.cssSelector("#create-dialog input[name=spaceKey] ~ div.error")).timed().isVisible());
    }

    public void clickCancel() {
        finder.find(By.id("create-dialog-cancel")).click();
        Poller.waitUntilFalse(dialog().timed().isPresent());
    }

    public void cancel() {
        clickCancel();
    }
}
