package com.atlassian.pageobjects.elements;

import org.openqa.selenium.By;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

/**
 * Replacement of the outside page-object framework's lazy element handle: the element is looked
 * up by its locator (inside its parent, if any) at each use. Actions wait until it is shown.
 */
public interface PageElement {
    PageElement find(By by);

    PageElement click();

    PageElement clear();

    PageElement type(CharSequence... keys);

    String getText();

    String getValue();

    String getAttribute(String name);

    boolean hasAttribute(String name, String value);

    boolean isPresent();

    boolean isVisible();

    Point getLocation();

    WebElement asWebElement();

    TimedElement timed();
}
