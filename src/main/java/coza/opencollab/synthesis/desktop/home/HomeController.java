/*
 * Rebuilds the home screen's tile pane from the repository's current modules, adding one tile per
 * tool reference id of each module. All tiles of one module share a style class drawn at random
 * from a pool, and a drawn class is not reused until the pool is empty and refilled. loadData
 * clears the pane first, so calling it again replaces the tiles instead of appending to them.
 */
package coza.opencollab.synthesis.desktop.home;

import coza.opencollab.synthesis.desktop.SynthesisLocator;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.TilePane;

import javax.inject.Inject;

import org.springframework.context.ApplicationContext;

public class HomeController implements HomeControllerInterface {

    @Inject
    private ModuleRepository moduleRepository;

    @Inject
    private SynthesisLocator locator;

    @Inject
    private ApplicationContext applicationContext;

    @FXML
    private Parent root;

    @FXML
    private TilePane tilePane;

    /**
     * Pool of eleven style classes; loadData only works on copies of it, so this list is never
     * shrunk.
     */
    private final List<String> styleClasses = new ArrayList<>(Arrays.asList(new String[]{"homeTileBelize", "homeTileTurquoise", "homeTileEmerald", "homeTilePeterRiver", "homeTileAmethyst", "homeTileGreenSea", "homeTileNephretis", "homeTileSunflower", "homeTileCarrot", "homeTileOrange", "homeTileSilver"}));

    public HomeController() {
    }

    @Override
    public Parent getRoot() {
        return root;
    }

    @Override
    public void loadData() {
        tilePane.getChildren().clear();
        Random random = new Random();
        List<String> styleClassesRandom = new ArrayList<>(styleClasses);
        List<Module> moduleList = moduleRepository.getCurrentModules();

        for (Module module : moduleList) {
            // Refill once every class has been used; for example, the twelfth module draws again
            // from a fresh copy of all eleven.
            if (styleClassesRandom.size() < 1) {
                styleClassesRandom = new ArrayList<>(styleClasses);
            }
            int randomIndex = random.nextInt(styleClassesRandom.size());
            for (String tool : module.getToolReferenceIds()) {
                ToolTile tile = getToolTile(module.getDepot(), tool);
                tile.setRandomStyle(styleClassesRandom.get(randomIndex));
                tilePane.getChildren().add(tile.getRoot());
            }
            // Removed after the inner loop so every tile of this module gets the same class, and
            // later modules cannot draw it until the refill.
            styleClassesRandom.remove(randomIndex);
        }
    }

    public ToolTile getToolTile(String depotId, String toolRef) {
        // Asks the Spring context for the "toolTile" bean, passing the depot id and tool reference
        // as explicit arguments.
        return (ToolTile) applicationContext.getBean("toolTile", depotId, toolRef);
    }

}
