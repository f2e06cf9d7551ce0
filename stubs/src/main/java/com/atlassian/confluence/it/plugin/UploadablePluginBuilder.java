package com.atlassian.confluence.it.plugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement of the outside test framework's plugin builder: writes the given resources into a
 * plugin jar; the resource atlassian-plugin.xml is its descriptor.
 */
public class UploadablePluginBuilder {
    protected final String key;
    protected final String name;
    private final Map<String, byte[]> resources = new LinkedHashMap<>();

    public UploadablePluginBuilder(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public UploadablePluginBuilder addResource(String path, String content) {
        return addResource(path, content.getBytes(StandardCharsets.UTF_8));
    }

    protected UploadablePluginBuilder addResource(String path, byte[] content) {
        resources.put(path, content);
        return this;
    }

    public UploadablePlugin buildUploadablePlugin() {
        return new UploadablePlugin(key, name, jar());
    }

    /** The jar of the resources added so far. */
    protected byte[] jar() {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
                zip.putNextEntry(new ZipEntry(resource.getKey()));
                zip.write(resource.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jar.toByteArray();
    }
}
