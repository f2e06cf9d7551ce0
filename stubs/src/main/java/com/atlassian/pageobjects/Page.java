package com.atlassian.pageobjects;

/**
 * Replacement of the outside page-object framework's page: a page object that can be visited.
 */
public interface Page {
    /** The page's path under the base URL. */
    String getUrl();
}
