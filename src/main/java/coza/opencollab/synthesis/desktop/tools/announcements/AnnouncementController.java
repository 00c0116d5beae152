/*
 * Fills the announcement detail dialog: the HTML body in a WebView, the author and date labels, a
 * close button, and an attachment list where each row shows a download button or a file icon. All
 * setters must be called before the FXMLLoader runs initialize, because initialize reads their
 * values at once. Attachments are checked against the disk first. A download goes through
 * DownloadManager, and when the attachment's existsOnDisk property changes, the list is rebuilt on
 * the FX thread so the button becomes the file icon. A double click on an attachment that is on
 * disk opens it.
 */
package coza.opencollab.synthesis.desktop.tools.announcements;

import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Announcement;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.announcements.repository.AnnouncementsRepository;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;

/**
 * Controller of the announcement detail dialog (AnnouncementDetail.fxml): the body, author, date
 * and the attachments, which are downloaded to the tool folder and opened from there.
 * AnnouncementsController sets it up and hands it to the FXMLLoader.
 */
public class AnnouncementController implements Initializable {

	protected final Logger		LOG				= Logger.getLogger(getClass());

	@FXML
	private ScrollPane			contentPane;
	@FXML
	private Label 				lblAuthor;
	@FXML
	private Label 				lblDate;
	@FXML
	private Button closeButton;
	@FXML
	private ListView<Attachment> attachmentListView;

	private Announcement announcement;
	private AnnouncementsRepository announcementsRepository;
	private DownloadManager downloadManager;
	private Dialog dialog;
	/**
	 * A relative path, which ImageView resolves against the classpath.
	 */
	private static final String	downloadIcon		= "images/download16.png";
	private FileIconCache fileIconCache;

