package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.AbstractTemplateEditor;

/**
 * Replacement of the outside browser framework's template editor opened from a space's template
 * list; saving goes back to that list.
 */
public class EditBlueprintTemplatePage extends AbstractTemplateEditor {
    private final Space space;

    public EditBlueprintTemplatePage(Space space) {
        this.space = space;
    }

    public ListBlueprintTemplates save() {
        saveForm();
        return product.bind(ListBlueprintTemplates.class, space);
    }
}
