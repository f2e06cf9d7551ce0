package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's editor of a new user template.
 */
public class CreateUserTemplatePage extends AbstractTemplateEditor {
    public CreateUserTemplatePage setTitle(String title) {
        setName(title);
        return this;
    }

    public void save() {
        saveForm();
    }

    /** Saves a template that the host refuses: the editor stays, with the error. */
    public void saveAndExpectToFail() {
        finder.find(By.id("template-save")).click();
        Poller.waitUntilTrue(finder.find(By.cssSelector("#templateform .aui-message.error")).timed().isVisible());
    }
}
