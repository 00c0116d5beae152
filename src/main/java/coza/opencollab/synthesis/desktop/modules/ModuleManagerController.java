/*
 * JavaFX controller for the module selection screen. loadData synchronizes depot modules with the
 * server, lists every module as a checkbox named after the module, and records which modules were
 * active at that point. Ticking or unticking a box writes the module's active flag and tracks
 * originally active modules that were unticked. continueWithSelection insists on one active module
 * and asks whether to delete local storage when any were unticked. It then hands the list to
 * ModuleToolService, starts the scheduler's status timeline, reloads the home screen and reports
 * true to the callback; cancel reports false. FXML initialization must run before loadData, and
 * loadData before any selection handling.
 */
package coza.opencollab.synthesis.desktop.modules;

import coza.opencollab.synthesis.desktop.AppCache;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.SynthDesktopRuntimeException;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.home.HomeControllerInterface;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.services.Scheduler;

import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.client.HttpClientErrorException;

public class ModuleManagerController implements Initializable {

    private static final Logger logger = Logger.getLogger(ModuleManagerController.class.getName());
    @FXML
    private Parent root;

    @FXML
    private ListView<Module> moduleList;

    @FXML
    private Button continueButton;
    @FXML
    private Button cancelButton;

    @FXML
    private CheckBox allnoneToggleCheckbox;

    @FXML
    private Label lblNewModules;

    /**
     * Placeholder shown when the list has no items; its text is filled from the "noModuleMessage"
     * property in loadData.
     */
    private Label emptyLabel;

    @Inject
    private ModuleRepository moduleRepository;
    @Inject
    private ModuleToolService moduleToolService;

    @Inject
    private HomeControllerInterface homeController;

    @Inject
    private AppCache appCache;

    @Inject
    private Environment env;

    @Inject
    private SynchronizationServiceImpl synchronizationService;

    /**
     * Modules that were active at the last refresh and are now unticked; a non-empty set triggers
     * the removal confirmation. It stays null until loadData runs.
     */
    private Set<Module> removedModules;

    /**
     * Snapshot of the modules that were active when the list was last loaded, used to decide
     * whether unticking a module counts as a removal.
     */
    private Set<Module> originalyActiveModules;

    private boolean fromWorkspace;
    /**
     * Receives true after a completed continue and false on cancel, so it must be set before
     * either button can be used.
     */
    private Consumer<Boolean> continueCallback;
    private SynthesisDesktop application;
    
    @Autowired
    private Scheduler scheduler;

    public ModuleManagerController() {
    }

    public void setContinueCallback(Consumer<Boolean> continueCallback) {
        this.continueCallback = continueCallback;
    }

    public void setApp(SynthesisDesktop application) {
        this.application = application;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        setupCellFactory();

        emptyLabel = new Label("");
        emptyLabel.setWrapText(true);

        moduleList.setPlaceholder(emptyLabel);
    }

    public void setupCellFactory() {
        moduleList.setCellFactory(new ModuleCellFactory());
    }

    public void loadData() {
        emptyLabel.setText(env.getProperty("noModuleMessage"));

        // The refresh rebuilds the active snapshot first, and the removal set is then emptied so
        // it starts out in step with that snapshot.
        refreshModules();
        removedModules = new HashSet<>();
    }
    
    @FXML
    public void refreshModules() {
        try {
            // Synchronizes with the server before reading, so the list reflects the depots'
            // current modules.
            synchronizationService.synchronizeAllDepotModules();
            List<Module> mList = moduleRepository.getAllModules();
            originalyActiveModules = new HashSet<>();
            mList.stream().filter(
                    m -> m.isActive()).forEach(
                            m -> originalyActiveModules.add(m));

            ObservableList<Module> obList = FXCollections.observableList(mList);
            // The continue button is shown only while the list has items; binding again replaces
            // any earlier binding.
            continueButton.visibleProperty().bind(Bindings.isNotEmpty(obList));
            moduleList.setItems(obList);
        } catch (HttpClientErrorException he) {
            // HTTP client errors from the synchronization are rethrown as a runtime exception that
            // carries a user-facing message and the original cause.
            throw new SynthDesktopRuntimeException("Cannot converse with "
                    + "the Syntesis Server. Please contact the administrator.", he);
        }
    }

