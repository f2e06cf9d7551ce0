package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's label of a content.
 */
public class Label {
    private final String name;

    public Label(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
