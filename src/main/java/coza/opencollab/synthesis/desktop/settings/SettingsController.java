/*
 * Backs the settings dialog. initialize wires each control to write straight into the
 * SynthSettings held in settings, and loadData fills that object from the repository and then
 * populates the controls. Nothing is saved until OK, which writes the object back, restarts the
 * status timeline and closes the parent dialog; Cancel only closes it. loadData must follow
 * initialize before the user touches a control, because the handlers dereference settings, and the
 * parent dialog must be set before any button is used. Reset account deletes user data after
 * confirmation and announces it with a SettingsReset event.
 */
package coza.opencollab.synthesis.desktop.settings;

import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.modules.ModuleToolService;
import coza.opencollab.synthesis.desktop.services.Scheduler;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.ComboBoxListCell;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.util.Callback;

import org.apache.log4j.Logger;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.beans.factory.annotation.Autowired;

public class SettingsController implements Initializable {

    private static final Logger logger = Logger.getLogger(SettingsController.class.getName());
    @Autowired
    private ModuleToolService moduleToolService;

    @Autowired
    private SettingsRepository settingsRepository;

    @Autowired
    private Scheduler scheduler;
    @FXML
    private Pane root;

    @FXML
    private CheckBox chkBoxNotifications;

    @FXML
    private CheckBox chkBoxAutoSync;

    @FXML
    private CheckBox chkBoxDownload;

    @FXML
    private CheckBox chkBoxMinimize;

    @FXML
    private ComboBox cmbDefaultTool;

    @FXML
    private ChoiceBox choiceSyncInterval;

    @FXML
    private GridPane settingsGrid;

    @FXML
    private Label labelDownload;

    @FXML
    private Button resetAccountButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button okButton;

    /**
     * Null until loadData runs. When the store already has an entry, this is that same instance,
     * so edits reach the cached store before OK is pressed; otherwise it is a new object.
     */
    private SynthSettings settings;

    /**
     * Set by the code that opens the dialog; OK, Cancel and reset all use it.
     */
    private Dialog parentDialog;

    public void setParentDialog(Dialog parent) {
        this.parentDialog = parent;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Each check box writes its new state into settings as soon as it is clicked.
        chkBoxNotifications.setOnAction(event -> settings.setNotificationsActive(chkBoxNotifications.isSelected()));
        chkBoxAutoSync.setOnAction(event -> settings.setAutoSync(chkBoxAutoSync.isSelected()));
        chkBoxDownload.setOnAction(event -> settings.setAutoDownloadFiles(chkBoxDownload.isSelected()));
        chkBoxMinimize.setOnAction(event -> settings.setMinimizeToTrayOnExit(chkBoxMinimize.isSelected()));
        // Selecting an entry copies both of its ids into settings; the No Default entry sets both
        // to empty strings.
        cmbDefaultTool.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ToolSelection>() {

            @Override
            public void changed(ObservableValue observable, ToolSelection oldValue, ToolSelection newValue) {
                settings.setDefaultToolId(newValue.getToolId());
                settings.setDefaultDepotId(newValue.getDepotId());
            }
        });