    public void showNewModules(boolean show) {
        lblNewModules.setVisible(show);
    }

    public boolean isFromWorkspace() {
        return fromWorkspace;
    }

    public void setFromWorkspace(boolean fromWorkspace) {
        this.fromWorkspace = fromWorkspace;
        // Cancel is only offered when the screen was opened from the workspace.
        cancelButton.setVisible(fromWorkspace);
    }

    @FXML
    public void continueWithSelection() {
        List<Module> items = moduleList.getItems();
        boolean hasActiveItems = items.stream().anyMatch(m
                -> m.isActive());
        // With nothing ticked, only a warning is shown and no module state is saved.
        if (!hasActiveItems) {
            Dialogs.create()
                    .owner(root)
                    .title("Select modules")
                    .message("Please select at least one module.").lightweight().showWarning();
            return;
        }
        
        if (!removedModules.isEmpty()) {
            Action response = Dialogs.create()
                    .owner(root)
                    .title("Confirm Removal")
                    .message("Do you want to remove the local storage for the inactive modules? This will delete all files for the tools used in the module.")
                    .showConfirm();

            // Cancel aborts the whole continue. YES registers the modules and deletes local
            // storage; any other answer registers them and keeps the files.
            if (response == Dialog.ACTION_CANCEL) {
                return;
            }

            moduleToolService.registerAndMergeModules(
                    moduleList.getItems(), (response == Dialog.ACTION_YES));
        } else {
            // No originally active module was unticked, so nothing is deleted.
            moduleToolService.registerAndMergeModules(
                    moduleList.getItems(), false);
        }
        // Modules are registered before the timeline starts and the home screen reloads, so both
        // see the new set of active modules.
        scheduler.startStatusTimeLine();
        homeController.loadData();
        continueCallback.accept(true);
    }

    @FXML
    public void cancel() {
        continueCallback.accept(false);
    }

    @FXML
    public void toggleAllModuleSelection() {
        List<Module> items = moduleList.getItems();
        boolean hasActiveItems = items.stream().anyMatch(m
                -> m.isActive());
        boolean setStatus = false;
        // If any module is ticked, everything is unticked; only when none is ticked is everything
        // ticked. For example, with three modules and one ticked, all three end up unticked.
        if (!hasActiveItems) {
            setStatus = true;
        }
        for (Module mod : items) {
            mod.setActive(setStatus);
            // Marked for removal as an untick of the box would mark it.
            if (!setStatus && originalyActiveModules.contains(mod)) {
                removedModules.add(mod);
            } else {
                removedModules.remove(mod);
            }
        }
        // The items and cell factory are set again because each cell's checkbox property is seeded
        // once from isActive and does not follow later changes to the module.
        ObservableList<Module> obList = FXCollections.observableList(items);
        continueButton.visibleProperty().bind(Bindings.isNotEmpty(obList));
        moduleList.setItems(obList);
        setupCellFactory();
    }

    public Parent getRoot() {
        return root;
    }

    /**
     * Builds checkbox cells whose state lives in a new BooleanProperty per module, seeded from the
     * module's active flag.
     */
    private class ModuleCellFactory implements Callback<ListView<Module>, ListCell<Module>> {

        @Override
        public ListCell<Module> call(ListView<Module> param) {
            return new CheckBoxListCell(new Callback<Module, ObservableValue<Boolean>>() {
                @Override
                public ObservableValue<Boolean> call(Module module) {
                    BooleanProperty value = new SimpleBooleanProperty(module,
                            "selected", module.isActive());
                    // The listener keeps the module flag and the removal set in step with the
                    // checkbox.
                    value.addListener(new ChangeListener<Boolean>() {
                        @Override
                        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                            module.setActive(newValue);
                            // Only unticking a module that was active at load counts as a removal;
                            // ticking it again takes it back out of the set.
                            if (newValue == false && originalyActiveModules.contains(module)) {
                                removedModules.add(module);
                            } else if (removedModules.contains(module)) {
                                removedModules.remove(module);
                            }
                        }

                    });
                    return value;
                }

            }, new StringConverter<Module>() {

                @Override
                public String toString(Module object) {
                    // The cell's text is the module name.
                    return object.getName();
                }

                @Override
                public Module fromString(String string) {
                    return null;
                }
            });
        }
    }
}
