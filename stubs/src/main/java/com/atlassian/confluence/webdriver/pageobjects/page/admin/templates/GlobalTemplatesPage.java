package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import java.util.LinkedHashMap;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Replacement of the outside browser framework's global templates page of the site administration:
 * user templates, system templates and the blueprints.
 */
public class GlobalTemplatesPage extends AbstractTemplatesPage {
    @Override
    public String getUrl() {
        return "/admin/listpagetemplates.action";
    }

    public CreateUserTemplatePage createTemplate() {
        return clickAndBind(finder.find(By.id("create-template-link")), CreateUserTemplatePage.class);
    }

    /** The system templates by the name listed, "(Edited)" included. */
    public Map<String, PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage>> getSystemTemplates() {
        Map<String, PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage>> templates = new LinkedHashMap<>();
        for (WebElement row : product.getDriver().findElements(By.cssSelector("#system-templates li.system-template"))) {
            templates.put(row.findElement(By.className("template-name")).getText(), new PluginTemplateInfo<>(this,
                    finder.find(By.cssSelector("li.system-template[data-template-key='" + row.getAttribute("data-template-key") + "']")),
                    EditGlobalTemplatePage.class, GlobalTemplatesPage.class));
        }
        return templates;
    }
}
