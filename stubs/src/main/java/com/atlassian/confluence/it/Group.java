package com.atlassian.confluence.it;

/**
 * Replacement of the outside test framework's user group. Members of either group are licensed
 * users of the host.
 */
public class Group {
    public static final Group CONF_USERS = new Group("confluence-users");
    public static final Group USERS = new Group("users");

    private final String name;

    public Group(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
