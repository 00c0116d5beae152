/*
 * Defines a JavaFX event, and its event type, that the login screens fire once a login has
 * succeeded.
 */
package coza.opencollab.synthesis.desktop.login;

import javafx.event.Event;
import javafx.event.EventType;

public class LoginComplete extends Event {

	private static final long serialVersionUID = 1L;
	public static final EventType<LoginComplete> LOGIN_COMPLETE = new EventType<>(ANY, "LOGIN_COMPLETE");

	public LoginComplete() {
		super(LOGIN_COMPLETE);
	}

}
