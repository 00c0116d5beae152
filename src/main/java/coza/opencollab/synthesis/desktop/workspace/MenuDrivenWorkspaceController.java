/*
 * Drives the main workspace window. A menu of modules opens each tool in its own tab beside a
 * fixed Home tab, and buttons open the settings, sync, module selection, login and about dialogs.
 * loadData must run after FXML injection and initialize: it binds the sync button and download
 * indicators, builds the menu, opens Home and the default tool, and may open module selection when
 * the server reports new modules. Each tab's id is "home" or a tool id, and tool tabs carry their
 * depot id in their properties so loadDataForActiveTab can find the tool again. updateStatusLabel
 * shows short-lived messages for error paths and status-bar events alike.
 */
package coza.opencollab.synthesis.desktop.workspace;

import coza.opencollab.synthesis.desktop.AppIconCache;
import coza.opencollab.synthesis.desktop.SyncStatusCache;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.download.DownloadManager;
import coza.opencollab.synthesis.desktop.event.LeftStatusBarUpdateEvent;
import coza.opencollab.synthesis.desktop.home.HomeControllerInterface;
import coza.opencollab.synthesis.desktop.login.LoginComplete;
import coza.opencollab.synthesis.desktop.login.LoginController;
import coza.opencollab.synthesis.desktop.login.domain.LoginException;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.modules.SynchronizationService;
import coza.opencollab.synthesis.desktop.services.Scheduler;
import coza.opencollab.synthesis.desktop.settings.SettingsController;
import coza.opencollab.synthesis.desktop.settings.SettingsRepository;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;
import coza.opencollab.synthesis.desktop.workspace.about.AboutController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialog;
import org.springframework.web.client.ResourceAccessException;

public class MenuDrivenWorkspaceController implements Initializable, WorkspaceController {

    protected final Logger LOG = Logger.getLogger(this.getClass());

    @FXML
    private Pane root;
    @FXML
    private MenuButton menuButton;
    @FXML
    private Button homeButton;
    @FXML
    private Button topRightLogo;
    @FXML
    private Button settingsButton;
    @FXML
    private Button syncButton;
    @FXML
    private Button moduleButton;
    @FXML
    private Button addUserButton;
    @FXML
    private TabPane contentTabpane;
    @FXML
    private Label lblDownloading;
    @FXML
    private Label lblStatus;
    @FXML
    private ProgressIndicator prgDownloading;

    @Inject
    private ModuleRepository moduleRepository;
    @Inject
    private ToolReferenceRepository toolReferenceRepository;
    @Inject
    private DepotRepository depotRepository;
    @Inject
    private SettingsController settingsController;
    @Inject
    private SettingsRepository settingsRepository;
    @Inject
    private SynthToolRepository synthToolRepository;
    @Inject
    private HomeControllerInterface homeController;
    @Inject
    private ModuleManagerController moduleManagerController;
    @Inject
    private GlobalSyncController globalSyncController;
    @Inject
    private LoginController loginController;
    @Inject
    private AppIconCache appIconCache;
    @Inject
    private DownloadManager downloadManager;
    @Inject
    private SyncStatusCache syncStatusCache;
    @Inject
    private Scheduler scheduler;
    @Inject
    private AboutController aboutController;
    @Inject
    private SynchronizationService synchronizationService;

    /**
     * Set through setApp and handed to the module manager each time the selection dialog opens.
     */
    private SynthesisDesktop application;

    /**
     * Created on the first status message and reused by every later one.
     */
    private Timeline statusTimeLine;
    /**
     * When true, checkForNewModules does not open module selection on its own.
     */
    private boolean fromLogin;

    /**
     * @param application the application to set
     */
    public void setApp(SynthesisDesktop application) {
        this.application = application;
    }

    /**
     * Reloads the settings data before handing out the shared controller, so each dialog shows
     * current values.
     */
    SettingsController getSettingsController() {
        settingsController.loadData();
        return settingsController;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        settingsButton.setTooltip(new Tooltip("Settings"));
        syncButton.setTooltip(new Tooltip("Sync"));
        menuButton.setTooltip(new Tooltip("Select Module-Tool"));
        homeButton.setTooltip(new Tooltip("Home"));
        moduleButton.setTooltip(new Tooltip("Module Selection"));
        topRightLogo.setTooltip(new Tooltip("About Us"));

        // Any LeftStatusBarUpdateEvent fired on or bubbling up to root shows its message in the
        // status label.
        root.addEventHandler(LeftStatusBarUpdateEvent.LEFT_STATUS_UPDATE, (event) -> {
            updateStatusLabel(event.getMessage());
        });

    }

