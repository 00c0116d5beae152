/*
 * Loads five JavaFX images once, when an instance is built: red and green sync icons in two sizes,
 * plus the application icon. Each path has no URL scheme, so JavaFX resolves it as a classpath
 * resource, and the getters return the same loaded images every time.
 */
package coza.opencollab.synthesis.desktop;

import javafx.scene.image.Image;

public class AppIconCache {
    private final Image redSync16 = new Image("images/cloud16-rooi.png");
    private final Image greenSync16 = new Image("images/cloud16-groen.png");
    private final Image redSync32 = new Image("images/cloud32-rooi.png");
    private final Image greenSync32 = new Image("images/cloud32-groen.png");
    private final Image appIcon = new Image("images/resource-sync.png");

    public Image getRedSync16() {
        return redSync16;
    }

    public Image getGreenSync16() {
        return greenSync16;
    }

    public Image getRedSync32() {
        return redSync32;
    }

    public Image getGreenSync32() {
        return greenSync32;
    }

    public Image getAppIcon() {
        return appIcon;
    }

}
