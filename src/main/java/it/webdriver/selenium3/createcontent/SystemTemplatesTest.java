/*
 * Tests the editable system template that supplies the home page content of new spaces. Before
 * each test it logs in as an admin on the global templates page, reverts every system template
 * that can be reverted, deletes the test space if one exists and waits for that deletion to
 * finish, then flushes the index queue. The tests edit the "Default Space Content" template, which
 * is then listed under its "(Edited)" name. They revert it or edit it again, and some create a
 * space over REST to check that its home page shows the edited text.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.content.SpaceService;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.webdriver.pageobjects.ConfluenceTestedProduct;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.EditGlobalTemplatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.GlobalTemplatesPage;
import com.atlassian.confluence.webdriver.pageobjects.page.admin.templates.PluginTemplateInfo;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;

import javax.inject.Inject;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(ConfluenceStatelessTestRunner.class)
public class SystemTemplatesTest {
    /**
     * Key of the space the tests create; it is deleted before each test so the create call does
     * not meet an existing space.
     */
    private static final String SPACE_KEY = "SPACEKEY";
    private static final String SPACE_NAME = "Space Name";

    /**
     * The runner injects these static clients and product driver; they are not assigned anywhere
     * in this class.
     */
    @Inject
    public static ConfluenceRestClient restClient;

    @Inject
    public static ConfluenceRpcClient rpcClient;

    @Inject
    public static ConfluenceTestedProduct product;

    /**
     * Holds both system admin and Confluence admin permission.
     */
    @Fixture
    public static UserFixture admin = UserFixture.userFixture()
            .globalPermission(GlobalPermission.SYSTEM_ADMIN)
            .globalPermission(GlobalPermission.CONFLUENCE_ADMIN)
            .build();

    /**
     * Listing names before and after an edit; editTemplate fails unless the edited name appears
     * after a save.
     */
    private static final String ORIGINAL_TEMPLATE_NAME = "Default Space Content";
    private static final String EDITED_TEMPLATE_NAME = "Default Space Content (Edited)";
    /**
     * Ends with the simple class name, so the expected text is "... SystemTemplatesTest".
     */
    private static final String EDITED_TEMPLATE_CONTENT = "Content by Versace and " + SystemTemplatesTest.class.getSimpleName();

    /**
     * Set anew before each test by gotoGlobalTemplatesPage.
     */
    private GlobalTemplatesPage globalTemplatesPage;

    @Before
    public void gotoGlobalTemplatesPage() {
        rpcClient.getAdminSession().getFunctestComponent().disableWebSudo();
        globalTemplatesPage = product.login(admin.get(), GlobalTemplatesPage.class);

        // Reverting every template that allows it means each test starts from the unedited
        // default, which defaultSystemTemplateIsEditableButNotRevertable depends on.
        globalTemplatesPage.getSystemTemplates().forEach((k, v) -> {
            if (v.canRevert()) {
                v.revertTemplate();
            }
        });

        SpaceService spaceService = restClient.getAdminSession().spaceService();
        // Looks up a space with the test key, deletes it, and blocks until the deletion task
        // finishes, failing with the given message if it cannot.
        spaceService.find()
                .withKeys(SPACE_KEY)
                .fetch()
                .map(spaceService::delete)
                .map(task -> restClient.getAdminSession()
                        .longTask()
                        .doLongTaskAndWaitForResult(() -> task, "could not delete space " + SPACE_KEY));

        // Runs after the cleanup above and before the test body.
        rpcClient.getAdminSession()
                .getSystemComponent()
                .flushIndexQueue();
    }

    @Test
    public void defaultSystemTemplateIsEditableButNotRevertable() {
        // After the setup, the template is in its unedited state and is listed under its original
        // name.
        PluginTemplateInfo<EditGlobalTemplatePage, ?> originalTemplate = globalTemplatesPage
                .getSystemTemplates()
                .get(ORIGINAL_TEMPLATE_NAME);

        Assert.assertThat("Original template editable", originalTemplate.canEdit(), Matchers.is(true));
        Assert.assertThat("Original template revertable", originalTemplate.canRevert(), Matchers.is(false));
    }

    @Test
    public void editedSystemTemplateIsUsedForNewSpace() {
        editOriginalTemplate(EDITED_TEMPLATE_CONTENT);
        createNewSpaceAndVerifyContent(EDITED_TEMPLATE_CONTENT);
    }

    @Test
    public void editedSystemTemplateCanBeReverted() {
        PluginTemplateInfo<?, GlobalTemplatesPage> editedTemplate = editOriginalTemplate(EDITED_TEMPLATE_CONTENT);
        Assert.assertThat("Edited template revertable", editedTemplate.canRevert(), Matchers.is(true));
        // Reverting returns the refreshed templates page, where the entry is listed under its
        // original name again.
        GlobalTemplatesPage revertedTemplates = editedTemplate.revertTemplate();
        Assert.assertThat("Reverted template should be present",
                revertedTemplates.getSystemTemplates().keySet(),
                Matchers.hasItem(ORIGINAL_TEMPLATE_NAME));
        PluginTemplateInfo<?, ?> revertedTemplate = revertedTemplates.getSystemTemplates().get(ORIGINAL_TEMPLATE_NAME);
        // Once reverted, the template cannot be reverted again, the same as a fresh default.
        Assert.assertThat("Reverted template revertable", revertedTemplate.canRevert(), Matchers.is(false));
    }

    @Test
    public void editedSystemTemplateCanBeEditedAgain() {
        PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage> editedTemplate = editOriginalTemplate(EDITED_TEMPLATE_CONTENT);
        Assert.assertThat("Edited template re-editable", editedTemplate.canEdit(), Matchers.is(true));
        // A second edit of an edited template keeps the edited name, so editTemplate's name check
        // still holds.
        editTemplate("New shiny", editedTemplate);
        createNewSpaceAndVerifyContent("New shiny");
    }

    private PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage> editOriginalTemplate(String newTemplateContent) {
        return editTemplate(newTemplateContent,
                globalTemplatesPage
                .getSystemTemplates()
                .get(ORIGINAL_TEMPLATE_NAME));
    }

    /**
     * Opens the editor, clears its content and types the new text, then saves; from the page the
     * save returns, it asserts that the edited name is listed and returns that entry. This works
     * for a first edit and for later ones alike.
     */
    private static PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage> editTemplate(
            String newTemplateContent,
            PluginTemplateInfo<EditGlobalTemplatePage, GlobalTemplatesPage> template) {
        EditGlobalTemplatePage templateEditor = template.editTemplate();
        templateEditor.getEditor().getContent().clear().type(newTemplateContent);
        GlobalTemplatesPage editedTemplates = templateEditor.save();
        Assert.assertThat("Edited template should be present",
                editedTemplates.getSystemTemplates().keySet(),
                Matchers.hasItem(EDITED_TEMPLATE_NAME));
        return editedTemplates.getSystemTemplates().get(EDITED_TEMPLATE_NAME);
    }

    private void createNewSpaceAndVerifyContent(String expectedContent) {
        // Creating the space over REST makes its home page from the current system template.
        Space space = restClient.getAdminSession()
                .spaceService()
                .create(Space.builder()
                        .key(SPACE_KEY)
                        .name(SPACE_NAME)
                        .build(), false);

        // Fetches the home page by the id in the new space's home page reference, including its
        // space; get() throws if the space has no home page reference.
        Content spaceHomePage = restClient.getAdminSession()
                .contentService()
                .find(new Expansion("space"))
                .withId(space.getHomepageRef().get().getId())
                .fetchOrNull();

        Assert.assertNotNull(spaceHomePage);

        ViewPage newSpaceHomePage = product.viewPage(spaceHomePage);
        // The rendered page must contain the text typed into the template, for example "New shiny"
        // after the second edit.
        Assert.assertThat("New space page content", newSpaceHomePage.getTextContent(), Matchers.containsString(expectedContent));
    }
}
