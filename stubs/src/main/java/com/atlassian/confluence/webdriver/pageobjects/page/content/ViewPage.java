package com.atlassian.confluence.webdriver.pageobjects.page.content;

import org.openqa.selenium.By;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.webdriver.pageobjects.component.RenderedContent;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateFromTemplateButton;
import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.ConfluenceSidebar;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.pageobjects.components.aui.AuiInlineDialog;
import com.atlassian.webdriver.utils.by.ByJquery;

/**
 * Replacement of the outside browser framework's view of a page or blog post.
 */
public class ViewPage extends ConfluenceAbstractPage {
    private final String pageId;

    /** The view the browser shows now. */
    public ViewPage() {
        this((String) null);
    }

    public ViewPage(Content content) {
        this(String.valueOf(content.getId().asLong()));
    }

    public ViewPage(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getUrl() {
        return "/pages/viewpage.action?pageId=" + pageId;
    }

    @Override
    protected By marker() {
        return By.id("title-text");
    }

    public String getTitle() {
        return finder.find(By.id("title-text")).getText();
    }

    public RenderedContent getRenderedContent() {
        return new RenderedContent(finder.find(By.id("main-content")));
    }

    public String getTextContent() {
        return finder.find(By.id("main-content")).getText();
    }

    public String getSpaceKey() {
        return getMetadata("space-key");
    }

    public long getPageId() {
        return Long.parseLong(getMetadata("page-id"));
    }

    public Breadcrumbs getBreadcrumbs() {
        return product.bind(Breadcrumbs.class);
    }

    public ConfluenceSidebar getSidebar() {
        return product.bind(ConfluenceSidebar.class);
    }

    public EditContentPage edit() {
        return product.bindAfter(finder.find(By.id("editPageLink"))::click, EditContentPage.class);
    }

    public CreateFromTemplateButton getCreateFromTemplateButton() {
        return product.bind(CreateFromTemplateButton.class, (Object) null);
    }

    /** Whether the page's jQuery selector matches an element. */
    public boolean pageHasElement(String selector) {
        return finder.find(ByJquery.$(selector)).isPresent();
    }

    /** The inline dialog of that id, opened from the trigger. */
    public AuiInlineDialog getInlineDialog(By trigger, String id) {
        return product.bind(AuiInlineDialog.class, trigger, id);
    }

    public void clickOnBody() {
        finder.find(By.id("title-text")).click();
    }
}
