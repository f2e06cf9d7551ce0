package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.interactions.Actions;

import com.atlassian.confluence.webdriver.pageobjects.page.content.CreateBlog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.TimedCondition;

/**
 * Replacement of the outside browser framework's create dialog: its space picker, search, parent
 * field, items (by item module key or user template id) and button panel.
 */
public class BlueprintDialog extends AbstractBlueprintDialog {
    private PageElement item(String selector) {
        return finder.find(By.cssSelector("#create-dialog-items li" + selector));
    }

    private BlueprintDialog select(PageElement item) {
        item.click();
        Poller.waitUntilTrue(item.timed().hasClass("selected"));
        return this;
    }

    public BlueprintDialog selectContentType(String itemModuleCompleteKey) {
        return select(item("[data-item-module-complete-key='" + itemModuleCompleteKey + "']"));
    }

    public BlueprintDialog selectTemplate(long templateId) {
        return select(item("[data-template-id='" + templateId + "']"));
    }

    public boolean hasTemplateItem(String itemModuleCompleteKey) {
        return item("[data-item-module-complete-key='" + itemModuleCompleteKey + "']").isVisible();
    }

    public String getSelectedTemplate() {
        return item(".selected").getAttribute("data-item-module-complete-key");
    }

    public boolean isParentVisible() {
        return finder.find(By.id("parent-field")).isVisible();
    }

    public String getParentTitle() {
        return finder.find(By.id("parent-page-title")).getText();
    }

    public SpaceSelect openSpaceSelect() {
        finder.find(By.id("space-select-trigger")).click();
        return product.bind(SpaceSelect.class);
    }

    public void addSearchText(String text) {
        finder.find(By.id("create-dialog-search")).type(text);
    }

    public void submitSearch() {
        finder.find(By.id("create-dialog-search")).type(Keys.ENTER);
    }

    public TimedCondition isShowMoreLinkVisible() {
        return finder.find(By.id("create-dialog-show-more")).timed().isVisible();
    }

    public void clickShowMore() {
        finder.find(By.id("create-dialog-show-more")).click();
    }

    public void waitForShowMoreHidden() {
        Poller.waitUntilFalse(isShowMoreLinkVisible());
    }

    public TimedCondition isNewBannerPresent() {
        return finder.find(By.id("discover-new-banner")).timed().isVisible();
    }

    public DiscoverNewBanner getDiscoverNewBanner() {
        return product.bind(DiscoverNewBanner.class);
    }

    public boolean hasNewFlag(String itemModuleCompleteKey) {
        return item("[data-item-module-complete-key='" + itemModuleCompleteKey + "'].new").isPresent();
    }

    public TimedCondition isVisibleTimed() {
        return dialog().timed().isVisible();
    }

    public PageElement getTemplateContainer() {
        return items();
    }

    public PageElement getButtonPanelLink() {
        return finder.find(By.id("create-dialog-templates-link"));
    }

    public String getButtonPanelUrlLink() {
        return getButtonPanelLink().getAttribute("href");
    }

    public void assertThatEditTemplatesLinkIsPresent() {
        Poller.waitUntilTrue(getButtonPanelLink().timed().hasText("Add or customise templates"));
    }

    public ListBlueprintsTemplatesPage clickEditTemplatesLink() {
        getButtonPanelLink().click();
        return product.bind(ListBlueprintsTemplatesPage.class);
    }

    public PageElement getCreateDialogDescTitleLink() {
        return finder.find(By.cssSelector("#create-dialog-wizard .dialog-description-title"));
    }

    public void cancel() {
        clickCancel();
    }

    public void clickCancel() {
        finder.find(By.id("create-dialog-cancel")).click();
        Poller.waitUntilFalse(isVisibleTimed());
    }

    public CreatePage submitForCreatePageEditor() {
        return submit(CreatePage.class);
    }

    public CreateBlog submitForCreateBlogEditor() {
        return submit(CreateBlog.class);
    }

    /** Presses Enter in the dialog and binds what follows. */
    public <T> T pressEnter(Class<T> next) {
        return product.bindAfter(() -> new Actions(product.getDriver()).sendKeys(Keys.ENTER).perform(), next);
    }
}
