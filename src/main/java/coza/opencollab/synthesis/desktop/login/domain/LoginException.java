/*
 * Unchecked exception for a failed login; its message is what the login screens display.
 */
package coza.opencollab.synthesis.desktop.login.domain;

public class LoginException extends RuntimeException {

	public LoginException(String message) {
		super(message);
	}

}
