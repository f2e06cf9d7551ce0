package com.atlassian.confluence.webdriver.pageobjects.page.admin.templates;

import org.openqa.selenium.By;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.EditSpaceTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;

/**
 * Replacement of the outside browser framework's space tools Templates page of a space: the
 * space's user templates and the blueprints with the space's template edits.
 */
public class SpaceTemplatesPage extends AbstractTemplatesPage {
    protected final Space space;

    public SpaceTemplatesPage(Space space) {
        this.space = space;
    }

    @Override
    public String getUrl() {
        return "/pages/templates2/listpagetemplates.action?key=" + space.getKey();
    }

    public EditSpaceTemplatePage editTemplate(ItContentTemplateRef ref) {
        return clickAndBind(template(ref).find(By.className("edit-template-link")), EditSpaceTemplatePage.class);
    }

    /** Whether the template is edited in this space. */
    public boolean hasEditedTemplate(ItContentTemplateRef ref) {
        return hasClass(template(ref), "edited");
    }

    /** Reverts the space's edit of the template; answers the page reloaded. */
    public SpaceTemplatesPage revertTemplate(ItContentTemplateRef ref) {
        return clickAndBind(template(ref).find(By.className("revert-template-link")), getClass(), space);
    }

    public boolean isPromoted(ItContentBlueprint blueprint) {
        return blueprint(blueprint.getModuleCompleteKey()).find(By.className("demote-link")).isPresent();
    }

    public void demote(ItContentBlueprint blueprint) {
        clickAndReload(blueprint(blueprint.getModuleCompleteKey()).find(By.className("demote-link")));
    }
}
