package com.atlassian.sal.api.pluginsettings;

import java.util.Map;

/** Stand-in for SAL's PluginSettings over a map. Putting null removes the key. */
public class PluginSettings {
    private final Map<String, Object> values;

    public PluginSettings(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
