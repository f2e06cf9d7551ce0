package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.TemplatesPageAddOnPanel;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.page.ConfluenceAbstractPage;
import com.atlassian.pageobjects.elements.PageElement;

/**
 * Replacement of the outside browser framework's base of the templates pages (#templates-page),
 * global or of a space: their user templates, blueprints and template rows. Each action on them
 * reloads the page.
 */
public abstract class AbstractTemplatesPage extends ConfluenceAbstractPage {
    @Override
    protected By marker() {
        return By.id("templates-page");
    }

    /** The blueprint or space blueprint of that module complete key. */
    protected PageElement blueprint(String moduleCompleteKey) {
        return finder.find(By.cssSelector("#templates-page [data-blueprint-key='" + moduleCompleteKey + "']"));
    }

    protected PageElement template(ItContentTemplateRef ref) {
        return blueprint(ref.getBlueprint().getModuleCompleteKey())
                .find(By.cssSelector("li.blueprint-template[data-template-key='" + ref.getModuleCompleteKey() + "']"));
    }

    protected PageElement userTemplate(long templateId) {
        return finder.find(By.cssSelector("#user-templates-list li[data-template-id='" + templateId + "']"));
    }

    protected static boolean hasClass(PageElement element, String className) {
        return element.timed().hasClass(className).now();
    }

    /** Clicks the element and waits until the browser has loaded this page anew. */
    protected void clickAndReload(PageElement element) {
        product.clickAndLeavePage(element);
        waitForPage();
    }

    /** Clicks the element and binds the page shown next. */
    protected <P> P clickAndBind(PageElement element, Class<P> next, Object... args) {
        product.clickAndLeavePage(element);
        return product.bind(next, args);
    }

    /** The titles of the user templates listed. */
    public List<Object> getTemplates() {
        return product.getDriver().findElements(By.cssSelector("#user-templates-list .template-name")).stream()
                .map(WebElement::getText).collect(Collectors.toList());
    }

    public TemplatesPageAddOnPanel getAddOnTemplatesPanel() {
        return product.bind(TemplatesPageAddOnPanel.class);
    }
}
