package com.atlassian.confluence.webdriver.pageobjects.component.dialog;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's macro browser of the editor.
 */
public class MacroBrowserDialog {
    @Inject
    private GlobalElementFinder finder;

    /** Searches the macros and answers the first one found. */
    public MacroItem searchForFirst(String text) {
        finder.find(By.id("macro-browser-search")).type(text);
        PageElement first = finder.find(By.cssSelector("#macro-browser-results li.macro-list-item"));
        Poller.waitUntilTrue(first.timed().isVisible());
        return new MacroItem(first);
    }

    /** A macro of the browser's list. */
    public static class MacroItem {
        private final PageElement item;

        MacroItem(PageElement item) {
            this.item = item;
        }

        /** Chooses the macro; its form opens. */
        public MacroItem select() {
            item.click();
            return this;
        }
    }
}
