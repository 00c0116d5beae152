// Stand-in for ControlsFX 8's dialog API (org.controlsfx.dialog.Dialogs), which fails on JavaFX 17
// because it needs JavaFX 8 internals. Only the members this client calls are here; they hand on
// to JavaFX's Alert and ControlsFX 11's ExceptionDialog.
package org.controlsfx.dialog;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

import org.controlsfx.control.action.Action;

/**
 * Builder of the standard dialogs: Dialogs.create().owner(..).title(..).message(..).showError().
 * Each show method blocks until the dialog closes and returns the Action chosen, or
 * Dialog.ACTION_CANCEL when the dialog was closed without a button.
 */
public final class Dialogs {

    private Object owner;
    private String title;
    private String masthead;
    private String message;
    private Action[] actions;

    private Dialogs() {
    }

    public static Dialogs create() {
        return new Dialogs();
    }

    /** A Window, a Node (its window) or null (the focused window). */
    public Dialogs owner(Object owner) {
        this.owner = owner;
        return this;
    }

    public Dialogs title(String title) {
        this.title = title;
        return this;
    }

    /** The header text; null (the default) shows none. */
    public Dialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public Dialogs message(String message) {
        this.message = message;
        return this;
    }

    /** Ignored: the dialog is always a window of its own. */
    public Dialogs lightweight() {
        return this;
    }

    /** The buttons of showConfirm, in this order. */
    public Dialogs actions(Action... actions) {
        this.actions = actions;
        return this;
    }

    /** Buttons are the given actions, by default Yes, No and Cancel. */
    public Action showConfirm() {
        return show(new Alert(AlertType.CONFIRMATION), actions != null ? actions
                : new Action[] {Dialog.ACTION_YES, Dialog.ACTION_NO, Dialog.ACTION_CANCEL});
    }

    public Action showError() {
        return show(new Alert(AlertType.ERROR), Dialog.ACTION_OK);
    }

    public Action showWarning() {
        return show(new Alert(AlertType.WARNING), Dialog.ACTION_OK);
    }

    /** The message, with the stack trace of the exception to expand below it. */
    public Action showException(Throwable exception) {
        return show(new ExceptionDialog(exception), Dialog.ACTION_OK);
    }

    private Action show(javafx.scene.control.Dialog<ButtonType> dialog, Action... shown) {
        dialog.setTitle(title);
        dialog.setHeaderText(masthead);
        dialog.setContentText(message);
        return Dialog.showAndWait(dialog, Dialog.window(owner), shown);
    }
}
