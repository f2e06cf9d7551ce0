/* Small replacement of an outside library class, for this test module. */
package com.atlassian.plugin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * The key of a plugin module: "pluginKey:moduleKey". In JSON it is that string.
 */
public final class ModuleCompleteKey {

    private static final String SEPARATOR = ":";

    private final String pluginKey;
    private final String moduleKey;

    /**
     * Parses "pluginKey:moduleKey"; both parts must be non-empty.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ModuleCompleteKey(String completeKey) {
        this(pluginKeyOf(completeKey), completeKey.substring(completeKey.indexOf(SEPARATOR) + 1));
    }

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        if (pluginKey == null || pluginKey.isEmpty() || moduleKey == null || moduleKey.isEmpty()) {
            throw new IllegalArgumentException("Invalid module complete key: " + pluginKey + SEPARATOR + moduleKey);
        }
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    @JsonValue
    public String getCompleteKey() {
        return pluginKey + SEPARATOR + moduleKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ModuleCompleteKey)) {
            return false;
        }
        ModuleCompleteKey other = (ModuleCompleteKey) o;
        return pluginKey.equals(other.pluginKey) && moduleKey.equals(other.moduleKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pluginKey, moduleKey);
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }

    private static String pluginKeyOf(String completeKey) {
        int separator = completeKey == null ? -1 : completeKey.indexOf(SEPARATOR);
        if (separator < 0) {
            throw new IllegalArgumentException("Invalid module complete key: " + completeKey);
        }
        return completeKey.substring(0, separator);
    }
}
