// Stand-in for ControlsFX 8's dialog API (org.controlsfx.dialog.Dialog), which fails on JavaFX 17
// because it needs JavaFX 8 internals. Only the members this client calls are here; they hand on
// to JavaFX's own javafx.scene.control.Dialog.
package org.controlsfx.dialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.event.EventDispatchChain;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.controlsfx.control.action.Action;

/**
 * A modal dialog around content that carries its own buttons. The content closes it with
 * setResult or hide; show() blocks until then and returns the result.
 */
public class Dialog {

    public static final Action ACTION_CANCEL = new Action("Cancel");
    public static final Action ACTION_CLOSE = new Action("Close");
    public static final Action ACTION_NO = new Action("No");
    public static final Action ACTION_OK = new Action("OK");
    public static final Action ACTION_YES = new Action("Yes");

    private final javafx.scene.control.Dialog<ButtonType> dialog = new javafx.scene.control.Dialog<>();
    private final Object owner;
    private Window ownerWindow;
    private Action result;
    private boolean closable = true;

    /** lightweight is ignored: the dialog is always a window of its own. */
    public Dialog(Object owner, String title, boolean lightweight) {
        this.owner = owner;
        dialog.setTitle(title);
        dialog.setDialogPane(new DialogPane() {
            // An event fired on the content's parent also reaches the owner window, as it did
            // when ControlsFX 8's lightweight dialog sat inside the owner's scene.
            @Override
            public EventDispatchChain buildEventDispatchChain(EventDispatchChain tail) {
                EventDispatchChain chain = super.buildEventDispatchChain(tail);
                return ownerWindow == null ? chain : ownerWindow.buildEventDispatchChain(chain);
            }

            // The content has its own buttons.
            @Override
            protected Node createButtonBar() {
                return null;
            }
        });
        // Unless closable, neither the close box nor ESC (which JavaFX handles on the window) close it.
        dialog.getDialogPane().getScene().getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, e -> {
            if (!closable) {
                e.consume();
            }
        });
        dialog.getDialogPane().getScene().addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            if (!closable && e.getCode() == KeyCode.ESCAPE) {
                e.consume();
            }
        });
    }

    public void setContent(Node content) {
        dialog.getDialogPane().setContent(content);
    }

    public Node getContent() {
        return dialog.getDialogPane().getContent();
    }

    /** false keeps the window's close box and ESC from closing the dialog. */
    public void setClosable(boolean closable) {
        this.closable = closable;
    }

    /**
     * Blocks until the dialog closes; returns the Action given to setResult, else ACTION_CANCEL.
     * A new scene in the owner window closes it, as ControlsFX 8's dialog went away with the
     * owner's scene it was shown in.
     */
    public Action show() {
        result = null;
        ownerWindow = window(owner);
        InvalidationListener sceneChange = scene -> dialog.close();
        if (ownerWindow != null) {
            ownerWindow.sceneProperty().addListener(sceneChange);
        }
        Action closed = showAndWait(dialog, ownerWindow);
        if (ownerWindow != null) {
            ownerWindow.sceneProperty().removeListener(sceneChange);
        }
        return result != null ? result : closed;
    }

    public void hide() {
        dialog.close();
    }

    /** Records the result and closes the dialog. */
    public void setResult(Action result) {
        this.result = result;
        dialog.close();
    }

    /**
     * A Window is used as it is and a Node gives its scene's window. Anything else (null too) gives
     * the focused stage, as ControlsFX 8 did for no owner, or failing that the first stage showing.
     */
    static Window window(Object owner) {
        if (owner instanceof Window) {
            return (Window) owner;
        }
        if (owner instanceof Node && ((Node) owner).getScene() != null) {
            return ((Node) owner).getScene().getWindow();
        }
        Window first = null;
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage && window.isShowing()) {
                if (window.isFocused()) {
                    return window;
                }
                first = first == null ? window : first;
            }
        }
        return first;
    }

    /**
     * Shows one button for each action and blocks until the dialog closes. Returns the action whose
     * button was pressed, or ACTION_CANCEL when it was closed another way. A hidden cancel button
     * is added when no action is a cancel one, because JavaFX closes a dialog of several buttons
     * (or none) only if one of them cancels.
     */
    static Action showAndWait(javafx.scene.control.Dialog<ButtonType> dialog, Window owner, Action... actions) {
        Map<ButtonType, Action> chosen = new HashMap<>();
        List<ButtonType> types = dialog.getDialogPane().getButtonTypes();
        types.clear();
        boolean cancels = false;
        for (Action action : actions) {
            ButtonData data = action == ACTION_YES ? ButtonData.YES
                    : action == ACTION_NO ? ButtonData.NO
                    : action == ACTION_OK ? ButtonData.OK_DONE
                    : action == ACTION_CANCEL || action == ACTION_CLOSE ? ButtonData.CANCEL_CLOSE
                    : ButtonData.OTHER;
            ButtonType type = new ButtonType(action.getText(), data);
            cancels |= data == ButtonData.CANCEL_CLOSE;
            types.add(type);
            chosen.put(type, action);
        }
        if (!cancels) {
            types.add(ButtonType.CANCEL);
            Node hidden = dialog.getDialogPane().lookupButton(ButtonType.CANCEL);
            if (hidden != null) {
                hidden.setVisible(false);
                hidden.setManaged(false);
            }
        }
        if (owner != null && dialog.getOwner() == null) {
            dialog.initOwner(owner);
        }
        return dialog.showAndWait().map(chosen::get).orElse(ACTION_CANCEL);
    }
}
