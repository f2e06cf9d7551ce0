/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.api.model.permissions;

/**
 * An operation on content that a permission allows. The host's name of it is its lower-case
 * constant name, e.g. "read".
 */
public enum OperationKey {
    READ
}
