/*
 * Shows a module's resources as a tree table of title, size and date. A double click opens a file
 * or queues it for download. Every action resolves the same chain from the inherited depotId and
 * toolReferenceId: the tool reference, then its module by guid, then the depot, which are passed
 * to SynthResourceRepository. loadData binds the sync button's icon to SyncStatusCache and listens
 * for the tool turning in sync so the tree can reload. syncCheck reads that status, asks for
 * confirmation through SyncConfirmController, and then syncs, optionally downloads, and reloads.
 */
package coza.opencollab.synthesis.desktop.synthresources;

import coza.opencollab.synthesis.desktop.AppIconCache;
import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.MainApplication;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.event.LeftStatusBarUpdateEvent;
import coza.opencollab.synthesis.desktop.javafx.TreeCellValueFactory;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.synthresources.domain.SynthResource;
import coza.opencollab.synthesis.desktop.synthresources.repository.SynthResourceRepository;
import coza.opencollab.synthesis.desktop.tools.SynthTool;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;

import javax.inject.Inject;

import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.web.client.ResourceAccessException;

/**
 * Controller of the Resources tool: the module's resource tree as synced from the server, its
 * sync check and the download and opening of its files.
 */
public class SynthResourceManagerController extends SynthTool implements Initializable {

    @FXML
    private Parent root;
    @FXML
    private Button syncButton;
    @FXML
    private TreeTableView<SynthResource> resourceTreeTable;
    @FXML
    private TreeTableColumn<SynthResource, String> titleColumn;
    @FXML
    private TreeTableColumn<SynthResource, String> sizeColumn;
    @FXML
    private TreeTableColumn<SynthResource, String> dateColumn;
    @Inject
    private SynthResourceRepository synthResourceRepository;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;
    @Inject
    private ModuleRepository moduleRepository;
    @Inject
    private DepotRepository depotRepository;
    @Inject
    private DownloadManager downloadManager;
    @Inject
    private SyncStatusCache syncStatusCache;
    @Inject
    private MainApplication application;
    @Inject
    private FileIconCache fileIconCache;
    @Inject
    private AppIconCache appIconCache;
    /**
     * A single injected confirm view shared by all checks; syncCheck sets its message and continue
     * callback again each time.
     */
    @Inject
    private SyncConfirmController syncConfirmController;

