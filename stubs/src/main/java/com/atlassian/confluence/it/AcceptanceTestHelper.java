package com.atlassian.confluence.it;

import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.it.usermanagement.UserManagementHelper;

import org.junit.rules.TestName;

/**
 * Replacement of the outside test framework's per-test helper: before each test it lays the host's
 * standard data down again (users admin and test, space TST) and logs its RPC client in as admin.
 */
public class AcceptanceTestHelper {
    public static final Space TEST_SPACE = Space.TEST;
    /** The home page of {@link #TEST_SPACE}; its id is read from the host in {@link #setUp}. */
    public static final Page TEST_PAGE = new Page(TEST_SPACE, null, "");

    private ConfluenceRpc rpc;

    public static AcceptanceTestHelper make() {
        return new AcceptanceTestHelper();
    }

    public void setUp(Class<?> testClass, TestName testName) {
        rpc = ConfluenceRpc.newInstance(ConfluenceRpc.BASE_URL);
        rpc.logIn(User.ADMIN);
        rpc.call("reset");
        Page home = rpc.getExistingPage(rpc.getSpace(TEST_SPACE.getKey()).getHomePage().getId());
        TEST_PAGE.setId(home.getId());
        TEST_PAGE.setTitle(home.getTitle());
        TEST_SPACE.setHomePage(TEST_PAGE);
    }

    public ConfluenceRpc getRpc() {
        return rpc;
    }

    public UserManagementHelper getUserHelper() {
        return new UserManagementHelper(rpc);
    }
}
