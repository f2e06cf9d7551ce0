package it.com.tormevex.confluence.plugins.createcontent.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A space-blueprint module:
 * {@code <space-blueprint key="k" i18n-name-key="i"><content-template ref="home">...</content-template></space-blueprint>}.
 * Its first content template ref is the space home page.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SpaceBlueprintBean {

    /**
     * Kept out of the XML and used only by endAdd(); writing it would cycle back through the
     * plugin.
     */
    @XmlTransient
    private AtlassianPluginBean plugin;

    @XmlAttribute
    private String key;

    @XmlAttribute(name = "i18n-name-key")
    private String i18nNameKey;

    /**
     * The first entry is written first and is the home page; the others follow in list order.
     */
    @XmlElement(name = "content-template")
    private List<ContentTemplateRefBean> children = new ArrayList<>();

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    private SpaceBlueprintBean() {
    }

    SpaceBlueprintBean(AtlassianPluginBean plugin, String key, String i18nNameKey) {
        this.plugin = plugin;
        this.key = key;
        this.i18nNameKey = i18nNameKey;
    }

    /**
     * Appends a top-level ref and returns it, so children can be added beneath it.
     */
    public ContentTemplateRefBean addContentRef(String templateKey) {
        // Unlike BlueprintBean.withContentRef, this returns the new ref. Its endAdd() leads back
        // to this space blueprint.
        ContentTemplateRefBean ref = new ContentTemplateRefBean(this, templateKey);
        children.add(ref);
        return ref;
    }

    /**
     * The plugin this space blueprint was added to.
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

    /**
     * The top-level refs, in order; the list can be changed in place.
     */
    public List<ContentTemplateRefBean> getChildren() {
        return children;
    }
}