    /**
     * Home is added before the default tool, so when the pane starts empty Home is tab 0, which
     * the login failure path in addToolToTabPane selects; the new-module check runs last so its
     * dialog opens over a loaded workspace.
     */
    public void loadData() {
        syncStatusCache.bindGlobal(syncButton, appIconCache.getGreenSync32(), appIconCache.getRedSync32());
        populateMenu();
        displayHome();
        displayDefaultTool();
        downloadManager.bindService(getLblDownloading().textProperty(), prgDownloading.visibleProperty());
        checkIfAddUserButtonShouldBeHidden();
        checkForNewModules();
    }

    private void checkForNewModules() {
        try {
            // Any exception from the server check is only logged, so startup goes on without a
            // connection.
            if (synchronizationService.checkNewAllDepotModules() && !isFromLogin()) {
                displayModuleManager(true, true);
            }
        } catch (Exception e) {
            LOG.error("Can not access server to check new modules : ", e);
        }
    }

    private void checkIfAddUserButtonShouldBeHidden() {
        // The button is hidden once every depot has a user; no code here shows it again.
        if (depotRepository.getDepotsWithoutUsers().isEmpty()) {
            addUserButton.setVisible(false);
        }
    }

    private void populateMenu() {
        // Clearing first makes this a full rebuild rather than an append.
        menuButton.getItems().clear();
        menuButton.getItems().addAll(buildMenuItems());
    }

    /**
     * Builds one submenu per current module and one item per tool, each handler bound to that
     * module's depot; a module with no tools yields an empty submenu.
     */
    private List<MenuItem> buildMenuItems() {
        List<Module> moduleList = moduleRepository.getCurrentModules();
        List<MenuItem> menuList = new ArrayList<>();
        moduleList.forEach((module) -> {
            Menu moduleMenu = new Menu(module.getName());

            List<ToolReference> toolList = toolReferenceRepository.getTools(module);

            toolList.forEach((tool) -> {
                MenuItem toolMenuItem = new MenuItem(tool.getDisplayName());
                toolMenuItem.setOnAction(new ToolMenuEventHandler(module.getDepot(), tool));
                moduleMenu.getItems().add(toolMenuItem);
            });

            menuList.add(moduleMenu);
        });
        return menuList;
    }

    @FXML
    public void displaySettings() {

        // The dialog has no owner; the controller is given the dialog so it can close it itself.
        Dialog dialog = new Dialog(null, "Settings", true);
        getSettingsController();
        settingsController.setParentDialog(dialog);
        dialog.setContent(settingsController.getRoot());
        dialog.show();
    }

    @FXML
    public void displayHome() {

        // Repeated clicks select the existing tab instead of adding another; the home controller
        // loads its data only when the tab is first created, and the tab cannot be closed.
        Optional<Tab> existingTab = contentTabpane.getTabs().stream().filter((tab) -> tab.getId().equals("home")).findFirst();
        if (existingTab.isPresent()) {
            contentTabpane.getSelectionModel().select(existingTab.get());
        } else {
            Tab tab = new Tab("Home");
            tab.setId("home");
            homeController.loadData();
            tab.setContent(homeController.getRoot());
            tab.setClosable(false);
            contentTabpane.getTabs().add(tab);
            contentTabpane.getSelectionModel().select(tab);
        }
    }

    public void showAbout() {
        Dialog dialog = new Dialog(null, "About", true);
        dialog.setContent(aboutController.getRoot());
        aboutController.setDialog(dialog);
        dialog.show();
    }

    @FXML
    public void syncCheck() {

        // The continue callback only hides the dialog; when nothing needs syncing no dialog opens
        // and a status message is shown instead.
        Dialog dialog = new Dialog(getRoot(), "Sync and Download", true);
        globalSyncController.loadData();
        dialog.setContent(globalSyncController.getRoot());
        globalSyncController.setContinueCallback((result) -> {
            dialog.hide();
        });
        if (globalSyncController.hasContent()) {
            dialog.show();
        } else {
            updateStatusLabel("All tools are currently in sync");
        }

    }

