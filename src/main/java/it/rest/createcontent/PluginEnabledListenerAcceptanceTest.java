/*
 * Builds a plugin from an AtlassianPluginBean model, installs it, and checks through REST that the
 * stored content blueprints, space blueprints and template refs match the model. Each test builds
 * a bean and calls installAndCheck with firstInstall true. It then changes the bean in place and
 * calls installAndCheck with false, and uninstalls in a finally block. installAndCheck marshals
 * the bean into the plugin descriptor, uploads it, waits, asserts the plugin is enabled, and hands
 * off to checkPluginData. checkPluginData walks the bean tree and the stored tree side by side.
 * setUp rebuilds the REST helpers per test from the rpc base URL, and the constructor builds the
 * JAXB context that marshal uses.
 */
package it.rest.createcontent;

import com.atlassian.confluence.it.AcceptanceTestHelper;
import com.atlassian.confluence.it.User;
import com.atlassian.confluence.it.plugin.PluginHelper;
import com.atlassian.confluence.it.plugin.UploadablePlugin;
import com.atlassian.confluence.it.plugin.UploadablePluginBuilder;
import com.atlassian.confluence.it.rpc.ConfluenceRpc;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.impl.ContentTemplateRef;
import com.atlassian.confluence.plugins.createcontent.impl.SpaceBlueprint;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.plugin.ModuleCompleteKey;
import com.google.common.collect.Lists;

import it.com.tormevex.confluence.plugins.createcontent.beans.AtlassianPluginBean;
import it.com.tormevex.confluence.plugins.createcontent.beans.BlueprintBean;
import it.com.tormevex.confluence.plugins.createcontent.beans.ContentTemplateBean;
import it.com.tormevex.confluence.plugins.createcontent.beans.ContentTemplateRefBean;
import it.com.tormevex.confluence.plugins.createcontent.beans.SpaceBlueprintBean;
import it.com.tormevex.confluence.plugins.createcontent.rest.BlueprintsAdminRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentBlueprintsRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.ContentTemplatesRestHelper;
import it.com.tormevex.confluence.plugins.createcontent.rest.SpaceBlueprintsRestHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Acceptance test. Installs plugins and checks that the stored content blueprints,
 * space blueprints and content template refs reflect the state declared in the plugin XMLs.
 */
public class PluginEnabledListenerAcceptanceTest
{
    /**
     * Created at field initialisation, but getRpc is only used after setUp has called
     * helper.setUp.
     */
    private AcceptanceTestHelper helper = AcceptanceTestHelper.make();
    private BlueprintsAdminRestHelper adminRestHelper;
    private ContentBlueprintsRestHelper blueprintsRestHelper;
    private SpaceBlueprintsRestHelper spaceBlueprintsRestHelper;
    private ContentTemplatesRestHelper templatesRestHelper;

    @Rule
    public TestName testName = new TestName();

    /**
     * Bound only to AtlassianPluginBean, so marshal can serialise that bean type and the types it
     * reaches.
     */
    private final JAXBContext jaxbContext;

    /**
     * A JAXBException here prevents the test instance from being created, so every test in the
     * class fails before setUp.
     */
    public PluginEnabledListenerAcceptanceTest() throws JAXBException
    {
        jaxbContext = JAXBContext.newInstance(AtlassianPluginBean.class);
    }

    @Before
    public void setUp() throws Exception
    {
        // The TestName rule passes the running method's name, so the helper knows which test it is
        // preparing.
        helper.setUp(PluginEnabledListenerAcceptanceTest.class, testName);

        final ConfluenceRpc rpc = helper.getRpc();
        adminRestHelper = new BlueprintsAdminRestHelper(rpc);
        // Unlike the admin helper, which takes the rpc object, these three helpers are built from
        // the base URL alone and get the user on each call.
        blueprintsRestHelper = new ContentBlueprintsRestHelper(rpc.getBaseUrl());
        templatesRestHelper = new ContentTemplatesRestHelper(rpc.getBaseUrl());
        spaceBlueprintsRestHelper = new SpaceBlueprintsRestHelper(rpc.getBaseUrl());
    }

