/*
 * Drives the Announcements tool of a desktop app started with module MATH101 through its table and
 * detail dialog, on the FX thread via fx. The first test checks the rows newest first, opens one
 * announcement's detail, downloads its attachment into the tool folder and closes the dialog. It
 * then marks an announcement DELETED in the stub data and syncs through the tool's button. The
 * second test calls the repository directly with an attachment name that climbs out of the tool
 * folder and expects IllegalArgumentException.
 */
package coza.opencollab.synthesis.desktop.tools.announcements;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Announcement;
import coza.opencollab.synthesis.desktop.tools.announcements.domain.Attachment;
import coza.opencollab.synthesis.desktop.tools.announcements.repository.AnnouncementsRepository;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Announcements tool against the stub server's MATH101 announcements. */
public class AnnouncementsTest {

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

    /** Subject, author, date and attachment count of each row, top to bottom. */
    private static List<List<Object>> rows(TableView<Announcement> table) throws Exception {
        // Reads the first four columns' cell data for every item index on the FX thread, so the
        // table needs at least four columns; the attachment count comes back as a string such as
        // "1".
        return fx(() -> {
            List<List<Object>> rows = new ArrayList<>();
            for (int i = 0; i < table.getItems().size(); i++) {
                List<Object> row = new ArrayList<>();
                for (int c = 0; c < 4; c++) {
                    row.add(table.getColumns().get(c).getCellData(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    @Test
    public void tableListsNewestFirstDetailDownloadsAndSyncDropsDeleted() throws Exception {
        AnnouncementsController tool = (AnnouncementsController) DesktopTestSupport.openTool(app, "MATH101", "announcements");
        @SuppressWarnings("unchecked")
        TableView<Announcement> table = fx(() -> (TableView<Announcement>) tool.getRoot().lookup("#announcementTableView"));

        // Rows run newest first by date.
        assertEquals(Arrays.asList(
                Arrays.asList("Exam venue changed", "Dr Teacher", "2026/12/16, 09:15:00", "0"),
                Arrays.asList("Test 1 marks", "Dr Teacher", "2026/12/10, 14:05:09", "1"),
                Arrays.asList("Welcome to Maths 101", "Dr Teacher", "2026/12/01, 08:30:00", "0")), rows(table));

        // the row's details button opens the dialog; its attachment's button downloads the file
        fx(() -> {
            // Only rendered rows exist as .table-row-cell nodes, and empty ones hold a null item,
            // so the search skips those and matches the announcement by its id.
            Node row = table.lookupAll(".table-row-cell").stream().filter(n -> ((TableRow<?>) n).getItem() != null
                    && ((Announcement) ((TableRow<?>) n).getItem()).getId().equals("ann-marks")).findFirst().get();
            ((Button) row.lookup(".button")).fire();
            return null;
        });
        // detail() may return null if no dialog appeared, hence the assertion.
        DialogPane detail = DesktopTestSupport.detail();
        assertNotNull("the detail dialog did not open", detail);
        DialogPane pane = detail;
        assertEquals("Dr Teacher", fx(() -> ((Label) pane.lookup("#lblAuthor")).getText()));
        fx(() -> {
            // The first cell with an item is the attachment, and its graphic is the download
            // button.
            ListCell<?> attachment = (ListCell<?>) pane.lookupAll(".list-cell").stream()
                    .filter(n -> ((ListCell<?>) n).getItem() != null).findFirst().get();
            ((Button) attachment.getGraphic()).fire();
            return null;
        });
        // Attachments are saved as Attachments/<announcement id>/<attachment name> inside the tool
        // folder.
        Path file = DesktopTestSupport.mainFolder().resolve(module.getDepot())
                .resolve(module.getToolIdByToolName("announcements").get())
                .resolve(Paths.get("Attachments", "ann-marks", "test1-marks.csv"));
        // The download is asynchronous, so this polls up to about 10 s for a non-empty file.
        for (int i = 0; i < 100 && !(Files.exists(file) && Files.size(file) > 0); i++) {
            Thread.sleep(100);
        }
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/marks.csv")), Files.readAllBytes(file));
        // The window is captured before closing so the test can check afterwards that it is no
        // longer showing.
        Window window = fx(() -> pane.getScene().getWindow());
        fx(() -> {
            ((Button) pane.lookup("#closeButton")).fire();
            return null;
        });
        assertFalse(fx(window::isShowing));

        // the server deletes the welcome; the status check marks the tool out of sync, and the
        // sync button, confirmed, syncs it away
        Map<String, Object> data = DesktopTestSupport.readData();
        List<Map<String, Object>> items = DesktopTestSupport.mathItems(data, "announcements");
        // The first stub item is the welcome; it is flagged DELETED and given version 4.
        items.get(0).put("status", "DELETED");
        items.get(0).put("version", 4);
        // Writes the data and runs the sync through the tool's button and its confirm step.
        DesktopTestSupport.syncThroughButton(app, tool, data);
        // Each rows call reads the table afresh on the FX thread.
        assertEquals(Arrays.asList("Exam venue changed", "Test 1 marks"),
                Arrays.asList(rows(table).get(0).get(0), rows(table).get(1).get(0)));
        assertEquals(2, rows(table).size());
    }

    @Test
    public void attachmentNameLeavingTheToolFolderIsRefused() throws Exception {
        AnnouncementsRepository repository = bean(app, AnnouncementsRepository.class);
        String toolId = module.getToolIdByToolName("announcements").get();
        // Builds an announcement from JSON whose only attachment name climbs three folders up.
        Announcement announcement = new ObjectMapper().readValue(
                "{\"id\":\"ann-marks\",\"attachments\":[{\"name\":\"../../../escape.csv\"}]}", Announcement.class);
        // The JSON holds no depot, so it is set to the module's depot.
        announcement.setDepotId(module.getDepot());
        Attachment attachment = announcement.getAttachments().get(0);
        try {
            // Must throw IllegalArgumentException naming the tool folder; returning normally fails
            // the test.
            repository.checkIfFileExists(module.getDepot(), toolId, announcement, attachment);
            fail("an attachment outside the tool folder was accepted");
        } catch (IllegalArgumentException ex) {
            assertTrue(ex.getMessage().contains("outside the tool folder"));
        }
    }
}