        // Values are minutes, as the Scheduler reads them.
        choiceSyncInterval.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Integer>() {
            @Override
            public void changed(ObservableValue observable, Integer oldValue, Integer newValue) {
                settings.setSyncInterval(newValue);
            }
        });

        //Hide the download option and collapse its row
        labelDownload.setVisible(false);
        chkBoxDownload.setVisible(false);
        // A height of 1 pixel collapses row 3, because hiding its controls alone would keep the
        // space.
        settingsGrid.getRowConstraints().get(3).setPrefHeight(1);
        settingsGrid.getRowConstraints().get(3).setMaxHeight(1);
        settingsGrid.autosize();
    }

    public void loadData() {
        // Runs only once: later calls keep the edited settings object and leave the controls as
        // they are.
        if (settings != null) {
            return;
        }

        settings = settingsRepository.getSynthSettings();
        chkBoxNotifications.setSelected(settings.getNotificationsActive());
        chkBoxAutoSync.setSelected(settings.getAutoSync());
        chkBoxDownload.setSelected(settings.getAutoDownloadFiles());
        chkBoxMinimize.setSelected(settings.getMinimizeToTrayOnExit());

        // Builds one entry per tool of each depot, in the map's iteration order.
        Map<Depot, List<ToolReference>> depotMap = moduleToolService.retrieveCurrentDepotTools();
        int selectedIndex = -1;

        List<ToolSelection> toolSelections = new ArrayList<>();
        for (Depot depot : depotMap.keySet()) {
            for (ToolReference tool : depotMap.get(depot)) {
                ToolSelection toolSelection = new ToolSelection(tool.getToolId(), depot.getId(), tool.getDisplayName());
                toolSelections.add(toolSelection);
                // Remembers the position of the stored default. If several entries match, the last
                // one wins, and stored null ids never match.
                if (toolSelection.refersTo(settings.getDefaultDepotId(), settings.getDefaultToolId())) {
                    selectedIndex = toolSelections.size() - 1;
                }
            }
        }
        // The No Default entry always goes last and is the fallback selection. Example: two depots
        // with two tools and one tool give four entries, and with no match index 3 is selected.
        toolSelections.add(new ToolSelection("", "", "No Default"));

        if (selectedIndex < 0) {
            selectedIndex = toolSelections.size() - 1;
        }

        cmbDefaultTool.setItems(FXCollections.observableList(toolSelections));
        // The listener added in initialize fires here, so settings takes the ids of the selected
        // entry, which are empty strings for No Default.
        cmbDefaultTool.getSelectionModel().select(selectedIndex);

        // Drop-down cells show the tool's display name; an empty cell shows No Default.
        cmbDefaultTool.setCellFactory(new Callback<ListView<ToolSelection>, ListCell<ToolSelection>>() {
            @Override
            public ListCell<ToolSelection> call(ListView<ToolSelection> param) {
                return new ComboBoxListCell<ToolSelection>() {
                    @Override
                    public void updateItem(ToolSelection item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                            setText("No Default");
                        } else {
                            if (item.getName().equals("No Default")) {
                                setText("No Default");
                            } else {
                                setText(item.getName());
                            }
                        }
                    }
                };
            }
        });

        // The closed combo box shows the selection the same way as the list cells.
        cmbDefaultTool.setButtonCell(new ComboBoxListCell<ToolSelection>() {
            @Override
            public void updateItem(ToolSelection item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText("No Default");
                } else {
                    if (item.getName().equals("No Default")) {
                        setText("No Default");
                    } else {
                        setText(item.getName());
                    }
                }
            }
        });

        // Fixed choices in minutes.
        List<Integer> intervalChoiceList = Arrays.asList(1, 3, 5, 10, 15, 30);
        choiceSyncInterval.setItems(FXCollections.observableList(intervalChoiceList));
        // Selects the entry equal to the stored interval, which is 1 when none was stored. This
        // also fires the listener, which writes the value back into settings.
        choiceSyncInterval.getSelectionModel().select(settings.getSyncInterval());

    }

    @FXML
    public void onOkButton() {
        // Persists the whole store, then restarts the timeline so that a new interval or auto-sync
        // setting is used at once.
        settingsRepository.updateSynthSettings(settings);
        scheduler.startStatusTimeLine();
        parentDialog.setResult(Dialog.ACTION_CLOSE);
    }

    @FXML
    public void onCancelButton() {
        parentDialog.setResult(Dialog.ACTION_CANCEL);
    }

    public Node getRoot() {
        return root;
    }

    @FXML
    public void resetAccount() {

        logger.info("Reset account.");
        
        // Blocks until the user answers; only Yes continues.
        Action response = Dialogs.create()
                .owner(root)
                .title("Reset Account")
                .message("By resetting the account you will delete all current data. Do you wish to proceed?")
                .actions(Dialog.ACTION_YES, Dialog.ACTION_NO)
                .showConfirm();
        
        if (response == Dialog.ACTION_YES) {
            if (settingsRepository.deleteUserDataContent()) {
                // The event is fired on the parent of the dialog content and travels up from
                // there, so a handler for SettingsReset.SETTINGS_RESET above that node can react.
                // Nothing is fired when the deletion fails.
                parentDialog.getContent().getParent().fireEvent(new SettingsReset());
            }
        }

    }
    
    /**
     * One combo box entry, pairing a tool id and a depot id with the name shown; the No Default
     * entry uses empty ids.
     */
    class ToolSelection {
        String toolId;
        String depotId;
        String name;

        public ToolSelection(String toolId, String depotId, String name) {
            this.toolId = toolId;
            this.depotId = depotId;
            this.name = name;
        }

        public String getToolId() {
            return toolId;
        }

        public String getDepotId() {
            return depotId;
        }

        public String getName() {
            return name;
        }

        /**
         * Both ids must match. Note that this takes the depot id first and then the tool id, the
         * reverse of the constructor order.
         */
        public boolean refersTo(String depotId, String toolId) {

            return this.depotId.equals(depotId) && this.toolId.equals(toolId);

        }
    };
}
