/*
 * Runs the announcements tool view. initialize maps the table columns to Announcement getters and
 * gives each filled row a details button. loadData fills the table, binds the sync button icon to
 * the tool's sync-status property, and registers a listener that reloads the table when that
 * status turns true. reLoadData reads stored announcements and syncs from the server once if none
 * are stored. syncCheck asks the user before syncing out-of-date content. Every call looks up the
 * depot, tool reference and module again from the inherited depotId and toolReferenceId.
 */
package coza.opencollab.synthesis.desktop.tools.announcements;

import coza.opencollab.synthesis.desktop.AppIconCache;
import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.MainApplication;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.event.LeftStatusBarUpdateEvent;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Announcement;
import coza.opencollab.synthesis.desktop.tools.announcements.repository.AnnouncementsRepository;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.util.Callback;

import javax.inject.Inject;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.web.client.ResourceAccessException;

/**
 * Controller for all Announcement views.
 * 
 */
public class AnnouncementsController extends SynthTool implements Initializable {

    @Autowired
    protected Environment env;
    @FXML
    private Parent root;
    @FXML
    private Button syncButton;
    @FXML
    private TableView<Announcement> announcementTableView;
    @FXML
    private TableColumn subjectColumn;
    @FXML
    private TableColumn authorColumn;
    @FXML
    private TableColumn dateColumn;
    @FXML
    private TableColumn attachmentsColumn;