	private String toolReferenceId;


	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// The click handler is set before the content; loadContent reads announcement at once, so
		// it must be set beforehand.
		setupListView();
		loadContent();

	}

	private void loadContent() {

		loadHTMLContent(announcement.getBody());
		closeButton.setTooltip(new Tooltip("Close Window"));
		lblAuthor.setText(announcement.getSavedBy());
		lblDate.setText(announcement.getHumanReadableDate());

		// checkAttachmentsOnDisk runs before displayAttachments so that each cell chooses between
		// icon and button from the flag the repository has just set.
		if(announcement.hasAttachments()) {
			checkAttachmentsOnDisk();
			displayAttachments();
		}

		// hide closes the dialog passed in through setDialog.
		closeButton.setOnAction(event -> {
			dialog.hide();
		});
	}

	private void checkAttachmentsOnDisk() {
		announcement.getAttachments().stream().forEach(attach -> {
			announcementsRepository.checkIfFileExists(announcement.getDepotId(), toolReferenceId, announcement, attach);
		});
	}

	private void loadHTMLContent(String htmlContent) {

		final WebView browser = new WebView();
		final WebEngine webEngine = browser.getEngine();
		webEngine.loadContent(htmlContent);
		// The body view has a fixed preferred size of 704 by 275 pixels inside the scroll pane.
		browser.setPrefWidth(704);
		browser.setPrefHeight(275);
		contentPane.setContent(browser);

	}

	public void setupListView() {

		attachmentListView.setOnMouseClicked(event -> {

			Attachment att = attachmentListView.getSelectionModel().getSelectedItem();

			// Attachments not yet on disk ignore double clicks; they are fetched through the
			// download button in their cell.
			if ((event.getClickCount() == 2) && (null != att) && att.getExistsOnDisk()) {
				openFile(att);
			}

		} );

	}

	/**
	 * Desktop.open runs off the FX thread: on Linux it waits on the GTK loop the FX thread runs.
	 */
	private void openFile(Attachment attachment) {

		new Thread(() -> {
			try {
				File myFile = new File(attachment.getFileLocation());
				Desktop.getDesktop().open(myFile);
			}
			catch (Exception ex) {
				LOG.error(ex);
				Platform.runLater(() -> Dialogs.create().owner(attachmentListView).title("Error")
					.message("Can not open file from this application : "+ex.getMessage())
					.lightweight().showError());
			}
		}).start();

	}

	private void displayAttachments() {

		List<Attachment> attachmentList = announcement.getAttachments();

		// With no attachments the list gets no items and no cell factory. When a cell's listener
		// calls this again after a download, a new list and factory are set, so every cell is
		// drawn again.
		if ((null != attachmentList) && (!attachmentList.isEmpty())) {

			attachmentListView.setItems(FXCollections.observableList(attachmentList));
			// Each cell holds this controller so it can call displayAttachments and downloadItem.
			attachmentListView.setCellFactory(list -> new ButtonCell(this));
		}

	}

	/**
	 * Shows a download button for an attachment not on disk yet, and its file icon once it is.
	 */
	private class ButtonCell extends ListCell<Attachment> {

		private AnnouncementController controller = null;

		public ButtonCell(AnnouncementController controller) {

			this.controller = controller;

		}

		@Override
		public void updateItem(Attachment item, boolean empty) {

			super.updateItem(item, empty);

			// Cells are reused for other rows, so an empty cell must clear both its text and its
			// graphic.
			if (empty || null == item) {
				setText(null);
				setGraphic(null);
				return;
			}

			if(item.getExistsOnDisk()) {
				// The icon is chosen by extension: "Slides.PPTX" gives "pptx", and a name with no
				// dot is used whole, in lower case.
				setGraphic(new ImageView(fileIconCache.getFileImage(item.getName().substring(item.getName().lastIndexOf('.')+1).toLowerCase())));
			} else {
				Button button = new Button("", new ImageView(downloadIcon));
				button.setTooltip(new Tooltip("Download"));
				// The download runs off the FX thread; the list is redrawn on it once the file
				// is on disk.
				item.existsOnDiskProperty().addListener(new ChangeListener<Boolean>() {

					@Override
					public void changed(
							ObservableValue<? extends Boolean> observable,
							Boolean oldValue, Boolean newValue) {
						// The listener removes itself on its first change, so it runs at most
						// once.
						item.existsOnDiskProperty().removeListener(this);
						Platform.runLater(()-> {
							controller.displayAttachments();
						});
					}

				});
				button.setOnAction(actionEvent -> {
					// After the file has arrived, a further click on the button does nothing.
					if(!item.getExistsOnDisk()) {
						controller.downloadItem(item);
					}
				});
				setGraphic(button);
			}

			setText(item.getName());

		}

	}

	/**
	 * Queues the attachment for download to Attachments/&lt;announcement id&gt;/&lt;name&gt; in the
	 * tool folder, creating that folder first.
	 */
	public void downloadItem(Attachment item){

		// The depot id is copied from the announcement before checkIfFileExists, so the disk check
		// uses the announcement's depot.
		item.setDepotId(announcement.getDepotId());
		announcementsRepository.checkIfFileExists(item.getDepotId(), toolReferenceId, announcement, item);
		item.directoryProperty().setValue(false); //download files only not directories
		item.setIgnoreParent(true);

		//Create folder on disk
		try {
			// The attachment's file location is the download target, and its parent folder is
			// created when missing.
			File folder = new File(item.getFileLocation()).getParentFile();
			// mkdirs runs inside the log message only when the folder is missing, and its true or
			// false result is what gets logged.
			LOG.info("Creating attachments folder: " + (folder.exists() ? "False, already exists" : folder.mkdirs() + " Created"));

			// The file is queued only when the folder step did not throw; an exception there is
			// logged and nothing is queued.
			downloadManager.addToQueue(item);
		} catch (Exception ex) {
			LOG.error("Unable to create directory " + item.getFileLocation(), ex);
		}
	}

	public void setAnnouncement(Announcement announcement) {
		this.announcement = announcement;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public void setToolReferenceId(String toolReferenceId) {
		this.toolReferenceId = toolReferenceId;
	}

	public void setAnnouncementsRepository(AnnouncementsRepository announcementsRepository) {
		this.announcementsRepository = announcementsRepository;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void setFileIconCache(FileIconCache fileIconCache) {
		this.fileIconCache = fileIconCache;
	}
}
