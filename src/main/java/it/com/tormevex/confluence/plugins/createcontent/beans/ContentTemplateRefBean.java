package it.com.tormevex.confluence.plugins.createcontent.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A ref to a content template inside a blueprint or space-blueprint module:
 * {@code <content-template ref="templateKey">...child refs...</content-template>}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ContentTemplateRefBean {

    /**
     * Typed Object because the parent may be a blueprint, a space blueprint or another ref, so
     * callers of endAdd() must cast. Kept out of the XML.
     */
    @XmlTransient
    private Object parent;

    @XmlAttribute
    private String ref;

    /**
     * Nests to any depth, each level a content-template element inside its parent's.
     */
    @XmlElement(name = "content-template")
    private List<ContentTemplateRefBean> children = new ArrayList<>();

    /**
     * For JAXB, which needs a no-argument constructor.
     */
    private ContentTemplateRefBean() {
    }

    ContentTemplateRefBean(Object parent, String ref) {
        this.parent = parent;
        this.ref = ref;
    }

    /**
     * Appends a child ref and returns the child.
     */
    public ContentTemplateRefBean addContentRef(String templateKey) {
        // The child's parent is this ref, so endAdd() on the child leads back here.
        ContentTemplateRefBean child = new ContentTemplateRefBean(this, templateKey);
        children.add(child);
        return child;
    }

    /**
     * The bean this ref was added to: a {@link BlueprintBean}, {@link SpaceBlueprintBean} or
     * {@link ContentTemplateRefBean}.
     */
    public Object endAdd() {
        return parent;
    }

    /**
     * The module key of the referenced content template.
     */
    public String getRef() {
        return ref;
    }

    /**
     * The child refs, in order; the list can be changed in place.
     */
    public List<ContentTemplateRefBean> getChildren() {
        return children;
    }
}
