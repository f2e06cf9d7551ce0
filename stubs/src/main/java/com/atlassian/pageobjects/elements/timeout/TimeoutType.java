package com.atlassian.pageobjects.elements.timeout;

/**
 * Replacement of the outside page-object framework's kinds of timeout.
 */
public enum TimeoutType {
    /**
     * Only DEFAULT here; the framework's enum has further kinds.
     */
    DEFAULT
}
