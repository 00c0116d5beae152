/*
 * Drives the Resources tool of a desktop app started with module MATH101, working its JavaFX
 * controls through fx and reading the files it writes under the tool's folder. setUp runs once per
 * class and fills the static fields both tests share. The first test checks the rendered tree and
 * cells, downloads a file by double-click, then edits the stub server data, syncs through the
 * confirm dialog and checks the tree and disk again. The second test adds a resource whose tree id
 * climbs out of the tool folder, calls the repository sync directly and expects it to throw. Both
 * tests change the stub data through readData and writeData; only the second puts its change back.
 */
package coza.opencollab.synthesis.desktop.synthresources;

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
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.modules.SynchronizationService;
import coza.opencollab.synthesis.desktop.synthresources.domain.SynthResource;
import coza.opencollab.synthesis.desktop.synthresources.repository.SynthResourceRepository;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Resources tool against the stub server's MATH101 resources. */
public class SynthResourcesTest {

    /**
     * Set once in setUp and shared by both tests, so each test sees what the other left behind in
     * the running app.
     */
    private static SynthesisDesktop app;
    private static Module module;
    private static Path toolFolder;

    @BeforeClass
    public static void setUp() throws Exception {
        DesktopTestSupport.init();
        app = DesktopTestSupport.startWithModules("MATH101");
        module = DesktopTestSupport.module(app, "MATH101");
        // The tool folder is main folder, then depot, then the id of the module's "resources"
        // tool; Optional.get throws NoSuchElementException if the module has no such tool.
        toolFolder = DesktopTestSupport.mainFolder().resolve(module.getDepot())
                .resolve(module.getToolIdByToolName("resources").get());
    }

    /** The tree as "title[child, child]". */
    private static String tree(TreeItem<SynthResource> item) {
        // Builds the string depth first: a leaf gives its bare title, and a node with children
        // appends them in brackets, so a root "R" with child "A" holding "B" and "C" gives "R[A[B,
        // C]]".
        String text = item.getValue().titleProperty().get();
        return item.getChildren().isEmpty() ? text
                : text + item.getChildren().stream().map(SynthResourcesTest::tree).collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Downloads finish asynchronously, so this polls up to 100 times at 100 ms (about 10 s) for a
     * non-empty file and then compares its bytes with the stub file; if the wait runs out,
     * readAllBytes or the assertion fails.
     */
    private static void assertDownloaded(String file, String stubFile) throws Exception {
        Path path = toolFolder.resolve(file);
        for (int i = 0; i < 100 && !(Files.exists(path) && Files.size(path) > 0); i++) {
            Thread.sleep(100);
        }
        // The relative file path is the assertion message, so a mismatch names the file.
        assertArrayEquals(file, Files.readAllBytes(Paths.get("stubs/files", stubFile)), Files.readAllBytes(path));
    }

    @Test
    public void treeShowsServerResourcesDoubleClickDownloadsAndConfirmedSyncAppliesChanges() throws Exception {
        SynthResourceManagerController tool = (SynthResourceManagerController) DesktopTestSupport.openTool(app, "MATH101", "resources");
        @SuppressWarnings("unchecked")
        TreeTableView<SynthResource> table = fx(() -> (TreeTableView<SynthResource>) tool.getRoot().lookup("#resourceTreeTable"));
        // Week 1 is listed ahead of the other top-level items, and its children nest inside it.
        assertEquals("Maths 101[Week 1[Syllabus, Week 1 notes], Course web site, Test marks]", fx(() -> tree(table.getRoot())));
        // Index 2 of the root's children is "Test marks", per the tree string just checked.
        TreeItem<SynthResource> marks = fx(() -> table.getRoot().getChildren().get(2));
        // Column 1 shows a size such as "45 B" and column 2 a date in the yyyy/MM/dd, HH:mm:ss
        // form.
        assertEquals("45 B", fx(() -> table.getColumns().get(1).getCellData(marks)));
        assertEquals("2026/12/16, 09:00:00", fx(() -> table.getColumns().get(2).getCellData(marks)));

        // a double-click on a file not yet on disk downloads it into the tool folder
        fx(() -> {
            table.getSelectionModel().select(marks);
            // A synthetic click with the primary button and a click count of 2 (the argument after
            // the button). It carries only 0,0 coordinates and no row, which is why marks is
            // selected first.
            table.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, false, false, false, false, false, false, null));
            return null;
        });
        // The file lands under MATH101/ in the tool folder, matching the stub's marks.csv byte for
        // byte.
        assertDownloaded("MATH101/marks.csv", "marks.csv");

