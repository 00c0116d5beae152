/*
 * Drives the Calendar tool, named "schedule", of a desktop app started with module MATH101. It
 * checks its agenda, detail dialog, list view and reloads against the stub server's events, and
 * reaches its store through repository beans. The main test compares stored events with the
 * appointments the agenda shows, downloads an attachment from an event's detail, then switches to
 * today's list. It then adds an event at today's midnight and a second attachment in the stub
 * data, syncs through the button, checks the reloaded views and counts agenda rebuilds. The second
 * test expects the repository to refuse an attachment name that climbs out of the tool folder.
 */
package coza.opencollab.synthesis.desktop.tools.calendar;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.calendar.domain.Event;
import coza.opencollab.synthesis.desktop.tools.calendar.repository.CalendarRepository;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;
import jfxtras.scene.control.agenda.Agenda;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Calendar tool against the stub server's MATH101 schedule. */
public class CalendarTest {

    /**
     * Set once in setUp and shared by both tests.
     */
    private static SynthesisDesktop app;
    private static Module module;

    @BeforeClass
    public static void setUp() throws Exception {
        DesktopTestSupport.init();
        app = DesktopTestSupport.startWithModules("MATH101");
        module = DesktopTestSupport.module(app, "MATH101");
    }

    /** Start times of the agenda's appointments with this summary, in order. */
    private static List<String> starts(Agenda agenda, String summary) throws Exception {
        // Matches appointments by summary and turns each start into an ISO date such as
        // 2026-12-03; the sort keeps the list independent of the agenda's own order.
        return fx(() -> agenda.appointments().stream().filter(a -> a.getSummary().equals(summary))
                .map(a -> a.getStartLocalDateTime().toLocalDate().toString()).sorted().collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void agendaShowsSyncedEventsOnEachDayDetailDownloadsAndSyncAddsNew() throws Exception {
        CalendarController tool = (CalendarController) DesktopTestSupport.openTool(app, "MATH101", "schedule");
        // The agenda is found by its .Agenda style class.
        Agenda agenda = fx(() -> (Agenda) tool.getRoot().lookup(".Agenda"));

        // the events were synced into the store; the weekly and daily ones are shown on each day
        Depot depot = bean(app, DepotRepository.class).getDepot(module.getDepot());
        ToolReference toolRef = bean(app, ToolReferenceRepository.class)
                .getToolReference(module.getDepot(), module.getToolIdByToolName("schedule").get());
        Collection<Event> stored = bean(app, CalendarRepository.class).getEvents(depot, module, toolRef);
        // Only 4 events are stored, yet the agenda shows more because repeating events appear once
        // per occurrence, as the checks below show.
        assertEquals(4, stored.size());
        // The weekly tutorial appears on nine dates seven days apart, 2026-12-03 through
        // 2027-01-28.
        assertEquals(Arrays.asList("2026-12-03", "2026-12-10", "2026-12-17", "2026-12-24", "2026-12-31", "2027-01-07",
                "2027-01-14", "2027-01-21", "2027-01-28"), starts(agenda, "Weekly tutorial"));
        // The revision session appears on four consecutive days.
        assertEquals(Arrays.asList("2027-01-11", "2027-01-12", "2027-01-13", "2027-01-14"),
                starts(agenda, "Revision session"));
        assertEquals(Arrays.asList("2027-01-18"), starts(agenda, "Maths exam"));

        // double-clicking the deadline opens its detail; the attachment's button downloads it
        Agenda.Appointment deadline = fx(() -> agenda.appointments().stream()
                .filter(a -> a.getSummary().equals("Assignment 2 due")).findFirst().get());
        // The agenda's action callback is called directly in place of a double-click, with the
        // same appointment.
        fx(() -> agenda.getActionCallback().call(deadline));
        DialogPane pane = DesktopTestSupport.detail();
        // The expected From text is formatted from the appointment's own start, so the check holds
        // in any time zone.
        String from = deadline.getStartLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        assertEquals(Arrays.asList(from, "Deadline"), fx(() -> Arrays.asList(((Label) pane.lookup("#lblFrom")).getText(),
                ((Label) pane.lookup("#lblType")).getText())));
        fx(() -> {
            ListCell<?> attachment = (ListCell<?>) pane.lookupAll(".list-cell").stream()
                    .filter(n -> ((ListCell<?>) n).getItem() != null).findFirst().get();
            ((Button) attachment.getGraphic()).fire();
            return null;
        });
        // The attachment is saved as Attachments/<event id>/<attachment name> inside the tool
        // folder.
        Path file = DesktopTestSupport.mainFolder().resolve(module.getDepot()).resolve(toolRef.getToolId())
                .resolve(Paths.get("Attachments", "ev-assignment2", "syllabus.pdf"));
        // The download is asynchronous, so this polls up to about 10 s for a non-empty file.
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.size(file) > 0); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/syllabus.pdf")), Files.readAllBytes(file));
        // the download button gives way to the file's icon
        boolean icon = false;
        // The cell's graphic changes after the download, so this polls up to about 10 s for it to
        // become an ImageView.
        for (int i = 0; i < 100 && !icon; i++) {
            Thread.sleep(100);
            icon = fx(() -> pane.lookupAll(".list-cell").stream().map(n -> ((ListCell<?>) n))
                    .filter(c -> c.getItem() != null).findFirst().get().getGraphic() instanceof ImageView);
        }
        assertTrue(icon);
        // Captured before closing so the test can check the window is gone.
        Window window = fx(() -> pane.getScene().getWindow());
        fx(() -> {
            ((Button) pane.lookup("#closeButton")).fire();
            return null;
        });
        assertFalse(fx(() -> window.isShowing()));

        // with the list of today shown, the server gets a new event at midnight today and a second
        // attachment on the deadline; the status check marks the tool out of sync, and the sync
        // button, confirmed, brings them in
        Set<Node> agendas = new HashSet<>();
        fx(() -> {
            ((ToggleButton) tool.getRoot().lookup("#buttonList")).fire();
            ((ToggleButton) tool.getRoot().lookup("#buttonListToday")).fire();
            ((StackPane) agenda.getParent()).getChildren().addListener((ListChangeListener<Node>) c -> {
                // A change can carry several sub-changes; next() steps through them all.
                while (c.next()) {
                    agendas.addAll(c.getAddedSubList());
                }
            });
            return null;
        });
        Map<String, Object> data = DesktopTestSupport.readData();
        List<Map<String, Object>> items = DesktopTestSupport.mathItems(data, "schedule");
        // Shallow copy of the fourth stub event used as a template for the new one.
        Map<String, Object> added = new HashMap<>(items.get(3));
        // Today's local midnight expressed in UTC, so an app reading the start as UTC shows it on
        // today's date. In UTC+2, for example, local 2027-01-10T00:00 becomes 2027-01-09T22:00.
        LocalDateTime midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC)
                .toLocalDateTime();
        added.put("id", "ev-resit");
        added.put("title", "Resit exam");
        // Start and end are written with milliseconds and no zone.
        added.put("start", midnight.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        added.put("end", midnight.plusHours(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")));
        added.put("version", 3);
        items.add(added);
        // Shallow copy of the first stub event's first attachment, renamed; that event is the one
        // the detail below shows as "Assignment 2 due".
        Map<String, Object> notes = new HashMap<>((Map<String, Object>) ((List<?>) items.get(0).get("attachments")).get(0));
        notes.put("name", "week1-notes.txt");
        ((List<Object>) items.get(0).get("attachments")).add(notes);
        // The event's version is set to 3 along with the new attachment.
        items.get(0).put("version", 3);
        DesktopTestSupport.syncThroughButton(app, tool, data);
        // Looked up again because the sync puts a new Agenda node in place.
        Agenda reloaded = fx(() -> (Agenda) tool.getRoot().lookup(".Agenda"));
        assertEquals(Arrays.asList(LocalDate.now().toString()), starts(reloaded, "Resit exam"));
        // the list stays shown and lists the event
        assertEquals(Arrays.asList(true, false, true), fx(() -> Arrays.asList(tool.getRoot().lookup("#panelListView").isVisible(),
                reloaded.isVisible(), ((TableView<?>) tool.getRoot().lookup("#tableListView")).getItems().stream()
                        .anyMatch(e -> ((Event) e).getTitle().equals("Resit exam")))));
        // the deadline's detail offers the new attachment for download beside the downloaded one
        fx(() -> reloaded.getActionCallback().call(reloaded.appointments().stream()
                .filter(a -> a.getSummary().equals("Assignment 2 due")).findFirst().get()));
        DialogPane again = DesktopTestSupport.detail();
        // Each attachment cell becomes "name isButton" and the lines are sorted. The downloaded
        // syllabus.pdf no longer shows a button; the new week1-notes.txt does.
        assertEquals(Arrays.asList("syllabus.pdf false", "week1-notes.txt true"), fx(() -> again.lookupAll(".list-cell").stream()
                .map(n -> (ListCell<?>) n).filter(c -> c.getItem() != null)
                .map(c -> c.getText() + " " + (c.getGraphic() instanceof Button)).sorted().collect(Collectors.toList())));
        fx(() -> {
            ((Button) again.lookup("#closeButton")).fire();
            return null;
        });
        // the sync reloaded twice (the sync check, the status turning true); a later status change
        // reloads once, not once for each earlier load
        BooleanProperty status = bean(app, SyncStatusCache.class).getSyncStatusProperty(toolRef, module);
        fx(() -> {
            // Setting false and then true makes one status change to true, as during a sync.
            status.set(false);
            status.set(true);
            return null;
        });
        DesktopTestSupport.settle();
        // Three rebuilds in all: two during the sync and one from the flip above.
        assertEquals(3, agendas.size());
        // The store now holds the original 4 events plus the resit exam.
        assertEquals(5, bean(app, CalendarRepository.class).getEvents(depot, module, toolRef).size());
    }

    @Test
    public void attachmentNameLeavingTheToolFolderIsRefused() throws Exception {
        String toolId = module.getToolIdByToolName("schedule").get();
        // Builds an event from JSON whose only attachment name climbs three folders up.
        Event event = new ObjectMapper().readValue(
                "{\"id\":\"ev-assignment2\",\"attachments\":[{\"name\":\"../../../escape.pdf\"}]}", Event.class);
        // The JSON holds no depot, so it is set to the module's depot.
        event.setDepotId(module.getDepot());
        Attachment attachment = event.getAttachments().get(0);
        try {
            // Must throw IllegalArgumentException naming the tool folder; returning normally fails
            // the test.
            bean(app, CalendarRepository.class).checkIfFileExists(module.getDepot(), toolId, event, attachment);
            fail("an attachment outside the tool folder was accepted");
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("outside the tool folder"));
        }
    }
}
