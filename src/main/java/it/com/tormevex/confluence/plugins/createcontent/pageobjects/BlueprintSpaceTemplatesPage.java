/*
 * A page object for one space's Templates page. It is built for a given space, and the edit flow
 * binds a new page object for that same space after saving. Enabling, disabling and promoting
 * blueprints click a link inside the blueprint's row, found by module complete key. User templates
 * are found by id, and whether one is promoted is read from which link it shows.
 */
package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditSpaceTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.SpaceTemplatesPage;
import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The space tools Templates page of a space with the page-creation plugin's parts: the blueprints,
 * enabled or disabled and promoted or not in the space, and the space's template edits.
 */
public class BlueprintSpaceTemplatesPage extends SpaceTemplatesPage {
    /**
     * The space is passed on to the parent page object and reused by editAndSaveTemplateContent.
     */
    public BlueprintSpaceTemplatesPage(Space space) {
        super(space);
    }

    /** Replaces the template's content with an edit for this space; answers the page shown after the save. */
    public SpaceTemplatesPage editAndSaveTemplateContent(ItContentTemplateRef ref, String content) {
        EditSpaceTemplatePage editor = editTemplate(ref);
        editor.getEditor().getContent().setContent(content);
        editor.save();
        // Passes the space again so the new page object is for the same space as this one.
        return product.getPageBinder().bind(BlueprintSpaceTemplatesPage.class, space);
    }

    @Override
    public BlueprintSpaceTemplatesPage revertTemplate(ItContentTemplateRef ref) {
        // Narrows the return type so callers can chain blueprint methods without casting.
        return (BlueprintSpaceTemplatesPage) super.revertTemplate(ref);
    }

    public PageElement getRevertTemplateLink(ItContentTemplateRef ref) {
        return template(ref).find(By.className("revert-template-link"));
    }

    public boolean isEnabled(ItContentBlueprint blueprint) {
        // Simply the negation of isDisabled.
        return !isDisabled(blueprint);
    }

    public boolean isDisabled(ItContentBlueprint blueprint) {
        return getAddOnTemplatesPanel().isDisabled(blueprint);
    }

    public void enable(ItContentBlueprint blueprint) {
        clickAndReload(blueprint(blueprint.getModuleCompleteKey()).find(By.className("blueprint-enable")));
    }

    public void disable(ItContentBlueprint blueprint) {
        clickAndReload(blueprint(blueprint.getModuleCompleteKey()).find(By.className("blueprint-disable")));
    }

    public void enableAllBlueprints() {
        // Clicks the single page-level link for all blueprints, not a link in each row.
        clickAndReload(finder.find(By.id("blueprints-enable-all")));
    }

    public void disableAllBlueprints() {
        clickAndReload(finder.find(By.id("blueprints-disable-all")));
    }

    public void promote(ItContentBlueprint blueprint) {
        clickAndReload(blueprint(blueprint.getModuleCompleteKey()).find(By.className("promote-link")));
    }

    public boolean isPromoted(long templateId) {
        // A promoted user template offers a demote link, so the presence of that link is the test
        // for being promoted.
        return userTemplate(templateId).find(By.className("demote-link")).isPresent();
    }

    public void promoteUserTemplate(long templateId) {
        // promote and demote use the same row lookup and differ only in the link class clicked.
        clickAndReload(userTemplate(templateId).find(By.className("promote-link")));
    }

    public void demoteUserTemplate(long templateId) {
        clickAndReload(userTemplate(templateId).find(By.className("demote-link")));
    }

    public boolean isSpaceBlueprintsSectionPresent() {
        // Only checks that the section is present on the page, not its contents.
        return finder.find(By.id("space-blueprints-section")).isPresent();
    }
}
