/*
 * Pin pad subtype of WAuthException, thrown when a ticket's time plus the policy's valid time has
 * already passed.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.wskit.server.auth.WAuthException;

public class ExpiredPinAuthException extends WAuthException {
	public ExpiredPinAuthException() {
		super();
	}

	public ExpiredPinAuthException(String msg) {
		super(msg);
	}

	public ExpiredPinAuthException(Throwable cause) {
		super(cause);
	}

	public ExpiredPinAuthException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
