package com.atlassian.confluence.test.plugin;

import java.io.IOException;

import com.atlassian.confluence.test.utils.Classpath;

/**
 * Replacement of the outside test framework's newer plugin builder: writes files, classpath
 * resources and compiled classes into a plugin jar; the file atlassian-plugin.xml is its
 * descriptor.
 */
public class UploadablePluginBuilder extends com.atlassian.confluence.it.plugin.UploadablePluginBuilder {
    public UploadablePluginBuilder(String key, String name) {
        super(key, name);
    }

    public UploadablePluginBuilder addFile(String nameInJar, String contents) {
        addResource(nameInJar, contents);
        return this;
    }

    /** Copies a resource of the test classpath into the jar. */
    public UploadablePluginBuilder addClasspathResource(String nameInJar, String classpathPath) {
        addResource(nameInJar, Classpath.getBytes(classpathPath));
        return this;
    }

    /** Writes the compiled class at its path in the jar, e.g. a/b/C.class. */
    public UploadablePluginBuilder addJavaClass(Class<?> type) throws IOException {
        String path = type.getName().replace('.', '/') + ".class";
        addResource(path, Classpath.getBytes(path));
        return this;
    }

    @Override
    public UploadablePlugin buildUploadablePlugin() {
        return new UploadablePlugin(key, name, jar());
    }
}
