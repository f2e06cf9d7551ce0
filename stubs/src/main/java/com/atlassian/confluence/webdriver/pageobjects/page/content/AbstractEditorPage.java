package com.atlassian.confluence.webdriver.pageobjects.page.content;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.component.header.Breadcrumbs;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;

/**
 * Replacement of the outside browser framework's base of the editor pages (#editpageform): the
 * title, the editor and saving, which shows the saved content as a {@code V}.
 *
 * @param <P> the editor page itself
 * @param <V> what saving shows
 */
public abstract class AbstractEditorPage<P extends AbstractEditorPage<P, V>, V> extends ConfluenceAbstractPage {
    private final Class<V> savedClass;

    protected AbstractEditorPage(Class<V> savedClass) {
        this.savedClass = savedClass;
    }

    @Override
    public String getUrl() {
        return "/pages/createpage.action";
    }

    @Override
    protected By marker() {
        return By.id("editpageform");
    }

    public String getTitle() {
        return finder.find(By.id("content-title")).getValue();
    }

    @SuppressWarnings("unchecked")
    public P setTitle(String title) {
        finder.find(By.id("content-title")).clear().type(title);
        return (P) this;
    }

    public Editor getEditor() {
        return product.bind(Editor.class);
    }

    public Breadcrumbs getBreadcrumbs() {
        return product.bind(Breadcrumbs.class);
    }

    /** Saves and, once the browser has left the editor, binds what it shows. */
    public V save() {
        return product.bindAfter(finder.find(By.id("rte-button-publish"))::click, savedClass);
    }
}
