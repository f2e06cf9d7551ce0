package com.atlassian.confluence.webdriver.pageobjects.component.header;

import javax.inject.Inject;

import org.openqa.selenium.By;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;

/**
 * Replacement of the outside browser framework's breadcrumbs: the items of #breadcrumbs, the
 * space first.
 */
public class Breadcrumbs {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    public int getBreadcrumbCount() {
        return product.getDriver().findElements(By.cssSelector("#breadcrumbs > li")).size();
    }

    private PageElement item(int index) {
        return finder.find(By.cssSelector("#breadcrumbs > li:nth-child(" + (index + 1) + ")"));
    }

    public PageElement getLinkBreadcrumb(int index) {
        return item(index).find(By.tagName("a"));
    }

    public String getTextBreadcrumb(int index) {
        return item(index).getText();
    }

    public String getLastTextBreadcrumb() {
        return getTextBreadcrumb(getBreadcrumbCount() - 1);
    }
}
