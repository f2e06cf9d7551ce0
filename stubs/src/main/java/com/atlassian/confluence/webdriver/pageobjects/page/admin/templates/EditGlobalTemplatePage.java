package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

/**
 * Replacement of the outside browser framework's editor of a system template at global level.
 */
public class EditGlobalTemplatePage extends AbstractTemplateEditor {
    public GlobalTemplatesPage save() {
        saveForm();
        return product.bind(GlobalTemplatesPage.class);
    }
}
