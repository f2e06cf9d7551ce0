package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.Editor;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's base of the template editors (#templateform):
 * the template's name, its editor, saving and cancelling.
 */
public abstract class AbstractTemplateEditor extends ConfluenceAbstractPage {
    @Override
    public String getUrl() {
        return "/pages/templates2/editpagetemplate.action";
    }

    @Override
    protected By marker() {
        return By.id("templateform");
    }

    public Editor getEditor() {
        return product.bind(Editor.class);
    }

    protected void setName(String name) {
        finder.find(By.id("template-name")).clear().type(name);
    }

    public boolean isTitleReadOnly() {
        return finder.find(By.id("template-name")).getAttribute("readonly") != null;
    }

    /** Saves; the browser then leaves the editor. */
    protected void saveForm() {
        leave("template-save");
    }

    public void cancel() {
        leave("template-cancel");
    }

    private void leave(String id) {
        finder.find(By.id(id)).click();
        Poller.waitUntilFalse(finder.find(marker()).timed().isPresent());
    }
}