    @Test
    public void testBasicBehavior() throws IOException, JAXBException, JSONException
    {
        final ConfluenceRpc rpc = helper.getRpc();
        final PluginHelper pluginHelper = rpc.getPluginHelper();
        rpc.logIn(User.ADMIN);
        // The same bean both produces the installed descriptor and supplies the expected values in
        // checkPluginData, so changes to it alter both sides at once.
        AtlassianPluginBean bean = createBasicPlugin();
        UploadablePlugin plugin = null;
        try
        {
            // Only the first install passes true, which triggers refreshAoTables before the data
            // check.
            plugin = installAndCheck(bean, true);

            // Test: Change simple properties
            BlueprintBean blueprint = bean.getBlueprints().iterator().next();
            // The bean is changed in place and rebuilt with the same key and name, so the
            // following check expects the stored blueprint to carry the new values.
            blueprint.setCreateResult("wally");
            blueprint.setI18nNameKey("lucasarts");
            ContentTemplateBean template = bean.getContentTemplates().iterator().next();
            template.setI18nNameKey("my.new.i18n.key");
            // The returned plugin is discarded; the one from the first install has the same key
            // and name and is used for uninstalling.
            installAndCheck(bean, false);

        }
        finally
        {
            // Still null when the first installAndCheck threw before returning, in which case
            // nothing is uninstalled.
            if (plugin != null)
            {
                pluginHelper.uninstallPluginIfInstalled(plugin);
                // Confirms the uninstall took effect, so a failure here fails the test even after
                // the body passed.
                assertFalse(pluginHelper.isPluginInstalled(plugin));
            }
        }
    }

    @Test
    public void testBlueprintBehavior() throws IOException, JAXBException, JSONException
    {
        final ConfluenceRpc rpc = helper.getRpc();
        final PluginHelper pluginHelper = rpc.getPluginHelper();
        rpc.logIn(User.ADMIN);
        AtlassianPluginBean bean = createBasicPlugin();
        UploadablePlugin plugin = null;
        try
        {
            plugin = installAndCheck(bean, true);

            // Test: Add content template ref
            BlueprintBean blueprint = bean.getBlueprints().iterator().next();
            // Adds a ref to the blueprint's children; the matching template is added next, since
            // find throws a RuntimeException for a ref with no template bean.
            blueprint.withContentRef("addedTemplate");
            bean.addContentTemplate("addedTemplate", "moar.stuff.i18n")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd();
            installAndCheck(bean, false);

            // Test: Remove a content template ref
            Iterator<ContentTemplateRefBean> childIt = blueprint.getChildren().iterator();
            // Removes whichever child comes first in the bean's iteration order; the check then
            // expects the stored refs to shrink the same way, in the same order.
            childIt.next();
            childIt.remove();
            installAndCheck(bean, false);

            // Test: Remove another content template ref and add a new one, referencing another content template
            childIt = blueprint.getChildren().iterator();
            // The content templates stay in the bean even when no ref points at them any more;
            // only the blueprint's child list changes.
            childIt.next();
            childIt.remove();
            blueprint.withContentRef("anotherAddedTemplate");
            bean.addContentTemplate("anotherAddedTemplate", "moar.stuff.i18n")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd();
            installAndCheck(bean, false);
        }
        finally
        {
            if (plugin != null)
            {
                pluginHelper.uninstallPluginIfInstalled(plugin);
                assertFalse(pluginHelper.isPluginInstalled(plugin));
            }
        }
    }

