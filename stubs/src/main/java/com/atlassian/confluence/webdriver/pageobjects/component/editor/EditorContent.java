package com.atlassian.confluence.webdriver.pageobjects.component.editor;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/**
 * Replacement of the outside browser framework's editor body: the host's editable area
 * (#wysiwygTextarea), whose HTML is what saving stores.
 */
public class EditorContent {
    @Inject
    private GlobalElementFinder finder;

    private PageElement area() {
        return finder.find(By.id("wysiwygTextarea"));
    }

    public TimedQuery<String> getTimedHtml() {
        return () -> area().asWebElement().getAttribute("innerHTML");
    }

    public EditorContent type(String text) {
        area().click().type(text);
        return this;
    }
}
