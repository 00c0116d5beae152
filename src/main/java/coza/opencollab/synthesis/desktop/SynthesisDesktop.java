/*
 * JavaFX entry point that builds a Spring context from the @Configuration classes under the
 * application's package, takes its services out, and switches one primary stage between login,
 * workspace and module-management scenes. start picks login or workspace depending on whether
 * registered user profiles exist, and a settings reset reruns start on the same stage. When the
 * platform has a system tray, hiding the stage can park the app in the tray, and the tray menu
 * reopens it or shuts everything down. Other beans reach this instance through SynthesisLocator
 * and the "application" singleton.
 */
package coza.opencollab.synthesis.desktop;

import coza.opencollab.synthesis.desktop.domain.FileLocations;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.domain.user.UserProfiles;
import coza.opencollab.synthesis.desktop.login.LoginComplete;
import coza.opencollab.synthesis.desktop.login.LoginController;
import coza.opencollab.synthesis.desktop.login.ReLoginController;
import coza.opencollab.synthesis.desktop.login.repository.UserProfileRepository;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.modules.ModuleToolService;
import coza.opencollab.synthesis.desktop.modules.domain.ToolReferenceFactory;
import coza.opencollab.synthesis.desktop.services.Scheduler;
import coza.opencollab.synthesis.desktop.settings.SettingsReset;
import coza.opencollab.synthesis.desktop.tools.SupportedTool;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialog;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class SynthesisDesktop extends Application implements MainApplication {

    protected final Logger LOG = Logger.getLogger(this.getClass());
    private AnnotationConfigApplicationContext context;
    /**
     * Makes the minimised-to-tray balloon appear only the first time the stage is hidden in this
     * instance.
     */
    private boolean firstTime = true;
    /**
     * Stays null when the platform has no system tray, because createTrayIcon only builds it when
     * a tray is supported.
     */
    private TrayIcon trayIcon;
    private SystemTray tray;
    private Stage stage;

    private UserProfileRepository userProfileRepository;
    private ModuleRepository moduleRepository;
    private ModuleToolService moduleToolService;
    private SynthesisLocator locator;
    private AppCache appCache;
    private Scheduler scheduler;
    private ToolReferenceFactory toolReferenceFactory;

    @Override
    public void start(Stage primaryStage) throws Exception {
        stage = primaryStage;
        // start runs on the JavaFX application thread, so exceptions escaping handlers on that
        // thread go to SynthesisUncaughtExceptionHandler, which can call back into this object for
        // re-login.
        Thread.currentThread().setUncaughtExceptionHandler(new SynthesisUncaughtExceptionHandler(this));
        // Every getBean below needs the refreshed context; buildContext also stores it in the
        // context field itself.
        context = buildContext();
        toolReferenceFactory = context.getBean(ToolReferenceFactory.class);
        // Must come after the factory is fetched, because every SupportedTool bean is registered
        // with that factory.
        findSupportedTools();
        locator = context.getBean(SynthesisLocator.class);
        appCache = context.getBean(AppCache.class);
        scheduler = context.getBean(Scheduler.class);
        userProfileRepository = context.getBean(UserProfileRepository.class);
        moduleRepository = context.getBean(ModuleRepository.class);
        moduleToolService = context.getBean(ModuleToolService.class);
        // Lets beans reach this object's scene-switching methods; the tray's hiding handler also
        // reads settings through locate().
        locator.setApp(this);

        // A failure to create the storage folder is only logged, and startup carries on.
        setupStorage();

        createTrayIcon(stage);
        stage.setTitle(context.getEnvironment().getProperty("synthesisDesktopName"));
        stage.getIcons().add(context.getBean(AppIconCache.class).getAppIcon());

        // Stored profiles mean a user is already registered, so login is skipped; for example,
        // profiles present with zero current modules calls gotoWorkspace(true), which opens module
        // selection first.
        Optional<UserProfiles> userProfileOpt = userProfileRepository.getRegisteredProfiles();
        if (userProfileOpt.isPresent()) {
            appCache.setUsers(userProfileOpt.get());
            Collection<Module> modules = moduleRepository.getCurrentModules();
            gotoWorkspace(modules.isEmpty());
        } else {
            // With no profiles the login scene is shown, and this handler moves to the workspace
            // without module selection once login completes.
            stage.addEventHandler(LoginComplete.LOGIN_COMPLETE, new EventHandler<LoginComplete>() {
                @Override
                public void handle(LoginComplete event) {
                    try {
                        // Removed first so that a later LoginComplete reaching the stage does not
                        // rebuild the workspace scene again.
                        stage.removeEventHandler(LoginComplete.LOGIN_COMPLETE, this);
                        gotoWorkspace(false);
                    } catch (Exception ex) {
                        java.util.logging.Logger.getLogger(SynthesisDesktop.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            gotoLogin();
        }
        // A settings reset runs start again on the same stage, which builds a new context; then the
        // old context's status timeline stops. The handler removes itself first because the rerun
        // adds a new one.
        stage.addEventHandler(SettingsReset.SETTINGS_RESET, new EventHandler<SettingsReset>() {
            @Override
            public void handle(SettingsReset event) {
                try {
                    stage.removeEventHandler(SettingsReset.SETTINGS_RESET, this);
                    // Captured before start replaces the scheduler field with the new context's
                    // bean.
                    Scheduler oldScheduler = scheduler;
                    start(stage);
                    oldScheduler.stopAll();
                } catch (Exception ex) {
                    java.util.logging.Logger.getLogger(SynthesisDesktop.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        // Shown only after a scene has been set by either branch above.
        primaryStage.show();
    }

    private void setupStorage() {
        try {
            new FileLocations(context.getEnvironment()).checkMainFolderAndCreate();
        } catch (IOException ex) {
            LOG.error("Could not create main folder", ex);
        }
    }

    /**
     * Replaces the current scene with the login view; if the bean cannot be created the error is
     * logged and the stage keeps its previous scene.
     */
    public void gotoLogin() {
        try {
            LoginController loginController = context.getBean(LoginController.class);
            Scene scene = new Scene(loginController.getRoot());
            stage.setScene(scene);
            stage.sizeToScene();
        } catch (BeansException ex) {
            LOG.error("Error loading the Login scene", ex);
        }
    }

    /**
     * Opens a modal, non-closable dialog over the current scene root that holds the re-login view
     * for the given user. The dialog hides only when LoginComplete reaches the login root, and
     * that handler then removes itself. This needs the stage to already have a scene, and bean
     * errors are not caught here.
     */
    public void goToReLogin(UserProfile user) {
        ReLoginController loginController = context.getBean(ReLoginController.class);
        loginController.setupReLogin(user);
        final javafx.scene.Parent root = stage.getScene().getRoot();
        final org.controlsfx.dialog.Dialog dialog = new Dialog(root, "Login", true);
        dialog.setContent(loginController.getRoot());
        dialog.setClosable(false);
        loginController.getRoot().addEventHandler(LoginComplete.LOGIN_COMPLETE, new EventHandler<LoginComplete>() {
            @Override
            public void handle(LoginComplete event) {
                dialog.hide();
                loginController.getRoot().removeEventHandler(LoginComplete.LOGIN_COMPLETE, this);
            }
        });
        dialog.show();
    }

    public void gotoModuleManagement() {
        try {
            ModuleManagerController moduleManagerController = context.getBean(ModuleManagerController.class);
            // The app is set before loadData, which runs before the scene is built from the
            // controller's root.
            moduleManagerController.setApp(this);
            moduleManagerController.loadData();
            Scene scene = new Scene(moduleManagerController.getRoot());
            stage.setScene(scene);
            stage.sizeToScene();
        } catch (BeansException ex) {
            LOG.error("Error loading the Module Management scene", ex);
        }
    }

    /**
     * With showModuleSelection true, the workspace opens the module manager and skips the tool
     * check and the status timeline. With false, all tools are checked and the status timeline
     * starts. After that the workspace data is loaded under a wait cursor.
     */
    public void gotoWorkspace(boolean showModuleSelection) {
        try {
            MenuDrivenWorkspaceController workspaceController = context.getBean(MenuDrivenWorkspaceController.class);
            workspaceController.setFromLogin(showModuleSelection);
            Scene scene = new Scene(workspaceController.getRoot());
            stage.setScene(scene);
            stage.sizeToScene();
            stage.centerOnScreen();
            if (showModuleSelection) {
                workspaceController.displayModuleManager(false, false);
            } else {
                moduleToolService.checkAllTools();
                scheduler.startStatusTimeLine();
            }
            scene.getRoot().setCursor(Cursor.WAIT);
            try {
                workspaceController.setApp(this);
                workspaceController.loadData();
            } finally {
                // Runs in finally so the cursor is restored even when setApp or loadData throws.
                scene.getRoot().setCursor(Cursor.DEFAULT);
            }
        } catch (BeansException ex) {
            LOG.error("Error loading the Settings scene", ex);
        }
    }

    /**
     * Does nothing without a system tray, so trayIcon stays null and the stage keeps JavaFX's
     * default close behaviour.
     */
    public void createTrayIcon(final Stage stage) {
        if (SystemTray.isSupported()) {

            tray = SystemTray.getSystemTray();
            Image image = new ImageIcon(this.getClass().getResource("/images/resource-sync.png")).getImage();
            // setOnHiding replaces any earlier handler, so a rerun of start does not stack hiding
            // handlers.
            stage.setOnHiding(t -> {
                hide(stage);
                try {
                    if (locate().settings().getMinimizeToTrayOnExit()) {
                        tray.add(trayIcon);
                        // Keeps the JavaFX runtime alive after its last window closes, so the app
                        // survives in the tray.
                        Platform.setImplicitExit(false);
                        LOG.info("Added to SystemTray");
                    }
                } catch (AWTException ex) {
                    LOG.error("Unable to add to system tray", ex);
                }
            });

            // Tray menu actions run on the AWT event thread, so the JavaFX work is posted with
            // Platform.runLater; the scheduler is stopped before the platform exits.
            final ActionListener closeListener = e -> {
                tray.remove(trayIcon);
                Platform.runLater(() -> {
                    stage.hide();
                    scheduler.stopAll();
                    Platform.exit();
                });
            };

            final ActionListener showListener = e -> Platform.runLater(() -> {
                stage.show();
                tray.remove(trayIcon);
                // Restores normal exit, so if the stage is later closed with minimise-to-tray
                // turned off, the application ends.
                Platform.setImplicitExit(true);
            });

            PopupMenu popup = new PopupMenu();
            MenuItem showItem = new MenuItem("Open");
            showItem.addActionListener(showListener);
            popup.add(showItem);

            MenuItem closeItem = new MenuItem("Exit");
            closeItem.addActionListener(closeListener);
            popup.add(closeItem);

            trayIcon = new TrayIcon(image, context.getEnvironment().getProperty("synthesisDesktopName"), popup);
            trayIcon.addActionListener(showListener);
            trayIcon.setImageAutoSize(true);

        }
    }

    public void showProgramIsMinimizedMsg() {
        if (firstTime) {
            trayIcon.displayMessage("Resource Sync",
                "Resource Sync minimised to tray.",
                TrayIcon.MessageType.INFO);
            firstTime = false;
        }
    }

    /**
     * Without a system tray there is no tray icon to show the message on.
     */
    public void showNotification(String title, String message) {
        if (trayIcon != null) {
            trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
        }
    }

    /**
     * Deferred with runLater; without a system tray this ends the whole JVM rather than hiding the
     * stage.
     */
    private void hide(final Stage stage) {
        Platform.runLater(() -> {
            if (SystemTray.isSupported()) {
                stage.hide();
                showProgramIsMinimizedMsg();
            } else {
                System.exit(0);
            }
        });
    }

    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Null until start has fetched the locator bean.
     */
    public SynthesisLocator locate() {
        return locator;
    }

    private AnnotationConfigApplicationContext buildContext() {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Configuration.class));
        context = new AnnotationConfigApplicationContext();
        final String basePackage = "coza.opencollab.synthesis.desktop";
        for (BeanDefinition bd : scanner.findCandidateComponents(basePackage)) {
            final String className = bd.getBeanClassName();
            LOG.info("Adding configuration : " + className);
            Class<?> type = ClassUtils.resolveClassName(className, this.getClass().getClassLoader());
            context.register(type);
        }
        context.getBeanFactory().registerSingleton("application", this);
        context.refresh();
        return context;
    }

    /**
     * Runs after the context is refreshed; the order in which tools are added follows the map
     * Spring returns.
     */
    private void findSupportedTools() {
        Map<String, SupportedTool> supportedToolMap = context.getBeansOfType(SupportedTool.class);
        supportedToolMap.values().forEach(tool -> {
            LOG.info("Found supported tool : " + tool.getToolName());
            toolReferenceFactory.addSupportedTool(tool);
        });
    }

    @Override
    public Application app() {
        return this;
    }

    /**
     * Firing at the current scene root sends the event through root, scene and stage, so the
     * LOGIN_COMPLETE and SETTINGS_RESET handlers that start adds to the stage receive it. This
     * needs a scene to be set.
     */
    @Override
    public void fireEvent(Event event) {
        LOG.debug("Firing event " + event);
        stage.getScene().getRoot().fireEvent(event);
    }

}
