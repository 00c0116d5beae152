/*
 * Reads and writes objects as indented JSON files through one Jackson mapper set up in the
 * constructor. Retrieval turns a missing file into an empty Optional and otherwise parses the
 * whole file text. The text can be parsed into a concrete class or into a generic type described
 * by a TypeReference. Persisting overwrites the target file, either from an object the mapper
 * serializes or from a ready JSON string.
 */
package coza.opencollab.synthesis.desktop.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

/**
 * Stores and retrieves objects as JSON files on disk.
 *
 */
public class DiskStore {

    protected ObjectMapper jacksonMapper = null;

    public DiskStore() {
        jacksonMapper = new ObjectMapper();
        jacksonMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        // Lets Jackson detect fields and accessors of any visibility, so private fields and
        // non-public setters are mapped without annotations.
        jacksonMapper.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.ANY);
    }

    public <T> Optional<T> retrieveStore(Class<T> storeClass, Path storeFilePath) throws IOException {
        // With NOFOLLOW_LINKS a symbolic link counts as present even if its target is gone; the
        // stream opened below then follows the link.
        if (Files.exists(storeFilePath, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream is = Files.newInputStream(storeFilePath, StandardOpenOption.READ)) {
                // IOUtils.toString without a charset decodes with the platform default charset.
                String storeJson = IOUtils.toString(is);
                return Optional.of(jacksonMapper.readValue(storeJson, storeClass));
            } catch (IOException ex) {
                throw ex;
            }
        } else {
            return Optional.empty();
        }
    }

    /**
     * The raw TypeReference carries a generic type such as a list of some element class, and the
     * parsed value is returned as T unchecked.
     */
    public <T> Optional<T> retrieveStore(TypeReference storeType, Path storeFilePath) throws IOException {
        if (Files.exists(storeFilePath, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream is = Files.newInputStream(storeFilePath, StandardOpenOption.READ)) {
                String storeJson = IOUtils.toString(is);
                return Optional.of(jacksonMapper.readValue(storeJson, storeType));
            } catch (IOException ex) {
                throw ex;
            }
        } else {
            return Optional.empty();
        }
    }
    
    /**
     * Parses a JSON string already in memory, with no file check; parse failures surface as
     * IOException.
     */
    public <T> T parseJson(TypeReference storeType, String json) throws IOException {
        return jacksonMapper.readValue(json, storeType);
    }

    public <T> void persistStore(T store, Path storeFilePath) throws IOException {
        // TRUNCATE_EXISTING drops old content so a shorter JSON leaves no stale tail; the parent
        // directory must already exist.
        try (OutputStream os = Files.newOutputStream(storeFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            jacksonMapper.writeValue(os, store);
        } catch (IOException ex) {
            throw ex;
        }
    }

    public void persistStore(String json, Path storeFilePath) throws IOException {
        try (OutputStream os = Files.newOutputStream(storeFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // IOUtils.write without a charset encodes with the platform default charset.
            IOUtils.write(json, os);
        } catch (IOException ex) {
            throw ex;
        }
    }
}
