package com.atlassian.confluence.webdriver.pageobjects.page.content;

import javax.inject.Inject;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.editor.EditorContent;

/**
 * Replacement of the outside browser framework's rich-text editor of an editor page.
 */
public class Editor {
    @Inject
    private ConfluenceTestedProduct product;

    public EditorContent getContent() {
        return product.bind(EditorContent.class);
    }
}
