package com.atlassian.sal.api.pluginsettings;

import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for SAL's PluginSettingsFactory: one in-memory map of global settings. */
public class PluginSettingsFactory {
    private final PluginSettings globalSettings = new PluginSettings(new ConcurrentHashMap<>());

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
