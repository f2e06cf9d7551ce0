package com.atlassian.pageobjects;

/**
 * Replacement of the outside page-object framework's binder: builds a page object from the
 * arguments given, fills its injected fields and waits, through its {@code @WaitUntil} methods,
 * until the browser shows it.
 */
public interface PageBinder {
    <P> P bind(Class<P> pageClass, Object... args);

    /** Opens the page's URL ({@link Page#getUrl()}) under the base URL, then binds it. */
    <P extends Page> P navigateToAndBind(Class<P> pageClass, Object... args);
}
