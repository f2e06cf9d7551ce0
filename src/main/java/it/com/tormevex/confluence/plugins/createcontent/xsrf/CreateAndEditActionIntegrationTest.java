/*
 * Checks that XSRF protection is required on the create-content actions, with one JUnit test per
 * action and HTTP method. Each test appends an action file name to the shared URL prefix. It
 * passes the resulting path, with the injected REST client, to the XsrfTestHelper check for that
 * method. createpage.action is checked under both GET and POST, and every other action under one
 * method only.
 */
package it.com.tormevex.confluence.plugins.createcontent.xsrf;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rest.xsrf.XsrfTestHelper;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessRestTestRunner;

import javax.inject.Inject;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * This class tests that XSRF protection is in place for CreateAndEditAction actions that mutate state
 */
@RunWith(ConfluenceStatelessRestTestRunner.class)
public class CreateAndEditActionIntegrationTest {
    /**
     * The prefix ends with a slash, so action names are appended without one:
     * "/plugins/createcontent/" + "docreatepage.action" gives
     * "/plugins/createcontent/docreatepage.action".
     */
    private static final String URL_PATH = "/plugins/createcontent/";

    @Inject
    private ConfluenceRestClient restClient;

    @Test
    public void doCreatePagePostRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForPostRequest(restClient, URL_PATH + "docreatepage.action");
    }

    @Test
    public void createViewPostRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForPostRequest(restClient, URL_PATH + "create-view.action");
    }

    @Test
    public void createPageGetRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForGetRequest(restClient, URL_PATH + "createpage.action");
    }

    @Test
    public void createPagePostRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForPostRequest(restClient, URL_PATH + "createpage.action");
    }

    @Test
    public void draftCreatePageGetRequestShouldRequireXsrfProtection() {
        XsrfTestHelper.validateXsrfProtectionIsRequiredForGetRequest(restClient, URL_PATH + "draft-createpage.action");
    }
}
