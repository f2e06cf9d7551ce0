package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import org.openqa.selenium.By;

import com.atlassian.pageobjects.elements.PageElement;

/**
 * Replacement of the outside browser framework's row of a system template on the global templates
 * page: its edit link opens an {@code E}, its revert link reloads the page as an {@code R}.
 */
public class PluginTemplateInfo<E, R> {
    private final AbstractTemplatesPage page;
    private final PageElement row;
    private final Class<E> editorClass;
    private final Class<R> pageClass;

    PluginTemplateInfo(AbstractTemplatesPage page, PageElement row, Class<E> editorClass, Class<R> pageClass) {
        this.page = page;
        this.row = row;
        this.editorClass = editorClass;
        this.pageClass = pageClass;
    }

    public boolean canEdit() {
        return row.find(By.className("edit-template-link")).isPresent();
    }

    public boolean canRevert() {
        return row.find(By.className("revert-template-link")).isPresent();
    }

    public E editTemplate() {
        return page.clickAndBind(row.find(By.className("edit-template-link")), editorClass);
    }

    public R revertTemplate() {
        return page.clickAndBind(row.find(By.className("revert-template-link")), pageClass);
    }
}
