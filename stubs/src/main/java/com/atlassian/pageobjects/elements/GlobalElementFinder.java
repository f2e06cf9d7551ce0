package com.atlassian.pageobjects.elements;

import org.openqa.selenium.By;

/**
 * Replacement of the outside page-object framework's finder of elements anywhere in the page.
 */
public interface GlobalElementFinder {
    PageElement find(By by);
}
