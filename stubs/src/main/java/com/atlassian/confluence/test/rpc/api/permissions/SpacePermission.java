package com.atlassian.confluence.test.rpc.api.permissions;

/**
 * Replacement of the outside test framework's space permissions, by the host's permission names,
 * with the usual sets of them.
 */
public enum SpacePermission {
    VIEW("VIEWSPACE"),
    PAGE_EDIT("EDITSPACE"),
    BLOG_EDIT("EDITBLOG"),
    COMMENT("COMMENT"),
    REMOVE_PAGE("REMOVEPAGE"),
    ADMINISTER("SETSPACEPERMISSIONS");

    public static final SpacePermission[] REGULAR_PERMISSIONS = {VIEW, PAGE_EDIT, BLOG_EDIT, COMMENT, REMOVE_PAGE};
    public static final SpacePermission[] ADMIN_PERMISSIONS = values();

    private final String value;

    SpacePermission(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
