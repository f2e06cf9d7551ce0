/*
 * WebDriver tests that drive Confluence's create dialog and blueprint wizards in a browser and
 * check the pages, index pages and template lists that result. Static fixtures give every test the
 * same two users, two spaces and one page, so content and template edits made by one test stay
 * visible to later tests unless a test resets them with ResetFixtures. Most tests log in, choose a
 * blueprint item by its complete module key, step through the wizard, and then compare the saved
 * page or the space's index page against the expected content. A few tests first install extra
 * blueprint plugins over the admin RPC session, and only when those plugins are absent.
 * NAME_ASCENDING fixes the order in which tests run, and some assertions about per-user wizard
 * state depend on that order.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.people.User;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.plugin.UploadablePlugin;
import com.atlassian.confluence.test.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.rpc.api.permissions.SpacePermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.ResetFixtures;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.PageFixture;
import com.atlassian.confluence.test.stateless.fixtures.SpaceFixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;
import com.atlassian.confluence.test.stateless.rules.WebSudoRule;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.BlueprintDialog;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.CreateFromTemplateButton;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.ListBlueprintTemplates;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.TemplatesPageAddOnPanel;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentBlueprint;
import com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef;
import com.atlassian.confluence.webdriver.pageobjects.page.DashboardPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.CreatePage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.EditContentPage;
import com.atlassian.confluence.webdriver.pageobjects.page.content.ViewPage;
import com.atlassian.pageobjects.elements.query.TimedQuery;
import com.atlassian.plugin.ModuleCompleteKey;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintGlobalTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.pageobjects.HelloBlueprintWizard;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

import static com.atlassian.confluence.api.model.content.ContentType.PAGE;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMINISTER;
import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.VIEW;
import static com.atlassian.confluence.test.stateless.fixtures.PageFixture.pageFixture;
import static com.atlassian.confluence.test.stateless.fixtures.SpaceFixture.spaceFixture;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.pageobjects.elements.query.Poller.waitUntil;
import static com.atlassian.pageobjects.elements.query.Queries.forSupplier;
import static it.com.tormevex.confluence.plugins.createcontent.TestUtils.getTestResource;
import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

/**
 * The stateless runner builds the Fixture fields below and shares them across the whole class,
 * which is why most tests use random UUID titles rather than fixed ones.
 */
