package com.atlassian.confluence.webdriver.pageobjects.component;

import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/**
 * Replacement of the outside browser framework's rendered body of a page or an editor.
 */
public class RenderedContent {
    private final PageElement body;

    public RenderedContent(PageElement body) {
        this.body = body;
    }

    public TimedQuery<String> getTextTimed() {
        return body.timed().getText();
    }
}
