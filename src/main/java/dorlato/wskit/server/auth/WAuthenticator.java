/*
 * Factory and contract for authenticators: getInstance returns a new PinPadAuthenticator for
 * "pinpad" in any letter case and throws otherwise, and callers then set a user and a policy
 * before calling validate.
 */
package dorlato.wskit.server.auth;

import dorlato.wskit.server.auth.pinpad.PinPadAuthenticator;

import java.security.InvalidAlgorithmParameterException;

public abstract class WAuthenticator {
	public static WAuthenticator getInstance(String algorithm) throws InvalidAlgorithmParameterException {
		if("pinpad".equalsIgnoreCase(algorithm)) { 
			return new PinPadAuthenticator();
		} else {
			throw new InvalidAlgorithmParameterException();		
		}
	}
	
	public abstract void setWAuthUser(WAuthUser wu);
	public abstract void setPolicy(WAuthPolicy ap);
	public abstract void validate(Object info) throws WAuthException;
}
