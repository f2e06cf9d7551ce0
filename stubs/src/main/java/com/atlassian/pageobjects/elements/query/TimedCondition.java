package com.atlassian.pageobjects.elements.query;

/**
 * Replacement of the outside page-object framework's pollable condition.
 */
public interface TimedCondition extends TimedQuery<Boolean> {
}
