package coza.opencollab.synthesis.desktop;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import coza.opencollab.synthesis.desktop.domain.Depot;
import coza.opencollab.synthesis.desktop.domain.module.Module;
import coza.opencollab.synthesis.desktop.domain.repository.DepotRepository;
import coza.opencollab.synthesis.desktop.domain.module.ToolReference;
import coza.opencollab.synthesis.desktop.module.repository.ModuleRepository;
import coza.opencollab.synthesis.desktop.module.repository.ToolReferenceRepository;
import coza.opencollab.synthesis.desktop.modules.ModuleManagerController;
import coza.opencollab.synthesis.desktop.modules.SynchronizationService;
import coza.opencollab.synthesis.desktop.tools.SynthTool;
import coza.opencollab.synthesis.desktop.tools.SynthToolRepository;
import coza.opencollab.synthesis.desktop.workspace.MenuDrivenWorkspaceController;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.context.ApplicationContext;

/**
 * Starts what the tests share: the JavaFX toolkit, the stub server of stubs/ on a free port with a
 * copy of stubs/data.json, and the program itself on a fresh user home.
 */
public final class DesktopTestSupport {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static Process server;
    private static int port;
    private static Path dataFile;
    public static Stage stage;

    private DesktopTestSupport() {
    }

    /** The toolkit, and the stub server with a fresh copy of the data file; the depots point at it. */
    public static synchronized void init() throws Exception {
        if (server == null) {
            CountDownLatch started = new CountDownLatch(1);
            Platform.startup(started::countDown);
            started.await();
            Platform.setImplicitExit(false);
            port = freePort();
            System.setProperty("defaultDepots", "[{\"id\":\"main\",\"name\":\"Main\",\"baseUrl\":\"http://localhost:" + port
                    + "\"},{\"id\":\"second\",\"name\":\"Second\",\"baseUrl\":\"http://localhost:" + port + "\"}]");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
        }
        Path folder = Files.createTempDirectory("synthesis-data");
        FileUtils.copyDirectory(Paths.get("stubs/files").toFile(), folder.resolve("files").toFile());
        dataFile = Files.copy(Paths.get("stubs/data.json"), folder.resolve("data.json"), StandardCopyOption.REPLACE_EXISTING);
        restartServer();
    }

