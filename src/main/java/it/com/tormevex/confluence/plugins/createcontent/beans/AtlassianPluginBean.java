package it.com.tormevex.confluence.plugins.createcontent.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A plugin descriptor built in code. Marshalled with JAXB it is the descriptor XML: the root
 * element with key and name attributes, then
 * {@code <plugin-info><description>D</description><version>V</version></plugin-info>}, then the
 * content-template, blueprint and space-blueprint modules, grouped by kind, each kind in the order
 * it was added.
 */
@XmlRootElement(name = "atlassian-plugin")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {"pluginInfo", "contentTemplates", "blueprints", "spaceBlueprints"})
public class AtlassianPluginBean {

    @XmlAttribute
    private String key;

    @XmlAttribute
    private String name;

    @XmlElement(name = "plugin-info")
    private PluginInfo pluginInfo;

    // Each entry becomes one content-template element, in list order; an empty list writes no
    // elements.
    @XmlElement(name = "content-template")
    private List<ContentTemplateBean> contentTemplates = new ArrayList<>();

    @XmlElement(name = "blueprint")
    private List<BlueprintBean> blueprints = new ArrayList<>();

    @XmlElement(name = "space-blueprint")
    private List<SpaceBlueprintBean> spaceBlueprints = new ArrayList<>();

    // For JAXB, which needs a no-argument constructor to create the bean when unmarshalling.
    private AtlassianPluginBean() {
    }

    // The module lists start empty. plugin-info is always written; a null description or version
    // leaves that element out.
    public AtlassianPluginBean(String key, String name, String description, String version) {
        this.key = key;
        this.name = name;
        this.pluginInfo = new PluginInfo(description, version);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds a content-template module; {@link ContentTemplateBean#endAdd()} leads back here.
     */
    public ContentTemplateBean addContentTemplate(String key, String i18nNameKey) {
        // The call order fixes the module order within its kind. Duplicate keys are not checked.
        ContentTemplateBean template = new ContentTemplateBean(this, key, i18nNameKey);
        contentTemplates.add(template);
        return template;
    }

    /**
     * Adds a blueprint module; {@link BlueprintBean#endAdd()} leads back here.
     */
    public BlueprintBean addBlueprint(String key, String i18nNameKey, String createResult, String indexTemplateKey) {
        BlueprintBean blueprint = new BlueprintBean(this, key, i18nNameKey, createResult, indexTemplateKey);
        blueprints.add(blueprint);
        return blueprint;
    }

    /**
     * Adds a space-blueprint module; {@link SpaceBlueprintBean#endAdd()} leads back here.
     */
    public SpaceBlueprintBean addSpaceBlueprint(String key, String i18nNameKey) {
        SpaceBlueprintBean spaceBlueprint = new SpaceBlueprintBean(this, key, i18nNameKey);
        spaceBlueprints.add(spaceBlueprint);
        return spaceBlueprint;
    }

    // The live list, not a copy: changes made through it show up in the marshalled XML.
    public List<ContentTemplateBean> getContentTemplates() {
        return contentTemplates;
    }

    public List<BlueprintBean> getBlueprints() {
        return blueprints;
    }

    public List<SpaceBlueprintBean> getSpaceBlueprints() {
        return spaceBlueprints;
    }

    /** The plugin-info element. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"description", "version"})
    static class PluginInfo {

        // With FIELD access the field names are the element names.
        private String description;
        private String version;

        private PluginInfo() {
        }

        PluginInfo(String description, String version) {
            this.description = description;
            this.version = version;
        }
    }
}
