/*
 * A JavaFX event that carries a message for the left status bar.
 */
package coza.opencollab.synthesis.desktop.event;

import javafx.event.Event;
import javafx.event.EventType;

import org.apache.log4j.Logger;

/**
 * Event carrying a message for the left status bar
 */
public class LeftStatusBarUpdateEvent extends Event {

    /**
     * Default serialVersionID
     */
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(LeftStatusBarUpdateEvent.class);

    private final String message;

    /**
     * It is declared under Event.ANY, so handlers registered for ANY also receive it.
     */
    public static final EventType<LeftStatusBarUpdateEvent> LEFT_STATUS_UPDATE = new EventType<>(ANY, "LEFT_STATUS_UPDATE");

    public LeftStatusBarUpdateEvent(String message) {

        super(LEFT_STATUS_UPDATE);
        this.message = message;

    }

    public String getMessage() {
        return message;
    }

}
