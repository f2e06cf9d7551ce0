package com.atlassian.confluence.webdriver.pageobjects.page;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;

/**
 * Replacement of the outside browser framework's space directory page.
 */
public class SpaceDirectoryPage extends ConfluenceAbstractPage {
    @Override
    public String getUrl() {
        return "/spacedirectory/view.action";
    }

    @Override
    protected By marker() {
        return By.id("space-directory");
    }

    public CreateSpaceDialog clickAddSpaceFromBlueprint() {
        finder.find(By.id("addSpaceLink")).click();
        return product.bind(CreateSpaceDialog.class);
    }
}