    /**
     * Fed with the attachment count only so that rows holding an announcement give the cell a
     * non-empty item; the cell shows a button, not the value.
     */
    @FXML
    private TableColumn moreDetailsColumn;
    @Inject
    private AnnouncementsRepository announcementsRepository;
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
     * Both paths have no URL scheme, so ImageView resolves them as classpath resources.
     */
    private final static String previewIcon = "images/Preview_16.png";
    private final static String attachmentIcon = "images/paperclip27_16.png";
    /**
     * One listener, removed before loadData adds it again, so a reload does not add another.
     */
    private final ChangeListener<Boolean> syncListener = new ChangeListener<Boolean>() {
        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            // Only a change to true reloads; a change to false leaves the table as it is. runLater
            // puts the reload on the FX thread whichever thread changed the property.
            if (newValue) {
                Platform.runLater(() -> {
                    reLoadData();
                });
            }
        }
    };

    public AnnouncementsController() {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXMLLoader calls this after injecting the @FXML fields, so the columns are not null
        // here.
        setCellRenderers();
    }

    private void setCellRenderers() {

        // Announcement has no subjectProperty() method, so PropertyValueFactory falls back to
        // getSubject(). The cell gets a snapshot of the value and does not follow later changes to
        // it.
        subjectColumn.setCellValueFactory(new PropertyValueFactory<Announcement, String>("subject"));
        authorColumn.setCellValueFactory(new PropertyValueFactory<Announcement, String>("savedBy"));
        dateColumn.setCellValueFactory(new PropertyValueFactory<Announcement, String>("humanReadableDate"));
        // getAttachmentCount turns the list size into text; for example, two attachments show as
        // "2".
        attachmentsColumn.setCellValueFactory(new PropertyValueFactory<Announcement, String>("attachmentCount"));

        moreDetailsColumn.setCellValueFactory(new PropertyValueFactory<Announcement, String>("attachmentCount"));
        moreDetailsColumn.setCellFactory(new Callback<TableColumn<Announcement, String>, TableCell<Announcement, String>>() {
            @Override
            public MoreDetailsCell call(TableColumn<Announcement, String> column) {
                // The cell gets this controller so its button can call the private
                // showDetailDialog.
                return new MoreDetailsCell(AnnouncementsController.this);

            }
        });
        attachmentsColumn.setGraphic(new ImageView(attachmentIcon));
        attachmentsColumn.setStyle("-fx-alignment: CENTER;");
    }

    @Override
    public Parent getRoot() {
        return root;
    }

    public void loadData() {

        // The table is filled before the icon binding and listener are set up. Any reload
        // triggered by the listener therefore comes after this first load.
        reLoadData();

        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, this.toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        // The When binding switches between the green and red icons whenever this property
        // changes. The cast assumes the FXML gives syncButton an ImageView graphic; any other
        // graphic throws ClassCastException.
        BooleanProperty syncProp = syncStatusCache.getSyncStatusProperty(toolRef, module);
        ((ImageView) syncButton.getGraphic()).imageProperty().bind(new When(syncProp)
                .then(appIconCache.getGreenSync16()).otherwise(appIconCache.getRedSync16()));
        syncProp.removeListener(syncListener);
        syncProp.addListener(syncListener);


    }

    private void reLoadData() {
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, this.toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        Depot depot = depotRepository.getDepot(depotId);

        Collection<Announcement> announcements = announcementsRepository.getAnnouncements(depot, module, toolRef);
        // An empty local store triggers one blocking sync followed by one re-read. If the store is
        // still empty, the table keeps whatever items it showed before.
        if (announcements == null || announcements.isEmpty()) {
            announcementsRepository.syncAnnouncement(depot, module, this.toolReferenceId);
            announcements = announcementsRepository.getAnnouncements(depot, module, toolRef);
        }

        if (announcements != null && !announcements.isEmpty()) {

            final ObservableList<Announcement> data = FXCollections.observableArrayList(announcements);
            announcementTableView.setItems(data);
            // Sorts on the formatted date text. Its zero-padded fields run from year down to
            // second, so text order matches time order. Rows with an empty date sort last when
            // descending.
            dateColumn.setSortType(TableColumn.SortType.DESCENDING);
            dateColumn.setSortable(true);
            announcementTableView.getSortOrder().add(dateColumn);
        }
    }

    /**
     * Starts an automatic sync without refreshing the table. In this class the table is reloaded
     * only by loadData, syncCheck and the sync-status listener.
     */
    public void sync() {
        Depot depot = depotRepository.getDepot(depotId);
        ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, this.toolReferenceId);
        Module module = moduleRepository.getModule(toolRef.getModuleGuid());
        announcementsRepository.autoSyncResource(depot, module, this.toolReferenceId);
    }

    public void syncAndDownload() {
        // Announcements have no large resources to download, so only the content is synced
        sync();
    }

    public void downloadLargeResources() {
    }

    /**
     Checks server if there are any files to download
     *
     */
    @FXML
    public void syncCheck() {
        LOG.info("SyncCheck on Announcements");
        try {
            Depot depot = depotRepository.getDepot(depotId);
            ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, this.toolReferenceId);
            Module module = moduleRepository.getModule(toolRef.getModuleGuid());

            // true means in sync. Only a status bar message is shown, and nothing is fetched.
            if (syncStatusCache.getSyncStatusProperty(toolRef, module).getValue()) {
                //if the syncstatus is true
                application.fireEvent(new LeftStatusBarUpdateEvent("The resources are currently in sync. No new data available."));
            } else {
                //show dialog with download size and allow users to download
                Action response = Dialogs.create()
                        .owner(null)
                        .title("Sync")
                        .message("The size of the content to sync is : " + FileLocations.humanReadableByteCount(toolRef.getContentSynchSize(), true) + ".\nDo you want to proceed and download the content?")
                        .actions(Dialog.ACTION_CANCEL, Dialog.ACTION_OK)
                        .showConfirm();

                // Cancel or closing the dialog leaves everything unchanged.
                if (response == Dialog.ACTION_OK) {
                    //download the content
                    announcementsRepository.syncAnnouncement(depot, module, this.toolReferenceId);
                    // loadData rather than reLoadData, so the icon binding and the listener are
                    // set up again along with the table.
                    loadData(); //reload after a sync
                }


            }
        } catch (ResourceAccessException raEx) {
            // Spring raises ResourceAccessException for I/O failures on REST calls. Only that
            // exception is caught here; any other exception propagates to the caller.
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

    private void showDetailDialog(Announcement announcement) {

        Dialog dialog = new Dialog(root, announcement.getSubject(), true);
        dialog.setClosable(true);
        // The wait cursor is set first. The FXML load is deferred with runLater so the cursor
        // change can be drawn before the load blocks the FX thread.
        root.setCursor(Cursor.WAIT);

        Platform.runLater(() -> {
            try {
                FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/tools/announcements/AnnouncementDetail.fxml"));
                // The controller is built by hand and given to the loader, so the FXML must not
                // declare fx:controller as well, or FXMLLoader fails the load.
                AnnouncementController announcementController = new AnnouncementController();
                announcementController.setAnnouncement(announcement);
                announcementController.setDownloadManager(downloadManager);
                announcementController.setToolReferenceId(toolReferenceId);
                announcementController.setAnnouncementsRepository(announcementsRepository);
                announcementController.setDialog(dialog);
                announcementController.setFileIconCache(fileIconCache);
                fxmlLoader.setController(announcementController);
                Parent content = fxmlLoader.load();
                dialog.setContent(content);
            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                LOG.error(ioEx);
                Dialogs.create()
                        .owner(root)
                        .title("Error showing Announcement detail")
                        .masthead(null)
                        .message("Could not open detail dialog")
                        .lightweight()
                        .showError();
                // Skips dialog.show() after a failed load; the finally block still restores the
                // cursor.
                return;
            } finally {
                root.setCursor(Cursor.DEFAULT);
            }
            // Shown only after the content is set and the cursor restored.
            dialog.show();
        });



    }

    private class MoreDetailsCell extends TableCell<Announcement, String> {

        private AnnouncementsController controller = null;

        public MoreDetailsCell(final AnnouncementsController controller) {
            this.controller = controller;
        }

        @Override
        public void updateItem(final String item, final boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused across rows, so an empty row must drop the button set by an earlier
            // item.
            if (!empty) {
                //get the preview icon.
                final Button detailsButton = new Button("", new ImageView(previewIcon));
                detailsButton.setOnAction((ActionEvent actionEvent) -> {
                    controller.showDetailDialog(getTableRow().getItem());
                });
                setGraphic(detailsButton);
                setAlignment(Pos.CENTER);

            } else {
                setGraphic(null);

            }
        }
    }
}
