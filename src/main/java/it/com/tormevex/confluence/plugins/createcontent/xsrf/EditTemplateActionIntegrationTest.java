/*
 * Runs one JUnit test that passes the injected REST client and the do-edit-template.action path to
 * the helper's POST check for XSRF protection.
 */
package it.com.tormevex.confluence.plugins.createcontent.xsrf;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.xsrf.XsrfTestHelper;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessRestTestRunner;

import javax.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * This class tests that XSRF protection is in place for EditTemplateAction actions that mutate state
 */
@RunWith(ConfluenceStatelessRestTestRunner.class)
public class EditTemplateActionIntegrationTest {
    /**
     * The prefix ends with a slash, so appending "do-edit-template.action" gives
     * "/plugins/createcontent/do-edit-template.action".
     */
    private static final String URL_PATH = "/plugins/createcontent/";

    @Inject
    private ConfluenceRestClient restClient;

    /**
     * Only POST is checked for this action, and no GET check is made for it.
     */
    @Test
    public void doEditTempaltePostRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForPostRequest(restClient, URL_PATH + "do-edit-template.action");
    }
}
