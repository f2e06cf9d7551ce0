package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import javax.inject.Inject;

import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.RenderedContent;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/**
 * Replacement of the outside browser framework's editor body: the host's editable area
 * (#wysiwygTextarea), whose HTML is what saving stores.
 */
public class EditorContent {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private PageElement area() {
        return finder.find(By.id("wysiwygTextarea"));
    }

    public TimedQuery<String> getTimedHtml() {
        return () -> area().asWebElement().getAttribute("innerHTML");
    }

    public RenderedContent getRenderedContent() {
        return new RenderedContent(area());
    }

    /** Replaces the content with the given HTML. */
    public void setContent(String html) {
        ((JavascriptExecutor) product.getDriver()).executeScript("arguments[0].innerHTML = arguments[1];", area().asWebElement(), html);
    }

    public EditorContent clear() {
        setContent("");
        return this;
    }

    public void focus() {
        area().click();
    }

    public EditorContent type(String text) {
        area().click().type(text);
        return this;
    }
}
