package com.atlassian.pageobjects.elements;

import java.util.Arrays;
import java.util.function.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.Point;
import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/**
 * Replacement of the outside page-object framework's element in a WebDriver browser, and its
 * finder of elements anywhere in the page.
 */
public class WebDriverElement implements PageElement, GlobalElementFinder {
    private final WebDriver driver;
    private final WebDriverElement parent;
    private final By by;

    /** The finder of the whole page. */
    public WebDriverElement(WebDriver driver) {
        this(driver, null, null);
    }

    private WebDriverElement(WebDriver driver, WebDriverElement parent, By by) {
        this.driver = driver;
        this.parent = parent;
        this.by = by;
    }

    private SearchContext context() {
        return by == null ? driver : asWebElement();
    }

    @Override
    public PageElement find(By by) {
        return new WebDriverElement(driver, this.by == null ? null : this, by);
    }

    @Override
    public WebElement asWebElement() {
        return (parent == null ? driver : parent.context()).findElement(by);
    }

    /** The element once it is shown, waiting for it up to the default timeout. */
    private WebElement shown() {
        Poller.waitUntilTrue("Element " + by + " is not shown", timed().isVisible());
        return asWebElement();
    }

    @Override
    public PageElement click() {
        shown().click();
        return this;
    }

    @Override
    public PageElement clear() {
        shown().clear();
        return this;
    }

    @Override
    public PageElement type(CharSequence... keys) {
        shown().sendKeys(keys);
        return this;
    }

    @Override
    public String getText() {
        Poller.waitUntilTrue("Element " + by + " is not there", timed().isPresent());
        return asWebElement().getText();
    }

    @Override
    public String getValue() {
        return getAttribute("value");
    }

    @Override
    public String getAttribute(String name) {
        Poller.waitUntilTrue("Element " + by + " is not there", timed().isPresent());
        return asWebElement().getAttribute(name);
    }

    @Override
    public boolean hasAttribute(String name, String value) {
        return value.equals(getAttribute(name));
    }

    @Override
    public boolean isPresent() {
        return read(element -> true, false);
    }

    @Override
    public boolean isVisible() {
        return read(WebElement::isDisplayed, false);
    }

    @Override
    public Point getLocation() {
        return shown().getLocation();
    }

    private <T> T read(Function<WebElement, T> reading, T absent) {
        try {
            return reading.apply(asWebElement());
        } catch (NoSuchElementException e) {
            return absent;
        } catch (WebDriverException e) {
            return absent;
        }
    }

    private TimedCondition condition(Function<WebElement, Boolean> reading) {
        return () -> read(reading, false);
    }

    @Override
    public TimedElement timed() {
        return new TimedElement() {
            @Override
            public TimedQuery<String> getText() {
                return () -> read(WebElement::getText, null);
            }

            @Override
            public TimedCondition hasClass(String className) {
                return condition(e -> Arrays.asList(e.getAttribute("class").split("\\s+")).contains(className));
            }

            @Override
            public TimedCondition hasText(String text) {
                return condition(e -> e.getText().contains(text));
            }

            @Override
            public TimedCondition isEnabled() {
                return condition(WebElement::isEnabled);
            }

            @Override
            public TimedCondition isVisible() {
                return condition(WebElement::isDisplayed);
            }

            @Override
            public TimedCondition isPresent() {
                return condition(e -> true);
            }
        };
    }
}
