/*
 * Checked base exception for authentication failures; every constructor just forwards its message
 * and cause to Exception.
 */
package dorlato.wskit.server.auth;

public class WAuthException extends Exception{
	public WAuthException() {
		super();
	}

	public WAuthException(String msg) {
		super(msg);
	}

	public WAuthException(Throwable cause) {
		super(cause);
	}

	public WAuthException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
