/*
 * Pin pad policy holding an on/off flag and a ticket lifetime in milliseconds; with the default
 * VALID_FOREVER, or when disabled, validate skips the expiry check.
 */
package dorlato.wskit.server.auth.pinpad;

import dorlato.wskit.server.auth.WAuthPolicy;

public class PinAuthPolicy implements WAuthPolicy {
	public static final long VALID_FOREVER = -1;
	
	boolean isEnabled = true;
	long validTime; 
	
	public PinAuthPolicy() {
		isEnabled = true;
		validTime = VALID_FOREVER;
	}
	
	public void setValidTime(long l) {
		validTime = l;
	}
	
	public long getValidTime() {
		return validTime;
	}
	
	public void setEnable(boolean enable) {
		isEnabled = enable;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
}
