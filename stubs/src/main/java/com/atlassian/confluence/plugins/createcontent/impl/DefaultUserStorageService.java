/* Small replacement of an outside library class, for this test module. */
package com.atlassian.confluence.plugins.createcontent.impl;

/**
 * The page-creation plugin's store of what each user did in the create dialog; its class name is
 * the context of that store.
 */
public class DefaultUserStorageService {
}
