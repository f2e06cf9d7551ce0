package com.atlassian.confluence.webdriver.pageobjects.page.content;

import javax.inject.Inject;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.dialog.MacroBrowserDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.editor.EditorContent;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

import org.openqa.selenium.By;

/**
 * Replacement of the outside browser framework's rich-text editor of an editor page.
 */
public class Editor {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    public TimedCondition isEditorCurrentlyActive() {
        return finder.find(By.id("wysiwygTextarea")).timed().isVisible();
    }

    public MacroBrowserDialog openMacroBrowser() {
        finder.find(By.id("rte-button-insert-macro")).click();
        Poller.waitUntilTrue(finder.find(By.id("macro-browser-dialog")).timed().isVisible());
        return product.bind(MacroBrowserDialog.class);
    }

    public EditorContent getContent() {
        return product.bind(EditorContent.class);
    }
}
