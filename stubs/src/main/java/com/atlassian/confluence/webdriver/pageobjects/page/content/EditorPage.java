package com.atlassian.confluence.webdriver.pageobjects.page.content;

/**
 * Replacement of the outside browser framework's page editor, whatever it creates or edits.
 */
public interface EditorPage {
    String getTitle();

    Editor getEditor();

    EditorPage setTitle(String title);

    ViewPage save();
}
