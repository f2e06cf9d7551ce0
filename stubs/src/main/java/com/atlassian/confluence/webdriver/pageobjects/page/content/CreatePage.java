package com.atlassian.confluence.webdriver.pageobjects.page.content;

/**
 * Replacement of the outside browser framework's editor of a new page.
 */
public class CreatePage extends AbstractEditorPage<CreatePage, ViewPage> implements EditorPage {
    public CreatePage() {
        super(ViewPage.class);
    }
}
