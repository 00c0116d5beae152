/*
 * Derives every local path the desktop app uses from one main folder: the user's home directory
 * joined with the synthesisDesktopName property. Depot folders sit under it and tool folders under
 * their depot. The depots, modules, settings and user profile stores sit directly in the main
 * folder. The check methods create the main and depot folders one level at a time, and a static
 * helper formats byte counts for display.
 */
package coza.opencollab.synthesis.desktop.domain;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.core.env.Environment;

public class FileLocations {
	
	/**
	 * Not final: it can be null at construction and is supplied later through setEnv.
	 */
	private Environment env;

	public FileLocations(Environment env) {
		super();
		this.env = env;
	}



	public String getMainFolder() {	
		// With home /home/u and the property set to synth, this gives /home/u/synth.
		return System.getProperty("user.home") + File.separator + env.getProperty("synthesisDesktopName"); 
	}
	
	public String getDepotFolder(String depot) {	
		return getMainFolder() +File.separator+depot; 
	}
	
	public String getUserProfileFileLocation() {
		return getMainFolder() + File.separator + "userProfile.json";

	}
	
	public Path getDepotFileLocation() {

		String fileLocation = getMainFolder() + File.separator + "depots.json";

		return FileSystems.getDefault().getPath(fileLocation);
	}

	public Path getModuleStoreLocation() {
		String fileLocation = getMainFolder() + File.separator + "modules.json";

		return FileSystems.getDefault().getPath(fileLocation);
	}
	
	public Path getToolFolderLocation(String depot, String toolName) {
		// The trailing separator is dropped when the Path is parsed, so depot d1 and tool t give
		// /home/u/synth/d1/t.
		String fileLocation = getDepotFolder(depot) + File.separator + toolName + File.separator;
		return FileSystems.getDefault().getPath(fileLocation);

	}

	public Path getToolFileLocation(String depotId, String toolName) {
		// Continuing the example, this gives /home/u/synth/d1/t/t.json.
		String fileLocation = getToolFolderLocation(depotId, toolName) + File.separator + toolName + ".json";

		return FileSystems.getDefault().getPath(fileLocation);

	}

	public Path getToolFileLocation(String depotId, String toolName, String fileName) {
		String fileLocation = getToolFolderLocation(depotId, toolName) + File.separator	+ fileName;

		return FileSystems.getDefault().getPath(fileLocation);

	}

	public Path getSettingsStoreLocation() {
		String fileLocation = getMainFolder() + File.separator + "settings.json";
		return FileSystems.getDefault().getPath(fileLocation);

	}
	
	
	
	public void checkMainFolderAndCreate() throws IOException {

		Path folder = FileSystems.getDefault().getPath(getMainFolder());

		if (Files.notExists(folder)) {
			// createDirectory makes only the last level, so the home directory must already exist.
			Files.createDirectory(folder);
		} else if (!Files.isDirectory(folder)) {
			throw new RuntimeException("Path to configuration folder is an existing file");
		}

	}
	
	public void checkDepotFolderAndCreate(String depot) throws IOException {
		// The depot folder is a single level under the main folder, so the main folder is ensured
		// first.
		checkMainFolderAndCreate();
		
		Path folder = FileSystems.getDefault().getPath(getDepotFolder(depot));

		if (Files.notExists(folder)) {
			Files.createDirectory(folder);
		} else if (!Files.isDirectory(folder)) {
			throw new RuntimeException("Path to depot folder is an existing file");
		}
	}

	
	/**
	 * Package-private, so AbstractRepository in the same package can supply the Environment after
	 * injection.
	 */
	void setEnv(Environment env) {
		this.env = env;
	}



	public static String humanReadableByteCount(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    // Counts below one unit, including negative counts, are printed as plain bytes.
	    if (bytes < unit) return bytes + " B";
	    // exp is the largest power of the unit that fits. For example, 1536 bytes in binary units
	    // gives exp 1, prefix Ki and 1.5 KiB, while in SI units 1500 bytes gives 1.5 kB.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    // %.1f follows the default locale, so the decimal mark may be a comma.
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	

	
}
