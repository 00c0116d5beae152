/*
 * Backs the about dialog: init fills the name label from the synthesisDesktopName environment
 * property, and close hides whichever dialog setDialog last handed in.
 */
package coza.opencollab.synthesis.desktop.workspace.about;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javax.inject.Inject;
import org.controlsfx.dialog.Dialog;
import org.springframework.core.env.Environment;

/**
 * The about dialog: the program's name and a close button.
 */
public class AboutController {

    @FXML
    private Parent root;
    @FXML
    private Label lblName;

    @Inject
    private Environment env;

    private Dialog dialog;

    void init() {
        lblName.setText(env.getProperty("synthesisDesktopName"));
    }

    public Parent getRoot() {
        return root;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @FXML
    public void close() {
        // Needs setDialog to have run first, since the dialog field starts out null.
        dialog.hide();
    }
}
