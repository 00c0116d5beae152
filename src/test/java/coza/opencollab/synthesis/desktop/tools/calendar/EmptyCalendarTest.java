/*
 * Checks that a module's Calendar tool, once its calendar has no events, shows an empty list table
 * and returns no search results for the text "exam".
 */
package coza.opencollab.synthesis.desktop.tools.calendar;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import java.util.List;
import java.util.Map;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import org.junit.Test;

/** The Calendar tool of a module whose calendar has no events yet. */
public class EmptyCalendarTest {

    @Test
    @SuppressWarnings("unchecked")
    public void emptyCalendarListsAndFindsNothing() throws Exception {
        DesktopTestSupport.init();
        // The schedule tool is added to the tools list of the second module entry and written back
        // before the program starts, so the started program already loads the module with that
        // tool.
        Map<String, Object> data = DesktopTestSupport.readData();
        ((List<String>) ((List<Map<String, Object>>) data.get("modules")).get(1).get("tools")).add("schedule");
        DesktopTestSupport.writeData(data);
        SynthesisDesktop app = DesktopTestSupport.startWithModules("PHYS201");
        SynthTool tool = DesktopTestSupport.openTool(app, "PHYS201", "schedule");
        // fx takes a block that returns a value, hence the null; the list toggle is fired and the
        // search text set in one block, before either result is read.
        fx(() -> {
            ((ToggleButton) tool.getRoot().lookup("#buttonList")).fire();
            ((TextField) tool.getRoot().lookup("#textSearch")).setText("exam");
            return null;
        });
        // Both the list table and the search results must be empty, since no events exist to list
        // or to match "exam".
        assertTrue(fx(() -> ((TableView<?>) tool.getRoot().lookup("#tableListView")).getItems().isEmpty()));
        assertTrue(fx(() -> ((ListView<?>) tool.getRoot().lookup("#listSearchResults")).getItems().isEmpty()));
    }
}
