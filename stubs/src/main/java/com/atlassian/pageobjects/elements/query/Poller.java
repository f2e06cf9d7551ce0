package com.atlassian.pageobjects.elements.query;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.StringDescription;
import org.openqa.selenium.WebDriverException;

/**
 * Replacement of the outside page-object framework's polling assertions: a query is read every
 * 100 ms until it matches, and the assertion fails with the last value seen once its timeout ends.
 * A read that fails in the browser (an element not there yet) counts as a null value.
 */
public final class Poller {
    private Poller() {
    }

    public static <T> void waitUntil(TimedQuery<T> query, Matcher<? super T> matcher) {
        waitUntil(null, query, matcher);
    }

    public static <T> void waitUntilEquals(T expected, TimedQuery<T> query) {
        waitUntil(query, Matchers.equalTo(expected));
    }

    public static void waitUntilTrue(TimedQuery<Boolean> condition) {
        waitUntil(null, condition, Matchers.is(true));
    }

    public static void waitUntilTrue(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(true));
    }

    public static void waitUntilFalse(TimedQuery<Boolean> condition) {
        waitUntil(null, condition, Matchers.is(false));
    }

    public static void waitUntilFalse(String message, TimedQuery<Boolean> condition) {
        waitUntil(message, condition, Matchers.is(false));
    }

    private static <T> void waitUntil(String message, TimedQuery<T> query, Matcher<? super T> matcher) {
        long end = System.currentTimeMillis() + query.timeout();
        while (true) {
            T value;
            try {
                value = query.now();
            } catch (WebDriverException e) {
                value = null;
            }
            if (matcher.matches(value)) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError((message == null ? "" : message + ": ") + "expected "
                        + StringDescription.toString(matcher) + " within " + query.timeout() + " ms, but was " + value);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while polling", e);
            }
        }
    }
}
