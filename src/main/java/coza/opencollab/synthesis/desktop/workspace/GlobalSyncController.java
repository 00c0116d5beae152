/*
 * Drives a dialog table that lists every tool reference of the current modules and lets the user
 * tick which rows should have their content and their files synchronised. loadData fills the rows,
 * ticks both header checkboxes and computes the totals. Row checkbox cells and header checkboxes
 * both change row flags, whose listeners keep the two size labels current. okButtonPress runs the
 * matching sync action on each chosen tool through SynthToolRepository and then reports true to
 * the continue callback, while cancelButtonPress reports false. initialize must run before
 * loadData, since it creates the header checkboxes that loadData ticks.
 */
package coza.opencollab.synthesis.desktop.workspace;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;

import javax.inject.Inject;

public class GlobalSyncController implements Initializable {

    @FXML
    private Parent root;

    @FXML
    private TableColumn<SyncToolReference, String> toolColumn;
    @FXML
    private TableColumn<SyncToolReference, String> contentColumn;
    @FXML
    private TableColumn<SyncToolReference, Boolean> contentSelectColumn;
    @FXML
    private TableColumn<SyncToolReference, String> filesColumn;
    @FXML
    private TableColumn<SyncToolReference, Boolean> filesSelectColumn;

    @FXML
    private TableView<SyncToolReference> toolTable;

    @FXML
    private Label lblTotalContent;
    /**
     * Holds the last sum from updateTotalContentSize. It stays null until that method first runs,
     * and hasContent reads it.
     */
    private Long totalContent;

    @FXML
    private Label lblTotalFiles;

    @FXML
    private Label lblInstruction;

    @Inject
    private ModuleRepository moduleRepository;

    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    @Inject
    private SynthToolRepository synthToolRepository;

    @Inject
    private SynthesisLocator locator;

    private CheckBox selectFilesCheckBox;

    private CheckBox selectContentCheckBox;

    /**
     * Receives false on cancel and true after OK has started the sync actions. It must be set
     * before either button is pressed.
     */
    private Consumer<Boolean> continueCallback;

