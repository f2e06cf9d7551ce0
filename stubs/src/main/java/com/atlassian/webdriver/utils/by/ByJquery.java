package com.atlassian.webdriver.utils.by;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.WrapsDriver;

/**
 * Replacement of the outside WebDriver utilities' jQuery locator: the elements that the page's
 * own jQuery selects.
 */
public final class ByJquery extends By {
    private final String selector;

    private ByJquery(String selector) {
        this.selector = selector;
    }

    public static By $(String selector) {
        return new ByJquery(selector);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<WebElement> findElements(SearchContext context) {
        if (context instanceof WebElement) {
            return (List<WebElement>) ((JavascriptExecutor) ((WrapsDriver) context).getWrappedDriver())
                    .executeScript("return jQuery(arguments[1]).find(arguments[0]).get();", selector, context);
        }
        return (List<WebElement>) ((JavascriptExecutor) context).executeScript("return jQuery(arguments[0]).get();", selector);
    }

    @Override
    public String toString() {
        return "ByJquery: " + selector;
    }
}
