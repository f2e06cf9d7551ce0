package com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model;

/**
 * Replacement of the outside browser framework's test model of a content blueprint, known by its
 * module complete key.
 */
public class ItContentBlueprint {
    private static final String HELLO_PLUGIN = "com.atlassian.confluence.plugins.hello-blueprint:";
    public static final ItContentBlueprint HELLO_BLUEPRINT = new ItContentBlueprint(HELLO_PLUGIN + "hello-blueprint");
    public static final ItContentBlueprint HOWDY_BLUEPRINT = new ItContentBlueprint(HELLO_PLUGIN + "view-result-blueprint");

    private final String moduleCompleteKey;

    public ItContentBlueprint(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }
}
