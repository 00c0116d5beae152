/*
 * Gives access to the running JavaFX Application and a way to dispatch events.
 */
package coza.opencollab.synthesis.desktop;

import javafx.application.Application;
import javafx.event.Event;

public interface MainApplication {
	Application app();
	void fireEvent(Event e);
}
