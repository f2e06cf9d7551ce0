package com.atlassian.confluence.test.rpc.api.permissions;

/**
 * Replacement of the outside test framework's global permissions, by the host's permission names.
 */
public enum GlobalPermission {
    CAN_USE("USECONFLUENCE"),
    CREATE_SPACE("CREATESPACE"),
    PERSONAL_SPACE("PERSONALSPACE"),
    CONFLUENCE_ADMIN("ADMINISTRATECONFLUENCE"),
    SYSTEM_ADMIN("SYSTEMADMINISTRATOR");

    private final String value;

    GlobalPermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
