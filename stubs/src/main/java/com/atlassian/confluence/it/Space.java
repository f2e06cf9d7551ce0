package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's space: a key, a name and the home page.
 */
public class Space {
    public static final Space TEST = new Space("TST", "Test Space");

    private final String key;
    private final String name;
    private Page homePage;

    public Space(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Page getHomePage() {
        return homePage;
    }

    public void setHomePage(Page homePage) {
        this.homePage = homePage;
    }
}
