/*
 * WebDriver tests for the popup that points to a blueprint's index in the space sidebar after a
 * blueprint page is created, plus one check of the blueprint wizard's back button. Fixtures give a
 * user with regular permissions in a space holding one randomly titled page, and the class setup
 * installs the hello plugin whose blueprints the tests use. assertIndexPopupShown holds the shared
 * visibility, text, body-click and dismiss checks. collapseSidebar puts the sidebar into its
 * collapsed state before one test. Two tests are skipped when the site-wide shared drafts feature
 * is enabled.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.sidebar.ConfluenceSidebar;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.components.aui.AuiInlineDialog;
import com.atlassian.pageobjects.elements.PageElement;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.openqa.selenium.By;

import static com.atlassian.pageobjects.elements.query.Poller.waitUntilFalse;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntilTrue;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThan;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

@RunWith(ConfluenceStatelessTestRunner.class)
public class PopupBlueprintTest extends AbstractCreateContentTest {

    /**
     * Expected in the popup after creating a page from the hello blueprint; the howdy title below
     * belongs to the view-result blueprint.
     */
    private static final String HELLO_POPUP_TITLE = "Find your hello blueprints here";
    private static final String HOWDY_POPUP_TITLE = "Find your howdy blueprint here";

    @Fixture
    private static UserFixture user = UserFixture.userFixture().build();

    @Fixture
    private static SpaceFixture space = SpaceFixture.spaceFixture()
            .permission(user, SpacePermission.REGULAR_PERMISSIONS)
            .build();

    /**
     * A random UUID title keeps this page's title unique within the space.
     */
    @Fixture
    private static PageFixture page = PageFixture.pageFixture()
            .space(space)
            .author(user)
            .title(UUID.randomUUID().toString())
            .build();

    @BeforeClass
    public static void initialise() {
        installHelloPlugin();
    }

    @Test
    public void editResultIndexPopupIsShown()
    {
        // An assumption rather than an assertion: with the shared drafts feature enabled, the test
        // is reported as skipped, not failed.
        assumeFalse(restClient.getAdminSession().darkFeature().isSiteFeatureEnabled("site-wide.shared-drafts"));

        // The hello blueprint ends in the editor, so save() is needed to reach the view page on
        // which the sidebar popup appears.
        ViewPage viewPage = loginAndSelectHelloBlueprint(user.get(), space.get(), UUID.randomUUID().toString()).save();
        // Check the index popup is shown in the sidebar
        AuiInlineDialog popup = viewPage.getInlineDialog(By.cssSelector("li.blueprint.hello-blueprint"),
                "blueprintIndexSidebarPopup");
        assertIndexPopupShown(popup, viewPage, HELLO_POPUP_TITLE);
    }

    @Test
    public void viewResultIndexPopupIsShown()
    {
        // The view-result blueprint lands directly on a view page, so unlike the hello blueprint
        // tests there is no save step.
        ViewPage howdyPage = loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class,
                "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        AuiInlineDialog popup = howdyPage.getInlineDialog(By.cssSelector("li.blueprint.howdy-blueprint"),
                "blueprintIndexSidebarPopup");
        assertIndexPopupShown(popup, howdyPage, HOWDY_POPUP_TITLE);
    }

    /**
     * Waits for the popup to show, checks that its text contains popupTitle, checks that a click
     * on the page body leaves it open, then dismisses it with its own button and waits until it is
     * hidden. The body click must come before the dismissal, because it only proves something
     * while the popup is still open.
     */
    private void assertIndexPopupShown(final AuiInlineDialog popup, final ViewPage viewPage,
                                          final String popupTitle)
    {
        PageElement popupView = popup.getView();
        // Wait for the popup to become visible
        waitUntilTrue(popupView.timed().isVisible());
        assertTrue(popup.isOpen());
        // Confirm the popup text
        String popupText = popupView.getText();
        assertThat(popupText, containsString(popupTitle));
        // Check that clicking on the body doesn't dismiss the popup
        viewPage.clickOnBody();
        assertTrue(popup.isOpen());
        // Dismiss the popup
        popupView.find(By.id("dismiss-index-popup")).click();
        // Wait rather than assert at once, since the popup may take a moment to hide after the
        // dismiss click.
        waitUntilFalse(popupView.timed().isVisible());
        assertFalse(popup.isOpen());
    }

    @Test
    public void hidePopupWhenDoingQuickEdit()
    {
        // Skipped under shared drafts like editResultIndexPopupIsShown, since this test also
        // creates and saves a hello blueprint page.
        assumeFalse(restClient.getAdminSession().darkFeature().isSiteFeatureEnabled("site-wide.shared-drafts"));

        ViewPage viewPage = loginAndSelectHelloBlueprint(user.get(), space.get(), UUID.randomUUID().toString()).save();
        AuiInlineDialog popup = viewPage.getInlineDialog(By.cssSelector("li.blueprint.hello-blueprint"),
                "blueprintIndexSidebarPopup");
        PageElement popupView = popup.getView();
        waitUntilTrue(popupView.timed().isVisible());
        assertTrue(popup.isOpen());
        // Do a quick edit and confirm popup is hidden
        getKeyboard().sendKeys("e").perform();
        // Waiting absorbs the delay between the key press and the popup being hidden.
        waitUntilFalse(popupView.timed().isVisible());
        assertFalse(popup.isOpen());
    }

    @Test
    public void showIndexPopupSidebarCollapsedTest()
    {
        // Log in on the fixture page so that there is a sidebar to collapse before a blueprint is
        // chosen.
        ViewPage testPage = product.login(user.get(), ViewPage.class, page.get());
        ConfluenceSidebar sidebar = testPage.getSidebar();
        // With the sidebar collapsed, the popup is looked up at the quick links section rather
        // than at the blueprint's own sidebar entry, as the locator below shows.
        collapseSidebar(sidebar);

        BlueprintDialog blueprintDialog = getBlueprintsHeader().openBlueprintDialog();
        HelloBlueprintWizard wizard = selectBlueprint(blueprintDialog, HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // The random title keeps this page's title from clashing with the other pages created in
        // the same space.
        ViewPage viewPage = wizard.clickThroughToTitleForm()
                .setTitle(UUID.randomUUID().toString())
                .setName("Uncle Bob")
                .submitAndExpectEditor()
                .save();

        // The anchor for the popup when the sidebar is collapsed: the quick links section of the
        // sidebar navigation.
        By sidebarNavLocator = By.cssSelector(".acs-nav-sections .quick-links-section");

        AuiInlineDialog popup = viewPage.getInlineDialog(sidebarNavLocator, "blueprintIndexSidebarPopup");
        PageElement popupView = popup.getView();

        // Wait for the popup to become visible
        waitUntilTrue(popupView.timed().isVisible());
        assertTrue(popup.isOpen());

        // Confirm the popup text
        String popupText = popupView.getText();
        assertThat(popupText, containsString(HELLO_POPUP_TITLE));

        // Check that the popup is below the quick links section button in the sidebar
        sidebar = viewPage.getSidebar(); // Get the sidebar again from the saved page
        PageElement quickLinksSectionButton = sidebar.getQuickLinksSectionButton();
        // Screen Y grows downward, so a smaller Y for the button than for the popup means the
        // popup sits below it.
        assertThat(quickLinksSectionButton.getLocation().getY(), lessThan(popupView.getLocation().getY()));
    }

    @Test
    public void testBackButtonReturnsToDefaultSelection() {
        product.login(user.get(), ViewPage.class, PopupBlueprintTest.page.get());

        // Open the blueprint dialog and select a blueprint that is not Blank Page
        BlueprintDialog blueprintDialog = getBlueprintsHeader().openBlueprintDialog();
        HelloBlueprintWizard wizard = selectBlueprint(blueprintDialog, HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // Hit the back button and ensure the selected template reverts to the default (Blank Page)
        wizard.back();
        // The expected value is the blank page item's key, the dialog's default, rather than the
        // hello blueprint picked before going back.
        assertThat(blueprintDialog.getSelectedTemplate(),
                is("com.atlassian.confluence.plugins.confluence-create-content-plugin:create-blank-page"));
    }

    /**
     * Checks the current state with now() and triggers the shortcut only when the sidebar is
     * expanded, so on an already collapsed sidebar it does nothing. After triggering, it waits
     * until the collapse has taken effect.
     */
    private void collapseSidebar(ConfluenceSidebar sidebar) {
        if (!sidebar.isCollapsed().now()) {
            sidebar.triggerKeyboardShortcut();
            waitUntilTrue(sidebar.isCollapsed());
        }
    }
}
