/*
 * Unchecked exception for the desktop app, built from a message and, optionally, its cause.
 */
package coza.opencollab.synthesis.desktop.domain;

public class SynthDesktopRuntimeException extends RuntimeException {

	public SynthDesktopRuntimeException(String message) {
		super(message);
	}

	public SynthDesktopRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
