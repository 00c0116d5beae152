/*
 * Turns uncaught exceptions into user responses: it unwraps reflection and plain RuntimeException
 * wrappers to find the cause, reopens login for authorization failures, and shows dialogs for
 * server and connectivity errors. Any other cause is looked up by its exact class in a handler
 * map, with a generic fallback. Dialogs are posted through Platform.runLater.
 */
package coza.opencollab.synthesis.desktop;

import coza.opencollab.synthesis.desktop.domain.SynthDesktopRuntimeException;
import coza.opencollab.synthesis.desktop.login.domain.AuthorizationRequiredException;

import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.controlsfx.dialog.Dialogs;
import org.springframework.web.client.ResourceAccessException;

public class SynthesisUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    protected final Logger LOG = Logger.getLogger(getClass());

    private final SynthesisDesktop application;
    /**
     * Looked up by exact class, so a subclass of a mapped exception falls through to the Throwable
     * entry; the raw handler type lets any cause be passed to handleException.
     */
    private final Map<Class<? extends Throwable>, ExceptionHandler> handlerMap = new HashMap<>();

    public SynthesisUncaughtExceptionHandler(SynthesisDesktop application) {
        this.application = application;
        handlerMap.put(ConnectException.class, new ConnectHandler());
        handlerMap.put(Throwable.class, new UnknownHandler());
        handlerMap.put(ResourceAccessException.class, new ResourceAccessHandler());
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOG.error("UncaughtHandler caught exception: " + throwable.getMessage());
        // Only a ConnectException that is the direct cause is treated as offline, and it is logged
        // without a dialog.
        if (throwable.getCause() instanceof ConnectException) {
            LOG.warn("Desktop tool is offline - " + throwable.getMessage());
        } else {
            // Strips only InvocationTargetException and exact RuntimeException wrappers. For
            // example, InvocationTargetException wrapping a RuntimeException wrapping an
            // IOException yields the IOException. A RuntimeException subclass stops the loop, and
            // so does any throwable without a cause.
            Throwable cause = throwable;
            while (cause.getCause() != null) {
                if(cause instanceof InvocationTargetException || (cause.getClass().equals(RuntimeException.class))){
                    cause = cause.getCause();
                }else{
                    break;
                }
            }

            if (cause instanceof AuthorizationRequiredException) {
                LOG.info("Opening Login");
                // Called directly, on the thread that reported the exception, not through
                // runLater.
                application.goToReLogin(((AuthorizationRequiredException)cause).getUser());
            } else if (cause instanceof SynthDesktopRuntimeException) {
                final Throwable innerCause = cause;
                // The dialog shows the wrapped cause when there is one, otherwise the runtime
                // exception itself.
                Platform.runLater(() -> Dialogs.create()
                    .title("Cannot Converse")
                    .message("An error has occurred when conversing with the server. Please contact technical support and provide the text in the box below")
                    .showException(innerCause.getCause() != null ? innerCause.getCause() : innerCause));
            } else if (cause instanceof NoRouteToHostException) {
                Platform.runLater(() -> Dialogs.create()
                    .title("Offline")
                    .message("An error has occurred when conversing with the server. Please check if you are connected to the internet.")
                    .showError());
            } else {
                // For example, a ConnectException reached after unwrapping gets the offline
                // dialog, while a subclass of ResourceAccessException gets the generic error
                // dialog.
                if (handlerMap.containsKey(cause.getClass())) {
                    handlerMap.get(cause.getClass()).handleException(cause);
                } else {
                    handlerMap.get(Throwable.class).handleException(cause);
                }
            }
        }
    }

    /**
     * Typed by the exception each handler accepts; the map stores the handlers as raw types.
     */
    interface ExceptionHandler<T extends Throwable> {

        void handleException(T ex);
    }

    class UnknownHandler implements ExceptionHandler<Throwable> {

        @Override
        public void handleException(Throwable ex) {
            // Logged before the dialog is shown so the full exception is also in the log.
            LOG.error(ex);
            Platform.runLater(() -> Dialogs.create()
                .title("Uncaught exception")
                .message("Sorry, an unknown error occurred. Please contact technical support and provide the text in the box below")
                .showException(ex));
        }
    }

    class ConnectHandler implements ExceptionHandler<ConnectException> {

        @Override
        public void handleException(ConnectException ex) {
            Platform.runLater(() -> Dialogs.create()
                .title("Offline")
                .message("An error has occurred when conversing with the server. Please check if you are connected to the internet.")
                .showError());
        }
    }

    class ResourceAccessHandler implements ExceptionHandler<ResourceAccessException> {

        @Override
        public void handleException(ResourceAccessException ex) {
            Platform.runLater(() -> Dialogs.create()
                .title("Offline")
                .message("An error has occurred when conversing with the server. Please check if you are connected to the internet.")
                .showError());
        }

    }

}
