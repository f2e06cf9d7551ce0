package com.atlassian.confluence.webdriver.pageobjects.page;

import org.openqa.selenium.By;

/**
 * Replacement of the outside browser framework's people directory page.
 */
public class PeopleDirectoryPage extends ConfluenceAbstractPage {
    @Override
    public String getUrl() {
        return "/browsepeople.action";
    }

    @Override
    protected By marker() {
        return By.id("people-directory");
    }
}