    /**
     * Tabs are matched by tool id alone, so opening a tool again selects its tab. The title drops
     * a leading "<depot name>-", e.g. "Main-Grades" in depot "Main" becomes "Grades"; other names
     * stay unchanged.
     */
    public void addToolToTabPane(String depotId, ToolReference toolReference) {
        Optional<Tab> existingTab = contentTabpane.getTabs().stream().filter((p) -> p.getId().equals(toolReference.getToolId())).findFirst();
        if (existingTab.isPresent()) {
            contentTabpane.getSelectionModel().select(existingTab.get());
        } else {
            Depot depot = depotRepository.getDepot(depotId);
            Tab tab = new Tab(StringUtils.removeStart(toolReference.getDisplayName(), depot.getName() + "-"));
            tab.setId(toolReference.getToolId());
            tab.getProperties().put("depot", depotId);
            SynthTool tool = synthToolRepository.getTool(depotId, toolReference);
            // The tab is added and selected before loadData, so on a connection error the tool
            // still shows and only a status message appears; a LoginException removes the tab,
            // selects the first tab and is rethrown.
            tab.setContent(tool.getRoot());
            contentTabpane.getTabs().add(tab);
            contentTabpane.getSelectionModel().select(tab);

            try {
                tool.loadData();
            } catch (ResourceAccessException re) {
                LOG.warn(re.getClass() + " : " + re.getMessage());
                updateStatusLabel("Could not establish connection");
            } catch (LoginException le) {
                contentTabpane.getTabs().remove(tab);
                contentTabpane.getSelectionModel().select(0);
                throw le;
            }
        }
    }

    private void displayDefaultTool() {
        // The default tool opens only if its reference is saved and its module still contains it.
        String defaultToolId = settingsRepository.getSynthSettings().getDefaultToolId();
        String defaultDepotId = settingsRepository.getSynthSettings().getDefaultDepotId();

        boolean exists = toolReferenceRepository.isToolReferenceSaved(defaultDepotId, defaultToolId);

        if (exists) {
            ToolReference toolRef = toolReferenceRepository.getToolReference(defaultDepotId, defaultToolId);
            Module module = moduleRepository.getModule(toolRef.getModuleGuid());
            if (module.containsTool(defaultToolId)) {
                addToolToTabPane(defaultDepotId, toolRef);
            }
        }

    }

    @Override
    public void loadDataForActiveTab() {
        // Nothing is done without a pane or a selected tab, and Home is never reloaded; other
        // tools are reloaded later on the FX thread, with the depot read from the tab's
        // properties.
        if (contentTabpane == null || contentTabpane.getSelectionModel().getSelectedItem() == null) {
            return;
        }
        String activeTabId = contentTabpane.getSelectionModel().getSelectedItem().getId();

        if (!"home".equals(activeTabId)) {
            Platform.runLater(() -> {
                try {
                    String depotId = (String) contentTabpane.getSelectionModel().getSelectedItem().getProperties().get("depot");
                    ToolReference toolRef = toolReferenceRepository.getToolReference(depotId, activeTabId);
                    SynthTool tool = synthToolRepository.getTool(depotId, toolRef);
                    tool.loadData();
                } catch (ResourceAccessException re) {
                    LOG.warn(re.getClass() + " : " + re.getMessage());
                    updateStatusLabel("Could not establish connection");
                }
            });
        }
    }

    /**
     * Binds one menu item to the depot and tool reference it opens.
     */
    private class ToolMenuEventHandler implements EventHandler<ActionEvent> {

        private ToolReference toolReference = null;
        private String depotId = null;

        public ToolMenuEventHandler(String depotId, ToolReference toolReference) {
            this.depotId = depotId;
            this.toolReference = toolReference;
        }

        @Override
        public void handle(ActionEvent event) {
            addToolToTabPane(depotId, toolReference);
        }

    }

    /**
     * @return the lblDownloading
     */
    public Label getLblDownloading() {
        return lblDownloading;
    }

    /**
     * @return the fromLogin
     */
    public boolean isFromLogin() {
        return fromLogin;
    }

    /**
     * @param fromLogin the fromLogin to set
     */
    public void setFromLogin(boolean fromLogin) {
        this.fromLogin = fromLogin;
    }

    /**
     * @return the root
     */
    public Parent getRoot() {
        return root;
    }

    @FXML
    public void displayModuleManagerButtonAction() {
        // All scheduled jobs stop while modules are chosen; the callback or the failure path
        // restarts the status timeline.
        scheduler.stopAll();
        displayModuleManager(true, false);

    }

