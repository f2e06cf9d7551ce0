package com.atlassian.confluence.webdriver.pageobjects;

/**
 * Replacement of the outside browser framework's handle of the host under test in the browser.
 */
public class ConfluenceTestedProduct {
}
