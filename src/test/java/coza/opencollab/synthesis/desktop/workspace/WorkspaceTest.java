/*
 * Drives the running desktop program through its workspace controls. It covers status checks that
 * find new server content and the global sync dialog that syncs it, a check racing a module being
 * reactivated, and the settings dialog's save, cancel and reset paths. It also covers the About
 * dialog, the dialogs for uncaught exceptions, and the status timeline around module selection.
 * Tests start the program through DesktopTestSupport, change the data the server hands out with
 * readData and writeData, and read controls by their fx ids inside fx blocks. Waits poll the
 * ModuleStatusUpdateService state, at most 100 times 100 ms apart, and do not fail on their own
 * when it never succeeds.
 */
package coza.opencollab.synthesis.desktop.workspace;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.login.LoginController;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.modules.ModuleStatusUpdateService;
import coza.opencollab.synthesis.desktop.services.Scheduler;
import coza.opencollab.synthesis.desktop.settings.SettingsController;
import coza.opencollab.synthesis.desktop.settings.SettingsRepository;
import coza.opencollab.synthesis.desktop.settings.SynthSettings;
import coza.opencollab.synthesis.desktop.workspace.about.AboutController;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Window;
import org.junit.Before;
import org.junit.Test;
import org.springframework.web.client.ResourceAccessException;