    /** A restarted server has forgotten every token, so the program must log in again. */
    public static void restartServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
        server = new ProcessBuilder("python3", "stubs/synthesis_server.py", "--port", String.valueOf(port), "--data",
                dataFile.toString()).inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException ex) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The stub server did not start");
    }

    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> readData() throws IOException {
        return JSON.readValue(dataFile.toFile(), Map.class);
    }

    public static void writeData(Map<String, Object> data) throws IOException {
        JSON.writeValue(dataFile.toFile(), data);
    }

    /** The data folder of the program: user.home/synthesisDesktopName. */
    public static Path mainFolder() {
        return Paths.get(System.getProperty("user.home"), "SynthesisDesktop");
    }

    /** Starts the program as its main does, on a new stage, with an empty user home. */
    public static SynthesisDesktop startProgram() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("synthesis-home").toString());
        return restartProgram();
    }

    /** Starts the program again on the same user home, as a user does at the next start. */
    public static SynthesisDesktop restartProgram() throws Exception {
        SynthesisDesktop app = new SynthesisDesktop();
        fx(() -> {
            if (stage != null) {
                stage.close();
            }
            stage = new Stage();
            app.start(stage);
            return null;
        });
        return app;
    }

    public static ApplicationContext context(SynthesisDesktop app) throws Exception {
        Field field = SynthesisDesktop.class.getDeclaredField("context");
        field.setAccessible(true);
        return (ApplicationContext) field.get(app);
    }

    public static <T> T bean(SynthesisDesktop app, Class<T> type) throws Exception {
        return context(app).getBean(type);
    }

    /** Types the user and password into the login view on the stage and presses Login. */
    public static void login(String user, String password) throws Exception {
        fx(() -> {
            Node root = stage.getScene().getRoot();
            ((TextField) root.lookup("#userId")).setText(user);
            ((TextField) root.lookup("#password")).setText(password);
            ((Button) root.lookup("#login")).fire();
            return null;
        });
    }

    /** Starts the program on an empty home, logs in as student and selects these modules. */
    public static SynthesisDesktop startWithModules(String... moduleIds) throws Exception {
        SynthesisDesktop app = startProgram();
        login("student", "secret");
        selectModules(app, moduleIds);
        return app;
    }

    /** Ticks exactly these modules in the open module selection and presses Continue. */
    @SuppressWarnings("unchecked")
    public static void selectModules(SynthesisDesktop app, String... moduleIds) throws Exception {
        ModuleManagerController manager = bean(app, ModuleManagerController.class);
        fx(() -> {
            ListView<Module> list = (ListView<Module>) manager.getRoot().lookup("#moduleList");
            list.getItems().forEach(module -> module.setActive(Arrays.asList(moduleIds).contains(module.getId())));
            manager.continueWithSelection();
            return null;
        });
    }

    /** The stored module of this server id. */
    public static Module module(SynthesisDesktop app, String moduleId) throws Exception {
        return bean(app, ModuleRepository.class).getAllModules().stream()
                .filter(m -> m.getId().equals(moduleId)).findFirst().get();
    }

    /** The items of one tool of the first module (MATH101) in the stub's data. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> mathItems(Map<String, Object> data, String toolName) {
        Map<String, Object> math = ((List<Map<String, Object>>) data.get("modules")).get(0);
        return (List<Map<String, Object>>) ((Map<String, Object>) math.get("content")).get(toolName);
    }

    /**
     * Opens the tool of an active module in the workspace, as a click on its tile does: what it
     * throws goes to the program's uncaught exception handler. Gives the tool.
     */
    public static SynthTool openTool(SynthesisDesktop app, String moduleId, String toolName) throws Exception {
        Module module = module(app, moduleId);
        ToolReference toolRef = bean(app, ToolReferenceRepository.class)
                .getToolReference(module.getDepot(), module.getToolIdByToolName(toolName).get());
        MenuDrivenWorkspaceController workspace = bean(app, MenuDrivenWorkspaceController.class);
        Platform.runLater(() -> workspace.addToolToTabPane(module.getDepot(), toolRef));
        settle();
        Depot depot = bean(app, DepotRepository.class).getDepot(module.getDepot());
        return bean(app, SynthToolRepository.class).getToolIfCached(depot, toolRef).get();
    }

    /**
     * Puts the data on the stub server and runs the background status check, then presses the
     * tool's Sync button and answers OK to its size confirm dialog.
     */
    public static void syncThroughButton(SynthesisDesktop app, SynthTool tool, Map<String, Object> data) throws Exception {
        writeData(data);
        fx(() -> {
            bean(app, SynchronizationService.class).syncAllDepotVersionsAllowFail();
            return null;
        });
        answerNextDialog("OK");
        fx(() -> {
            ((Button) tool.getRoot().lookup("#syncButton")).fire();
            return null;
        });
        settle();
    }

    /** The detail dialog of an event or announcement, once it shows; null if none opens. */
    public static DialogPane detail() throws Exception {
        DialogPane detail = null;
        for (int i = 0; i < 100 && detail == null; i++) {
            Thread.sleep(100);
            detail = fx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot()).filter(r -> r.lookup("#attachmentListView") != null)
                    .map(r -> (DialogPane) r).findFirst().orElse(null));
        }
        return detail;
    }

    /** Runs the code on the FX thread and waits for it; what it throws is thrown here. */
    public static <T> T fx(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                result.set(code.call());
            } catch (Exception ex) {
                failure.set(ex);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("FX code did not finish");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Presses the button with this text on the next dialog window that shows; the future gives the
     * dialog's title and text.
     */
    public static CompletableFuture<String> answerNextDialog(String button) {
        CompletableFuture<String> answered = new CompletableFuture<>();
        Thread thread = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            while (!answered.isDone() && System.currentTimeMillis() < end) {
                Platform.runLater(() -> Window.getWindows().stream()
                        .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                        .map(w -> (DialogPane) w.getScene().getRoot())
                        .filter(pane -> pane.getButtonTypes().stream().anyMatch(b -> b.getText().equals(button)))
                        .findFirst().ifPresent(pane -> {
                            if (!answered.isDone()) {
                                String text = ((Stage) pane.getScene().getWindow()).getTitle() + ": "
                                        + pane.getHeaderText() + " " + pane.getContentText();
                                answered.complete(text);
                                pane.getButtonTypes().stream().filter(b -> b.getText().equals(button)).findFirst()
                                        .ifPresent(b -> ((Button) pane.lookupButton(b)).fire());
                            }
                        }));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return answered;
    }

    /** Waits until the FX thread has run everything queued before this call. */
    public static void settle() throws Exception {
        fx(() -> null);
    }
}
