/*
 * Base for repositories that talk to the server through the shared RestTemplate and keep local
 * JSON stores on disk. Subclasses get a Jackson mapper that reads and writes members regardless of
 * their visibility. They also get helpers that read the status entry of a server response map, and
 * a pair of methods that load a store file into a given class and save a store back.
 */
package coza.opencollab.synthesis.desktop.domain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.client.RestTemplate;

public abstract class AbstractRepository {
	/**
	 * Named after the concrete subclass, so log lines show which repository wrote them.
	 */
	final protected Logger LOG = Logger.getLogger(this.getClass());
	
	@Autowired
	protected Environment env;
	
	@Autowired
	protected RestTemplate restTemplate;
	
	private String serverUrl;
	
	final private FileLocations fileLocations;
	
	protected ObjectMapper jacksonMapper = null;
	
	

	public AbstractRepository() {
		// Field injection has not happened yet, so env is null here and this FileLocations starts
		// without an Environment.
		fileLocations = new FileLocations(env);
		jacksonMapper = new ObjectMapper();
		// Stores are written indented rather than on one line.
		jacksonMapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
		// Any visibility lets Jackson read and write private fields and methods without public
		// getters and setters.
		jacksonMapper.setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.ANY);
		

	}

	protected FileLocations getFileLocations() {
		// env is injected after construction, so hand it over on access
		fileLocations.setEnv(env);
		return fileLocations;
	}
	
	@SuppressWarnings("rawtypes")
	protected Boolean isException(Map message) {
		// False when the status entry is absent; a status value that is not a String throws
		// ClassCastException.
		return "EXCEPTION".equals((String) message.get("status"));
	}
	
	@SuppressWarnings("rawtypes")
	protected Boolean isSuccess(Map message) {
		return "SUCCESS".equals((String) message.get("status"));
	}
	
	@SuppressWarnings("rawtypes")
	protected void throwError(String message, Map map) {
		LOG.error(message + " "+map);
		// The whole map goes to the log, while only its message entry goes into the thrown
		// exception.
		throw new RuntimeException(message + " : " + map.get("message") );
	}

	
	
	protected <T> Optional<T> retrieveStore(Class<T> storeClass, Path path) throws IOException {
		
		// A missing file gives an empty Optional rather than an error; otherwise the whole file is
		// read as UTF-8 text before Jackson parses it into storeClass.
		if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			try (InputStream is = Files.newInputStream(path, StandardOpenOption.READ)) {

				String storeJson = IOUtils.toString(is, StandardCharsets.UTF_8.name());
				
				return Optional.of(jacksonMapper.readValue(storeJson, storeClass));
								
			} catch (IOException ex) {
				throw ex;
			}
		}
		
		
		return Optional.empty();
		
	}
	
	
	protected <T> void persistStore(T store, Path path) throws IOException {

		try  {

			// Written beside the store and moved over it, so that a reader on another thread (the
			// status service writes tool references) never finds it half written.
			Path written = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
			// The temp file is created in the store's own directory and named after it, so the
			// move below stays within one file system, as an atomic move needs.
			try (OutputStream os = Files.newOutputStream(written, StandardOpenOption.CREATE,StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING )) {
				jacksonMapper.writeValue(os, store);
			}
			Files.move(written, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
						
		} catch (IOException ex) {
			throw ex;
		}
	}

	
	
}
