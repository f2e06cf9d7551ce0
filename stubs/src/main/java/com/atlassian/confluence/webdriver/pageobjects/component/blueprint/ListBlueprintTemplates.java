package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.SpaceTemplatesPage;

/**
 * Replacement of the outside browser framework's template list of a space, with its blueprint
 * templates and user templates.
 */
public class ListBlueprintTemplates extends SpaceTemplatesPage {
    public ListBlueprintTemplates(Space space) {
        super(space);
    }

    public EditBlueprintTemplatePage edit(ItContentTemplateRef ref) {
        return clickAndBind(template(ref).find(By.className("edit-template-link")), EditBlueprintTemplatePage.class, space);
    }

    public EditBlueprintTemplatePage edit(long templateId) {
        return clickAndBind(userTemplate(templateId).find(By.className("edit-template-link")), EditBlueprintTemplatePage.class, space);
    }

    public boolean isBlueprintTemplateEdited(ItContentTemplateRef ref) {
        return hasEditedTemplate(ref);
    }

    /** Whether a blueprint template of that name shows as edited globally only. */
    public boolean isGloballyEdited(String templateName) {
        return product.getDriver().findElements(By.cssSelector("li.blueprint-template.globally-edited")).stream()
                .map(row -> row.findElement(By.className("template-name"))).map(WebElement::getText)
                .anyMatch(templateName::equals);
    }
}
