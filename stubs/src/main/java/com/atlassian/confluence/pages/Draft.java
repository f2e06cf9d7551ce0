/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.pages;

/**
 * Draft constants.
 */
public class Draft {

    /**
     * Draft id used for a draft of content that does not exist yet.
     */
    public static final String NEW = "NEW";
}
