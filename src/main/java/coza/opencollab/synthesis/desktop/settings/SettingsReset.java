/*
 * JavaFX event raised after a successful account reset; handlers register for SETTINGS_RESET, a
 * direct subtype of Event.ANY.
 */
package coza.opencollab.synthesis.desktop.settings;

import javafx.event.Event;
import javafx.event.EventType;

public class SettingsReset extends Event {

    private static final long serialVersionUID = 1L;

    public static final EventType<SettingsReset> SETTINGS_RESET =
            new EventType(Event.ANY, "SETTINGS_RESET");

    public SettingsReset() {
        super(SETTINGS_RESET);
    }

}
