package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.AbstractTemplateEditor;

/**
 * Replacement of the outside browser framework's editor of a blueprint template for one space.
 */
public class EditSpaceTemplatePage extends AbstractTemplateEditor {
    public void save() {
        saveForm();
    }
}
