/*
 * Keeps all settings groups in one JSON file, loaded lazily into a cached SettingsStore and
 * written back whole on every update. getSynthSettings reads from the cache, updateSynthSettings
 * replaces the entry and rewrites the file, and deleteUserDataContent empties the main data folder
 * and drops the cache.
 */
package coza.opencollab.synthesis.desktop.settings;

import coza.opencollab.synthesis.desktop.domain.AbstractRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Component;

@Component
public class SettingsRepository extends AbstractRepository {

    /**
     * Null until first use, and null again after a reset.
     */
    private SettingsStore store;

    private SettingsStore getStore() {
        if (store == null) {
            store = retrieveStore();
        }

        return store;
    }

    /**
     * A missing file, or a read or parse failure, gives a new empty store, so callers fall back to
     * default settings; read failures are only logged.
     */
    private SettingsStore retrieveStore() {
        Path settingsFilePath = getFileLocations().getSettingsStoreLocation();
        if (Files.exists(settingsFilePath, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream inputStream = Files.newInputStream(settingsFilePath, StandardOpenOption.READ)) {
                String settingsJson = IOUtils.toString(inputStream);
                store = jacksonMapper.readValue(settingsJson, SettingsStore.class);
                return store;
            } catch (IOException ex) {
                LOG.error("Could not read userProfile file ", ex);
            }
        }
        return new SettingsStore();
    }

    private void persistStore(SettingsStore settingsStore) {

        Path settingsFilePath = getFileLocations().getSettingsStoreLocation();
        // Creates the file or truncates it, then writes the full store. A write failure is logged
        // and rethrown as a RuntimeException.
        try (OutputStream outputStream = Files.newOutputStream(settingsFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            jacksonMapper.writeValue(outputStream, settingsStore);
        } catch (IOException ex) {
            LOG.error("Could not write settings file ", ex);
            throw new RuntimeException("Could not save the settings.");
        }
    }

    public SynthSettings getSynthSettings() {
        if (store == null) {
            store = getStore();
        }
        // When the stored entry exists, the returned object is the cached instance itself;
        // otherwise a new default object is returned without being added to the store.
        SynthSettings settings = (SynthSettings) store.getSettings(Settings.SYNTHSETTINGS);
        if (settings == null) {
            settings = new SynthSettings();
        }

        return settings;

    }

    /**
     * Synchronized so that two updates can't interleave their file writes. getStore makes sure the
     * cache is loaded before writing, since the file is written from it, so entries for other
     * groups are kept.
     */
    public synchronized void updateSynthSettings(SynthSettings settings) {
        getStore();

        store.setSettings(Settings.SYNTHSETTINGS, settings);
        persistStore(store);
    }
    
    /**
     * SettingsController fires its reset event only when this returns true.
     */
    public boolean deleteUserDataContent() {
        System.out.println("getFileLocations().getMainFolder(): " + getFileLocations().getMainFolder());
        // The cached settings went with the folder, so they are read again from disk.
        store = null;
        try {
            // Empties the main folder but keeps the folder itself. A failure is logged and
            // reported as false.
            FileUtils.cleanDirectory(new File(getFileLocations().getMainFolder()));
        } catch (IOException ex) {
            Logger.getLogger(SettingsRepository.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
        
        return true;
    }

}
