/*
 * Integration test checking that creating a page from a blueprint notifies a space watcher by
 * mail. Fixtures provide an admin, a regular user and a space both can use. The class setup
 * installs the hello plugin and starts a mail facade, which teardown stops, so the test can read
 * captured mail. The test registers the admin's watch on the space through RPC and has the user
 * create a page from the view-result blueprint. It then flushes the mail queue, waits for a
 * message and checks that the subject names the space and the created page.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.mail.MailFacade;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;

import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThat;

/**
 * Tests that users only receive notifications for the actual Pages they create and not the Index Page
 */
@RunWith(ConfluenceStatelessTestRunner.class)
public class NotificationsTest extends AbstractCreateContentTest
{
    /**
     * Holds global admin rights and space admin permissions; this is the watcher who should
     * receive the notification, not the page creator.
     */
    @Fixture
    private static UserFixture admin = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CONFLUENCE_ADMIN)
            .build();

    @Fixture
    private static UserFixture user = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    /**
     * Shared by setup, teardown and the test; it is null until initialise runs.
     */
    private static MailFacade mailFacade;
    
    @BeforeClass
    public static void initialise() throws Exception
    {
        installHelloPlugin();
        // The facade must be started before any test waits for mail; the stop in teardown pairs
        // with this start.
        mailFacade = new MailFacade(rpcClient, restClient);
        mailFacade.start();
    }
    
    @AfterClass
    public static void teardown()
    {
        mailFacade.stop();
    }

    @Test
    public void pageCreateNotificationNotSentForIndexPage() throws Exception
    {
        // Set up the admin's watch on the space through RPC to avoid having to log in as the admin
        rpcClient.getAdminSession().getFunctestComponent().setWatchSpace(admin.get(), space.get(), null, true);
        // Use loginAndChooseBlueprint() so that we aren't trying to save the Index page to get the notification
        loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class,
                "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        // Flush queued mail before waiting, so the notification for the page just created is sent
        // rather than left in the queue.
        mailFacade.flushMailQueue();
        MimeMessage message = mailFacade.waitForMessage();
        // The expected subject is the space name, then " > ", then the start of the howdy page's
        // title; containsString accepts whatever follows that prefix.
        String howdySubject = space.get().getName() + " > Saying howdy from this moment in time:";
        assertThat("Should have received a notification for the Howdy page create",
                message.getSubject(), containsString(howdySubject));
    }
}
