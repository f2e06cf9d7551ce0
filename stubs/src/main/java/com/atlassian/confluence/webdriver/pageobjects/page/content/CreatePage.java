package com.atlassian.confluence.webdriver.pageobjects.page.content;

import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;

/**
 * Replacement of the outside browser framework's editor of a new page.
 */
public class CreatePage extends AbstractEditorPage<CreatePage, ViewPage> implements EditorPage {
    public CreatePage() {
        super(ViewPage.class);
    }

    /** Saves a page that the host refuses: the editor shows again, with its errors. */
    public EditorPage saveAndExpectToFail() {
        return product.bindAfter(finder.find(By.id("rte-button-publish"))::click, CreatePage.class);
    }

    public List<String> getErrorFlagMessages() {
        return texts(".aui-flag.error");
    }

    public List<String> getErrorMessages() {
        return texts("#editpageform .aui-message.error");
    }

    private List<String> texts(String selector) {
        return product.getDriver().findElements(By.cssSelector(selector)).stream().map(WebElement::getText).toList();
    }
}
