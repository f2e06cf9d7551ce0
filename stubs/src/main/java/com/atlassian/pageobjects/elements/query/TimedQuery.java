package com.atlassian.pageobjects.elements.query;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

/**
 * Replacement of the outside page-object framework's pollable value: {@link #now()} reads it once;
 * {@link Poller} reads it again until it matches or its timeout ends.
 */
public interface TimedQuery<T> {
    T now();

    /** Milliseconds that a poll of this query may take. */
    default long timeout() {
        return Timeouts.DEFAULT.timeoutFor(TimeoutType.DEFAULT);
    }
}
