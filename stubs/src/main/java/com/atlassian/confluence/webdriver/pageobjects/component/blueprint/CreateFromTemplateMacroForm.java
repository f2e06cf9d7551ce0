package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

/**
 * Replacement of the outside browser framework's form of the create-from-template macro: its
 * space, its template list and its title.
 */
public class CreateFromTemplateMacroForm {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private PageElement templates() {
        return finder.find(By.id("macro-param-template"));
    }

    private List<WebElement> options() {
        return templates().asWebElement().findElements(By.tagName("option"));
    }

    @WaitUntil
    public void waitForForm() {
        Poller.waitUntilTrue(templates().timed().isVisible());
        Poller.waitUntil(() -> options().size(), Matchers.greaterThan(0));
    }

    public void templateNamePresent(String name) {
        Poller.waitUntilTrue("No template " + name, () -> options().stream().anyMatch(o -> o.getText().equals(name)));
    }

    public void templateNameNotPresent(String name) {
        Poller.waitUntilFalse("Template " + name + " offered", () -> options().stream().anyMatch(o -> o.getText().equals(name)));
    }

    public boolean hasTemplateUuid(UUID uuid) {
        return options().stream().anyMatch(o -> uuid.toString().equals(o.getAttribute("data-template-uuid")));
    }

    public void selectTemplate(String name) {
        new Select(templates().asWebElement()).selectByVisibleText(name);
    }

    public String getSelectedTemplateName() {
        return new Select(templates().asWebElement()).getFirstSelectedOption().getText();
    }

    /** Types the space key; the template list then follows that space. */
    public void inputSpaceKey(String spaceKey) {
        finder.find(By.id("macro-param-spaceKey")).clear().type(spaceKey);
        Poller.waitUntilFalse(templates().timed().hasClass("loading"));
    }

    public void inputSpaceWithAutocomplete(String spaceName) {
        finder.find(By.id("macro-param-spaceKey")).clear().type(spaceName);
        finder.find(By.cssSelector("#macro-space-suggestions li")).click();
        Poller.waitUntilFalse(templates().timed().hasClass("loading"));
    }
}
