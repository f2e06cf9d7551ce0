package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import java.util.List;

import javax.inject.Inject;

import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.binder.WaitUntil;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.query.Poller;

import org.hamcrest.Matchers;
import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * The wizard of the hello-blueprint test plugin in the create dialog: its How-to-Use pages, then
 * the form with the page title, a name and the template.
 */
public class HelloBlueprintWizard {
    @Inject
    private ConfluenceTestedProduct product;

    @Inject
    private GlobalElementFinder finder;

    /** The wizard page shown now, or null. */
    private WebElement currentPage() {
        // Several wizard pages sit in the DOM and only the displayed one counts. findElements
        // gives an empty list, not an exception, when none exist.
        List<WebElement> pages = product.getDriver().findElements(By.cssSelector("#create-dialog-wizard .wizard-page"));
        // The first displayed page wins; null when none is shown.
        return pages.stream().filter(WebElement::isDisplayed).findFirst().orElse(null);
    }

    @WaitUntil
    public void waitForWizard() {
        // Polls until some wizard page is displayed.
        Poller.waitUntilTrue(() -> currentPage() != null);
    }

    public boolean isOnHowToUsePage() {
        // Needs a page to be shown: with none, currentPage() is null and this throws.
        return currentPage().getAttribute("class").contains("how-to-use");
    }

    public String getHowToUsePageBlueprintKey() {
        return currentPage().findElement(By.className("how-to-use-blueprint-key")).getText();
    }

    /** Ticks the box that skips the How-to-Use pages from the next time on. */
    public HelloBlueprintWizard skipHowToUse() {
        finder.find(By.id("how-to-use-skip")).click();
        return this;
    }

    public String getSubmitButtonText() {
        return finder.find(By.id("create-dialog-submit")).getText();
    }

    /** Moves one page on. */
    public HelloBlueprintWizard next() {
        // The page id is read before the click so that the wait below can tell the new page from
        // the old.
        String page = currentPage().getAttribute("data-page-id");
        finder.find(By.id("create-dialog-submit")).click();
        // Waits until the shown page's id differs from the one read before the click.
        Poller.waitUntil(() -> currentPage().getAttribute("data-page-id"), Matchers.not(page));
        return this;
    }

    /** Moves past the How-to-Use pages, if shown, to the form. */
    public HelloBlueprintWizard clickThroughToTitleForm() {
        // Loops because there may be several How-to-Use pages. With none, it goes straight to the
        // form.
        while (isOnHowToUsePage()) {
            next();
        }
        Poller.waitUntilTrue(finder.find(By.id("wizard-title")).timed().isVisible());
        return this;
    }

    public HelloBlueprintWizard setTitle(String title) {
        // Cleared first so that the title replaces any default value instead of adding to it.
        finder.find(By.id("wizard-title")).clear().type(title);
        return this;
    }

    public String getTitle() {
        return finder.find(By.id("wizard-title")).getValue();
    }

    public HelloBlueprintWizard setName(String name) {
        finder.find(By.id("wizard-name")).clear().type(name);
        return this;
    }

    /** Chooses the content template by its name. */
    public HelloBlueprintWizard setTemplate(String templateName) {
        // Matches the option's visible text exactly; Select throws NoSuchElementException when
        // none matches.
        new Select(finder.find(By.id("wizard-template")).asWebElement()).selectByVisibleText(templateName);
        return this;
    }

    /** Submits the form; the browser opens the editor of the new page. */
    public CreatePage submitAndExpectEditor() {
        // Binds the dialog again to use its submit, with the editor page as the page expected
        // next.
        return product.getPageBinder().bind(BlueprintDialog.class).submit(CreatePage.class);
    }

    /** Goes through the wizard with the title and the defaults, and saves the editor. */
    public ViewPage fillDefaultsAndSave(String title) {
        // Order: past How-to-Use, set the title, submit, then save in the editor.
        return clickThroughToTitleForm().setTitle(title).submitAndExpectEditor().save();
    }

    /** Leaves the wizard for the create dialog's items. */
    public BlueprintDialog back() {
        finder.find(By.id("create-dialog-back")).click();
        return product.getPageBinder().bind(BlueprintDialog.class);
    }

    public BlueprintDialog backFromTitleForm() {
        // The title form uses the same back button as the other wizard pages.
        return back();
    }
}
