package com.atlassian.confluence.webdriver.pageobjects.page;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;

/**
 * Replacement of the outside browser framework's dashboard page.
 */
public class DashboardPage extends ConfluenceAbstractPage {
    @Override
    public String getUrl() {
        return "/dashboard.action";
    }

    @Override
    protected By marker() {
        return By.id("dashboard");
    }

    public void clickCreateSpaceButton() {
        finder.find(By.id("create-space-button")).click();
    }

    /** The create dialog that the page opened by itself. */
    public BlueprintDialog getBlueprintDialog() {
        return product.bind(BlueprintDialog.class);
    }
}
