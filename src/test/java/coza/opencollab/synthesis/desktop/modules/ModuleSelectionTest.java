/*
 * Exercises module selection end to end. It covers the tiles, menu and tabs an active module
 * gives, the warning when nothing is ticked, and the removal confirm when a module is unticked. It
 * also shows how server-side changes to a module's tools and to the module list appear at the next
 * start. Dialog answers come from answerNextDialog's background poller, which has to be started
 * before the step that opens the dialog.
 */
package coza.opencollab.synthesis.desktop.modules;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.home.HomeController;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TabPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.TilePane;
import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

public class ModuleSelectionTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so data that serverChangesShowAtTheNextStart rewrites is copied
        // afresh from stubs/data.json for the next test.
        DesktopTestSupport.init();
    }

    private static List<Node> tiles(SynthesisDesktop app) throws Exception {
        // Gives the tile pane's own children list, fetched on the FX thread; callers read its size
        // as the tile count.
        return fx(() -> ((TilePane) bean(app, HomeController.class).getRoot().lookup("#tilePane")).getChildren());
    }

    private static Module math(SynthesisDesktop app) throws Exception {
        return DesktopTestSupport.module(app, "MATH101");
    }

    /** Opens module selection from the workspace's button, as the user does. */
    private static ModuleManagerController openModuleSelection(SynthesisDesktop app) throws Exception {
        // The button action is queued and settle waits for it, so the manager's view is open when
        // the bean is returned.
        Platform.runLater(bean(app, MenuDrivenWorkspaceController.class)::displayModuleManagerButtonAction);
        DesktopTestSupport.settle();
        return bean(app, ModuleManagerController.class);
    }

    /** Clicks the check box of a module's row. */
    private static void tick(ModuleManagerController manager, String moduleId) throws Exception {
        fx(() -> {
            // Only rows present as .list-cell nodes can be found, and get throws if none matches;
            // the cell's graphic is cast to CheckBox and fired, toggling it as a click would.
            manager.getRoot().lookupAll(".list-cell").stream().map(node -> (ListCell<?>) node)
                    .filter(cell -> cell.getItem() != null && ((Module) cell.getItem()).getId().equals(moduleId))
                    .findFirst().map(cell -> (CheckBox) cell.getGraphic()).get().fire();
            return null;
        });
    }

    @Test
    public void activatedModuleGivesTilesAndMenuOfItsSupportedTools() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        MenuDrivenWorkspaceController workspace = bean(app, MenuDrivenWorkspaceController.class);

        assertEquals(3, tiles(app).size());
        Menu menu = fx(() -> (Menu) ((MenuButton) workspace.getRoot().lookup("#menuButton")).getItems().get(0));
        // The menu entry joins the depot name Main and the module name Maths 101 with a dash.
        assertEquals("Main-Maths 101", menu.getText());
        assertEquals(3, menu.getItems().size());

        Node tile = tiles(app).get(0);
        fx(() -> {
            // A primary single click on the first tile; the tab pane then holds two tabs, the new
            // one titled with the module name and a dash.
            Event.fireEvent(tile, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
        TabPane tabs = fx(() -> (TabPane) workspace.getRoot().lookup("#contentTabpane"));
        assertEquals(2, tabs.getTabs().size());
        assertTrue(tabs.getTabs().get(1).getText().startsWith("Maths 101-"));

        // the locator's tiles open their tools too
        Module math = math(app);
        // getToolTile is called for each tool id of MATH101 on the FX thread; the tab count then
        // goes from two to four.
        fx(() -> {
            for (String toolId : math.getToolReferenceIds()) {
                bean(app, SynthesisLocator.class).getToolTile(bean(app, DepotRepository.class)
                        .getDepot(math.getDepot()), toolId).openTool();
            }
            return null;
        });
        assertEquals(4, tabs.getTabs().size());
    }

    @Test
    public void noneTickedWarnsAndCancelKeepsTheSelection() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        ModuleManagerController manager = openModuleSelection(app);

        CompletableFuture<String> warning = DesktopTestSupport.answerNextDialog("OK");
        List<Module> modules = fx(() -> {
            // Toggling all from one ticked module leaves none ticked, so continueWithSelection
            // warns and the current modules still number one.
            manager.toggleAllModuleSelection();
            manager.continueWithSelection();
            return bean(app, ModuleRepository.class).getCurrentModules();
        });
        assertTrue(warning.get(30, TimeUnit.SECONDS).contains("Please select at least one module."));
        assertEquals(1, modules.size());

        fx(() -> {
            manager.toggleAllModuleSelection();
            manager.cancel();
            return null;
        });
        assertEquals(Arrays.asList("MATH101"), bean(app, ModuleRepository.class).getCurrentModules().stream()
                .map(Module::getId).collect(Collectors.toList()));
    }

    @Test
    public void untickingAsksWhetherToRemoveTheLocalStorage() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        String toolId = math(app).getToolIdByToolName("resources").get();
        // The resources tool's local folder lies at the program's data folder, then the depot id
        // main, then the tool id.
        java.nio.file.Path toolFolder = DesktopTestSupport.mainFolder().resolve("main").resolve(toolId);
        assertTrue(Files.isDirectory(toolFolder));

        // No runs first: it keeps the folder and ends by ticking MATH101 back on, so the Yes pass
        // again has an active MATH101 to untick.
        for (String answer : Arrays.asList("No", "Yes")) {
            ModuleManagerController manager = openModuleSelection(app);
            if ("No".equals(answer)) {
                // PHYS201 is ticked before MATH101 is unticked, so the selection is never empty
                // and the confirm shows instead of the none-selected warning.
                tick(manager, "PHYS201");
                tick(manager, "MATH101");
            } else {
                // all off, then one back on
                fx(() -> {
                    manager.toggleAllModuleSelection();
                    // Laid out on the FX thread before tick looks the rows up as .list-cell nodes.
                    manager.getRoot().layout();
                    return null;
                });
                tick(manager, "PHYS201");
            }
            // No keeps the tool folder and Yes deletes it; either way MATH101 ends inactive with
            // no tool ids and one tile is left.
            CompletableFuture<String> confirm = DesktopTestSupport.answerNextDialog(answer);
            fx(() -> {
                manager.continueWithSelection();
                return null;
            });
            assertTrue(confirm.get(30, TimeUnit.SECONDS).startsWith("Confirm Removal"));
            assertFalse(math(app).isActive());
            assertTrue(math(app).getToolReferenceIds().isEmpty());
            assertEquals("No".equals(answer), Files.isDirectory(toolFolder));
            assertEquals(1, tiles(app).size());
            if ("No".equals(answer)) {
                // a kept tool of the inactive module still gets a sync status for its view
                assertNotNull(new SyncStatusCache().getSyncStatusProperty(
                        bean(app, ToolReferenceRepository.class).getToolReference("main", toolId), math(app)));
                // MATH101 is ticked while PHYS201 stays ticked, so both are active when the Yes
                // pass toggles all off.
                tick(openModuleSelection(app), "MATH101");
                fx(() -> {
                    bean(app, ModuleManagerController.class).continueWithSelection();
                    return null;
                });
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void serverChangesShowAtTheNextStart() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        Map<String, Object> data = DesktopTestSupport.readData();
        List<Map<String, Object>> modules = (List<Map<String, Object>>) data.get("modules");
        ((List<String>) modules.get(0).get("tools")).removeAll(Arrays.asList("announcements", "schedule"));
        // a deactivated tool whose reference is gone, once the status check and its syncs are done
        ModuleStatusUpdateService status = bean(app, ModuleStatusUpdateService.class);
        // Waits up to about 10 seconds (100 polls of 100 ms) for the status service; the edited
        // data is still only in memory, so that check runs against the old server data.
        for (int i = 0; i < 100 && fx(status::isRunning); i++) {
            Thread.sleep(100);
        }
        DesktopTestSupport.settle();
        FileUtils.deleteDirectory(DesktopTestSupport.mainFolder().resolve("main")
                .resolve(math(app).getToolIdByToolName("schedule").get()).toFile());
        // CHEM301 copies the second module's fields under a new id and name, giving the restart a
        // module it has not seen.
        Map<String, Object> chemistry = new HashMap<>(modules.get(1));
        chemistry.put("id", "CHEM301");
        chemistry.put("name", "Chemistry 301");
        modules.add(chemistry);
        DesktopTestSupport.writeData(data);

        app = DesktopTestSupport.restartProgram();

        // After the restart MATH101 has lost both removed tool names, leaving one tile, and module
        // selection shows its new-modules label.
        assertFalse(math(app).getToolIdByToolName("announcements").isPresent());
        assertFalse(math(app).getToolIdByToolName("schedule").isPresent());
        assertEquals(1, tiles(app).size());
        ModuleManagerController manager = bean(app, ModuleManagerController.class);
        assertTrue(fx(() -> manager.getRoot().lookup("#lblNewModules").isVisible()));
        fx(() -> {
            manager.cancel();
            return null;
        });

        // a store file that can't be read is not saved over
        Module math = math(app);
        java.nio.file.Path store = DesktopTestSupport.mainFolder().resolve("modules.json");
        // Cuts modules.json to its first 40 bytes, leaving a store that cannot be read as a whole.
        byte[] half = Arrays.copyOf(Files.readAllBytes(store), 40);
        Files.write(store, half);
        try {
            // saveModule may throw on the cut file; either way those 40 bytes must be left
            // unchanged.
            bean(app, ModuleRepository.class).saveModule(math);
        } catch (RuntimeException expected) {
        }
        assertArrayEquals(half, Files.readAllBytes(store));
    }
}