@RunWith (ConfluenceStatelessTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlueprintsTest extends AbstractCreateContentTest
{
    // Expected title of the index page that the hello blueprint keeps in a space; tests also use
    // it to create a deliberate title clash.
    private static final String INDEX_NAME = "Hello Blueprints";
    // Expected title of the index page that the view-result blueprint uses, which is the one built
    // from the Howdy index template.
    private static final String HOWDY_INDEX_NAME = "Howdy Blueprint";
    
    // Plain user with no global permission set here; the space fixtures below decide what it may
    // do in each space.
    @Fixture
    private static UserFixture user = userFixture()
        .build();

    // Confluence administrator, needed for the global template pages and as author of the shared
    // page.
    @Fixture
    private static UserFixture admin = userFixture()
        .globalPermission(GlobalPermission.CONFLUENCE_ADMIN)
        .build();

    // Main space for page creation, where the user has the regular permission set.
    @Fixture
    private static SpaceFixture space = spaceFixture()
        .permission(user, SpacePermission.REGULAR_PERMISSIONS)
        .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
        .build();

    // In this space the user has only VIEW and ADMINISTER, so it is a space admin without being a
    // Confluence admin; the template editing tests rely on that.
    @Fixture
    private static SpaceFixture anotherSpace = spaceFixture()
        .permission(user, VIEW, ADMINISTER)
        .permission(admin, SpacePermission.ADMIN_PERMISSIONS)
        .build();

    // Existing page whose random title and position in space serve both as a title to clash with
    // and as a parent for new pages.
    @Fixture
    private static PageFixture page = pageFixture()
        .space(space)
        .author(admin)
        .title(UUID.randomUUID().toString())
        .build();

    // False turns web sudo off before each test, so the global template pages open without asking
    // for the password again.
    @Rule
    public WebSudoRule webSudoRule = new WebSudoRule(false);

    // Runs once before the first test, so every test that picks a
    // com.atlassian.confluence.plugins.hello-blueprint item depends on this step having succeeded.
    @BeforeClass
    public static void initialise()
    {
        installHelloPlugin();
    }

    // Full path through the hello wizard into the editor, then save; the body is expected to greet
    // the name that the wizard fills in.
    @Test
    public void helloBlueprintWizard() throws Exception
    {
        // A random title avoids clashing with pages that earlier tests left in the shared space,
        // since a duplicate title makes the save fail.
        String pageTitle = UUID.randomUUID().toString();
        ViewPage newPage = loginAndSelectHelloBlueprint(user.get(), space.get(), pageTitle).save();
        assertThat(newPage.getTitle(), is(pageTitle));
        assertThat(newPage.getTextContent(), containsString("Hello Uncle Bob"));
    }

    @Test
    public void helloBlueprintWithSecondTemplate() throws Exception
    {
        // Binding to HelloBlueprintWizard works only if choosing this item opens the wizard rather
        // than the editor.
        HelloBlueprintWizard wizard = loginAndChooseBlueprint(
                user.get(), space.get(), HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");
        // clickThroughToTitleForm goes past the earlier wizard pages; choosing the second template
        // makes the body start with "G'day" instead of "Hello".
        ViewPage newPage = wizard.clickThroughToTitleForm()
                .setTitle(UUID.randomUUID().toString())
                .setName("Uncle Bob")
                .setTemplate("G'day Template")
                .submitAndExpectEditor()
                .save();
        assertThat(newPage.getTextContent(), containsString("G'day Uncle Bob"));
    }

    @Test
    public void multipleBlueprintTemplatesAppearInTemplateList()
    {
        // This is a check to make sure that, for a plugin that provides a second 
        // template for a blueprint, that template appears in the list of templates.
        // An Add-on template is one provided by a plugin. A Space-level or User template
        // is one that is created via the Template editor.
        BlueprintGlobalTemplatesPage templatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // Both add-on templates that the hello plugin supplies must be listed on the global page.
        assertThat(templatesPage.hasAddOnTemplate(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_A), is(true));
        assertThat(templatesPage.hasAddOnTemplate(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_B), is(true));
        // The count covers every template listed under the hello blueprint, so it changes whenever
        // the plugin adds or drops a template.
        assertThat(templatesPage.getAddOnTemplatesPanel().getNumberOfTemplatesForBlueprint(ItContentBlueprint.HELLO_BLUEPRINT), is(3));
    }

    @Test
    public void newPageAppearOnIndexPage() throws Exception
    {
        // loginAndSelectHelloBlueprint stops in the editor, so the helper can save the page and
        // then check that it is listed on the index page.
        CreatePage editor = loginAndSelectHelloBlueprint(user.get(), space.get(), UUID.randomUUID().toString());
        saveEditorAndCheckIndexPageContent(editor, space.get(), INDEX_NAME);
    }

    @Test
    public void cannotCreatePageWithExistingTitle() throws Exception
    {
        // The shared fixture page already holds this title in the same space, so saving must be
        // refused.
        String newPageTitle = page.get().getTitle();
        CreatePage editor = loginAndSelectHelloBlueprint(user.get(), space.get(), newPageTitle);
        // The title is set again in the editor itself, so the value sent on save is the clashing
        // one.
        editor.setTitle(newPageTitle);

        // save and collect error messages
        editor = (CreatePage) editor.saveAndExpectToFail();

        // contains requires the whole collected list to be exactly one message matching either
        // wording, so an extra error in the flag or on the form also fails the test.
        waitUntil(collectAllEditorErrors(editor), contains(anyOf(
                startsWith("A page with the title '" + newPageTitle),
                startsWith("A page already exists with the title '" + newPageTitle)
        )));
    }

    @Test
    public void newHelloBlueprintPageIsAChildOfTheCurrentPage()
    {
        // Opening the dialog from the fixture page makes that page the creation context, so it
        // should become the new page's parent.
        HelloBlueprintWizard helloBlueprintWizard = openCreateDialogFromPageAndChooseBlueprint(
                user.get(), page.get(), HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");
        ViewPage viewPage = helloBlueprintWizard.fillDefaultsAndSave(UUID.randomUUID().toString());
        assertParentPage(viewPage, page.get());
    }

    @Test
    public void cannotCreatePageWithSameTitleAsIndexPage() throws Exception
    {
        // INDEX_NAME belongs to the blueprint's index page, so a normal page in the same space may
        // not take it.
        CreatePage editor = loginAndSelectHelloBlueprint(user.get(), space.get(), INDEX_NAME);
        editor.setTitle(INDEX_NAME);

        // save and collect error messages
        editor = (CreatePage) editor.saveAndExpectToFail();

        // The first wording is accepted when an index page with that title already exists, and the
        // second when the title is refused as reserved.
        waitUntil(collectAllEditorErrors(editor), contains(anyOf(
                startsWith("A page with the title '" + INDEX_NAME +"' already exists in this space."),
                startsWith("The page title '" + INDEX_NAME + "' is reserved.")
        )));
    }

    @Test
    public void existingIndexPageCanBeRenamedAndNewIndexPageNotCreated()
    {
        // create new Hello page
        ViewPage pageOne = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item").fillDefaultsAndSave(UUID.randomUUID().toString());

        // The REST copy of the new page is what the index page check compares against.
        Content pageOneAsContent = getExistingPage(pageOne.getPageId());

        // Returns the index page it opened after checking that it lists the first page; the test
        // then edits that page.
        ViewPage indexPage = goToIndexPageAndCheckContent(space.get(), INDEX_NAME, pageOneAsContent);

        // rename index page
        String renamedTitle = UUID.randomUUID().toString();
        EditContentPage editor = indexPage.edit();
        editor.setTitle(renamedTitle);
        // Only the title changes here; the test expects the blueprint to keep using this renamed
        // page as its index.
        editor.save();

        // create another Hello page
        ViewPage pageTwo = openCreateDialogAndChooseBlueprint(HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item")
                .fillDefaultsAndSave(UUID.randomUUID().toString());
        Content pageTwoAsContent = getExistingPage(pageTwo.getPageId());
        // The renamed page must list both pages, showing that the second creation added to the
        // existing index instead of a new one.
        goToIndexPageAndCheckContent(space.get(), renamedTitle, pageOneAsContent, pageTwoAsContent);
    }

    // Resetting space and page before and after gives this test a space without an index page, and
    // keeps its blocking page and mangled index out of other tests.
    @Test
    @ResetFixtures(when = ResetFixtures.When.BOTH, value = {"space", "page"})
    public void newIndexPageIsCreatedWithMangledNameWhenPageWithDesiredTitleAlreadyExists()
    {
        // create page outside of blueprint
        restClient.getAdminSession().contentService().create(
                Content.builder()
                    .space(space.get()).type(PAGE).title(INDEX_NAME)
                    .build());

        // create another Hello page
        ViewPage newPage = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item")
                .fillDefaultsAndSave(UUID.randomUUID().toString());

        // check the index page
        goToIndexPageAndCheckContent(space.get(), INDEX_NAME + " (2)", getExistingPage(newPage.getPageId()));
    }

    @Test
    public void helloBlueprintHowToUseCanBeSkipped() throws Exception
    {
        // Create first blueprint and check we have 'How to Use' page
        HelloBlueprintWizard wizardOne = loginAndChooseBlueprint(
                user.get(), space.get(), HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");
        // On a first use in this test the wizard opens on the How to Use page for the hello
        // blueprint.
        assertThat(wizardOne.isOnHowToUsePage(), is(true));
        assertThat(wizardOne.getHowToUsePageBlueprintKey(), is("com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint"));
        // The two next() calls move past How to Use and one more page before the title form.
        wizardOne.next().next()
                .setTitle(UUID.randomUUID().toString())
                .setName("Uncle Bob")
                .submitAndExpectEditor()
                .save();

        // Create second blueprint and check we still have 'How to Use' page
        HelloBlueprintWizard wizardTwo = openCreateDialogAndChooseBlueprintFromPage(HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");
        // Opening from the page that was just saved, How to Use still appears because it was not
        // skipped the first time.
        assertThat(wizardTwo.isOnHowToUsePage(), is(true));
        // Check that we can 'Skip' 'How to Use' page
        wizardTwo.skipHowToUse().next().next()
                .setTitle(UUID.randomUUID().toString())
                .setName("Uncle Jim")
                .submitAndExpectEditor()
                .save();

        // Create third blueprint and check the 'How to Use' page doesn't show up
        HelloBlueprintWizard wizardThree = openCreateDialogAndChooseBlueprintFromPage(HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");
        // Because user is a shared static fixture, hiding How to Use lasts beyond this test;
        // enterDoesNotSubmitFormTwice, which expects the page for user, only passes because its
        // name sorts before this one.
        assertThat(wizardThree.isOnHowToUsePage(), is(false));
    }


    @Test
    public void spaceAdminsWhoAreNotConfluenceAdminsCanEditTemplates()
    {
        // The user has only VIEW and ADMINISTER in anotherSpace, so this login checks that a space
        // admin who is not a Confluence admin can edit templates.
        ListBlueprintTemplates blueprintTemplates = product.login(user.get(), ListBlueprintTemplates.class, anotherSpace.get());
        blueprintTemplates = blueprintTemplates.edit(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_B).save();
        // Saving template B at this space is expected to mark it as edited in the space list.
        assertTrue(blueprintTemplates.isBlueprintTemplateEdited(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_B));
    }

    @Test
    public void testBlueprintWithoutIndexPage() throws Exception
    {
        // Installs only when absent, so this and testCreateBlueprintWithoutIndex can both call it
        // whatever order they run in.
        installNoIndexBlueprintPlugin();
        refreshAoTables();
        // The key is the plugin key and the blueprint module key joined by a colon, matching the
        // plugin installed above.
        ItContentBlueprint itBlueprint = new ItContentBlueprint("blueprint.no.index.plugin.key:no-index-blueprint");
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // The blueprint must be enabled both globally and in the space.
        assertTrue(globalTemplatesPage.isEnabled(itBlueprint));

        BlueprintSpaceTemplatesPage spaceTemplatesPage = product.visit(BlueprintSpaceTemplatesPage.class, space.get());
        assertTrue(spaceTemplatesPage.isEnabled(itBlueprint));

        TemplatesPageAddOnPanel addOnTemplatesPanel = spaceTemplatesPage.getAddOnTemplatesPanel();
        // Even without an index page, the blueprint still gets a promote or demote link and
        // exactly one template in the space list.
        assertTrue(addOnTemplatesPanel.hasPromoteOrDemoteLink(itBlueprint));
        assertThat(addOnTemplatesPanel.getNumberOfTemplatesForBlueprint(itBlueprint), is(1));
    }

    @Test
    public void testCreateBlueprintWithoutIndex() throws Exception
    {
        installNoIndexBlueprintPlugin();

        // Binding straight to ViewPage means choosing this item is expected to create and show the
        // page without any wizard or editor.
        ViewPage page = loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class, "blueprint.no.index.plugin.key:no-index-item");
        // Only the start of the title is fixed, so the rest may vary from run to run.
        assertThat(page.getTitle(), startsWith("Random title"));
    }

    @Test
    public void editingSharedTemplateDoesNotAffectOtherBlueprints() throws Exception
    {
        String bpOnePluginKey = "blueprint1.plugin.key";
        // Builds a plugin jar in memory from three test resources: the descriptor, the i18n
        // strings and the template that both blueprints share.
        UploadablePluginBuilder builder = new UploadablePluginBuilder(bpOnePluginKey, "Blueprint Plugin 1")
                .addFile("atlassian-plugin.xml",
                        getTestResource("shared-template-bp-plugin/plugin-descriptor.xml"))
                .addFile("i18n.properties",
                        getTestResource("shared-template-bp-plugin/i18n.properties"))
                .addFile("bp-shared-template.xml",
                        getTestResource("shared-template-bp-plugin/bp-shared-template.xml"));
        UploadablePlugin blueprintPlugin = builder.buildUploadablePlugin();
        // Installs only when the plugin is absent, so a second run on the same instance reuses
        // what is already there.
        if (!rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(blueprintPlugin))
        {
            rpcClient.getAdminSession().getPluginComponent().installPlugin(blueprintPlugin);
        }


        refreshAoTables();
        // Logged in as user in anotherSpace, where it is a space admin.
        ListBlueprintTemplates blueprintTemplates = product.login(user.get(), ListBlueprintTemplates.class, anotherSpace.get());
        ModuleCompleteKey blueprintOneKey = new ModuleCompleteKey(bpOnePluginKey, "bp1");
        ModuleCompleteKey sharedTemplateKey = new ModuleCompleteKey(bpOnePluginKey, "bp-shared-template");
        // All three modules come from the same plugin, so both blueprints point at one shared
        // template module.
        ModuleCompleteKey blueprintTwoKey = new ModuleCompleteKey(bpOnePluginKey, "bp2");

        ItContentBlueprint blueprintOne = new ItContentBlueprint(blueprintOneKey.getCompleteKey());
        ItContentBlueprint blueprintTwo = new ItContentBlueprint(blueprintTwoKey.getCompleteKey());
        ItContentTemplateRef templateRefBPOne = new ItContentTemplateRef(sharedTemplateKey.getCompleteKey(), blueprintOne);
        // The two refs share the template key and differ only in their blueprint, which is what
        // makes their edited state separate.
        ItContentTemplateRef templateRefBPTwo = new ItContentTemplateRef(sharedTemplateKey.getCompleteKey(), blueprintTwo);

        // Both must start out unedited, so this test assumes no earlier edit of the shared
        // template in this space.
        assertFalse(blueprintTemplates.isBlueprintTemplateEdited(templateRefBPOne));
        assertFalse(blueprintTemplates.isBlueprintTemplateEdited(templateRefBPTwo));

        // Only the copy reached through blueprint one is edited.
        blueprintTemplates.edit(templateRefBPOne).save();

        assertTrue(blueprintTemplates.isBlueprintTemplateEdited(templateRefBPOne));
        // Editing through blueprint one must not mark the same template as edited for blueprint
        // two.
        assertFalse(blueprintTemplates.isBlueprintTemplateEdited(templateRefBPTwo));
    }




    @Test
    public void createButtonHasCorrectText() throws Exception
    {
        HelloBlueprintWizard wizard = loginAndChooseBlueprint(
                user.get(), space.get(), HelloBlueprintWizard.class, "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // The first wizard page offers Next, and the title form, which creates the page, offers
        // Create.
        assertThat(wizard.getSubmitButtonText(), is("Next"));
        assertThat(wizard.clickThroughToTitleForm().getSubmitButtonText(), is("Create"));
    }

    @Test
    public void globallyEditedTemplateDoesNotAppearAsEditedInSpaceLevel() throws Exception
    {
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        // The edit is made at global scope by the admin.
        globalTemplatesPage.editTemplate(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_A).save();

        // Reuses the admin session to open the space-level template list for anotherSpace.
        ListBlueprintTemplates blueprintTemplates = product.visit(ListBlueprintTemplates.class, anotherSpace.get());

        // A global edit must not show as a space-level edit, only through the globally edited
        // marker checked next.
        assertFalse(blueprintTemplates.isBlueprintTemplateEdited(ItContentTemplateRef.HELLO_BLUEPRINT_TEMPLATE_A));
        assertTrue(blueprintTemplates.isGloballyEdited("Hello Blueprint Template A")); //Uses the localized template name
    }

    @Test
    public void editedIndexPageTemplateWorksAtSpaceScope() throws Exception
    {
        // try to edit the space level index template
        ListBlueprintTemplates blueprintTemplates = product.login(admin.get(), ListBlueprintTemplates.class, anotherSpace.get());
        // Saves a space-level edit of the Howdy index template in anotherSpace before any page is
        // created from that blueprint.
        blueprintTemplates.edit(ItContentTemplateRef.HOWDY_INDEX_TEMPLATE).save();

        // create a page from the blueprint, then check the index page
        ViewPage viewPage = openCreateDialogAndChooseBlueprint(ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        assertThat("New page from blueprint doesn't have the correct title", viewPage.getTitle(), containsString("Saying howdy"));
        Content howdyPage = getExistingPage(viewPage.getPageId());
        // The index page is looked up in anotherSpace, the space whose index template was just
        // edited.
        goToIndexPageAndCheckContent(anotherSpace.get(), HOWDY_INDEX_NAME, howdyPage);
    }

    @Test
    public void defaultBlankExperienceDoesNotHaveI18nKeys()
    {
        // Creating a view-result page makes sure the Howdy index page exists in space.
        ViewPage viewPage = loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");

        // delete the created page so we can check the index page
        restClient.getAdminSession().contentService().delete(Content.builder().id(ContentId.of(PAGE, viewPage.getPageId())).build());

        // flush the index queue so the deletion is picked up
        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();

        // get the index page
        Content indexPage = getExistingPage(space.get(), HOWDY_INDEX_NAME);
        // Opens the index page in the browser from the REST copy found by title.
        ViewPage indexPageView = product.viewPage(indexPage);

        // make sure the blank experience renders properly
        assertTrue(indexPageView.pageHasElement(".blueprint-blank-experience.view-result-blueprint .content h2:contains('Howdy Blueprint')"));
        // Each selector matches visible English text inside the view-result blank experience, so
        // any string left as an unresolved i18n key fails its assertion.
        assertTrue(indexPageView.pageHasElement(".blueprint-blank-experience.view-result-blueprint .content p:contains('Quickly say howdy to your team')"));
        assertTrue(indexPageView.pageHasElement(".blueprint-blank-experience.view-result-blueprint p button:contains('Add Howdy Blueprint')"));
    }


    @Test
    public void globallyEditedIndexTemplateDoesNotAppearAsEditedInSpaceLevel() throws Exception
    {
        // A global edit of the index template, made as the admin.
        BlueprintGlobalTemplatesPage globalTemplatesPage = product.login(admin.get(), BlueprintGlobalTemplatesPage.class);
        globalTemplatesPage.editTemplate(ItContentTemplateRef.HOWDY_INDEX_TEMPLATE).save();
        // The global page is expected to show the edit.
        assertTrue(globalTemplatesPage.isBlueprintTemplateEdited(ItContentTemplateRef.HOWDY_INDEX_TEMPLATE));

        ListBlueprintTemplates blueprintTemplates = product.visit(ListBlueprintTemplates.class, anotherSpace.get());
        // The same template must not show as edited at space level in anotherSpace.
        assertFalse(blueprintTemplates.isBlueprintTemplateEdited(ItContentTemplateRef.HOWDY_INDEX_TEMPLATE));
    }

    // Resetting space and page gives a fresh parent, so no pages or index left by earlier tests in
    // space affect the parent check.
    @Test
    @ResetFixtures(when = ResetFixtures.When.BOTH, value = {"space", "page"})
    public void testBlueprintThatBypassEditorCreatedWithCorrectParent() throws Exception
    {
        // check created page
        ViewPage childPage = openCreateDialogFromPageAndChooseBlueprint(user.get(), page.get(), ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");        
        assertParentPage(childPage, page.get());
    }

    @Test
    public void testViewResultBlueprintCanBypassEditor() throws Exception
    {
        ViewPage viewPage = loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        // The view-result blueprint names its page with this fixed prefix followed by a part that
        // changes each time.
        assertThat(viewPage.getTitle(), startsWith("Saying howdy from this moment in time:"));
    }

    @Test
    public void canCreateHelloBlueprintPageUsingDirectLink()
    {
        // Logging in first gives the browser an admin session before the direct link is opened.
        product.login(admin.get(), DashboardPage.class);

        // visit the URL to create a page from the blueprint
        product.getTester().getDriver().get(product.getProductInstance().getBaseUrl()
                + "/dashboard.action?createDialogSpaceKey=" + anotherSpace.get().getKey()
                + "&createDialogBlueprintKey=com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint");
        // Binds to the wizard that the link opens, without going through the create dialog.
        HelloBlueprintWizard helloBlueprintWizard = product.getPageBinder().bind(HelloBlueprintWizard.class);
        String pageTitle = UUID.randomUUID().toString();
        ViewPage viewPage = helloBlueprintWizard.fillDefaultsAndSave(pageTitle);
        assertThat(viewPage.getTitle(), is(pageTitle));
    }

    @Test
    public void canCreateBlueprintWhenThereIsNoSpaceHomepage()
    {
        // ensure this space does not have a homepage
        Space specialSpace = restClient.getAdminSession().spaceService().create(
                Space.builder()
                    .key(UUID.randomUUID().toString().replaceAll("-", "")) // must be alphanumeric
                    .name(UUID.randomUUID().toString())
                    .build(), false);
        // The user gets edit and view rights only in this new space.
        restClient.getAdminSession().permissions().addSpacePermissions(specialSpace, user.get(),
                SpacePermission.PAGE_EDIT, SpacePermission.VIEW);
        // Deleting the homepage through REST creates the case being tested: a space with no
        // homepage.
        restClient.getAdminSession().contentService().delete(specialSpace.getHomepageRef().get());

        // ensure the reindex fully runs
        rpcClient.getAdminSession().getSystemComponent().flushIndexQueue();

        // Creation must still succeed and land on the view page of the new content.
        ViewPage viewPage = loginAndChooseBlueprint(user.get(), specialSpace, ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        assertThat(viewPage.getTitle(), startsWith("Saying howdy from this moment in time:"));
    }

    @Test
    public void canGoBackToCreateDialogFirstPageAfterSelectingBlueprint()
    {
        HelloBlueprintWizard wizard = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // go back to the first page of the create dialog 
        BlueprintDialog createDialog = wizard.back();
        assertTrue(createDialog.isVisible());
    }

    @Test
    public void backButtonForMultiplePagesInWizard()
    {
        HelloBlueprintWizard wizard = loginAndChooseBlueprint(user.get(), space.get(), HelloBlueprintWizard.class,
                "com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // go to the title page for the dialog
        HelloBlueprintWizard titleForm = wizard.clickThroughToTitleForm();

        // go back to the first page of the create dialog dialog
        BlueprintDialog blueprintDialog = titleForm.backFromTitleForm();
        assertTrue(blueprintDialog.isVisible());
    }

    @Test
    public void defaultIndexPageHasMacros() throws Exception
    {
        // create new page from blueprint
        ViewPage page = loginAndChooseBlueprint(user.get(), space.get(), ViewPage.class, "com.atlassian.confluence.plugins.hello-blueprint:view-result-blueprint-item");
        // REST copy of the new page, used to check the index listing.
        Content howdy = getExistingPage(page.getPageId());
        
        // check the index page contents
        goToIndexPageAndCheckContent(space.get(), HOWDY_INDEX_NAME, howdy);

        // The cast passes one null argument to bind's varargs rather than a null argument array.
        CreateFromTemplateButton button = product.getPageBinder().bind(CreateFromTemplateButton.class, (Object) null);
        button.buttonIsPresent();
    }

    /**
     * This is a regression test to ensure the use of the 'Enter' key during
     * blueprint creation does not submit the form more than once.
     */
    @Test
    public void enterDoesNotSubmitFormTwice() throws Exception
    {
        // The create dialog is opened from the dashboard header, with no space context set by a
        // helper.
        DashboardPage dashboard = product.login(user.get(), DashboardPage.class);

        // load the create content dialog
        BlueprintDialog createDialog = dashboard.getHeader().openBlueprintDialog();
        // Selecting the item only marks it; nothing is submitted until Enter is pressed.
        createDialog.selectContentType("com.atlassian.confluence.plugins.hello-blueprint:hello-blueprint-item");

        // press Enter on this dialog to take us to the next page
        HelloBlueprintWizard helloBlueprintWizard = createDialog.pressEnter(HelloBlueprintWizard.class);

        // check we are on the right page
        assertTrue(helloBlueprintWizard.isOnHowToUsePage());
    }

    // Builds the no-index blueprint plugin from its descriptor, template and callbacks script, and
    // installs it only if the admin RPC session reports it missing.
    private UploadablePlugin installNoIndexBlueprintPlugin() throws Exception
    {
        String pluginKey = "blueprint.no.index.plugin.key";
        UploadablePluginBuilder builder = new UploadablePluginBuilder(pluginKey, "Blueprint Plugin Test No Index")
                .addFile("atlassian-plugin.xml",
                        getTestResource("no-index-blueprint/plugin-descriptor.xml"))
                .addFile("template.xml",
                        getTestResource("no-index-blueprint/template.xml"))
                .addFile("no-index-callbacks.js",
                        getTestResource("no-index-blueprint/no-index-callbacks.js"));
        UploadablePlugin blueprintPlugin = builder.buildUploadablePlugin();
        if (!rpcClient.getAdminSession().getPluginComponent().isPluginInstalled(blueprintPlugin))
        {
            rpcClient.getAdminSession().getPluginComponent().installPlugin(blueprintPlugin);
        }

        // The built plugin is returned whether or not it was installed by this call.
        return blueprintPlugin;
    }

    // Builds a TimedQuery that waitUntil polls until its matcher holds or the timeout ends; the
    // supplier runs again on each poll, so messages that appear late are still seen.
    private TimedQuery<List<String>> collectAllEditorErrors(final CreatePage editor)
    {
        // fixed 5 second timeout for every timeout type
        return forSupplier(timeoutType -> 5000L, () ->
        {
            // A new list is made on each poll, so results from earlier polls never pile up; flag
            // messages come first, then inline form errors.
            List<String> errorMessages = new ArrayList<>();
            errorMessages.addAll(editor.getErrorFlagMessages());
            errorMessages.addAll(editor.getErrorMessages());
            return errorMessages;
        });
    }
}