    /**
     * Reloads the tree when the tool turns in sync. One instance, so loading again does not add a
     * second listener.
     */
    private final ChangeListener<Boolean> syncListener = (observable, oldValue, newValue) -> {
        if (newValue) {
            Platform.runLater(() -> reLoadData());
        }
    };

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The title column binds to the resource's titleProperty, so title changes show without
        // rebuilding the tree. Size and date are wrapped once per cell and do not follow later
        // changes.
        titleColumn.setCellValueFactory(new TreeCellValueFactory<SynthResource, String>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<SynthResource, String> features) {
                return features.getValue().getValue().titleProperty();
            }
        });
        sizeColumn.setCellValueFactory(new TreeCellValueFactory<SynthResource, String>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<SynthResource, String> features) {
                return new ReadOnlyStringWrapper(features.getValue().getValue().getHumanReadableSize());
            }
        });
        dateColumn.setCellValueFactory(new TreeCellValueFactory<SynthResource, String>() {
            @Override
            public ObservableValue<String> call(TreeTableColumn.CellDataFeatures<SynthResource, String> features) {
                return new ReadOnlyStringWrapper(features.getValue().getValue().getHumanReadableDate());
            }
        });
        // The row comes from the selection model, not the event target, and only a double click
        // with a selected row acts.
        resourceTreeTable.setOnMouseClicked(event -> {
            TreeItem<SynthResource> item = resourceTreeTable.getSelectionModel().getSelectedItem();
            if (event.getClickCount() == 2 && item != null) {
                openOrDownload(item.getValue());
            }
        });
    }

    @Override
    public Parent getRoot() {
        return root;
    }

    /**
     * Call after depotId and toolReferenceId are set. The sync button icon follows the sync
     * status: green while in sync, red otherwise.
     */
    @Override
    public void loadData() {
        reLoadData();

        // Precondition: a tool reference must exist for depotId and toolReferenceId, since its
        // module guid is read at once.
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        BooleanProperty syncProp = syncStatusCache.getSyncStatusProperty(toolRef, module);
        ((ImageView) syncButton.getGraphic()).imageProperty().bind(new When(syncProp)
                .then(appIconCache.getGreenSync16()).otherwise(appIconCache.getRedSync16()));
        // Removing the listener and then adding it keeps exactly one registration of this same
        // instance. syncCheck calls loadData after each sync, and without this each change would
        // reload the tree once per registration.
        syncProp.removeListener(syncListener);
        syncProp.addListener(syncListener);
    }

    /**
     * Shows the stored tree; the first time, the repository syncs it from the server. With no
     * resources at all the table keeps what it had.
     */
    private void reLoadData() {
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        Depot depot = depotRepository.getDepot(depotId);

        Optional<SynthResource> rootResource = synthResourceRepository.getRootResource(depot, module, toolReferenceId);
        if (rootResource.isPresent()) {
            // The whole tree is rebuilt from the resource objects. Only the root is expanded, so
            // inner folders open collapsed after each reload.
            TreeItem<SynthResource> rootItem = createTreeItem(rootResource.get());
            rootItem.setExpanded(true);
            resourceTreeTable.setRoot(rootItem);
        }
    }

    private TreeItem<SynthResource> createTreeItem(SynthResource resource) {
        TreeItem<SynthResource> item = new TreeItem<>(resource);
        // Folders get no graphic; files get the icon that FileIconCache keeps for their extension.
        if (!resource.isDirectory()) {
            item.setGraphic(new ImageView(fileIconCache.getFileImage(getExtension(resource))));
        }
        // Recurses into children in the order getChildren returns them, building one TreeItem per
        // resource.
        resource.getChildren().forEach(child -> item.getChildren().add(createTreeItem(child)));
        return item;
    }

    /**
     * The extension of the file on disk (which has .txt or .html added for text documents), or of
     * the name when the resource has no file.
     */
    private String getExtension(SynthResource resource) {
        String fileName = resource.getFileLocation() != null ? resource.getFileLocation() : resource.getName();
        // Example: "Notes.PDF" gives "pdf". With no dot, lastIndexOf returns -1, so the whole name
        // is returned in lower case: "README" gives "readme".
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
    }

    /**
     * A file already on disk is opened, any other downloadable file is queued for download.
     * Folders and links are left alone.
     */
    private void openOrDownload(SynthResource resource) {
        if (resource.isDirectory() || !resource.canBeDownloaded()) {
            return;
        }
        File file = new File(resource.getFileLocation());
        // Whether the file exists is checked on disk at click time, not through the resource's
        // existsOnDisk flag.
        if (file.exists()) {
            openFile(file);
        } else {
            downloadManager.addToQueue(resource);
        }
    }

    /**
     * Desktop.open runs off the FX thread, since it waits for the platform's file handler.
     */
    private void openFile(File file) {
        new Thread(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (Exception ex) {
                LOG.error(ex);
                // The error dialog is built and shown on the FX thread, because JavaFX controls
                // must be handled there.
                Platform.runLater(() -> Dialogs.create()
                        .owner(root)
                        .title("Error")
                        .message("Can not open file from this application : " + ex.getMessage())
                        .lightweight()
                        .showError());
            }
        }).start();
    }

    @Override
    public void sync() {
        Depot depot = depotRepository.getDepot(depotId);
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        // This takes the auto-sync path, with no confirm dialog and no reload here; any reload
        // comes from syncListener when the sync status property changes to true.
        synthResourceRepository.autoSyncResource(depot, module, toolReferenceId);
    }

    @Override
    public void syncAndDownload() {
        // Order matters: downloadLargeResources reads the root resource again, so running sync
        // first lets it queue files that the sync added.
        sync();
        downloadLargeResources();
    }

    /**
     * Queues every downloadable file of the tree that is not on disk yet.
     */
    @Override
    public void downloadLargeResources() {
        Depot depot = depotRepository.getDepot(depotId);
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        Optional<SynthResource> rootResource = synthResourceRepository.getRootResource(depot, module, toolReferenceId);
        if (rootResource.isPresent()) {
            queueDownloads(rootResource.get());
        }
    }

    private void queueDownloads(SynthResource resource) {
        // Three checks: it is a file, it may be downloaded, and its existsOnDisk flag is false.
        // Folders are not queued but are still walked for their children.
        if (!resource.isDirectory() && resource.canBeDownloaded() && !resource.getExistsOnDisk()) {
            downloadManager.addToQueue(resource);
        }
        // Depth-first over the whole tree, so a file at any level is checked once.
        resource.getChildren().forEach(child -> queueDownloads(child));
    }

    /**
     * In sync: a status bar message. Otherwise the confirm dialog with the size to sync; its OK
     * syncs, downloads the files when its box is ticked, and reloads the tree.
     */
    @FXML
    @Override
    public void syncCheck() {
        LOG.info("SyncCheck on Resources");
        try {
            Depot depot = depotRepository.getDepot(depotId);
            ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
            Module module = moduleRepository.getModule(toolRef.getModuleGuid());

            // A true value means in sync, so only the status bar message is shown and nothing is
            // fetched.
            if (syncStatusCache.getSyncStatusProperty(toolRef, module).getValue()) {
                application.fireEvent(new LeftStatusBarUpdateEvent("The resources are currently in sync. No new data available."));
            } else {
                Dialog dialog = new Dialog(root, "Sync", true);
                syncConfirmController.updateMessage(toolRef);
                dialog.setContent(syncConfirmController.getRoot());
                // The confirm view's choice becomes the dialog result: true maps to ACTION_OK and
                // false to ACTION_CANCEL.
                syncConfirmController.setContinueCallback(proceed
                        -> dialog.setResult(proceed ? Dialog.ACTION_OK : Dialog.ACTION_CANCEL));
                // show blocks until OK or cancel closes the dialog
                if (dialog.show() == Dialog.ACTION_OK) {
                    // Sync, then the optional download queue, then loadData, which rebuilds the
                    // tree and binds the button icon again.
                    synthResourceRepository.syncResource(depot, module, toolReferenceId);
                    if (syncConfirmController.mustDownload()) {
                        downloadLargeResources();
                    }
                    loadData();
                }
            }
        } catch (ResourceAccessException raEx) {
            // A ResourceAccessException from any step, including the lookups and the sync, ends in
            // this single error dialog; other exceptions pass to the caller.
            LOG.error(raEx);
            Dialogs.create()
                    .owner(root)
                    .title("Error with sync")
                    .masthead(null)
                    .message("Could not connect to the server")
                    .lightweight()
                    .showError();
        }
    }
}
