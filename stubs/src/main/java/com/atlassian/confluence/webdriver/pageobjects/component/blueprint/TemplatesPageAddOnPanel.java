package com.atlassian.confluence.webdriver.pageobjects.component.blueprint;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;

/**
 * Replacement of the outside browser framework's blueprints panel of a templates page.
 */
public class TemplatesPageAddOnPanel {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    private static String blueprint(ItContentBlueprint blueprint) {
        return "#blueprints-panel div.blueprint[data-blueprint-key='" + blueprint.getModuleCompleteKey() + "']";
    }

    public int getNumberOfTemplatesForBlueprint(ItContentBlueprint blueprint) {
        return product.getDriver().findElements(By.cssSelector(blueprint(blueprint) + " li.blueprint-template")).size();
    }

    public boolean hasTemplate(ItContentTemplateRef ref) {
        return finder.find(By.cssSelector(blueprint(ref.getBlueprint()) + " li.blueprint-template[data-template-key='"
                + ref.getModuleCompleteKey() + "']")).isPresent();
    }

    public boolean isDisabled(ItContentBlueprint blueprint) {
        PageElement element = finder.find(By.cssSelector(blueprint(blueprint)));
        return element.timed().hasClass("disabled").now();
    }

    public boolean hasPromoteOrDemoteLink(ItContentBlueprint blueprint) {
        return !product.getDriver().findElements(By.cssSelector(blueprint(blueprint) + " .promote-link, "
                + blueprint(blueprint) + " .demote-link")).isEmpty();
    }
}
