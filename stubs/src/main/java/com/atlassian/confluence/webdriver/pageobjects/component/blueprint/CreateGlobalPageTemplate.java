package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.AbstractTemplateEditor;

/**
 * Replacement of the outside browser framework's editor of a new global page template.
 */
public class CreateGlobalPageTemplate extends AbstractTemplateEditor {
    @Override
    public void setName(String name) {
        super.setName(name);
    }

    public void create() {
        saveForm();
    }
}
