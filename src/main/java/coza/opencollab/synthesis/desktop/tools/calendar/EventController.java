/*
 * Backs the event detail dialog. The caller first sets the event, the display times, the
 * repository, the download manager, the dialog and the icon cache. FXML loading then calls
 * initialize, which renders the description as HTML and fills the labels. When the event has
 * attachments, it resolves each one against local disk and lists it. Attachments not yet on disk
 * get a download button that hands the item to the download manager, and a listener on each one's
 * on-disk flag rebuilds the list when that flag changes. Double-clicking an attachment that is on
 * disk opens it in the system's default application.
 */
package coza.opencollab.synthesis.desktop.tools.calendar;

import coza.opencollab.synthesis.desktop.FileIconCache;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;
import coza.opencollab.synthesis.desktop.tools.calendar.repository.CalendarRepository;

import java.awt.Desktop;
import java.io.File;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

public class EventController implements Initializable {

	@Autowired
	protected Environment env;

	protected final Logger		LOG				= Logger.getLogger(getClass());

	@FXML
	private ScrollPane			contentPane;
	@FXML
	private Label 				lblFrom;
	@FXML
	private Label 				lblTo;
	@FXML
	private Label 				lblType;
	@FXML
	private Button closeButton;
	@FXML
	private ListView<Attachment> attachmentListView;

	private Event event;
	private CalendarRepository calendarRepository;
	private DownloadManager downloadManager;
	private Dialog dialog;
	/**
	 * Classpath path of the image on the button of an attachment that is not yet on disk.
	 */
	private static final String	downloadIcon		= "images/download16.png";
	private FileIconCache fileIconCache;

	/**
	 * Passed with each attachment to the repository to resolve where that attachment's file lives
	 * on disk.
	 */
	private String toolReferenceId;

	/**
	 * Times for the From and To labels; the caller sets them, and they are not read from the
	 * event.
	 */
	private LocalDateTime from;

	private LocalDateTime to;


	@Override
	public void initialize(URL url, ResourceBundle rb) {

		setupListView();
		loadContent();

	}

