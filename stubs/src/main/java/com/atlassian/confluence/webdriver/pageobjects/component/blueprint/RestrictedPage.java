package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import org.openqa.selenium.By;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;

/**
 * Replacement of the outside browser framework's view of a page that the user may not see: the
 * host's refusal, with its header.
 */
public class RestrictedPage extends ConfluenceAbstractPage {
    private final Content content;

    public RestrictedPage(Content content) {
        this.content = content;
    }

    @Override
    public String getUrl() {
        return "/pages/viewpage.action?pageId=" + content.getId().asLong();
    }

    @Override
    protected By marker() {
        return By.id("permission-denied");
    }
}
