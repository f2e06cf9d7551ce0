package com.atlassian.pageobjects;

/**
 * Replacement of the outside page-object framework's product instance: where the product runs.
 */
public interface ProductInstance {
    /** The base URL, without a trailing slash. */
    String getBaseUrl();
}
