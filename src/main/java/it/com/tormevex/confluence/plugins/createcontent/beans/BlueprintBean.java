/*
 * Models one blueprint module of a plugin descriptor for JAXB: the key, name key, create result
 * and index template key become attributes, and the ordered content template refs become child
 * elements. Beans come only from AtlassianPluginBean.addBlueprint, which lists each one in the
 * plugin; withContentRef calls chain on the same bean, and endAdd goes back to the plugin.
 */
package it.com.tormevex.confluence.plugins.createcontent.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A blueprint module:
 * {@code <blueprint key="k" i18n-name-key="i" create-result="edit" index-template-key="t"><content-template ref="r"/></blueprint>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BlueprintBean {

    /**
     * Kept out of the XML because the plugin already holds this bean in its blueprints list, so
     * marshalling the back-reference would loop back into the plugin.
     */
    @XmlTransient
    private AtlassianPluginBean plugin;

    @XmlAttribute
    private String key;

    @XmlAttribute(name = "i18n-name-key")
    private String i18nNameKey;

    @XmlAttribute(name = "create-result")
    private String createResult;

    @XmlAttribute(name = "index-template-key")
    private String indexTemplateKey;

    @XmlElement(name = "content-template")
    private List<ContentTemplateRefBean> children = new ArrayList<>();

    /**
     * JAXB needs a no-argument constructor to create the bean when unmarshalling.
     */
    private BlueprintBean() {
    }

    /**
     * Package-private, so code outside the package gets blueprints from
     * AtlassianPluginBean.addBlueprint, which also adds them to the plugin's list.
     */
    BlueprintBean(AtlassianPluginBean plugin, String key, String i18nNameKey, String createResult,
                  String indexTemplateKey) {
        this.plugin = plugin;
        this.key = key;
        this.i18nNameKey = i18nNameKey;
        this.createResult = createResult;
        this.indexTemplateKey = indexTemplateKey;
    }

    /**
     * Appends a ref to the content template with the given module key.
     */
    public BlueprintBean withContentRef(String templateKey) {
        // The ref is given this blueprint as its parent, so the ref's endAdd returns here.
        // Returning the blueprint rather than the ref keeps refs flat:
        // withContentRef("a").withContentRef("b") yields two sibling content-template elements, a
        // then b.
        children.add(new ContentTemplateRefBean(this, templateKey));
        return this;
    }

    /**
     * The plugin this blueprint was added to.
     */
    public AtlassianPluginBean endAdd() {
        return plugin;
    }

    public String getKey() {
        return key;
    }

    public String getI18nNameKey() {
        return i18nNameKey;
    }

    public void setI18nNameKey(String i18nNameKey) {
        this.i18nNameKey = i18nNameKey;
    }

    public String getCreateResult() {
        return createResult;
    }

    public void setCreateResult(String createResult) {
        this.createResult = createResult;
    }

    public String getIndexTemplateKey() {
        return indexTemplateKey;
    }

    /**
     * The content template refs, in order; the list can be changed in place.
     */
    public List<ContentTemplateRefBean> getChildren() {
        return children;
    }
}