    public void displayModuleManager(boolean fromWorkspace, boolean showNewMessage) {
        // The dialog cannot be closed directly, so only the controller's callback ends it.
        Dialog dialog = new Dialog(root, "Select Modules", true);
        dialog.setClosable(false);
        root.setCursor(Cursor.WAIT);
        contentTabpane.setCursor(Cursor.WAIT);
        // The wait cursor is set at once and the loading deferred with runLater so the cursor can
        // appear first; finally restores the cursors whether setup succeeds or throws, and the
        // dialog is shown only on success.
        Platform.runLater(() -> {
            try {
                moduleManagerController.setApp(application);
                moduleManagerController.setupCellFactory();
                moduleManagerController.loadData();
                moduleManagerController.setFromWorkspace(fromWorkspace);
                moduleManagerController.setContinueCallback((result) -> {
                    dialog.hide();
                    // A true result rebuilds the menu and closes tabs of tools no current module
                    // contains.
                    if (result) {
                        menuButton.getItems().clear();
                        menuButton.getItems().addAll(buildMenuItems());
                        closeOpenDeactivatedModuleTools();
                    } else {
                        // Continue restarts the status timeline stopped for the selection; Cancel
                        // does it here.
                        scheduler.startStatusTimeLine();
                    }
                });
                dialog.setContent(moduleManagerController.getRoot());
                // New modules are flagged when the caller asks or the server reports new ones.
                moduleManagerController.showNewModules(showNewMessage || synchronizationService.checkNewAllDepotModules());
            } catch (RuntimeException ex) {
                // The selection cannot open, so the status timeline stopped for it runs again.
                if (fromWorkspace) {
                    scheduler.startStatusTimeLine();
                }
                throw ex;
            } finally {
                root.setCursor(Cursor.DEFAULT);
                contentTabpane.setCursor(Cursor.DEFAULT);
            }
            dialog.show();
        });

    }

    /**
     * Gathers every non-home tab whose id no current module contains, then removes them; Home is
     * never closed, and each tab's selection handler is cleared before removal.
     */
    private void closeOpenDeactivatedModuleTools() {
        List<Module> moduleList = moduleRepository.getCurrentModules();

        List<Tab> tabsToClose = new ArrayList<>();
        contentTabpane.getTabs().forEach((tab) -> {
            if (!"home".equals(tab.getId())) {
                tabsToClose.add(tab);
                moduleList.forEach((module) -> {
                    if (module.containsTool(tab.getId())) {
                        tabsToClose.remove(tab);
                    }
                });
            }
        });

        tabsToClose.forEach((tab) -> {
            tab.setOnSelectionChanged(null);
            contentTabpane.getTabs().remove(tab);
        });
    }

    /**
     * Each call stops and replays the same 5-second timeline, so the newest message gets its full
     * time: a message at 0 s and another at 3 s leave the label cleared at 8 s. The label stays
     * visible, only its text is emptied.
     */
    public void updateStatusLabel(String message) {
        lblStatus.setText(message);
        lblStatus.setVisible(true);
        if (statusTimeLine != null) {
            statusTimeLine.stop();
        } else {
            statusTimeLine = new Timeline(new KeyFrame(
                    Duration.seconds(5),
                    (ae) -> lblStatus.setText("")
            ));
        }
        statusTimeLine.setCycleCount(1);
        statusTimeLine.play();
    }

    @FXML
    public void addUserButtonAction() {
        // After a completed login the dialog hides, the add-user button is checked again and
        // module selection opens.
        Dialog dialog = new Dialog(root, "Login", true);
        dialog.setContent(loginController.getRoot());
        loginController.reset();
        // The handler is removed again once the dialog closes, with or without a login, so each
        // opening of the dialog does not leave another handler on the shared login root.
        EventHandler<LoginComplete> loginHandler = new EventHandler<LoginComplete>() {
            @Override
            public void handle(LoginComplete event) {
                dialog.hide();
                loginController.getRoot().removeEventHandler(LoginComplete.LOGIN_COMPLETE, this);
                checkIfAddUserButtonShouldBeHidden();
                displayModuleManager(true, false);
            }
        };
        loginController.getRoot().addEventHandler(LoginComplete.LOGIN_COMPLETE, loginHandler);
        dialog.show();
        loginController.getRoot().removeEventHandler(LoginComplete.LOGIN_COMPLETE, loginHandler);
    }
}
