package com.atlassian.pageobjects.elements.timeout;

/**
 * Replacement of the outside page-object framework's timeouts: milliseconds for each kind.
 */
@FunctionalInterface
public interface Timeouts {
    /** The default: ten seconds for every kind. */
    Timeouts DEFAULT = type -> 10000L;

    long timeoutFor(TimeoutType type);
}
