package com.atlassian.confluence.webdriver.pageobjects.page.content;

/**
 * Replacement of the outside browser framework's editor of an existing page.
 */
public class EditContentPage extends AbstractEditorPage<EditContentPage, ViewPage> {
    public EditContentPage() {
        super(ViewPage.class);
    }
}
