/*
 * Declares the Spring beans of the main views, each built by loadController from an FXML file
 * under /fxml. Six of the seven beans keep Spring's default singleton scope, so each of those
 * views gets one controller that is created once and reused. toolTile is the one prototype bean:
 * it takes a depot id and a tool reference id as lookup arguments and returns a new tile on each
 * call. Each tile is filled from the injected ToolReferenceRepository right after its FXML is
 * loaded.
 */
package coza.opencollab.synthesis.desktop.config;

import coza.opencollab.synthesis.desktop.home.HomeController;
import coza.opencollab.synthesis.desktop.home.ToolTile;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.settings.SettingsController;
import coza.opencollab.synthesis.desktop.workspace.GlobalSyncController;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;
import coza.opencollab.synthesis.desktop.workspace.about.AboutController;
import javax.inject.Inject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The views of the workspace, home, module selection, settings, global sync and about dialogs.
 */
@Configuration
public class AppUIConfig extends CommonUIConfig {

    @Inject
    private ToolReferenceRepository toolReferenceRepository;

    @Bean
    public MenuDrivenWorkspaceController menuDrivenWorkspaceController() {
        return loadController("/fxml/workspace/Workspace.fxml");
    }

    @Bean
    public HomeController homeController() {
        return loadController("/fxml/home/Home.fxml");
    }

    /**
     * Prototype scope lets callers pass depotId and toolReferenceId at lookup time and get a new
     * tile for each pair; a singleton would keep the tile built with the first arguments.
     */
    @Bean
    @Scope("prototype")
    public ToolTile toolTile(String depotId, String toolReferenceId) {
        ToolTile tile = loadController("/fxml/home/ToolTile.fxml");
        // The FXML is loaded first so that the tile's injected ImageView and Label exist before
        // setToolReference writes the icon and name into them.
        tile.setToolReference(depotId, toolReferenceRepository.getToolReference(depotId, toolReferenceId));
        return tile;
    }

    @Bean
    public ModuleManagerController moduleManagerController() {
        return loadController("/fxml/modules/ModuleManager.fxml");
    }

    @Bean
    public SettingsController settingsController() {
        return loadController("/fxml/settings/Settings.fxml");
    }

    @Bean
    public GlobalSyncController globalSyncController() {
        return loadController("/fxml/workspace/GlobalSync.fxml");
    }

    /**
     * Spring calls AboutController.init after the controller has been built and its dependencies
     * injected.
     */
    @Bean(initMethod = "init")
    public AboutController aboutController() {
        return loadController("/fxml/workspace/About.fxml");
    }
}
