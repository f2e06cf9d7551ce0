/*
 * A page object for the global templates admin page. Each action finds a link, either by id or
 * inside the row of a template or blueprint, then clicks it and either reloads the page or binds
 * the page that follows. Content blueprints and space blueprints are both looked up by module
 * complete key and share the same enable and disable link classes. Edits go through the global
 * template editor and then bind this page again.
 */
package it.com.tormevex.confluence.plugins.createcontent.pageobjects;

import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateGlobalPageTemplate;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditGlobalTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItSpaceBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.GlobalTemplatesPage;
import com.atlassian.pageobjects.elements.PageElement;

import org.openqa.selenium.By;

/**
 * The global templates page with the page-creation plugin's parts: the blueprints, their templates
 * and their global edits, and the space blueprints.
 */
public class BlueprintGlobalTemplatesPage extends GlobalTemplatesPage {
    public CreateGlobalPageTemplate createGlobalTemplate() {
        return clickAndBind(finder.find(By.id("create-template-link")), CreateGlobalPageTemplate.class);
    }

    public EditGlobalTemplatePage editTemplate(ItContentTemplateRef ref) {
        return clickAndBind(template(ref).find(By.className("edit-template-link")), EditGlobalTemplatePage.class);
    }

    /** Replaces the template's content with a global edit; answers the templates page shown after the save. */
    public GlobalTemplatesPage editAndSaveTemplateContent(ItContentTemplateRef ref, String content) {
        // Opens the template's editor by its edit link, so the template's row must be on the page.
        EditGlobalTemplatePage editor = editTemplate(ref);
        editor.getEditor().getContent().setContent(content);
        editor.save();
        // Binds the blueprint subclass even though the declared type is GlobalTemplatesPage, so
        // callers can cast the result to reach the blueprint methods.
        return product.getPageBinder().bind(BlueprintGlobalTemplatesPage.class);
    }

    public boolean isBlueprintTemplateEdited(ItContentTemplateRef ref) {
        // A template counts as edited when its element carries the edited class.
        return hasClass(template(ref), "edited");
    }

    public PageElement getRevertTemplateLink(ItContentTemplateRef ref) {
        return template(ref).find(By.className("revert-template-link"));
    }

    public BlueprintGlobalTemplatesPage revertTemplate(ItContentTemplateRef ref) {
        return clickAndBind(getRevertTemplateLink(ref), BlueprintGlobalTemplatesPage.class);
    }

    public boolean hasAddOnTemplate(ItContentTemplateRef ref) {
        return getAddOnTemplatesPanel().hasTemplate(ref);
    }

    public boolean isEnabled(ItContentBlueprint blueprint) {
        // Simply the negation of isDisabled.
        return !isDisabled(blueprint);
    }

    public boolean isDisabled(ItContentBlueprint blueprint) {
        return getAddOnTemplatesPanel().isDisabled(blueprint);
    }

    public void enable(ItContentBlueprint blueprint) {
        // Both enable and disable go through toggle, which differs only in the link class clicked:
        // blueprint-enable or blueprint-disable.
        toggle(blueprint.getModuleCompleteKey(), "blueprint-enable");
    }

    public void disable(ItContentBlueprint blueprint) {
        toggle(blueprint.getModuleCompleteKey(), "blueprint-disable");
    }

    public boolean hasPromoteOrDemoteLink(ItContentBlueprint blueprint) {
        return getAddOnTemplatesPanel().hasPromoteOrDemoteLink(blueprint);
    }

    public boolean hasPromoteOrDemoteLink(long templateId) {
        // The selector matches either link class, so the result is true whether the user template
        // is promoted or not.
        return userTemplate(templateId).find(By.cssSelector(".promote-link, .demote-link")).isPresent();
    }

    public boolean hasSpaceBlueprint(ItSpaceBlueprint blueprint) {
        // Present means a row for the space blueprint's module complete key was found.
        return blueprint(blueprint.getModuleCompleteKey()).isPresent();
    }

    public void enableSpaceBlueprint(ItSpaceBlueprint blueprint) {
        // Same link classes and row lookup as the content blueprint toggles.
        toggle(blueprint.getModuleCompleteKey(), "blueprint-enable");
    }

    public void disableSpaceBlueprint(ItSpaceBlueprint blueprint) {
        toggle(blueprint.getModuleCompleteKey(), "blueprint-disable");
    }

    public void enableAllSpaceBlueprints() {
        // Clicks the single page-level link for all space blueprints, not a link in each row.
        clickAndReload(finder.find(By.id("space-blueprints-enable-all")));
    }

    public void disableAllSpaceBlueprints() {
        clickAndReload(finder.find(By.id("space-blueprints-disable-all")));
    }

    /**
     * Finds the link by class inside the blueprint's row, found by module complete key, then
     * clicks it and reloads the page.
     */
    private void toggle(String moduleCompleteKey, String link) {
        clickAndReload(blueprint(moduleCompleteKey).find(By.className(link)));
    }
}