        // the server deletes the marks and adds a file; the status check marks the tool out of
        // sync, and its sync button, confirmed with the download box ticked, applies both
        Map<String, Object> data = DesktopTestSupport.readData();
        // mathItems returns the list held inside data, so the edits below end up in data before
        // writeData.
        List<Map<String, Object>> resources = DesktopTestSupport.mathItems(data, "resources");
        // The marks entry is flagged DELETED and its version set to 4.
        resources.stream().filter(r -> r.get("id").equals("/group/MATH101/marks.csv")).forEach(r -> {
            r.put("status", "DELETED");
            r.put("version", 4);
        });
        // Shallow copy of the third resource's map used as a template, so unlisted fields carry
        // over without changing the original entry.
        Map<String, Object> added = new HashMap<>(resources.get(2));
        added.put("id", "/group/MATH101/week1/exercises.txt");
        added.put("title", "exercises");
        added.put("treeId", "MATH101/week1/exercises.txt");
        added.put("mime_type", "text/csv");
        // The added entry is served from the stub's lab-safety.txt, which the download check
        // further down compares against.
        added.put("downloadKey", "lab-safety.txt");
        added.put("version", 4);
        resources.add(added);
        // Writes the edited data back so the stub server serves it.
        DesktopTestSupport.writeData(data);
        fx(() -> {
            // The status check that finds the tool out of sync.
            bean(app, SynchronizationService.class).syncAllDepotVersionsAllowFail();
            return null;
        });
        // a plain message on the shared confirm view hides the download box until the size prompt
        fx(() -> {
            bean(app, SyncConfirmController.class).updateMessage("No content");
            return null;
        });
        Button syncButton = fx(() -> (Button) tool.getRoot().lookup("#syncButton"));
        // Fired with runLater and not waited on, because the loop below must inspect the dialog
        // while it is open.
        Platform.runLater(syncButton::fire);
        Parent confirm = null;
        // Polls up to about 10 s for a showing window whose root contains #chkDownload, which
        // identifies the sync confirm dialog.
        for (int i = 0; i < 100 && confirm == null; i++) {
            Thread.sleep(100);
            confirm = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(r -> r.lookup("#chkDownload") != null).findFirst().orElse(null));
        }
        assertNotNull("the sync confirm dialog did not open", confirm);
        // Effectively final copy of confirm, which the lambdas below need because confirm is
        // reassigned in the loop.
        Parent dialog = confirm;
        // The instruction now holds the size prompt, which is when the download box becomes
        // visible.
        assertTrue(fx(() -> ((Label) dialog.lookup("#lblInstruction")).getText()).startsWith("The size of the content to sync is : "));
        assertTrue(fx(() -> dialog.lookup("#chkDownload").isVisible()));
        fx(() -> {
            ((CheckBox) dialog.lookup("#chkDownload")).setSelected(true);
            // Finds the OK button by its text among the dialog's .button nodes.
            dialog.lookupAll(".button").stream().map(b -> (Button) b).filter(b -> b.getText().equals("OK")).findFirst().get().fire();
            return null;
        });
        DesktopTestSupport.settle();
        // Marks is gone, and the new "exercises" comes before "Syllabus" even though it starts
        // lower case.
        assertEquals("Maths 101[Week 1[exercises, Syllabus, Week 1 notes], Course web site]", fx(() -> tree(table.getRoot())));
        // The deleted resource's downloaded file is removed from disk.
        assertFalse(Files.exists(toolFolder.resolve("MATH101/marks.csv")));
        assertDownloaded("MATH101/week1/exercises.txt", "lab-safety.txt");
        // With the box ticked, the sync also downloads the Week 1 files that had not been fetched
        // before, not just the new one.
        assertDownloaded("MATH101/week1/syllabus.pdf", "syllabus.pdf");
        assertDownloaded("MATH101/week1/notes.txt", "week1-notes.txt");

        // in sync now: the sync button only tells so in the status bar
        fx(() -> {
            // Run inside fx this time because no dialog opens when the tool is in sync.
            syncButton.fire();
            return null;
        });
        // The message appears in the main stage's #lblStatus.
        assertEquals("The resources are currently in sync. No new data available.",
                fx(() -> ((Label) DesktopTestSupport.stage.getScene().getRoot().lookup("#lblStatus")).getText()));
    }

    @Test
    public void resourceLeavingTheToolFolderAbortsTheSync() throws Exception {
        Map<String, Object> data = DesktopTestSupport.readData();
        Map<String, Object> escape = new HashMap<>(DesktopTestSupport.mathItems(data, "resources").get(2));
        escape.put("id", "/group/MATH101/escape");
        // The three ../ segments resolve above MATH101 and out of the tool folder.
        escape.put("treeId", "MATH101/../../../escape.csv");
        escape.put("version", 9);
        DesktopTestSupport.mathItems(data, "resources").add(escape);
        DesktopTestSupport.writeData(data);
        Depot depot = bean(app, DepotRepository.class).getDepot(module.getDepot());
        try {
            // Calls the repository sync directly, with no UI, so the exception reaches the test.
            bean(app, SynthResourceRepository.class).syncResource(depot, module, module.getToolIdByToolName("resources").get());
            fail("a resource outside the tool folder was accepted");
        } catch (RuntimeException ex) {
            assertTrue(ex.getMessage().contains("outside the tool folder"));
        } finally {
            // Removes the added map by equal contents and rewrites the data, so later syncs see
            // the original resources.
            DesktopTestSupport.mathItems(data, "resources").remove(escape);
            DesktopTestSupport.writeData(data);
        }
    }
}
