/*
 * JavaFX controller for a calendar tool that shows one tool reference's events either on a jfxtras
 * Agenda in a day or week layout or as a table limited to today, this week, this month or this
 * year, with a side list for text search. loadData fetches events from the calendar repository,
 * syncing once when none are stored, builds a fresh Agenda and turns each event into an
 * appointment that carries the event's id. The events collection stays null until loadData sets
 * it, and the search, the list filters and the id lookup behind the detail dialog all read it. A
 * listener on the tool's sync status, added on the first load, reloads the agenda and the table
 * each time sync finishes. The sync methods look up the depot, module and tool reference and hand
 * them to the repository.
 */
package coza.opencollab.synthesis.desktop.tools.calendar;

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
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;
import coza.opencollab.synthesis.desktop.tools.calendar.repository.CalendarRepository;

import java.io.IOException;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Collection;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.inject.Inject;

import jfxtras.internal.scene.control.skin.agenda.AgendaDaySkin;
import jfxtras.internal.scene.control.skin.agenda.AgendaWeekSkin;
import jfxtras.scene.control.agenda.Agenda;

import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;

public class CalendarController extends SynthTool implements Initializable
{

	@Autowired
	protected Environment env;

	@Inject
	private CalendarRepository calendarRepository;

	@Inject
	private ToolReferenceRepository toolReferenceRepository;

	@Inject
	private ModuleRepository moduleRepository;

	@Inject
	private DepotRepository depotRepository;

	@Inject
	private SyncStatusCache syncStatusCache;

	@Inject
	private MainApplication application;

	@Inject
	private DownloadManager downloadManager;

	@Inject
	private FileIconCache fileIconCache;

	/**
	 * Replaced by a new instance on every setupAgenda call, so each load starts with no
	 * appointments; anything holding the old instance no longer sees what is displayed.
	 */
	private Agenda agenda;

	@FXML
	private Parent root;

	@FXML
	private Button buttonPrev;

	@FXML
	private Button buttonToday;

	@FXML
	private Button buttonNext;

	@FXML
	private ToggleButton buttonList;

	@FXML
	private ToggleButton buttonDay;

	@FXML
	private ToggleButton buttonWeek;

	@FXML
	private ToggleButton buttonListToday;

	@FXML
	private ToggleButton buttonListWeek;

	@FXML
	private ToggleButton buttonListMonth;

	@FXML
	private ToggleButton buttonListYear;

	@FXML
	private DatePicker dateFrom;

	@FXML
	private DatePicker dateTo;

	@FXML
	private ListView<Event> listSearchResults;

	@FXML
	private Button butCloseSideSearch;

	@FXML
	private TextField textSearch;

	@FXML
	private StackPane stackPane;

	@FXML
	private BorderPane panelListView;

	@FXML
	private TableView tableListView;

	@FXML
	private TableColumn dateColumn;

	@FXML
	private TableColumn titleColumn;

	@FXML
	private TableColumn typeColumn;

	@FXML
	private TableColumn attachColumn;

	@FXML
	private TableColumn viewColumn;

	/**
	 * Relative paths with no scheme, which ImageView resolves from the classpath.
	 */
	private static final String previewIcon = "images/Preview_16.png";

	private static final String attachmentIcon = "images/paperclip27_16.png";

	/**
	 * Null until loadData runs, then replaced on each reload; the search, the list filters and
	 * getEventByID all read the current collection.
	 */
	private Collection<Event> events;

	/**
	 * Keeps setupSyncListener from adding a second listener to the sync property on later reloads.
	 */
	private boolean syncListenerAdded;

	@Override
	public void initialize(URL url, ResourceBundle rb)
	{
		// Runs after FXML injection; setupAgenda needs stackPane and panelListView, and
		// showSideSearch(false) collapses the search list once its listeners exist.
		setupAgenda();
		addButtonActions();
		setupSideSearch();
		createToggleGroups();
		setListTableRenderers();
		showSideSearch(false);
	}

