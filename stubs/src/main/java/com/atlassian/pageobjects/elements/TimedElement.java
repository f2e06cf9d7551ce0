package com.atlassian.pageobjects.elements;

import com.atlassian.pageobjects.elements.query.TimedCondition;
import com.atlassian.pageobjects.elements.query.TimedQuery;

/**
 * Replacement of the outside page-object framework's timed view of an element: each query reads
 * the element anew when polled.
 */
public interface TimedElement {
    TimedQuery<String> getText();

    TimedCondition hasClass(String className);

    TimedCondition hasText(String text);

    TimedCondition isEnabled();

    TimedCondition isVisible();

    TimedCondition isPresent();
}
