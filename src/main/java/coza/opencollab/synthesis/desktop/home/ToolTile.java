/*
 * Shows one tool as a tile with an icon and a name, and on click asks the workspace to open that
 * tool for its depot. setToolReference must run after the FXML fields are injected and before
 * openTool, because openTool uses the depotId and toolReference it stores.
 */
package coza.opencollab.synthesis.desktop.home;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javax.inject.Inject;

/**
 * A home page tile of one tool; a click opens the tool in the workspace.
 */
public class ToolTile {

    @FXML
    private Parent root;
    @FXML
    private ImageView imgIcon;
    @FXML
    private Label lblName;

    @Inject
    private SynthesisLocator locator;

    private String depotId;
    private ToolReference toolReference;

    public void setToolReference(String depotId, ToolReference toolReference) {
        this.depotId = depotId;
        this.toolReference = toolReference;
        // getLargeIcon is used as the image URL, so the tool's icon path decides which picture the
        // tile shows.
        imgIcon.setImage(new Image(toolReference.getLargeIcon()));
        lblName.setText(toolReference.getDisplayName());
    }

    /**
     * This adds a style class and does not replace one, so calling it twice leaves both classes on
     * the tile.
     */
    public void setRandomStyle(String styleClass) {
        root.getStyleClass().add(styleClass);
    }

    @FXML
    public void openTool() {
        locator.workspace().addToolToTabPane(depotId, toolReference);
    }

    public Parent getRoot() {
        return root;
    }
}
