/*
 * Pin pad subtype of WAuthException for a rejected device; each constructor forwards message and
 * cause unchanged, so catching WAuthException covers it.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.wskit.server.auth.WAuthException;

public class InvalidDeviceAuthException extends WAuthException {
	public InvalidDeviceAuthException() {
		super();
	}

	public InvalidDeviceAuthException(String msg) {
		super(msg);
	}

	public InvalidDeviceAuthException(Throwable cause) {
		super(cause);
	}

	public InvalidDeviceAuthException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