	private void loadContent() {

		loadHTMLContent(event.getDescription());
		closeButton.setTooltip(new Tooltip("Close Window"));
		// Both labels show minute precision on a 24-hour clock, so five past two in the afternoon
		// appears as 14:05.
		lblFrom.setText(from.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
		lblTo.setText(to.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
		lblType.setText(event.getType());

		// The on-disk check must run first, because the cells read each attachment's on-disk flag
		// and file location when they are drawn.
		if(event.hasAttachments()) {
			checkAttachmentsOnDisk();
			displayAttachments();
		}

		// Closing only hides the dialog passed in through setDialog.
		closeButton.setOnAction(event -> {
			dialog.hide();
		});
	}

	private void checkAttachmentsOnDisk() {
		List<Attachment> attachments = event.getAttachments();
		attachments.stream().forEach(attach -> {
			// Sets the attachment's own file location and whether that file is on disk
			calendarRepository.checkIfFileExists(attach.getDepotId(), getToolReferenceId(), event, attach);
		});
	}

	/**
	 * Each call builds a fresh WebView with a fixed preferred size of 704 by 275 pixels and
	 * replaces the scroll pane's content with it.
	 */
	private void loadHTMLContent(String htmlContent) {

		final WebView browser = new WebView();
		final WebEngine webEngine = browser.getEngine();
		webEngine.loadContent(htmlContent);
		browser.setPrefWidth(704);
		browser.setPrefHeight(275);
		contentPane.setContent(browser);

	}

	/**
	 * Single clicks only select. A double click opens the selected attachment, and attachments not
	 * yet on disk are left to their download button.
	 */
	public void setupListView() {

		attachmentListView.setOnMouseClicked(event -> {

			Attachment att = attachmentListView.getSelectionModel().getSelectedItem();

			if ((event.getClickCount() == 2) && (null != att) && att.getExistsOnDisk()) {
				openFile(att);
			}

		} );

	}

	/**
	 * Any failure, such as a missing file or no desktop support, is logged and shown in a
	 * lightweight error dialog instead of being thrown.
	 */
	private void openFile(Attachment attachment) {

		try {
			File myFile = new File(attachment.getFileLocation());
			Desktop.getDesktop().open(myFile);
		}
		catch (Exception ex) {
			LOG.error(ex);
			Dialogs.create().owner(this).title("Error")
				.message("Can not open file from this application : "+ex.getMessage())
				.lightweight().showError();
		}

	}

	/**
	 * Runs at first load and again from a cell's listener after an attachment's on-disk state
	 * changes. Resetting the items and the cell factory redraws every cell. A null or empty list
	 * leaves the view as it was.
	 */
	private void displayAttachments() {

		List<Attachment> attachmentList = event.getAttachments();

		if ((null != attachmentList) && (!attachmentList.isEmpty())) {

			attachmentListView.setItems(FXCollections.observableList(event.getAttachments()));
			attachmentListView.setCellFactory(list -> new ButtonCell(this));
		}

	}

	/**
	 * Draws one attachment as its name, with either a download button or, once the file is on
	 * disk, an icon for its file type.
	 */
	private class ButtonCell extends ListCell<Attachment> {

		private EventController controller = null;

		public ButtonCell(EventController controller) {

			this.controller = controller;

		}

		@Override
		public void updateItem(Attachment item, boolean empty) {

			super.updateItem(item, empty);

			if (null != item) {

				Button button = new Button("", new ImageView(downloadIcon));

				// The listener posts the rebuild to the FX application thread and removes itself
				// after the first change.
				if(!item.getExistsOnDisk()) {
					item.existsOnDiskProperty().addListener(new ChangeListener<Boolean>() {

						@Override
						public void changed(
								ObservableValue<? extends Boolean> observable,
								Boolean oldValue, Boolean newValue) {
							Platform.runLater(()-> {
								controller.displayAttachments();
								item.existsOnDiskProperty().removeListener(this);
							});
						}

					});

					setGraphic(button);

					button.setOnAction(actionEvent -> {
						// Checked again at click time, because the file may have arrived since the
						// cell was drawn.
						if(!item.getExistsOnDisk())
						{
							controller.downloadItem(item);

						}
					});
				}

				if(item.getExistsOnDisk())
				{
					setGraphic(dislayCorrectButtonImage(item));
				}

				setText(item.getName());

			} else {
				// Empty or reused cells must clear both text and graphic, or they would keep
				// showing an earlier attachment.
				setText(null);
				setGraphic(null);
			}


		}
		/**
		 * The extension is the text after the last dot, lower-cased, so Notes.PDF looks up pdf. A
		 * name with no dot looks up the whole lower-cased name.
		 */
		private ImageView dislayCorrectButtonImage(Attachment item){
			return new ImageView(fileIconCache.getFileImage(item.getName().substring(item.getName().lastIndexOf('.')+1).toLowerCase() ));
		}

	}

	/**
	 * Prepares an attachment for the download queue. It takes the depot id from the event,
	 * re-resolves the local file location and marks the item as a plain file that is its own
	 * parent. It then creates the target folder before queueing.
	 */
	public void downloadItem(Attachment item){

		item.setDepotId(event.getDepotId());
		calendarRepository.checkIfFileExists(item.getDepotId(), getToolReferenceId(), event, item);
		item.setParent(item);
		item.directoryProperty().setValue(false); //download files only not directories
		item.setIgnoreParent(true);

		//Create folder on disk
		try {
			File file = new File(getAttachmentFilePath(item));
			// mkdirs is called only when the folder is missing, and the message logs its boolean
			// result.
			LOG.info("Creating attachments folder: " + (file.exists() ? "False, already exists" : file.mkdirs() + " Created"));

			downloadManager.addToQueue(item);
		} catch (Exception ex) {
			LOG.error("Unable to create directory " + item.getFileLocation(), ex);
		}
	}

	/**
	 * Returns the location up to, but not including, the last platform separator, so a/b/c.pdf
	 * gives a/b where the separator is '/'. A location with no separator throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getAttachmentFilePath(Attachment attach){
		return attach.getFileLocation().substring(0, attach.getFileLocation().lastIndexOf(File.separator));
	}

	public LocalDateTime getFrom() {
		return from;
	}

	public void setFrom(LocalDateTime from) {
		this.from = from;
	}

	public LocalDateTime getTo() {
		return to;
	}

	public void setTo(LocalDateTime to) {
		this.to = to;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public DownloadManager getDownloadManager() {
		return downloadManager;
	}

	public void setDownloadManager(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	public String getToolReferenceId() {
		return toolReferenceId;
	}

	public void setToolReferenceId(String toolReferenceId) {
		this.toolReferenceId = toolReferenceId;
	}

	public CalendarRepository getCalendarRepository() {
		return calendarRepository;
	}

	public void setCalendarRepository(CalendarRepository calendarRepository) {
		this.calendarRepository = calendarRepository;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public FileIconCache getFileIconCache() {
		return fileIconCache;
	}

	public void setFileIconCache(FileIconCache fileIconCache) {
		this.fileIconCache = fileIconCache;
	}
}