    @Test
    public void testSpaceBlueprintBehavior() throws IOException, JAXBException, JSONException
    {
        final ConfluenceRpc rpc = helper.getRpc();
        final PluginHelper pluginHelper = rpc.getPluginHelper();
        rpc.logIn(User.ADMIN);
        AtlassianPluginBean bean = createBasicSpacePlugin();
        UploadablePlugin plugin = null;
        try
        {
            plugin = installAndCheck(bean, true);

            // Test1: Add two more children to the homepage
            SpaceBlueprintBean spaceBp = bean.getSpaceBlueprints().iterator().next();

            // The space blueprint's first child is what checkPluginData treats as the home page.
            ContentTemplateRefBean spaceBpHomepage = spaceBp.getChildren().iterator().next();
            // Add a new content template
            spaceBpHomepage.addContentRef("addedTemplate");
            // Add another one with a child of its own
            spaceBpHomepage.addContentRef("addedTemplate2").addContentRef("mySubChildren");

            // Each of the three new ref keys gets a template bean, so find can resolve every ref
            // during the recursive check.
            bean
                .addContentTemplate("addedTemplate", "moar.stuff.i18n")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd()
                .addContentTemplate("addedTemplate2", "moar.stuff.i18n")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd()
                .addContentTemplate("mySubChildren", "moar.stuff.i18n")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd();

            installAndCheck(bean, false);

            // Test2: Remove the first child of the homepage
            Iterator<ContentTemplateRefBean> childIt = spaceBp.getChildren().iterator().next().getChildren().iterator();
            childIt.next();
            childIt.remove();
            installAndCheck(bean, false);

            // Test3: Remove another child of the homepage and add a new one, referencing another content template
            childIt = spaceBp.getChildren().iterator().next().getChildren().iterator();
            childIt.next();
            childIt.remove();
            // spaceBpHomepage still points at the home page ref held in spaceBp, so this adds
            // directly under the stored home page.
            spaceBpHomepage.addContentRef("moarContentTemplates");
            bean
                .addContentTemplate("moarContentTemplates", "lucas.arts")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd();
            installAndCheck(bean, false);
        }
        finally
        {
            if (plugin != null)
            {
                pluginHelper.uninstallPluginIfInstalled(plugin);
                assertFalse(pluginHelper.isPluginInstalled(plugin));
            }
        }
    }

    @Test
    public void testSpaceBlueprintCreateHomepage() throws IOException, JAXBException, JSONException
    {
        final ConfluenceRpc rpc = helper.getRpc();
        final PluginHelper pluginHelper = rpc.getPluginHelper();
        rpc.logIn(User.ADMIN);
        // With no child ref, the first check requires the stored space blueprint's home page id to
        // be null.
        AtlassianPluginBean bean = createSpacePluginNoHomepage();
        UploadablePlugin plugin = null;
        try
        {
            plugin = installAndCheck(bean, true);

            // Add home page
            SpaceBlueprintBean spaceBp = bean.getSpaceBlueprints().iterator().next();
            // The space blueprint's first child becomes the home page, so after reinstall the
            // check requires a non-null home page id.
            spaceBp.addContentRef("myNormalTemplateKey");
            installAndCheck(bean, false);
        }
        finally
        {
            if (plugin != null)
            {
                pluginHelper.uninstallPluginIfInstalled(plugin);
                assertFalse(pluginHelper.isPluginInstalled(plugin));
            }
        }
    }

    @Test
    public void testSpaceBlueprintRemoveHomepage() throws IOException, JAXBException, JSONException
    {
        final ConfluenceRpc rpc = helper.getRpc();
        final PluginHelper pluginHelper = rpc.getPluginHelper();
        rpc.logIn(User.ADMIN);
        AtlassianPluginBean bean = createBasicSpacePlugin();
        UploadablePlugin plugin = null;
        try
        {
            plugin = installAndCheck(bean, true);

            // Remove home page
            SpaceBlueprintBean spaceBp = bean.getSpaceBlueprints().iterator().next();
            Iterator<ContentTemplateRefBean> iterator = spaceBp.getChildren().iterator();
            iterator.next();
            // Removing the only child leaves no home page, so the check expects the stored home
            // page id to be null again.
            iterator.remove();
            installAndCheck(bean, false);
        }
        finally
        {
            if (plugin != null)
            {
                pluginHelper.uninstallPluginIfInstalled(plugin);
                assertFalse(pluginHelper.isPluginInstalled(plugin));
            }
        }
    }