    public void initialize(URL url, ResourceBundle rb) {

        // Initialize the table columns
        toolColumn.setCellValueFactory(new PropertyValueFactory<SyncToolReference, String>("displayName"));
        contentColumn.setCellValueFactory(new PropertyValueFactory<SyncToolReference, String>("contentSyncSize"));
        contentSelectColumn.setCellValueFactory(new PropertyValueFactory<SyncToolReference, Boolean>("syncContent"));
        filesColumn.setCellValueFactory(new PropertyValueFactory<SyncToolReference, String>("fileSyncSize"));
        filesSelectColumn.setCellValueFactory(new PropertyValueFactory<SyncToolReference, Boolean>("syncFiles"));

        contentColumn.setCellFactory(column -> {
            TableCell<SyncToolReference, String> cell = new TableCell<SyncToolReference, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // A size of "0 B" means there is nothing to fetch and shows green. Any other
                    // text, including an empty cell's null item, is styled red.
                    if ("0 B".equals(item)) {
                        this.setStyle("-fx-text-fill: #0f0");
                    } else {
                        this.setStyle("-fx-text-fill: #f00");
                    }
                    this.setText(item);
                }
            };
            return cell;
        });

        filesColumn.setCellFactory(column -> {
            TableCell<SyncToolReference, String> cell = new TableCell<SyncToolReference, String>() {
                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if ("0 B".equals(item)) {
                        this.setStyle("-fx-text-fill: #0f0");
                    } else {
                        this.setStyle("-fx-text-fill: #f00");
                    }
                    this.setText(item);
                }
            };
            return cell;
        });

        // Unticking any row clears the header checkbox, and every change refreshes the content
        // total. A cell asks for a row's flag on every update, so the one listener is added to a
        // row's flag at most once.
        ChangeListener<Boolean> contentListener = (observable, oldValue, newValue) -> {
            if (!newValue) {
                selectContentCheckBox.setSelected(false);
            }
            updateTotalContentSize();
        };
        contentSelectColumn.setCellFactory(column -> {
            CheckBoxTableCell<SyncToolReference, Boolean> cell = new CheckBoxTableCell<>();
            // Rows already in sync get a read-only checkbox. A cell is reused for other rows, so
            // this is decided again for each row.
            cell.setSelectedStateCallback(index -> {
                SyncToolReference ref = toolTable.getItems().get(index);
                cell.setEditable(!ref.isInSync());
                ref.syncContentProperty().removeListener(contentListener);
                ref.syncContentProperty().addListener(contentListener);
                return ref.syncContentProperty();
            });
            return cell;
        });

        selectContentCheckBox = new CheckBox();
        // Reacts to mouse clicks rather than to the selected state, so the setSelected calls in
        // loadData and in the row listener never push values into the rows.
        selectContentCheckBox.setOnMouseClicked(event -> {
            toolTable.getItems().forEach( ref -> {
                if (!ref.isInSync()) {
                    // Only rows not yet in sync take the header's state. The others keep their own
                    // flag.
                    ref.syncContentProperty().setValue(selectContentCheckBox.selectedProperty().get());
                }
                // Runs once per row inside the loop, and each changed flag also fires
                // contentListener, so the label is recomputed several times but ends on the final
                // sum.
                updateTotalContentSize();
            });
        });
        contentSelectColumn.setGraphic(selectContentCheckBox);

        ChangeListener<Boolean> filesListener = (observable, oldValue, newValue) -> {
            if (!newValue) {
                selectFilesCheckBox.setSelected(false);
            }
            updateTotalFilesSize();
        };
        filesSelectColumn.setCellFactory(column -> {
            CheckBoxTableCell<SyncToolReference, Boolean> cell = new CheckBoxTableCell<>();
            cell.setSelectedStateCallback(index -> {
                SyncToolReference ref = toolTable.getItems().get(index);
                // The files checkbox is locked when the row has neither content nor files to
                // fetch.
                cell.setEditable(0L != ref.getContentSize() || 0L != ref.getFilesSize());
                ref.syncFilesProperty().removeListener(filesListener);
                ref.syncFilesProperty().addListener(filesListener);
                return ref.syncFilesProperty();
            });
            return cell;
        });

        selectFilesCheckBox = new CheckBox();
        selectFilesCheckBox.setOnMouseClicked(event -> {
            toolTable.getItems().forEach( ref -> {
                if (!ref.isInSync()) {
                    // As with content, rows already in sync are skipped here, whatever their files
                    // cell's editable state.
                    ref.syncFilesProperty().setValue(selectFilesCheckBox.selectedProperty().get());
                }
                updateTotalFilesSize();
            });
        });
        filesSelectColumn.setGraphic(selectFilesCheckBox);

        // CheckBoxTableCell only lets the user toggle a box when the table, column and cell are
        // all editable, so this table-wide switch is needed for the per-cell settings to matter.
        toolTable.setEditable(true);
        toolTable.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    }

    public void setContinueCallback(Consumer<Boolean> continueCallback) {
        this.continueCallback = continueCallback;
    }

    public void cancelButtonPress() {
        continueCallback.accept(Boolean.FALSE);
    }

    public void okButtonPress() {
        // Acts only on rows whose shouldSync holds. Each row's module is looked up by guid to
        // obtain the depot that keys the tool cache, so repeat syncs reuse one SynthTool per depot
        // and tool.
        toolTable.getItems().stream()
            .filter(ref -> ref.shouldSync())
            .forEach(ref -> {
                Module module = moduleRepository.getModule(ref.getToolReference().getModuleGuid());
                SynthTool tool = synthToolRepository.getTool(module.getDepot(), ref.getToolReference());
                // shouldSyncAll selects the combined action and shouldSyncContent selects plain
                // sync. Any other row that passed the filter only downloads its large resources.
                if (ref.shouldSyncAll()) {
                    tool.syncAndDownload();
                } else if (ref.shouldSyncContent()) {
                    tool.sync();
                } else { // Sync files
                    tool.downloadLargeResources();
                }
            });
        // Reached after every chosen tool's action call has returned.
        continueCallback.accept(Boolean.TRUE);
    }

    private void updateTotalContentSize() {
        // Sums getContentSize over rows whose content flag is ticked, starting from zero. For
        // example, ticked rows of 1000 and 500 give 1500, which is then formatted for the label,
        // and an empty table gives 0.
        Long total = 0L;
        total = toolTable.getItems().stream()
                .filter(item -> {
                    return item.syncContentProperty().get();}
                )
                .map(SyncToolReference::getContentSize)
                .reduce(total, (a, b) -> a + b);
        lblTotalContent.setText(FileLocations.humanReadableByteCount(total, true));
        // Stored so that hasContent can answer without summing again.
        totalContent = total;
    }

    private void updateTotalFilesSize() {
        Long total = 0L;
        // Same sum as the content total but over the files flag. Unlike the content total, this
        // result is only shown and not kept.
        total = toolTable.getItems().stream()
                .filter(item -> { return item.syncFilesProperty().get();})
                .map(SyncToolReference::getFilesSize)
                .reduce(total, (a,b) -> a + b);
        lblTotalFiles.setText(FileLocations.humanReadableByteCount(total, true));
    }

    public void loadData() {
        // Clearing first keeps a repeat call from appending the same tool references twice.
        toolTable.getItems().clear();
        moduleRepository.getCurrentModules().forEach(module -> {
            List<ToolReference> toolList = toolReferenceRepository.getTools(module);
            toolList.forEach(tool -> {
                toolTable.getItems().add(new SyncToolReference(tool));
            });
        });
        // Setting the headers in code fires no mouse click, so row flags keep whatever values
        // SyncToolReference starts them with, and the totals below are computed from those.
        selectContentCheckBox.setSelected(true);
        selectFilesCheckBox.setSelected(true);
        updateTotalContentSize();
        updateTotalFilesSize();
    }

    public Parent getRoot() {
        return  this.root;
    }

    public Boolean hasContent() {
        // True when the last computed content total is above zero. It relies on loadData or a
        // checkbox change having already set totalContent.
        return this.totalContent > 0;
    }
}
