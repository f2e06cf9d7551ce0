/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.people;

/**
 * A user as a permission subject.
 */
public class User implements Subject {
}