    private UploadablePlugin installAndCheck(final AtlassianPluginBean bean, boolean firstInstall) throws JAXBException, IOException, JSONException
    {
        final PluginHelper pluginHelper = helper.getRpc().getPluginHelper();

        // A new UploadablePlugin is built from the bean's current state on every call, so in-place
        // edits to the bean reach the installed descriptor.
        final UploadablePlugin plugin = buildPlugin(bean);
        pluginHelper.installPlugin(plugin);
        // Wait for tables to be filled
        try
        {
            // A fixed ten-second pause gives the stored data time to be written; an interrupt is
            // swallowed and the checks run early.
            Thread.sleep(10000);
        }
        catch (InterruptedException ignore)
        {
        }
        assertTrue(pluginHelper.isPluginInstalled(plugin));
        assertTrue(pluginHelper.isPluginEnabled(plugin));
        if (firstInstall)
        {
            // Only after the first install; reinstalls rely on the listener alone to update the
            // stored data.
            adminRestHelper.refreshAoTables();
        }

        // Runs after the enabled assertions, so a plugin that failed to enable is reported as such
        // rather than as a data mismatch.
        checkPluginData(bean);

        return plugin;
    }

    private void checkPluginData(AtlassianPluginBean plugin) throws JSONException
    {
        for (final BlueprintBean module : plugin.getBlueprints())
        {
            // Each content blueprint module is looked up by the plugin key joined with its module
            // key.
            final ContentBlueprint result = blueprintsRestHelper.getByPluginModuleKey(
                new ModuleCompleteKey(plugin.getKey(), module.getKey()), User.ADMIN);

            assertEquals(module.getCreateResult(), result.getCreateResult());
            assertEquals(module.getI18nNameKey(), result.getI18nNameKey());
            // The index template key from the bean is turned into complete key form before being
            // compared with the stored ref's key.
            assertEquals(
                new ModuleCompleteKey(plugin.getKey(), module.getIndexTemplateKey()).getCompleteKey(),
                result.getIndexPageTemplateRef().getModuleCompleteKey());

            // Compares the blueprint's child refs, in order, against the stored content template
            // refs.
            checkPluginData(plugin, module.getChildren(), result.getContentTemplateRefs());
        }

        for (final SpaceBlueprintBean module : plugin.getSpaceBlueprints())
        {
            final SpaceBlueprint result = spaceBlueprintsRestHelper.getSpaceBlueprintByModuleCompleteKey(
                new ModuleCompleteKey(plugin.getKey(), module.getKey()).getCompleteKey(), User.ADMIN);

            assertEquals(module.getI18nNameKey(), result.getI18nNameKey());
            // Fails when exactly one side has a home page: the stored id is null while the bean
            // has a child, or the stored id is set while the bean has none.
            if(result.getHomePageId() == null && module.getChildren().iterator().hasNext()
                    || result.getHomePageId() != null && !module.getChildren().iterator().hasNext())
            {
                fail("Homepage difference");
            }

            // The stored home page is fetched by id and wrapped in a one-element list, so a bean
            // with two top-level children fails with the "less" message on the second child.
            if(result.getHomePageId() != null)
            {
                final ContentTemplateRef homePageTemplateRef = templatesRestHelper.get(User.ADMIN, result.getHomePageId());
                checkPluginData(plugin, module.getChildren(), Lists.newArrayList(homePageTemplateRef));
            }
        }
    }

    /**
     * Pairs bean refs and stored refs by position, not by key; for example, bean [A, B] against
     * stored [A] fails as "less", and stored [A, B, C] against bean [A, B] fails as "more".
     */
    private void checkPluginData(AtlassianPluginBean plugin, final Iterable<ContentTemplateRefBean> moduleObjs,
                                 List<ContentTemplateRef> dbObjs)
    {
        Iterator<ContentTemplateRef> dbIt = dbObjs.iterator();

        for(ContentTemplateRefBean contentTemplateRefBean : moduleObjs)
        {
            if(!dbIt.hasNext())
            {
                fail("Blueprint has less content templates than it should");
            }

            // Resolves the ref to its template bean by key; a ref with no matching template throws
            // instead of failing an assertion.
            final ContentTemplateBean templateBean = find(plugin.getContentTemplates(), contentTemplateRefBean);
            final ContentTemplateRef templateResult = dbIt.next();

            assertContentTemplateRefEquals(plugin, templateBean, templateResult);

            // Recurses into both children lists, so the comparison goes as deep as the bean tree,
            // such as the mySubChildren level.
            checkPluginData(plugin, contentTemplateRefBean.getChildren(), templateResult.getChildren());
        }

        if(dbIt.hasNext())
        {
            fail("Blueprint has more content templates than it should");
        }
    }

