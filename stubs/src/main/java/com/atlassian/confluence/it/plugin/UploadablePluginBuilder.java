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
    private final String key;
    private final String name;
    private final Map<String, String> resources = new LinkedHashMap<>();

    public UploadablePluginBuilder(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public UploadablePluginBuilder addResource(String path, String content) {
        resources.put(path, content);
        return this;
    }

    public UploadablePlugin buildUploadablePlugin() {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(jar)) {
            for (Map.Entry<String, String> resource : resources.entrySet()) {
                zip.putNextEntry(new ZipEntry(resource.getKey()));
                zip.write(resource.getValue().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new UploadablePlugin(key, name, jar.toByteArray());
    }
}
