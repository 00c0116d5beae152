package coza.opencollab.synthesis.desktop.home;

import javafx.scene.Parent;

/**
 * The home page of tool tiles.
 */
public interface HomeControllerInterface {

    Parent getRoot();

    void loadData();
}
