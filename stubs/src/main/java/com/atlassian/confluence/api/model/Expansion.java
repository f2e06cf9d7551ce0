/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model;

/**
 * A property to expand in a REST response, with the expansions of its own properties. The
 * expansion "body.storage" is the property "body" with the sub-expansion "storage".
 */
public final class Expansion {

    private final String propertyName;
    private final Expansion[] subExpansions;

    public Expansion(String propertyName, Expansion... subExpansions) {
        if (propertyName == null || propertyName.isEmpty()) {
            throw new IllegalArgumentException("An expansion needs a property name");
        }
        this.propertyName = propertyName;
        this.subExpansions = subExpansions == null ? new Expansion[0] : subExpansions.clone();
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * A copy of the sub-expansions; empty when there are none.
     */
    public Expansion[] getSubExpansions() {
        return subExpansions.clone();
    }
}
