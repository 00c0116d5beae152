/*
 * Loads a JavaFX image for a file extension on first request and caches it by extension, so later
 * calls for the same extension return the same Image without loading it again.
 */
package coza.opencollab.synthesis.desktop;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class FileIconCache {

    private final Map<String, Image> imageCache;

    public FileIconCache() {
        this.imageCache = new HashMap<>();
    }

    public Image getFileImage(String extension) {
        if (imageCache.containsKey(extension)) {
            return imageCache.get(extension);
        } else {
            try {
                Image image = new Image("images/fileicons/" + extension + ".png");
                imageCache.put(extension, image);
            } catch (IllegalArgumentException e) {
                Image image = new Image("images/fileicons/unknown2.png");
                imageCache.put(extension, image);
            }
            return imageCache.get(extension);
        }
    }

}
