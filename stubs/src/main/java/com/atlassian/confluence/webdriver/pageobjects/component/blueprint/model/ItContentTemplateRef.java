package com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model;

import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint.HELLO_BLUEPRINT;
import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint.HOWDY_BLUEPRINT;

/**
 * Replacement of the outside browser framework's test model of a content template as one
 * blueprint refers to it: the template's module complete key and the blueprint.
 */
public class ItContentTemplateRef {
    private static final String HELLO_PLUGIN = "com.atlassian.confluence.plugins.hello-blueprint:";
    public static final ItContentTemplateRef HELLO_BLUEPRINT_TEMPLATE_A =
            new ItContentTemplateRef(HELLO_PLUGIN + "hello-blueprint-content-template", HELLO_BLUEPRINT);
    public static final ItContentTemplateRef HELLO_BLUEPRINT_TEMPLATE_B =
            new ItContentTemplateRef(HELLO_PLUGIN + "hello-blueprint-content-template-b", HELLO_BLUEPRINT);
    public static final ItContentTemplateRef HOWDY_TEMPLATE =
            new ItContentTemplateRef(HELLO_PLUGIN + "view-result-content-template", HOWDY_BLUEPRINT);
    public static final ItContentTemplateRef HOWDY_INDEX_TEMPLATE =
            new ItContentTemplateRef(HELLO_PLUGIN + "view-result-index-template", HOWDY_BLUEPRINT);

    private final String moduleCompleteKey;
    private final ItContentBlueprint blueprint;

    public ItContentTemplateRef(String moduleCompleteKey, ItContentBlueprint blueprint) {
        this.moduleCompleteKey = moduleCompleteKey;
        this.blueprint = blueprint;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }

    public ItContentBlueprint getBlueprint() {
        return blueprint;
    }
}
