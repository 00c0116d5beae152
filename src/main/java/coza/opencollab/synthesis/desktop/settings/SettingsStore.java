/*
 * Map of settings groups keyed by group name, such as Settings.SYNTHSETTINGS, which
 * SettingsRepository holds and serializes as a whole.
 */
package coza.opencollab.synthesis.desktop.settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SettingsStore {

    private Map<String, Settings> settingsMap;

    public SettingsStore() {
        this.settingsMap = new HashMap<>();
    }

    /**
     * Returns a read-only view, so changes must go through setSettings.
     */
    Map<String, Settings> getSettingsMap() {
        return Collections.unmodifiableMap(settingsMap);
    }

    void setSettingsMap(Map<String, Settings> settingsMap) {
        this.settingsMap = settingsMap;
    }

    /**
     * Returns null for a key that has no entry.
     */
    public Settings getSettings(String key) {
        return settingsMap.get(key);
    }

    public void setSettings(String key, Settings settings) {
        settingsMap.put(key, settings);
    }

}