public class WorkspaceTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, since each test starts the program and reads or rewrites the
        // shared test data through DesktopTestSupport.
        DesktopTestSupport.init();
    }

    private static Node workspaceNode(SynthesisDesktop app, String id) throws Exception {
        // id is a CSS id selector such as "#lblStatus"; lookup searches the workspace controller's
        // root and its children and gives null when nothing matches.
        return fx(() -> bean(app, MenuDrivenWorkspaceController.class).getRoot().lookup(id));
    }

    /** Restarts the scheduler's timeline, which runs the status check at once, and waits for it. */
    private static void runStatusCheck(SynthesisDesktop app) throws Exception {
        // The service is taken before the timeline restarts so the loop below can poll its state.
        ModuleStatusUpdateService service = bean(app, ModuleStatusUpdateService.class);
        fx(() -> {
            bean(app, Scheduler.class).startStatusTimeLine();
            return null;
        });
        // Ends once the state reads SUCCEEDED or after 100 polls of 100 ms, about ten seconds;
        // reaching the limit does not fail the test, so the assertions that follow decide.
        for (int i = 0; i < 100 && fx(service::getState) != Worker.State.SUCCEEDED; i++) {
            Thread.sleep(100);
        }
        // settle runs after the wait so that callers read controls only once it returns.
        DesktopTestSupport.settle();
    }

    /** The content box of the row, in the cell the table shows for it. */
    private static CheckBox contentBox(TableView<SyncToolReference> table, SyncToolReference row) {
        // CSS and layout are applied first because the table makes its cells only during layout,
        // and lookupAll finds only cells that exist.
        table.applyCss();
        table.layout();
        // Cells are reused for whatever row sits at their index, so the cell is chosen by the
        // content column (index 2) and by the row's current index, not by its item. After a sort,
        // index 0 may be a cell that showed Calendar before. get() throws when no cell shows the
        // row.
        return table.lookupAll(".check-box-table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getTableColumn() == table.getColumns().get(2) && c.getIndex() == table.getItems().indexOf(row))
                .map(c -> (CheckBox) c.lookup(".check-box")).findFirst().get();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusCheckFindsNewContentAndGlobalSyncSyncsIt() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        SynthSettings settings = bean(app, SettingsRepository.class).getSynthSettings();
        // autoSync is saved as false before any check, and the test then expects the new content
        // to stay out of sync until the dialog syncs it.
        settings.setAutoSync(false);
        bean(app, SettingsRepository.class).updateSynthSettings(settings);
        // The first check runs on unchanged data, so the status label must report everything in
        // sync.
        runStatusCheck(app);
        // syncCheck is posted with runLater and followed by settle, so the label is read only
        // after it has run.
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::syncCheck);
        DesktopTestSupport.settle();
        Label status = (Label) workspaceNode(app, "#lblStatus");
        assertEquals("All tools are currently in sync", fx(status::getText));

        Map<String, Object> data = DesktopTestSupport.readData();
        List<Map<String, Object>> announcements = DesktopTestSupport.mathItems(data, "announcements");
        // A copy of the first announcement with a new id and version 7 becomes one extra item on
        // the server after writeData.
        Map<String, Object> added = new HashMap<>(announcements.get(0));
        added.put("id", "ann-new");
        added.put("version", 7);
        announcements.add(added);
        DesktopTestSupport.writeData(data);
        runStatusCheck(app);
        // After the check on the changed data, the cache's global sync flag turns false.
        assertFalse(bean(app, SyncStatusCache.class).getGlobalSync().get());

        GlobalSyncController globalSync = bean(app, GlobalSyncController.class);
        // syncCheck runs again with content out of sync; the table is then read from
        // GlobalSyncController's root.
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::syncCheck);
        DesktopTestSupport.settle();
        TableView<SyncToolReference> table = fx(() -> (TableView<SyncToolReference>) globalSync.getRoot().lookup("#toolTable"));
        // The only out-of-sync row is the one holding the added announcement.
        SyncToolReference row = fx(() -> table.getItems().stream().filter(r -> !r.isInSync()).findFirst().get());
        assertEquals("Main-Maths 101-Announcements", row.getDisplayName());
        // With one row out of sync, the total content label equals that row's content sync size.
        assertEquals(row.getContentSyncSize(), fx(() -> ((Label) globalSync.getRoot().lookup("#lblTotalContent")).getText()));
        // sorted by tool both ways, rows move to cells that showed others: only the in-sync ones
        // are locked
        SyncToolReference calendar = fx(() -> table.getItems().stream().filter(r -> r.getDisplayName().endsWith("Calendar")).findFirst().get());
        // Calendar is in sync, so its content box is disabled even before any sort.
        assertTrue(fx(() -> contentBox(table, calendar).isDisabled()));
        // SortType has two values, so the tool column is sorted ascending and then descending;
        // setAll returns a boolean, which gives the fx block its value. Each sort moves rows into
        // cells that showed other rows, and the disabled state must follow the row, not the cell.
        for (TableColumn.SortType type : TableColumn.SortType.values()) {
            fx(() -> {
                table.getColumns().get(0).setSortType(type);
                return table.getSortOrder().setAll(table.getColumns().get(0));
            });
            assertFalse(fx(() -> contentBox(table, row).isDisabled()));
            assertTrue(fx(() -> contentBox(table, calendar).isDisabled()));
        }
        fx(() -> {
            // Pressing OK syncs the ticked rows; the assertion message names the tool if the flag
            // stays false.
            globalSync.okButtonPress();
            return null;
        });
        assertTrue(row.getToolReference().getName(), bean(app, SyncStatusCache.class).getGlobalSync().get());

        // with its files box ticked too, the row's content is synced all the same
        added.put("id", "ann-newer");
        // added is the same map already in the list, so this also changes that entry: after the
        // second add, both entries carry ann-newer and version 8.
        added.put("version", 8);
        announcements.add(added);
        DesktopTestSupport.writeData(data);
        runStatusCheck(app);
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::syncCheck);
        DesktopTestSupport.settle();
        fx(() -> {
            // The files box of the out-of-sync row is ticked and OK pressed in one block; the
            // table and dialog are the ones read earlier.
            table.getItems().stream().filter(r -> !r.isInSync()).findFirst().get().syncFilesProperty().set(true);
            globalSync.okButtonPress();
            return null;
        });
        assertTrue(bean(app, SyncStatusCache.class).getGlobalSync().get());
    }

    @Test
    public void statusCheckNotifiesNewContentOfAModuleActivatedWhileItRuns() throws Exception {
        // This test logs in and selects modules itself rather than starting with modules already
        // chosen.
        SynthesisDesktop app = DesktopTestSupport.startProgram();
        DesktopTestSupport.login("student", "secret");
        SynthSettings settings = bean(app, SettingsRepository.class).getSynthSettings();
        settings.setAutoSync(false);
        bean(app, SettingsRepository.class).updateSynthSettings(settings);
        DesktopTestSupport.selectModules(app, "MATH101", "PHYS201");
        ModuleStatusUpdateService service = bean(app, ModuleStatusUpdateService.class);
        // Waits for the check that follows the selection, so the race below starts from a finished
        // check.
        for (int i = 0; i < 100 && fx(service::getState) != Worker.State.SUCCEEDED; i++) {
            Thread.sleep(100);
        }

        // Maths is off when the check starts and on again while the server is slow to answer it
        ModuleRepository modules = bean(app, ModuleRepository.class);
        Module math = DesktopTestSupport.module(app, "MATH101");
        // Maths is saved as inactive, so the next check begins without it.
        math.setActive(false);
        modules.saveModule(math);
        // The port of the main depot's base URL is freed by stopping the server and taken by a
        // socket that accepts and never answers.
        int port = new URL(bean(app, DepotRepository.class).getDepot("main").getBaseUrl()).getPort();
        DesktopTestSupport.stopServer();
        try (ServerSocket slowServer = new ServerSocket(port)) {
            Platform.runLater(bean(app, Scheduler.class)::startStatusTimeLine);
            // accept blocks until the check sends its request, so Maths is reactivated and saved
            // while that request hangs. Leaving both try blocks closes the sockets and ends the
            // request.
            try (Socket request = slowServer.accept()) {
                math.setActive(true);
                modules.saveModule(math);
            }
        }
        // The server is not restarted in this test, so the check finishes with the fake server
        // gone.
        for (int i = 0; i < 100 && fx(service::getState) != Worker.State.SUCCEEDED; i++) {
            Thread.sleep(100);
        }
        DesktopTestSupport.settle();
        // the new content of Maths, whose tools the check had not seen at its start, is notified
        assertTrue(fx(() -> Window.getWindows().stream().flatMap(w -> w.getScene().getRoot().lookupAll(".label").stream())
                .map(l -> ((Label) l).getText()).anyMatch(text -> text.startsWith("New content available for\nMain-Maths")
                        && !text.contains("Physics"))));
    }

    @Test
    public void settingsAreSavedOnOkKeptOnCancelAndResetStartsAgainAtLogin() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        SettingsController settings = bean(app, SettingsController.class);
        Path settingsFile = DesktopTestSupport.mainFolder().resolve("settings.json");
        // displaySettings is posted, and the fx block that follows works on the dialog's controls.
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::displaySettings);
        fx(() -> {
            Node root = settings.getRoot();
            ((CheckBox) root.lookup("#chkBoxAutoSync")).fire();
            ((ChoiceBox<Integer>) root.lookup("#choiceSyncInterval")).setValue(10);
            ((javafx.scene.control.ComboBox<?>) root.lookup("#cmbDefaultTool")).getSelectionModel().select(0);
            ((Button) root.lookup("#okButton")).fire();
            return null;
        });
        String saved = new String(Files.readAllBytes(settingsFile), "UTF-8");
        // Whitespace is stripped so formatting does not matter, but the match needs autoSync
        // written directly before syncInterval.
        assertTrue(saved, saved.replaceAll("\\s", "").contains("\"autoSync\":false,\"syncInterval\":10"));

        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::displaySettings);
        fx(() -> {
            ((CheckBox) settings.getRoot().lookup("#chkBoxNotifications")).fire();
            ((Button) settings.getRoot().lookup("#cancelButton")).fire();
            return null;
        });
        // Cancel must leave the file byte for byte as OK saved it, although notifications were
        // toggled.
        assertEquals(saved, new String(Files.readAllBytes(settingsFile), "UTF-8"));

        // the default tool opens at the next start
        app = DesktopTestSupport.restartProgram();
        TabPane tabs = (TabPane) workspaceNode(app, "#contentTabpane");
        // Two tabs are expected once the default tool chosen earlier opens at start.
        assertEquals(2, fx(() -> tabs.getTabs().size()).intValue());

        // Beans are taken from the restarted program, not the first one.
        SettingsController reset = bean(app, SettingsController.class);
        SettingsRepository repository = bean(app, SettingsRepository.class);
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::displaySettings);
        // The answer is set up before resetAccount, because the confirm dialog blocks until it is
        // answered with Yes.
        CompletableFuture<String> confirm = DesktopTestSupport.answerNextDialog("Yes");
        fx(() -> {
            reset.resetAccount();
            return null;
        });
        // The future yields the dialog's text, which must start with "Reset Account" within 30
        // seconds.
        assertTrue(confirm.get(30, TimeUnit.SECONDS).startsWith("Reset Account"));
        assertFalse(Files.exists(DesktopTestSupport.mainFolder().resolve("userProfile.json")));
        assertFalse(Files.exists(settingsFile));
        // With the settings file gone, the repository gives back a sync interval of 1.
        assertEquals(1, repository.getSynthSettings().getSyncInterval().intValue());
        SynthesisDesktop restarted = app;
        // Reset ends at the login screen, on the test stage, with the settings window closed.
        assertSame(bean(restarted, LoginController.class).getRoot(), fx(() -> DesktopTestSupport.stage.getScene().getRoot()));
        assertFalse(fx(() -> reset.getRoot().getScene() != null && reset.getRoot().getScene().getWindow().isShowing()));
    }

    @Test
    public void aboutShowsTheNameAndUncaughtErrorsShowTheirDialogs() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        AboutController about = bean(app, AboutController.class);
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::showAbout);
        DesktopTestSupport.settle();
        // About shows the program's name in #lblName.
        assertEquals("SynthesisDesktop", fx(() -> ((Label) about.getRoot().lookup("#lblName")).getText()));
        fx(() -> {
            about.close();
            return null;
        });
        assertFalse(fx(() -> about.getRoot().getScene() != null && about.getRoot().getScene().getWindow().isShowing()));

        // Exceptions thrown inside runLater reach the uncaught-exception handling on the JavaFX
        // thread. A ResourceAccessException must bring the Offline dialog and anything else the
        // Uncaught exception dialog; each is answered with OK.
        CompletableFuture<String> offline = DesktopTestSupport.answerNextDialog("OK");
        Platform.runLater(() -> {
            throw new ResourceAccessException("no server");
        });
        assertTrue(offline.get(30, TimeUnit.SECONDS).startsWith("Offline"));
        CompletableFuture<String> unknown = DesktopTestSupport.answerNextDialog("OK");
        Platform.runLater(() -> {
            throw new IllegalStateException("broken");
        });
        assertTrue(unknown.get(30, TimeUnit.SECONDS).startsWith("Uncaught exception"));

        // module selection stops the status timeline: it runs again when the selection is
        // cancelled and when it cannot open (server down)
        MenuDrivenWorkspaceController workspace = bean(app, MenuDrivenWorkspaceController.class);
        Platform.runLater(workspace::displayModuleManagerButtonAction);
        DesktopTestSupport.settle();
        fx(() -> {
            // The module manager must be showing before cancel is called; the status timeline must
            // then run again.
            assertTrue(bean(app, ModuleManagerController.class).getRoot().getScene().getWindow().isShowing());
            bean(app, ModuleManagerController.class).cancel();
            return null;
        });
        assertEquals(Animation.Status.RUNNING, timelineStatus(app));
        // With the server stopped, the module manager cannot open, and the timeline must still be
        // running; finally restarts the server for the tests after this one.
        DesktopTestSupport.stopServer();
        try {
            Platform.runLater(workspace::displayModuleManagerButtonAction);
            DesktopTestSupport.settle();
            assertEquals(Animation.Status.RUNNING, timelineStatus(app));
        } finally {
            DesktopTestSupport.restartServer();
        }
    }

    private static Animation.Status timelineStatus(SynthesisDesktop app) throws Exception {
        // statusTimeline is a private field of Scheduler, so it is read by reflection, and its
        // status is read inside fx.
        Field field = Scheduler.class.getDeclaredField("statusTimeline");
        field.setAccessible(true);
        return fx(() -> ((Animation) field.get(bean(app, Scheduler.class))).getStatus());
    }
}
