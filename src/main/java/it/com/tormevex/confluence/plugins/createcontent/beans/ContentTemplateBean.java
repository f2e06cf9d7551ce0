/*
 * Models one content-template module of a plugin descriptor for JAXB: the key and name key become
 * attributes, and each added resource becomes a nested resource element. Beans come only from
 * AtlassianPluginBean.addContentTemplate, which lists each one in the plugin; withResourceBean
 * calls chain on the same bean, and endAdd goes back to the plugin.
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
 * A content-template module:
 * {@code <content-template key="k" i18n-name-key="i"><resource name="template" type="download" location="t.xml"/></content-template>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentTemplateBean {

    /**
     * Left out of the XML because the plugin already holds this bean in its list; marshalling the
     * back-reference would loop back into the plugin.
     */
    @XmlTransient
    private AtlassianPluginBean plugin;

    @XmlAttribute
    private String key;

    @XmlAttribute(name = "i18n-name-key")
    private String i18nNameKey;

    /**
     * Marshalled in the order added; empty until withResourceBean is called.
     */
    @XmlElement(name = "resource")
    private List<ResourceBean> resources = new ArrayList<>();

    /**
     * JAXB needs a no-argument constructor to create the bean when unmarshalling.
     */
    private ContentTemplateBean() {
    }

    ContentTemplateBean(AtlassianPluginBean plugin, String key, String i18nNameKey) {
        this.plugin = plugin;
        this.key = key;
        this.i18nNameKey = i18nNameKey;
    }

    /**
     * Adds a resource; the template body is the resource named "template".
     */
    public ContentTemplateBean withResourceBean(String name, String type, String location) {
        // Each call appends another element and nothing checks for a name that is already present,
        // so calling it twice with "template" yields two resource elements with that name.
        resources.add(new ResourceBean(name, type, location));
        return this;
    }

    /**
     * The plugin this template was added to.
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

    /** A resource element. */
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ResourceBean {

        @XmlAttribute
        private String name;

        @XmlAttribute
        private String type;

        @XmlAttribute
        private String location;

        /**
         * JAXB needs a no-argument constructor to create the element when unmarshalling.
         */
        private ResourceBean() {
        }

        ResourceBean(String name, String type, String location) {
            this.name = name;
            this.type = type;
            this.location = location;
        }
    }
}
