/*
 * Drives the login paths through the running program against the stub server. A first login stores
 * a profile and, once modules are selected, the next start opens the workspace directly. A wrong
 * password and a stopped server each raise an error dialog. Adding a user from the workspace logs
 * in to the second depot, and a server restart that drops every token leads to a re-login. UI
 * steps run through fx on the FX thread, while dialogs are answered from a background poller.
 */
package coza.opencollab.synthesis.desktop.login;

import static coza.opencollab.synthesis.desktop.DesktopTestSupport.bean;
import static coza.opencollab.synthesis.desktop.DesktopTestSupport.fx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coza.opencollab.synthesis.desktop.DesktopTestSupport;
import coza.opencollab.synthesis.desktop.SynthesisDesktop;
import coza.opencollab.synthesis.desktop.domain.user.UserProfile;
import coza.opencollab.synthesis.desktop.domain.user.UserProfiles;
import coza.opencollab.synthesis.desktop.login.repository.UserProfileRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

    @BeforeClass
    public static void setUp() throws Exception {
        // The first call starts the toolkit and picks the port; every call copies fresh stub data
        // and restarts the server.
        DesktopTestSupport.init();
    }

    private static String token(SynthesisDesktop app) throws Exception {
        UserProfiles profiles = bean(app, UserProfileRepository.class).getRegisteredProfiles().get();
        // Reads the main depot's stored auth token; the get calls throw if no profile or main
        // profile exists, so use it only after a login.
        return profiles.getDepotProfile("main").get().getAuthToken();
    }

    @Test
    public void firstLoginStoresTheProfileAndOpensTheWorkspace() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startProgram();
        DesktopTestSupport.login("student", "secret");

        assertNotNull(token(app));
        assertSame(bean(app, MenuDrivenWorkspaceController.class).getRoot(),
                fx(() -> DesktopTestSupport.stage.getScene().getRoot()));
        // a new user is led to module selection; the next start goes straight to the workspace
        DesktopTestSupport.selectModules(app, "MATH101");
        // restartProgram keeps the same temp user home, so the stored profile and module choice
        // are read back.
        SynthesisDesktop next = DesktopTestSupport.restartProgram();
        assertSame(bean(next, MenuDrivenWorkspaceController.class).getRoot(),
                fx(() -> DesktopTestSupport.stage.getScene().getRoot()));
    }

    @Test
    public void wrongPasswordAndStoppedServerShowTheLoginError() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startProgram();

        // The poller is started before the login so it is already running when the error dialog
        // opens; its text is title, colon, header and content, so startsWith checks the title.
        CompletableFuture<String> error = DesktopTestSupport.answerNextDialog("OK");
        DesktopTestSupport.login("student", "wrong");
        assertTrue(error.get(30, TimeUnit.SECONDS).startsWith("Error with login"));
        assertFalse(bean(app, UserProfileRepository.class).getRegisteredProfiles().isPresent());

        DesktopTestSupport.stopServer();
        try {
            error = DesktopTestSupport.answerNextDialog("OK");
            DesktopTestSupport.login("student", "secret");
            assertTrue(error.get(30, TimeUnit.SECONDS).endsWith("Could not connect to the server"));
        } finally {
            // In finally so the remaining tests still find a server; it reuses the same port and
            // data file.
            DesktopTestSupport.restartServer();
        }
    }

    @Test
    public void addUserLogsInToTheOtherDepotThenOpensModuleSelection() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        MenuDrivenWorkspaceController workspace = bean(app, MenuDrivenWorkspaceController.class);
        LoginController login = bean(app, LoginController.class);

        // a login dialog closed without a login leaves nothing behind
        Platform.runLater(workspace::addUserButtonAction);
        // This fx call is queued after the runLater, so the login dialog is already up; the close
        // request stands in for the user closing its window.
        fx(() -> {
            Window dialog = login.getRoot().getScene().getWindow();
            dialog.fireEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        Platform.runLater(workspace::addUserButtonAction);
        fx(() -> {
            Node root = login.getRoot();
            ((TextField) root.lookup("#userId")).setText("teacher");
            ((TextField) root.lookup("#password")).setText("secret2");
            ((Button) root.lookup("#login")).fire();
            return null;
        });
        DesktopTestSupport.settle();

        UserProfiles profiles = bean(app, UserProfileRepository.class).getRegisteredProfiles().get();
        // The second login is stored under the second depot's profile with the new user name.
        assertEquals("teacher", profiles.getDepotProfile("second").get().getUsername());
        assertFalse(fx(() -> workspace.getRoot().lookup("#addUserButton").isVisible()));
        assertTrue(fx(() -> bean(app, ModuleManagerController.class).getRoot().getScene().getWindow().isShowing()));
        assertEquals(1L, fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && w.isShowing() && "Select Modules".equals(((Stage) w).getTitle())).count()).longValue());
        // Cancelled so the module selection window does not stay open after the test.
        fx(() -> {
            bean(app, ModuleManagerController.class).cancel();
            return null;
        });
    }

    @Test
    public void answer1005OpensReLoginAndStoresTheNewToken() throws Exception {
        SynthesisDesktop app = DesktopTestSupport.startWithModules("MATH101");
        String oldToken = token(app);
        // The restarted server no longer knows the stored token, so the next request made with it,
        // opening a tool, leads to the re-login view.
        DesktopTestSupport.restartServer();

        DesktopTestSupport.openTool(app, "MATH101", "announcements");
        ReLoginController reLogin = bean(app, ReLoginController.class);
        fx(() -> {
            Node root = reLogin.getRoot();
            assertEquals("student", ((TextField) root.lookup("#userId")).getText());
            ((TextField) root.lookup("#password")).setText("secret");
            // The user name comes prefilled from the stored profile; processLogin is called
            // directly with a null event after the password is typed.
            reLogin.processLogin(null);
            return null;
        });

        assertNotEquals(oldToken, token(app));
        // No showing window still holds the re-login password field, so the re-login dialog has
        // closed.
        assertFalse(fx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().getRoot().lookup("#rePasswordText") != null)));
    }
}
