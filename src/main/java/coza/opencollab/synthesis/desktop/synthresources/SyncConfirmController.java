package coza.opencollab.synthesis.desktop.synthresources;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;

import java.util.function.Consumer;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;

public class SyncConfirmController {

    @FXML
    Parent root;
    @FXML
    CheckBox chkDownload;
    @FXML
    Label lblInstruction;

    private Consumer<Boolean> continueCallback;

    /**
     * toolReference must not be null. This overload shows the download checkbox, which the other
     * overload may have hidden on this singleton.
     */
    public void updateMessage(ToolReference toolReference) {
        lblInstruction.setText("The size of the content to sync is : "
                + FileLocations.humanReadableByteCount(toolReference.getContentSynchSize(), true)
                + ".\nDo you want to proceed and download the content?");
        chkDownload.setVisible(true);
    }

    /**
     * Hides the download checkbox until the other overload shows it again.
     */
    public void updateMessage(String message) {
        lblInstruction.setText(message);
        chkDownload.setVisible(false);
    }

    /**
     * setContinueCallback must be called first; without a callback, cancel and ok throw
     * NullPointerException.
     */
    public void cancel() {
        continueCallback.accept(false);
    }

    public void ok() {
        continueCallback.accept(true);
    }

    public boolean mustDownload() {
        return chkDownload.isSelected();
    }

    public void setContinueCallback(Consumer<Boolean> continueCallback) {
        this.continueCallback = continueCallback;
    }

    public Parent getRoot() {
        return root;
    }
}
