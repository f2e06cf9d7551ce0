package com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model;

/**
 * Replacement of the outside browser framework's test model of a space blueprint, known by its
 * module complete key.
 */
public class ItSpaceBlueprint {
    private final String moduleCompleteKey;

    public ItSpaceBlueprint(String moduleCompleteKey) {
        this.moduleCompleteKey = moduleCompleteKey;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }
}
