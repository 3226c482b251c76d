/*
 * Pin pad subtype of WAuthException, thrown for missing setup, a malformed ticket, an unparsable
 * time or a MAC matching no device.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.wskit.server.auth.WAuthException;

public class InvalidPinAuthException extends WAuthException {
	public InvalidPinAuthException() {
		super();
	}

	public InvalidPinAuthException(String msg) {
		super(msg);
	}

	public InvalidPinAuthException(Throwable cause) {
		super(cause);
	}

	public InvalidPinAuthException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
