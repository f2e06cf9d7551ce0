package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in host: the plugins it holds, read from their atlassian-plugin.xml descriptors. The
 * plugins the host ships with are resources beside this class; others are uploaded as jars.
 */
public class Plugins {
    public static final String DESCRIPTOR = "atlassian-plugin.xml";
    static final String SHIPPED_DIR = "host/plugins/";
    static final List<String> SHIPPED = List.of("create-content.xml", "business-blueprints.xml");

    /** One module of a descriptor: its element name, attributes, params, texts and nested elements. */
    public static class Module {
        public String kind, key, label, description;
        /** the text of an element without child elements (e.g. a web-resource's context) */
        public String text;
        public final Map<String, String> attributes = new LinkedHashMap<>();
        public final Map<String, String> params = new LinkedHashMap<>();
        public final List<Module> children = new ArrayList<>();

        public String attribute(String name) {
            return attributes.get(name);
        }
    }

    public static class Plugin {
        public String key, name, version;
        public boolean enabled = true;
        public final List<Module> modules = new ArrayList<>();
        public final Map<String, byte[]> resources = new LinkedHashMap<>();

        public String completeKey(String moduleKey) {
            return key + ":" + moduleKey;
        }

        public List<Module> modules(String kind) {
            List<Module> found = new ArrayList<>();
            for (Module module : modules) {
                if (module.kind.equals(kind)) {
                    found.add(module);
                }
            }
            return found;
        }
    }

    public final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public static final Plugins INSTANCE = new Plugins();

    /** Loads the plugins the host ships with, with the resources their modules name beside them. */
    public synchronized void loadShipped() throws IOException {
        for (String descriptor : SHIPPED) {
            Plugin plugin = read(shipped(descriptor), Map.of());
            for (Module module : plugin.modules) {
                for (Module resource : module.children) {
                    if (resource.kind.equals("resource")) {
                        plugin.resources.put(resource.attribute("location"), shipped(resource.attribute("location")));
                    }
                }
            }
            plugins.put(plugin.key, plugin);
        }
    }

    private static byte[] shipped(String path) throws IOException {
        try (InputStream in = Plugins.class.getClassLoader().getResourceAsStream(SHIPPED_DIR + path)) {
            return in.readAllBytes();
        }
    }

    /** Reads a plugin jar: its descriptor and every other entry as a resource. */
    public static Plugin readJar(byte[] jar) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                zip.transferTo(out);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        byte[] descriptor = entries.remove(DESCRIPTOR);
        if (descriptor == null) {
            throw new IOException("The jar holds no " + DESCRIPTOR);
        }
        return read(descriptor, entries);
    }

    static Plugin read(byte[] descriptor, Map<String, byte[]> resources) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(descriptor)).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable plugin descriptor", e);
        }
        Plugin plugin = new Plugin();
        plugin.key = root.getAttribute("key");
        plugin.name = root.getAttribute("name");
        plugin.resources.putAll(resources);
        for (Element element : elements(root)) {
            if (element.getTagName().equals("plugin-info")) {
                for (Element info : elements(element)) {
                    if (info.getTagName().equals("version")) {
                        plugin.version = info.getTextContent().trim();
                    }
                }
            } else {
                plugin.modules.add(module(element));
            }
        }
        return plugin;
    }

    private static Module module(Element element) {
        Module module = new Module();
        module.kind = element.getTagName();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            module.attributes.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        module.key = module.attributes.get("key");
        if (elements(element).isEmpty()) {
            module.text = element.getTextContent().trim();
        }
        for (Element child : elements(element)) {
            switch (child.getTagName()) {
                case "param" -> module.params.put(child.getAttribute("name"), child.getAttribute("value"));
                case "label" -> module.label = child.getTextContent().trim();
                case "description" -> module.description = child.getTextContent().trim();
                default -> module.children.add(module(child));
            }
        }
        return module;
    }

    private static List<Element> elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    public synchronized List<Plugin> enabled() {
        List<Plugin> enabled = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            if (plugin.enabled) {
                enabled.add(plugin);
            }
        }
        return enabled;
    }
}
