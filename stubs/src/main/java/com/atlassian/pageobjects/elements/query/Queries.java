package com.atlassian.pageobjects.elements.query;

import java.util.function.Supplier;

import com.atlassian.pageobjects.elements.timeout.TimeoutType;
import com.atlassian.pageobjects.elements.timeout.Timeouts;

/**
 * Replacement of the outside page-object framework's factory of timed queries.
 */
public final class Queries {
    private Queries() {
    }

    /** A query that reads the supplier, polled for the default timeout of the given timeouts. */
    public static <T> TimedQuery<T> forSupplier(Timeouts timeouts, Supplier<T> supplier) {
        return new TimedQuery<T>() {
            @Override
            public T now() {
                return supplier.get();
            }

            @Override
            public long timeout() {
                return timeouts.timeoutFor(TimeoutType.DEFAULT);
            }
        };
    }
}
