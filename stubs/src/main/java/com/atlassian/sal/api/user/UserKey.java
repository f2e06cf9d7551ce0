package com.atlassian.sal.api.user;

/**
 * Replacement of the outside user key: the host's lasting id of a user, apart from the username.
 */
public final class UserKey {
    private final String value;

    /**
     * Null is taken here, unlike SAL's UserKey, which refuses it.
     */
    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && ((UserKey) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
