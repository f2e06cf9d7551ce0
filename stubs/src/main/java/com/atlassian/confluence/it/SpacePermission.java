package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's space permissions, by the host's permission names.
 */
public enum SpacePermission {
    VIEW("VIEWSPACE"),
    PAGE_EDIT("EDITSPACE"),
    ADMINISTER("SETSPACEPERMISSIONS");

    private final String value;

    SpacePermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