    private void assertContentTemplateRefEquals(AtlassianPluginBean plugin, final ContentTemplateBean templateBean,
                                                final ContentTemplateRef templateResult)
    {
        // Complete keys take the pluginKey:moduleKey form, so a template key only matches when the
        // plugin key matches too.
        assertEquals(
            new ModuleCompleteKey(plugin.getKey(), templateBean.getKey()).getCompleteKey(),
            templateResult.getModuleCompleteKey()
        );

        assertEquals(templateBean.getI18nNameKey(), templateResult.getI18nNameKey());
    }

    private ContentTemplateBean find(Iterable<ContentTemplateBean> contentTemplates,
                                     ContentTemplateRefBean contentTemplateRefBean)
    {
        for(ContentTemplateBean contentTemplate : contentTemplates)
        {
            // Exact, case-sensitive match; if several templates share a key, the first in
            // iteration order wins.
            if( contentTemplateRefBean.getRef().equals(contentTemplate.getKey()) )
            {
                return contentTemplate;
            }
        }
        throw new RuntimeException(
            "ContentTemplateRef '" + contentTemplateRefBean.getRef() + "'" +
            "not found in list of beans. Check your test code!");
    }

    private UploadablePlugin buildPlugin(AtlassianPluginBean bean) throws JAXBException
    {
        // Packs the marshalled descriptor together with vaca.xml, the resource every template bean
        // in these tests points at.
        return new UploadablePluginBuilder(bean.getKey(), bean.getName())
            .addResource("atlassian-plugin.xml", marshal(bean))
            .addResource("vaca.xml", "Muuuu")
            .buildUploadablePlugin();
    }

    private AtlassianPluginBean createBasicPlugin() throws JAXBException
    {
        // Two templates: one serves as the blueprint's index template and the other is its only
        // child ref.
        return new AtlassianPluginBean("Lucas", "Gromenawer", "This is a test", "1.2.3")
            .addContentTemplate("myIndexTemplateKey", "index.template.i18n.key")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd()
            .addContentTemplate("myNormalTemplateKey", "normal.template.i18n.key")
                .withResourceBean("template", "download", "vaca.xml")
                .endAdd()
            .addBlueprint("blueprint.key", "content.blueprint.i18n.name", "edit", "myIndexTemplateKey")
                .withContentRef("myNormalTemplateKey")
                .endAdd();
    }

    private AtlassianPluginBean createBasicSpacePlugin() throws JAXBException
    {
        // The single content ref becomes the space blueprint's home page.
        AtlassianPluginBean result = new AtlassianPluginBean("Lucas", "Gromenawer", "This is a test", "1.2.3")
            .addContentTemplate("myNormalTemplateKey", "normal.template.i18n.key")
            .withResourceBean("template", "download", "vaca.xml")
            .endAdd();
        result.addSpaceBlueprint("blueprint.key", "content.blueprint.i18n.name")
            .addContentRef("myNormalTemplateKey")
            .endAdd();
        return result;
    }

    private AtlassianPluginBean createSpacePluginNoHomepage() throws JAXBException
    {
        AtlassianPluginBean result = new AtlassianPluginBean("Lucas", "Gromenawer", "This is a test", "1.2.3")
            .addContentTemplate("myNormalTemplateKey", "normal.template.i18n.key")
            .withResourceBean("template", "download", "vaca.xml")
            .endAdd();
        // No content ref is added, so this space blueprint has no home page.
        result.addSpaceBlueprint("blueprint.key", "content.blueprint.i18n.name")
            .endAdd();
        return result;
    }

    @Nonnull
    private String marshal(@Nonnull AtlassianPluginBean bean) throws JAXBException
    {
        // A new marshaller is created on each call, while the JAXB context is shared by all calls
        // on this instance.
        final Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
        final StringWriter sw = new StringWriter();
        jaxbMarshaller.marshal(bean, sw);
        return sw.toString();
    }
}
