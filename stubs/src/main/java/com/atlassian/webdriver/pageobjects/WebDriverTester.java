package com.atlassian.webdriver.pageobjects;

import org.openqa.selenium.WebDriver;

/**
 * Replacement of the outside WebDriver framework's tester: the browser that the page objects drive.
 */
public interface WebDriverTester {
    WebDriver getDriver();

    void gotoUrl(String url);
}
