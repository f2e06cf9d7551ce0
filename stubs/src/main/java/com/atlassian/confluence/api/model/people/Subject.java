/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.people;

/**
 * Someone permissions are granted to: a user, or anonymous users.
 */
public interface Subject {
}