	public void reset()
	{
		// Before the first loadData there is nothing to show, so reset does nothing.
		if (events != null)
		{
			//Reset the list filter, the agenda view and the displayed date
			buttonListYear.fire();
			// buttonWeek fires before buttonToday because the list view disables buttonToday and
			// Button.fire() does nothing on a disabled button; the week action enables it again.
			// Firing an already selected toggle deselects it, and the forceOneActiveToggle
			// listener selects it again, so the action still runs and the group keeps a selection.
			buttonWeek.fire();
			buttonToday.fire();
		}
	}

	private void setupSyncListener()
	{
		// loadData runs on every reload, the listener's own included, so the listener is added once.
		if (syncListenerAdded)
		{
			return;
		}
		syncListenerAdded = true;
		//Listen to sync event
		ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
		Module module = moduleRepository.getModule(toolRef.getModuleGuid());
		BooleanProperty syncProp = syncStatusCache.getSyncStatusProperty(toolRef, module);

		syncProp.addListener(new ChangeListener<Boolean>()
		{
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue)
			{
				// The property changes in both directions; only a change to true starts a reload.
				if (newValue)
				{
					//Only reload once sync is finished
					Platform.runLater(() -> {
						loadData();
						loadListData();
					});

				}
			}
		});
	}

	private void setupAgenda()
	{
		panelListView.setVisible(false);
		// Takes the previous Agenda out of the stack so the two do not pile up across reloads.
		stackPane.getChildren().remove(agenda);

		agenda = new Agenda();
		agenda.getStylesheets().add("styles/tools/calendar/calendar.css");
		agenda.setDisplayedLocalDateTime(LocalDateTime.now());
		agenda.setAllowDragging(false);
		agenda.setAllowResize(false);
		// Returns null for every appointment, so the Agenda has no edit handling of its own.
		agenda.setEditAppointmentCallback(appointment -> null);
		agenda.setActionCallback(appointment -> {
			// The popup gets the appointment's own start and end rather than the event's, so it
			// shows the dates of the entry that was clicked.
			openDetailBrowserPopup(getEventByID(((EventAppointment) appointment).eventId), appointment.getStartLocalDateTime(), appointment.getEndLocalDateTime());
			return null;
		});

		stackPane.getChildren().add(agenda);
		// A reload keeps the view of the selected toggle. Its action runs directly, since fire()
		// on a selected toggle deselects it.
		if (buttonList.isSelected() || buttonDay.isSelected())
		{
			(buttonList.isSelected() ? buttonList : buttonDay).getOnAction().handle(null);
		}
	}

	private Event getEventByID(String id)
	{
		// The id must belong to an event in the current collection; otherwise get() throws
		// NoSuchElementException.
		return events.stream().filter(event -> event.getId().equals(id)).findFirst().get();
	}

	private void openDetailBrowserPopup(Event event, LocalDateTime from, LocalDateTime to)
	{
		Dialog dialog = new Dialog(root, event.getTitle(), true);
		dialog.setClosable(true);

		// The wait cursor is set now and the loading is queued with runLater, so the cursor
		// changes before the FXML load begins; the finally block restores it on both the success
		// and the error path.
		root.setCursor(Cursor.WAIT);

		Platform.runLater(() -> {

			try
			{
				FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/tools/calendar/EventDetail.fxml"));
				// Each setter runs before load(), so the event, its dates and the shared services
				// are in place whenever the loader calls into this controller.
				EventController eventController = new EventController();
				eventController.setEvent(event);
				eventController.setFrom(from);
				eventController.setTo(to);
				eventController.setDownloadManager(downloadManager);
				eventController.setToolReferenceId(toolReferenceId);
				eventController.setCalendarRepository(calendarRepository);
				eventController.setDialog(dialog);
				eventController.setFileIconCache(fileIconCache);
				fxmlLoader.setController(eventController);
				dialog.setContent(fxmlLoader.load());

			}
			catch (IOException ioEx)
			{
				LOG.error(ioEx);
				ioEx.printStackTrace();
				Dialogs.create().owner(root).title("Error showing Announcement detail").masthead(null).message("Could not open detail dialog").lightweight().showError();
				return;
			}
			finally
			{
				root.setCursor(Cursor.DEFAULT);
			}

			// Shown on the FX thread after the content has been set, and not when loading failed.
			dialog.show();

		});
	}

	private void addButtonActions()
	{

		// Day and week bring the Agenda to the front and enable navigation; the new skin redraws
		// the same displayed date in the chosen layout.
		buttonDay.setOnAction(event -> {
			setNextPrevDisable(false);
			agenda.setVisible(true);
			panelListView.setVisible(false);
			agenda.toFront();
			agenda.setSkin(new AgendaDaySkin(agenda));
		});

		buttonWeek.setOnAction(event -> {
			setNextPrevDisable(false);
			agenda.setVisible(true);
			panelListView.setVisible(false);
			agenda.toFront();

			agenda.setSkin(new AgendaWeekSkin(agenda));
		});

		buttonList.setOnAction(event -> {
			// Next, previous and today act only on the Agenda's displayed date, so they are
			// disabled while the table is shown.
			setNextPrevDisable(true);
			agenda.setVisible(false);
			panelListView.setVisible(true);
			agenda.toBack();

			// Rebuilds the table from the current events using whichever period toggle is
			// selected.
			loadListData();

		});

		buttonNext.setOnAction(event -> moveToNextView());
		buttonPrev.setOnAction(event -> moveToPrevView());
		buttonToday.setOnAction(event -> agenda.setDisplayedLocalDateTime(LocalDateTime.now()));

		buttonListToday.setOnAction(event -> filterTodayList());

		buttonListWeek.setOnAction(event -> filterThisWeekList());

		buttonListMonth.setOnAction(event -> filterThisMonthList());

		buttonListYear.setOnAction(event -> filterThisYearList());

		butCloseSideSearch.setOnAction(event -> {
			showSideSearch(false);
			// Clearing the text also fires the search text listener, which hides the list again.
			textSearch.setText("");
		});

	}

	/**
	 * Two separate groups, one for the period of the list and one for the view, so a choice in one
	 * does not clear the other.
	 */
	private void createToggleGroups()
	{
		ToggleGroup listGroup = new ToggleGroup();
		buttonListToday.setToggleGroup(listGroup);
		buttonListWeek.setToggleGroup(listGroup);
		buttonListMonth.setToggleGroup(listGroup);
		buttonListYear.setToggleGroup(listGroup);

		ToggleGroup agendaGroup = new ToggleGroup();
		buttonList.setToggleGroup(agendaGroup);
		buttonDay.setToggleGroup(agendaGroup);
		buttonWeek.setToggleGroup(agendaGroup);

		forceOneActiveToggle(listGroup);
		forceOneActiveToggle(agendaGroup);
	}

	private void forceOneActiveToggle(ToggleGroup group)
	{
		group.selectedToggleProperty().addListener(new ChangeListener<Toggle>()
		{
			@Override
			public void changed(ObservableValue<? extends Toggle> ov, Toggle toggle, Toggle new_toggle)
			{
				// Clicking the selected toggle clears the group's selection; putting the old
				// toggle back keeps exactly one toggle selected.
				if (new_toggle == null)
				{
					toggle.setSelected(true);
				}
			}
		});
	}

	private void setupSideSearch()
	{
		textSearch.textProperty().addListener((observable, oldValue, newValue) -> {
			// Search is a case-insensitive substring match, so typing "exam" finds an event whose
			// searchable text holds "Final EXAM".
			if (StringUtils.isEmpty(newValue))
			{
				showSideSearch(false);
			}
			else
			{
				searchEvents(newValue);
				showSideSearch(true);
			}
		});

		listSearchResults.setCellFactory(listView -> new EventListCell());

		listSearchResults.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Event>()
		{
			@Override
			public void changed(ObservableValue<? extends Event> observable, Event oldValue, Event newValue)
			{
				if (newValue != null)
				{
					// Moves the Agenda to the event's start, then selects its appointment there;
					// matching the start date as well as the id picks the entry at the event's own
					// start among any that share the id.
					agenda.setDisplayedLocalDateTime(newValue.getStartDate());
					agenda.appointments().stream().filter(app -> ((EventAppointment) app).eventId.equals(newValue.getId()) && app.getStartLocalDateTime().equals(newValue.getStartDate()))
							.findFirst().ifPresent(agenda.selectedAppointments()::add);
				}
			}
		});

		listSearchResults.setOnMouseClicked(event -> {
			// A double click opens the detail with the event's own start and end, unlike a click
			// on the Agenda, which passes the appointment's.
			if (event.getClickCount() == 2 && listSearchResults.getSelectionModel().getSelectedItem() != null)
			{
				Event selectedEvent = listSearchResults.getSelectionModel().getSelectedItem();
				openDetailBrowserPopup(selectedEvent, selectedEvent.getStartDate(), selectedEvent.getEndDate());
			}
		});
	}

	private void showSideSearch(boolean visible)
	{
		listSearchResults.setVisible(visible);
		// A hidden node still takes layout space, so the width drops to 0 to give its room back to
		// the calendar.
		listSearchResults.setPrefWidth(visible ? 200 : 0);
	}

	private void searchEvents(String filter)
	{
		Collection<Event> filteredEvents = events.stream().filter(event -> event.getSearchableText().toUpperCase().contains(filter.toUpperCase()))
				.collect(Collectors.toList());
		// Each search builds a new list, so results never keep entries from an earlier filter.
		listSearchResults.setItems(FXCollections.observableArrayList(filteredEvents));
	}

	private void setNextPrevDisable(boolean disable)
	{
		buttonNext.setDisable(disable);
		buttonToday.setDisable(disable);
		buttonPrev.setDisable(disable);
	}

	private void filterTodayList()
	{
		LocalDateTime now = LocalDateTime.now();
		// At 15:30 on a Wednesday this gives Wednesday 00:00 to Thursday 00:00.
		LocalDateTime start = now.truncatedTo(ChronoUnit.DAYS);
		LocalDateTime end = start.plusDays(1);

		filterListTable(start, end);
	}

	private void filterThisWeekList()
	{
		LocalDateTime now = LocalDateTime.now();
		// The range runs from the last Sunday, today on a Sunday, to the coming one.
		LocalDateTime weekStart = now.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
		// On a Wednesday, weekStart is the Sunday three days earlier at 00:00 and weekEnd the next
		// Sunday at 00:00, which the end check leaves out.
		LocalDateTime weekEnd = weekStart.plusWeeks(1);

		filterListTable(weekStart, weekEnd);
	}

	private void filterThisMonthList()
	{
		LocalDateTime now = LocalDateTime.now();
		// On the 17th of a month, start is the 1st at 00:00 and end the 1st of the next month; in
		// December plusMonths moves the end into January of the next year.
		LocalDateTime start = now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		LocalDateTime end = start.plusMonths(1);

		filterListTable(start, end);
	}

	private void filterThisYearList()
	{
		LocalDateTime now = LocalDateTime.now();
		// Starts at 00:00 on the first day of the current year and ends at 00:00 on the first day
		// of the next.
		LocalDateTime start = now.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
		LocalDateTime end = start.plusYears(1);

		filterListTable(start, end);
	}

	private void filterListTable(LocalDateTime start, LocalDateTime end)
	{
		// The pickers only show the range; the filtering below uses the LocalDateTime bounds.
		dateFrom.setValue(start.toLocalDate());
		dateTo.setValue(end.toLocalDate());

		// Events without a start date are skipped before any comparison. The start bound is
		// included, the end bound is not; dateTo shows the end bound, which is the day after the
		// period, for example tomorrow for the today filter.
		Collection<Event> filteredListEvents = events.stream()
				.filter(event -> event.getStartDate() != null && (!event.getStartDate().isBefore(start) && event.getStartDate().isBefore(end))).collect(Collectors.toList());

		tableListView.getItems().removeAll();
		// The table gets a new observable list built from the filtered events.
		tableListView.setItems(FXCollections.observableArrayList(filteredListEvents));
	}

	private void moveToNextView()
	{
		LocalDateTime currentDate = agenda.getDisplayedLocalDateTime();

		// The week skin moves by 7 days; any other skin, the day skin included, moves by one.
		if (agenda.getSkin() instanceof AgendaWeekSkin)
		{
			currentDate = currentDate.plusDays(7);
		}
		else
		{
			// just modify the day
			currentDate = currentDate.plusDays(1);
		}

		agenda.setDisplayedLocalDateTime(currentDate);

	}

	private void moveToPrevView()
	{
		LocalDateTime currentDate = agenda.getDisplayedLocalDateTime();
		if (agenda.getSkin() instanceof AgendaWeekSkin)
		{
			currentDate = currentDate.minusDays(7);
		}
		else
		{
			currentDate = currentDate.minusDays(1);
		}

		agenda.setDisplayedLocalDateTime(currentDate);
	}

	private void setListTableRenderers()
	{
		// PropertyValueFactory reads each column's value from the Event through the named property
		// or its getter, here humanReadableDate.
		dateColumn.setCellValueFactory(new PropertyValueFactory("humanReadableDate"));

		titleColumn.setCellValueFactory(new PropertyValueFactory("title"));

		typeColumn.setCellValueFactory(new PropertyValueFactory("type"));

		attachColumn.setCellValueFactory(new PropertyValueFactory("attachmentCount"));

		// The cell value only gives the column something to bind to; ViewCell ignores it and takes
		// the Event from its row.
		viewColumn.setCellValueFactory(new PropertyValueFactory("attachmentCount"));
		viewColumn.setCellFactory(new Callback<TableColumn<Event, String>, TableCell<Event, String>>()
		{
			@Override
			public ViewCell call(TableColumn<Event, String> column)
			{
				return new ViewCell(CalendarController.this);
			}
		});

		attachColumn.setGraphic(new ImageView(attachmentIcon));

		attachColumn.setStyle("-fx-alignment: CENTER;");
	}

	private class ViewCell extends TableCell<Event, String>
	{
		private CalendarController controller = null;

		public ViewCell(CalendarController controller)
		{
			this.controller = controller;
		}

		@Override
		public void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);

			if (!empty)
			{
				// The event is captured when the cell is updated, so the button opens the event
				// that the row showed at that moment.
				Event event = this.getTableRow().getItem();

				// A new button is built on each update and replaces the cell's graphic; an empty
				// cell clears it so reused cells show no stale button.
				Button detailsButton = new Button("", new ImageView(previewIcon));
				detailsButton.setOnAction(e -> controller.openDetailBrowserPopup(event, event.getStartDate(), event.getEndDate()));

				setGraphic(detailsButton);
				setAlignment(Pos.CENTER);
			}
			else
			{
				setGraphic(null);
			}

		}
	}

	private void loadListData()
	{
		// Runs the filter of the selected period toggle; when none of the four is selected the
		// table is left unchanged.
		if (buttonListToday.isSelected())
		{
			filterTodayList();
		}
		else if (buttonListWeek.isSelected())
		{
			filterThisWeekList();
		}
		else if (buttonListMonth.isSelected())
		{
			filterThisMonthList();
		}
		else if (buttonListYear.isSelected())
		{
			filterThisYearList();
		}
	}

	@Override
	public Parent getRoot()
	{
		return root;
	}

	public void loadData()
	{
		//Remove any appointments
		setupAgenda();
		//Setup sync listener after agenda
		setupSyncListener();

		ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
		Module module = moduleRepository.getModule(toolRef.getModuleGuid());
		Depot depot = depotRepository.getDepot(depotId);

		//Get events
		events = calendarRepository.getEvents(depot, module, toolRef);

		// With no stored events, one sync runs and the events are fetched again; if still none,
		// the new Agenda stays empty.
		if (events == null || events.isEmpty())
		{
			calendarRepository.syncEvent(depot, module, toolReferenceId);
			events = calendarRepository.getEvents(depot, module, toolRef);
		}

		if (events != null && !events.isEmpty())
		{
			FrequencyProcessor.getFrequentEvents(events);
			// Clears the Agenda before adding, so appointments are not doubled.
			agenda.appointments().removeIf(app -> true);
			addEvents(events);
		}

	}

	private void addEvents(Collection<Event> events)
	{
		agenda.appointments().removeAll();
		for (Event event : events)
		{

			// Each appointment carries the event's id for the action callback and the search
			// selection, and uses the eventGroup1 style class, for which calendar.css is added to
			// the Agenda.
			Agenda.Appointment appointmentEntry = new EventAppointment(event.getId()).withStartLocalDateTime(event.getStartDate()).withEndLocalDateTime(event.getEndDate()).withSummary(event.getTitle())
					.withDescription(event.getDescription()).withAppointmentGroup(new Agenda.AppointmentGroupImpl().withStyleClass("eventGroup1"));

			agenda.appointments().add(appointmentEntry);
		}
	}

	/**
	 * An agenda appointment that carries the id of the event it shows.
	 */
	private static class EventAppointment extends Agenda.AppointmentImplLocal
	{
		/**
		 * Links an appointment back to its Event, since the Agenda hands back only appointments.
		 */
		private final String eventId;

		EventAppointment(String eventId)
		{
			this.eventId = eventId;
		}
	}

	@Override
	public void sync()
	{
		Depot depot = depotRepository.getDepot(depotId);
		ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
		Module module = moduleRepository.getModule(toolRef.getModuleGuid());

		// Hands the depot, module and tool reference id to the repository; nothing on screen is
		// reloaded here.
		calendarRepository.autoSyncResource(depot, module, toolReferenceId);
	}

	@Override
	public void syncAndDownload()
	{
		// The calendar has no large resources to download, so only the content is synced
		sync();
	}

	@Override
	public void downloadLargeResources()
	{
	}

	@Override
	public void syncCheck()
	{
		LOG.info("SyncCheck on Calendar");
		try
		{
			Depot depot = depotRepository.getDepot(depotId);
			ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, toolReferenceId);
			Module module = moduleRepository.getModule(toolRef.getModuleGuid());
			// The same cached property that setupSyncListener watches; true means the tool is in
			// sync and there is nothing to fetch.
			boolean syncStatus = syncStatusCache.getSyncStatusProperty(toolRef, module).getValue();

			if (syncStatus)
			{
				application.fireEvent(new LeftStatusBarUpdateEvent("The calendar are currently in sync. No new data available."));
			}
			else
			{

				// Shows the pending content size through FileLocations.humanReadableByteCount and
				// lets the user confirm before any download.
				Action response = Dialogs.create().owner(null).title("Sync").message(
						"The size of the content to sync is : " + FileLocations.humanReadableByteCount(toolRef.getContentSynchSize(), true) + ".\nDo you want to proceed and download the content?")
						.actions(Dialog.ACTION_CANCEL, Dialog.ACTION_OK).showConfirm();
				if (response == Dialog.ACTION_OK)
				{
					// Syncs and then reloads on the calling thread, so the Agenda and events
					// reflect the new data as soon as the dialog closes.
					calendarRepository.syncEvent(depot, module, toolReferenceId);
					loadData();
				}
			}
		}
		catch (ResourceAccessException raEx)
		{
			LOG.error(raEx);
			Dialogs.create().owner(root).title("Error with sync").masthead(null).message("Could not connect to the server").lightweight().showError();
		}
	}

	private class DescriptionCell extends TableCell<Event, String>
	{

		@Override
		public void updateItem(String item, boolean empty)
		{
			super.updateItem(item, empty);

			if (!empty)
			{
				WebView browser = new WebView();
				WebEngine webEngine = browser.getEngine();
				webEngine.loadContent(item);
				browser.setPrefHeight(120);
				setGraphic(browser);

			}
			else
			{
				setGraphic(null);
			}

		}
	}

	private class EventListCell extends ListCell<Event>
	{

		@Override
		public void updateItem(Event event, boolean empty)
		{
			super.updateItem(event, empty);
			GridPane grid = new GridPane();
			if (empty)
			{
				setGraphic(null);
			}
			else
			{
				// The cell shows only its graphic, with the title on the first row of the grid and
				// the readable date below it.
				setText(null);

				grid.add(new Label(event.getTitle()), 0, 0);
				grid.add(new Label(event.getHumanReadableDate()), 0, 1);
				setGraphic(grid);
			}
		}
	}

}
