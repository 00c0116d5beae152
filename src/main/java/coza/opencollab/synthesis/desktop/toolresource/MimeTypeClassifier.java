/*
 * Classifies MIME type strings by exact, case-sensitive match against fixed lists. Three values
 * mark a directory, and only text/url is refused for download, so null or unknown types count as
 * downloadable.
 */
package coza.opencollab.synthesis.desktop.toolresource;

import java.util.Arrays;
import java.util.Collection;

public class MimeTypeClassifier {
    private static final Collection<String> directoryMimeTypes = Arrays.asList("collection/resource", "inode/directory", "application/x-directory");
    private static final Collection<String> downloadBlackList = Arrays.asList("text/url");

    public static boolean isDirectory(String mimeType) {
        return directoryMimeTypes.contains(mimeType);
    }
    
    public static boolean canDownload(String mimeType) {
        return !downloadBlackList.contains(mimeType);
    } 
}
