package it.com.tormevex.confluence.plugins.createcontent;

import com.atlassian.confluence.it.AcceptanceTestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

/**
 * Base class of the REST acceptance tests: before each test the host's standard data is laid
 * down again and {@link #rpc} is logged in as admin.
 */
public abstract class AbstractRestTest {
    /**
     * JUnit sets the running test's name here before setUp runs, so setUp can hand it to the
     * helper.
     */
    @Rule
    public TestName testName = new TestName();

    protected AcceptanceTestHelper testHelper;
    protected ConfluenceRpc rpc;
    /** Base URL of the host, without a trailing slash. */
    protected String baseUrl;

    @Before
    public void setUp() throws Exception {
        testHelper = AcceptanceTestHelper.make();
        testHelper.setUp(getClass(), testName);
        rpc = testHelper.getRpc();
        baseUrl = rpc.getBaseUrl();
        // Logs in only after the data is laid down, so every test starts as admin.
        rpc.logIn(User.ADMIN);
    }
}
