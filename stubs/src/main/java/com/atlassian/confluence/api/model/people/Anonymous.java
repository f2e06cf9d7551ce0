/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.people;

/**
 * The users who are not logged in, as a subject of permissions.
 */
public final class Anonymous implements Subject {

    /**
     * The profile picture and display name are not kept: every anonymous user is the same subject.
     */
    public Anonymous(Object profilePicture, String displayName) {
    }
}
