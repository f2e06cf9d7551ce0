/*
 * A WebDriver test that edits a blueprint template in a throwaway space, deletes the space, and
 * then calls the create-dialog admin cleanup endpoint, expecting it to return zero. Each test gets
 * a freshly built space with a random key and name. It is created in setUp through the REST admin
 * session with admin rights for the admin fixture, and removed in tearDown if it still exists.
 */
package it.webdriver.selenium3.createcontent;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.plugin.Plugin;
import com.atlassian.confluence.test.plugin.SimplePlugin;
import com.atlassian.confluence.test.rpc.api.permissions.GlobalPermission;
import com.atlassian.confluence.test.stateless.ConfluenceStatelessTestRunner;
import com.atlassian.confluence.test.stateless.fixtures.Fixture;
import com.atlassian.confluence.test.stateless.fixtures.UserFixture;

import it.com.tormevex.confluence.plugins.createcontent.pageobjects.BlueprintSpaceTemplatesPage;
import it.com.tormevex.confluence.plugins.createcontent.webdriver.AbstractCreateContentTest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static com.atlassian.confluence.test.rpc.api.permissions.SpacePermission.ADMIN_PERMISSIONS;
import static com.atlassian.confluence.test.stateless.fixtures.UserFixture.userFixture;
import static com.atlassian.confluence.webdriver.pageobjects.component.blueprint.model.ItContentTemplateRef.HOWDY_TEMPLATE;
import static java.util.UUID.randomUUID;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

@RunWith(ConfluenceStatelessTestRunner.class)
public class ExportedBlueprintTemplatesTest extends AbstractCreateContentTest {

    private static final Plugin CREATE_CONTENT_PLUGIN = new SimplePlugin("com.atlassian.confluence.plugins.confluence-create-content-plugin");

    @Fixture
    private static final UserFixture admin = userFixture().globalPermission(GlobalPermission.CONFLUENCE_ADMIN).build();

    // not using a space fixture since we're removing the space
    private final Space space = Space.builder().key(randomUUID().toString().replaceAll("-", "")).name(randomUUID().toString()).build();

    @BeforeClass
    public static void initialise() {
        installHelloPlugin();
    }

    @Before
    public void setUp() {
        refreshAoTables();
        restClient.getAdminSession().spaceService().create(space, false);
        restClient.getAdminSession().permissions().addSpacePermissions(space, admin.get(), ADMIN_PERMISSIONS);
    }

    @After
    public void tearDown() {
        // The if-exists form is needed because the test itself has normally already deleted the
        // space.
        deleteSpaceIfExists(space.getKey());
    }

    @Test
    public void testContentBlueprintAreCleanedUpOnSpaceRemoval() {
        final BlueprintSpaceTemplatesPage templatesPage =
                product.login(admin.get(), BlueprintSpaceTemplatesPage.class, space);

        // Edits the howdy template on this space's templates page and saves "Bar" as its content.
        templatesPage.editAndSaveTemplateContent(HOWDY_TEMPLATE, "Bar");

        deleteSpaceIfExists(space.getKey());

        // DELETE on the cleanup resource is read back as an Integer. Since the space was deleted
        // first, 0 is the passing value.
        int totalSpaces = restClient.getAdminSession().resource("/rest/create-dialog/1.0/admin/cleanup").delete(Integer.class);

        assertThat(totalSpaces, is(0));
    }

}
