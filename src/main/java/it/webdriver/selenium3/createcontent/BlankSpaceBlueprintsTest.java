/*
 * Browser tests for the blank-space option of the create-space dialog. Each test starts logged in
 * as a user with create-space permission, with the dialog on the blank-space form, and drives it
 * through page objects and element lookups. Creation tests submit and then check the new home page
 * and, through an admin RPC session, which space permissions the creator and an unrelated user
 * received. Validation tests type into the key and name inputs and poll for error messages or the
 * submit button state. setUp deletes both keys the tests create, so each test starts without those
 * spaces.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.PermissionsRpc;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateSpaceDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.form.AddSpaceForm;
import com.atlassian.confluence.webdriver.pageobjects.page.SpaceDirectoryPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.GlobalElementFinder;
import com.atlassian.pageobjects.elements.PageElement;
import com.atlassian.pageobjects.elements.query.Poller;

import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.List;

import javax.inject.Inject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.interactions.Actions;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.REGULAR_PERMISSIONS;
import static com.atlassian.webdriver.utils.by.ByJquery.$;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

@RunWith(ConfluenceStatelessTestRunner.class)
public class BlankSpaceBlueprintsTest extends AbstractCreateContentTest {
    /**
     * Name attributes of the dialog inputs, placed into CSS selectors by getField, appendToField
     * and getFieldError.
     */
    private static final String SPACE_KEY_FIELD = "spaceKey";

    private static final String SPACE_NAME_FIELD = "name";

    /**
     * Permission string looked for in the lists returned by getPermissionsForUser.
     */
    private static final String VIEW_PERMISSION = "view";

    /**
     * Keys the creation tests produce; setUp deletes both before every test so a space left by an
     * earlier test cannot cause a duplicate-key error.
     */
    private static final String PUBLIC_SPACE_KEY = "MB";

    private static final String PRIVATE_SPACE_KEY = "PMB";

    private static final String PUBLIC_SPACE_NAME = "Monkey Brains";

    private static final String PRIVATE_SPACE_NAME = "Private Monkey Brains";

    /**
     * Expected home page title format; with the public name it yields "Monkey Brains Home".
     */
    private static final String SPACE_HOME_PAGE = "%s Home";

    /**
     * jQuery selector for the help icon inside the create dialog; hovering over it shows the
     * element with id aui-tooltip.
     */
    private static final String INFO_TOOLTIP_SELECTOR = "#create-dialog .aui-iconfont-help";

    private static final String AUI_TOOLTIP_ELEMENT_ID = "aui-tooltip";

    private static final String TOOLTIP_TEXT = "This unique key is used in your space URL";

    /**
     * Static injected fields shared by all tests; initialise relies on rpcClient already being set
     * when it runs.
     */
    @Inject
    private static ConfluenceTestedProduct product;

    @Inject
    private static ConfluenceRpcClient rpcClient;

    @Inject
    private static GlobalElementFinder finder;

    /**
     * Only this user gets the global create-space permission and regular permissions on the
     * fixture space; every dialog in these tests is opened as this user.
     */
    @Fixture
    private static final UserFixture user = UserFixture.userFixture()
            .globalPermission(GlobalPermission.CREATE_SPACE)
            .build();

    /**
     * Has no extra permissions; shows what a user other than the creator can do in the new space.
     */
    @Fixture
    private static final UserFixture anotherUser = UserFixture.userFixture().build();

    /**
     * Existing space whose name and key are typed in to trigger the duplicate-key error.
     */
    @Fixture
    private static final SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, REGULAR_PERMISSIONS)
            .build();

    /**
     * Permissions component of the admin session, set once in initialise and read by the creation
     * tests.
     */
    private static PermissionsRpc permissionsRpc;

    /**
     * Set in setUp and replaced in canCreateASpaceFromSpaceDirectory, so tests act on the form and
     * dialog opened most recently.
     */
    private AddSpaceForm form;

    private CreateSpaceDialog dialog;

    @BeforeClass
    public static void initialise() {
        permissionsRpc = rpcClient.getAdminSession().getPermissionsComponent();
    }

    @Before
    public void setUp() {
        deleteSpaceIfExists(PUBLIC_SPACE_KEY);
        deleteSpaceIfExists(PRIVATE_SPACE_KEY);
        // Runs after both deletions and before the dialog is opened.
        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();
        dialog = loginAndOpenCreateSpaceDialog(user.get());
        // Leaves the dialog on the blank-space form that the tests fill in.
        form = dialog.clickBlankSpace();
    }

    @Test
    public void createBlankSpace() {
        form.appendToNameAndWaitForValidation(PUBLIC_SPACE_NAME, PUBLIC_SPACE_KEY);

        // Hovers over the help icon through Selenium Actions so the tooltip is shown before its
        // text is checked.
        PageElement tooltip = finder.find($(INFO_TOOLTIP_SELECTOR));
        Actions actions = form.getActions();
        actions.moveToElement(tooltip.asWebElement()).perform();

        PageElement tooltipElement = finder.find(By.id(AUI_TOOLTIP_ELEMENT_ID));
        // Polls until the tooltip text matches instead of reading it once, since the tooltip
        // appears only after the hover.
        Poller.waitUntil(tooltipElement.timed().getText(), is(TOOLTIP_TEXT));

        // Submitting goes to the new space's home page; the permission lookups run afterwards,
        // once the space exists.
        ViewPage homePage = dialog.waitForSubmitEnabledAndSubmit(ViewPage.class);
        List<String> spacePermissionsForCreator = permissionsRpc.getPermissionsForUser(PUBLIC_SPACE_KEY,
                user.get().getUsername());
        List<String> spacePermissionsForOtherUsers = permissionsRpc.getPermissionsForUser(PUBLIC_SPACE_KEY,
                anotherUser.get().getUsername());

        assertThat(homePage.getMetadata("space-key"), is(PUBLIC_SPACE_KEY));
        assertThat(homePage.getTitle(), is(String.format(SPACE_HOME_PAGE, PUBLIC_SPACE_NAME)));
        assertThat(spacePermissionsForCreator, hasItem(VIEW_PERMISSION));
        // In a public space the other user also gets view permission, unlike the private case.
        assertThat(spacePermissionsForOtherUsers, hasItem(VIEW_PERMISSION));
    }

    @Test
    public void createPrivateBlankSpace() {
        form.appendToNameAndWaitForValidation(PRIVATE_SPACE_NAME, PRIVATE_SPACE_KEY);
        // Apart from the name and key, ticking private is the only step that differs from
        // createBlankSpace.
        form.setPermissionPrivate(true);

        ViewPage homePage = dialog.waitForSubmitEnabledAndSubmit(ViewPage.class);
        List<String> spacePermissionsForCreator = permissionsRpc.getPermissionsForUser(PRIVATE_SPACE_KEY,
                user.get().getUsername());
        List<String> spacePermissionsForOtherUsers = permissionsRpc.getPermissionsForUser(PRIVATE_SPACE_KEY,
                anotherUser.get().getUsername());

        assertThat(homePage.getMetadata("space-key"), is(PRIVATE_SPACE_KEY));
        assertThat(homePage.getTitle(), is(String.format(SPACE_HOME_PAGE, PRIVATE_SPACE_NAME)));
        assertThat(spacePermissionsForCreator, hasItem(VIEW_PERMISSION));
        // In a private space the other user gets no permissions at all, while the creator can
        // still view.
        assertThat(spacePermissionsForOtherUsers, empty());
    }

    @Test
    public void canCreateASpaceFromSpaceDirectory() {
        // Replaces the dialog and form opened in setUp with ones opened from the space directory,
        // then reuses createBlankSpace, which works on these fields.
        SpaceDirectoryPage spaceDirectoryPage = product.visit(SpaceDirectoryPage.class);
        dialog = spaceDirectoryPage.clickAddSpaceFromBlueprint();
        form = dialog.clickBlankSpace();
        createBlankSpace();
    }

    @Test
    public void fieldsPersistWhenErrorOccurs() {
        // Name and key of the existing fixture space, so submitting fails with a space-key error.
        setField(SPACE_NAME_FIELD, space.get().getName());
        setField(SPACE_KEY_FIELD, space.get().getKey());
        form.setPermissionPrivate(true);

        dialog.submitExpectSpaceKeyError();

        // After the failed submit the dialog must still hold the typed values and the private
        // setting.
        assertThat(getField(SPACE_NAME_FIELD).getValue(), is(space.get().getName()));
        assertThat(getField(SPACE_KEY_FIELD).getValue(), is(space.get().getKey()));
        assertTrue(form.isPermissionPrivate());
    }

    @Test
    public void testSpaceKeyValidation() {
        setField(SPACE_KEY_FIELD, space.get().getKey());
        PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);
        Poller.waitUntilTrue(spaceKeyError.timed().isVisible());
        assertThat(spaceKeyError.getText(), containsString("A space with this space key already exists."));
        // A duplicate key must also keep submit disabled.
        Poller.waitUntilFalse(dialog.isSubmitButtonEnabled());
        // Appending one character changes the key from the existing one, so the error must go
        // away.
        appendToField(SPACE_KEY_FIELD, "a");
        Poller.waitUntilFalse(spaceKeyError.timed().isVisible());
    }

    @Test
    public void testInvalidCharacterInSpaceKeyValidationChangeError() {
        // Angle brackets are neither letters nor digits, so the character rule reports the error.
        setField(SPACE_KEY_FIELD, "<badkey>");
        PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);
        Poller.waitUntilTrue(spaceKeyError.timed().isVisible());
        assertThat(spaceKeyError.getText(),
                containsString("Space keys may only consist of ASCII letters or numbers (A-Z, a-z, 0-9)"));

        // A single letter satisfies the rule, so the error must be hidden again.
        setField(SPACE_KEY_FIELD, "a");
        Poller.waitUntilFalse(spaceKeyError.timed().isVisible());

    }

    @Test
    public void validationNotTriggeredWhenKeyPressDoesNotChangeField() {
        // shift is a non-printable key, but since the field hasn't changed it shouldn't trigger
        // validation in the watch
        setField(SPACE_KEY_FIELD, Keys.SHIFT);
        // Neither error may appear: the name field was never touched and the key field holds no
        // characters.
        PageElement spaceNameError = getFieldError(SPACE_NAME_FIELD);
        PageElement spaceKeyError = getFieldError(SPACE_KEY_FIELD);
        Poller.waitUntilFalse("Pressing keys that don't change a field should not trigger validation",
                spaceNameError.timed().isVisible());
        Poller.waitUntilFalse("Pressing keys that don't change a field should not trigger validation",
                spaceKeyError.timed().isVisible());
    }

    @Test
    public void formCannotBeSubmittedWhenGoingFromValidToInvalidState() {
        setField(SPACE_NAME_FIELD, space.get().getName());
        // do some transitions from valid to invalid state
        setField(SPACE_NAME_FIELD, space.get().getKey() + "X");
        // backspace should go back to valid state
        appendToField(SPACE_NAME_FIELD, Keys.BACK_SPACE);
        // waitUntilFalse fails if submit is still enabled when polling times out.
        Poller.waitUntilFalse(dialog.isSubmitButtonEnabled());
    }

    private PageElement getFieldError(String fieldName) {
        // The error is a div.error that follows the named input as a sibling, found with a jQuery
        // selector; unlike getField, it is not limited to #create-dialog.
        return finder.find($("input[name=" + fieldName + "] ~ div.error"));
    }

    /**
     * Clears first so the value replaces the current text; appendToField skips the clear.
     */
    private void setField(String fieldName, CharSequence value) {
        PageElement field = getField(fieldName);
        field.clear();
        field.type(value);
    }

    private PageElement getField(String fieldName) {
        // Limited to #create-dialog; for spaceKey the selector is #create-dialog
        // input[name=spaceKey].
        return finder.find(By.cssSelector(String.format("#create-dialog input[name=%s]", fieldName)));
    }

    private void appendToField(String fieldName, CharSequence value) {
        // Same lookup as getField but without clearing, so keys such as BACK_SPACE act on the
        // existing text.
        PageElement field = finder.find(By.cssSelector(String.format("#create-dialog input[name=%s]", fieldName)));
        field.type(value);
    }

}
