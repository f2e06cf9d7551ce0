/*
 * WebDriver tests of the create dialog's discover-new banner and of the per-item new flags,
 * measured against the two items that the hello blueprint plugin adds. Before each test, local
 * storage is cleared and a baseline count is read from the banner for the plain user. Every
 * assertion is then phrased as that baseline plus 0, 1 or 2. Tests log in, open the dialog, and
 * read counts either once, through a regex on the banner link text, or repeatedly, through timed
 * queries that poll the dialog. Users, spaces and the plugin install are shared across the class,
 * and anonymous access is switched off after every test.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.people.Anonymous;
import com.atlassian.confluence.plugins.createcontent.impl.DefaultUserStorageService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.FlushIndexQueueRule;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.pageobjects.elements.query.Poller;
import com.atlassian.pageobjects.elements.query.Queries;
import com.atlassian.pageobjects.elements.query.TimedQuery;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessTestRunner.class)
public class DiscoverNewBlueprintsTest extends AbstractCreateContentTest {
    /**
     * The rule is also called directly from removeUser to flush the index queue after a user is
     * deleted.
     */
    @Rule
    public FlushIndexQueueRule flushIndexRule = new FlushIndexQueueRule();

    /**
     * Used with matches(), so the whole link text must be a count followed by "new item" or "new
     * items". For example, "7 new items" gives group 1 = "7", and "1 new item" gives "1", while
     * "Show all" does not match at all.
     */
    private static final Pattern NEW_ITEMS_REGEX = Pattern.compile("([0-9]+) new items?");

    /**
     * Item keys passed to hasNewFlag and loginAndChooseBlueprint; these two are the items the
     * baseline subtracts.
     */
    private static final String helloItemKey = "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item";
    private static final String viewItemKey = "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item";

    @Fixture
    private static UserFixture user = userFixture().build();

    /**
     * Granted in space like user, but used only by the test that deletes a user and checks its
     * discovery record.
     */
    @Fixture
    private static UserFixture userToRemove = userFixture().build();

    /**
     * Confluence admin, used to disable the hello blueprint in anotherSpace and to view both
     * spaces' dialogs.
     */
    @Fixture
    private static UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    @Fixture
    private static SpaceFixture space = spaceFixture()
            .permission(user, REGULAR_PERMISSIONS)
            .permission(userToRemove, REGULAR_PERMISSIONS)
            .permission(admin, ADMIN_PERMISSIONS)
            .build();

    /**
     * Only the admin is granted here, so disabling a blueprint in this space leaves the other
     * space unchanged for the comparison in the disabled-in-space test.
     */
    @Fixture
    private static SpaceFixture anotherSpace = spaceFixture()
            .permission(admin, ADMIN_PERMISSIONS)
            .build();

    /**
     * This is the new-item count without the two hello items. It is recomputed before every test,
     * and a test that marks items as seen or dismisses the banner makes the user (and the spaces
     * that grant to users) anew after it, so the next test finds both hello items new.
     */
    private int numNewBPsBaseline;

    @BeforeClass
    public static void initialise() {
        // Installed once per class, before any baseline is read, so both hello items exist in
        // every dialog the tests open.
        installHelloPlugin();
    }

    /**
     * Local storage is cleared before the baseline is read, so the count read next comes from a
     * browser with no stored dialog data.
     */
    @Before
    public void setUp() throws Exception {
        // Avoid cheater data in the Local Storage
        javascriptExecutor.executeScript("localStorage && localStorage.clear();");

        // First time the user sees the Create Dialog, we will record all the items as "new" ones.
        setNumNewBpsBaseline();
    }

    /**
     * Runs after every test, so the anonymous access enabled by the anonymous-user test does not
     * carry into later tests.
     */
    @After
    public void disableAnonymousAccess() {
        rpcClient.getAdminSession().getSystemComponent().disableAnonymousAccess();
    }

    /**
     * Logs in as user, waits for the banner and parses its count. For example, a link text of "9
     * new items" gives a baseline of 9 - 2 = 7. The non-negative check fails if the banner shows
     * fewer than two items. Logging out at the end leaves each test to log in for itself.
     */
    private void setNumNewBpsBaseline() {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());

        final Matcher matcher = NEW_ITEMS_REGEX.matcher(createDialog.getDiscoverNewBanner().getLinkText());
        assertTrue(matcher.matches());

        // The baseline leaves out the two items of the hello blueprint plugin.
        numNewBPsBaseline = Integer.parseInt(matcher.group(1)) - 2;
        assertTrue(numNewBPsBaseline >= 0);

        product.logOut();
    }

    /**
     * Parses the count with the same regex and hands it to checker. The first assert fails if the
     * text is not in count form (for example "Show all" while the filter is on). The second assert
     * fails with the parsed count in its message if the predicate rejects it.
     */
    private void assertNewItems(String linkText, Predicate<Integer> checker) {
        Matcher matcher = NEW_ITEMS_REGEX.matcher(linkText);
        assertTrue(matcher.matches());

        Integer newItems = Integer.parseInt(matcher.group(1));
        assertTrue(String.format("There were %s new items, not as expected", newItems), checker.test(newItems));
    }

    @Test
    public void discoverNewBannerAppearsIfNewItemsAreFound() {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // Exactly the baseline plus both hello items is expected; with a baseline of 7 the text
        // must read "9 new items".
        assertNewItems(createDialog.getDiscoverNewBanner().getLinkText(), num -> num == numNewBPsBaseline + 2);

        assertTrue(createDialog.hasNewFlag(helloItemKey));
        assertTrue(createDialog.hasNewFlag(viewItemKey));
    }

    @Test
    public void discoverNewBannerIsNotShownForAnonymousUser() {
        rpcClient.getAdminSession().getSystemComponent().enableAnonymousAccess();

        // An Anonymous subject with null fields is given view and page-edit rights in space, and
        // the dialog is then opened without logging in.
        Anonymous anonymous = new Anonymous(null, null);
        restClient.getAdminSession().permissions().addSpacePermissions(space.get(), anonymous, SpacePermission.PAGE_EDIT, SpacePermission.VIEW);
        final BlueprintDialog createDialog = openCreateDialog();

        // Polls until the banner is absent, and fails on timeout if it stays.
        Poller.waitUntilFalse(createDialog.isNewBannerPresent());
    }

    @Test
    public void createDialogFilterItemsWhenClickingOnDiscoverNewBannerShowNewLink() {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        // After the toggle, the link text becomes "Show all" and the dialog lists only new items.
        createDialog.getDiscoverNewBanner().toggleNewFilter();
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        assertThat(createDialog.getDiscoverNewBanner().getLinkText(), is("Show all"));

        assertTrue(createDialog.hasNewFlag(helloItemKey));
        assertTrue(createDialog.hasNewFlag(viewItemKey));

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // With the filter on, the new-item count and the total listed count must both equal
        // baseline plus 2, which shows that every listed item is new.
        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfNewItemsTimed(createDialog));
        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfItemsTimed(createDialog));
    }

    @Test
    public void createDialogShowsAllItemsWhenClickingOnDiscoverNewBannerShowAllLink() {
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        // Total taken before any toggling, to compare against after the filter is switched on and
        // off again.
        final int allItemsNo = createDialog.getNumItems();

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        createDialog.getDiscoverNewBanner().toggleNewFilter();
        assertThat(createDialog.getDiscoverNewBanner().getLinkText(), is("Show all"));

        // The second toggle returns to the unfiltered view.
        createDialog.getDiscoverNewBanner().toggleNewFilter();
        // The new banner should show again
        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        assertNewItems(createDialog.getDiscoverNewBanner().getLinkText(), num -> num == numNewBPsBaseline + 2);

        assertTrue(createDialog.hasNewFlag(helloItemKey));
        assertTrue(createDialog.hasNewFlag(viewItemKey));

        // But still we will display all items
        assertThat(createDialog.getNumItems(), is(allItemsNo));
    }

    @Test
    @ResetFixtures(when = ResetFixtures.When.AFTER, value = {"user", "userToRemove", "space"})
    public void newItemAlreadyUsedDoesNotAppearAsNew() {
        // Logs in as user, opens the dialog in space and picks the hello item, reaching its
        // wizard.
        final HelloBlueprintWizard helloBlueprintWizard = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class, helloItemKey);

        // Create from the hello blueprint, so that only it stops being new
        helloBlueprintWizard.fillDefaultsAndSave(UUID.randomUUID().toString());

        final BlueprintDialog createDialog = openCreateDialog();
        // Reopened in the same session, the count drops by one to baseline plus the view item
        // only; for example, 7 + 1 = 8.
        assertNewItems(createDialog.getDiscoverNewBanner().getLinkText(), num -> num == numNewBPsBaseline + 1);

        assertFalse(createDialog.hasNewFlag(helloItemKey));
        assertTrue(createDialog.hasNewFlag(viewItemKey));
    }

    @Test
    @ResetFixtures(when = ResetFixtures.When.AFTER, value = {"user", "userToRemove", "space"})
    public void discoverNewBannerDoesNotAppearAgainOnceDismissedButNewFlagIsShown() {
        BlueprintDialog createDialog = loginAndOpenCreateDialog(user.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // Dismissing and then cancelling closes the dialog, so it can be reopened in the same
        // session.
        createDialog.getDiscoverNewBanner().dismiss();
        createDialog.cancel();

        // Reopening the dialog keeps the dismissed banner hidden
        createDialog = openCreateDialog();
        Poller.waitUntilFalse(createDialog.isNewBannerPresent());

        // Dismissal hides only the banner; both per-item flags stay.
        assertTrue(createDialog.hasNewFlag(helloItemKey));
        assertTrue(createDialog.hasNewFlag(viewItemKey));
    }

    @Test
    public void discoverNewBannerDoesNotAppearIfNewBlueprintIsDisabledInSpace() {
        // Logs in as admin directly onto anotherSpace's templates page and disables the hello
        // blueprint there only.
        final BlueprintSpaceTemplatesPage templatesPage = product.login(admin.get(), BlueprintSpaceTemplatesPage.class, anotherSpace.get());
        templatesPage.disable(ItContentBlueprint.HELLO_BLUEPRINT);

        // Opened as admin in the same session; the space picked next decides which items count as
        // new.
        final BlueprintDialog createDialog = openCreateDialog();

        // With hello disabled in that space, it doesn't appear as new.
        createDialog.openSpaceSelect().selectSpace(anotherSpace.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        // In anotherSpace only the view item is added to the baseline, for example 7 + 1 = 8.
        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(createDialog));

        // Switching back to space, where hello is still enabled, must restore baseline plus 2.
        createDialog.openSpaceSelect().selectSpace(space.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());
        Poller.waitUntilEquals(numNewBPsBaseline + 2, getNumberOfNewItemsTimed(createDialog));
    }

    @Test
    @ResetFixtures(when = ResetFixtures.When.AFTER, value = {"user", "userToRemove", "space"})
    public void blueprintItemIsNotNewIfSelectedThenUsingBackButton() {
        final HelloBlueprintWizard helloBlueprintWizard = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class, helloItemKey);
        // Choosing hello and going back through the wizard, without creating anything, is enough
        // for hello to lose its flag.
        final BlueprintDialog blueprintDialog = helloBlueprintWizard.back();

        assertFalse(blueprintDialog.hasNewFlag(helloItemKey));
        assertTrue(blueprintDialog.hasNewFlag(viewItemKey));

        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(blueprintDialog));

        // Show all, and expect the same number
        blueprintDialog.getDiscoverNewBanner().toggleNewFilter();
        Poller.waitUntilEquals(numNewBPsBaseline + 1, getNumberOfNewItemsTimed(blueprintDialog));
    }

    @Test
    public void testBlueprintDiscoveryRecordsAreClearedWhenUserRemoved() {

        // The value is stored under DefaultUserStorageService's class name with the key
        // "quick-create" and is searched as a plain string for the username. It must not contain
        // userToRemove before that user first opens the dialog.
        String discoveryList = restClient.getAdminSession().bandana().get(DefaultUserStorageService.class.getName(), "quick-create");
        assertThat(discoveryList, not(containsString(userToRemove.get().getUsername())));

        // Opening the dialog as this user is what must add the username to the record, read again
        // once the banner appears.
        final BlueprintDialog createDialog = loginAndOpenCreateDialog(userToRemove.get());

        Poller.waitUntilTrue(createDialog.isNewBannerPresent());

        discoveryList = restClient.getAdminSession().bandana().get(DefaultUserStorageService.class.getName(), "quick-create");

        assertThat(discoveryList, containsString(userToRemove.get().getUsername()));

        // Deleting the user must remove its entry, so the third read must no longer contain the
        // username.
        removeUser(userToRemove.get());

        discoveryList = restClient.getAdminSession().bandana().get(DefaultUserStorageService.class.getName(), "quick-create");
        assertThat(discoveryList, not(containsString(userToRemove.get().getUsername())));

    }

    /**
     * Removes the user by username through the RPC admin session, then flushes the index queue
     * through the rule field before returning to the caller's next check.
     */
    private void removeUser(final UserWithDetails userToRemove) {
        rpcClient.getAdminSession().getUserComponent().removeUser(userToRemove.getUsername());
        flushIndexRule.flushIndexQueue();
    }

    private TimedQuery<Integer> getNumberOfItemsTimed(BlueprintDialog dialog) {
        // The timeout is 5000 ms for every timeout type, and the supplier is polled until it
        // matches.
        return Queries.forSupplier(timeoutType -> 5000L, dialog::getNumItems);
    }

    private TimedQuery<Integer> getNumberOfNewItemsTimed(BlueprintDialog dialog) {
        // Same polling as getNumberOfItemsTimed, but over the dialog's new-item count; used with
        // waitUntilEquals against baseline-derived values.
        return Queries.forSupplier(timeoutType -> 5000L, dialog::getNumNewItems);
    }
}
