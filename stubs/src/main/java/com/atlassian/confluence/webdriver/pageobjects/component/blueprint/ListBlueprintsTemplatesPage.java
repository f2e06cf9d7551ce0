package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.pageobjects.elements.TimedElement;

/**
 * Replacement of the outside browser framework's space tools Templates page, as the create
 * dialog's link opens it.
 */
public class ListBlueprintsTemplatesPage extends ConfluenceAbstractPage {
    @Override
    public String getUrl() {
        return "/pages/templates2/listpagetemplates.action";
    }

    @Override
    protected By marker() {
        return By.id("space-tools-title");
    }

    public TimedElement titleText() {
        return finder.find(By.id("space-tools-title")).timed();
    }

    public TimedElement activeTabText() {
        return finder.find(By.cssSelector("#space-tools-tabs .active-tab")).timed();
    }
}
