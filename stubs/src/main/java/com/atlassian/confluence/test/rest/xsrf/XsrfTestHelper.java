package com.atlassian.confluence.test.rest.xsrf;

import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.sun.jersey.api.client.ClientResponse;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

/**
 * Replacement of the outside test framework's XSRF checks: logs the admin user in through the
 * login form, sends a request in that session without a security token and asserts that the
 * host's XSRF check refuses it.
 */
public final class XsrfTestHelper {
    static final String XSRF_REFUSAL = "XSRF check failed";

    private XsrfTestHelper() {
    }

    public static void validateXsrfProtectionIsRequiredForPostRequest(ConfluenceRestClient client, String contextRelativePath) {
        assertRefused(client.getAdminSession().loggedInResource(contextRelativePath)
                .type("application/x-www-form-urlencoded").post(ClientResponse.class, ""));
    }

    public static void validateXsrfProtectionIsRequiredForGetRequest(ConfluenceRestClient client, String contextRelativePath) {
        assertRefused(client.getAdminSession().loggedInResource(contextRelativePath).get(ClientResponse.class));
    }

    private static void assertRefused(ClientResponse response) {
        assertThat("status", response.getStatus(), is(403));
        assertThat(response.getEntity(String.class), containsString(XSRF_REFUSAL));
    }
}
