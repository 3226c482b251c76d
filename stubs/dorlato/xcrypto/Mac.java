/*
 * Stand-in for the maker's crypto library, which no registry serves: hands on to javax.crypto.Mac.
 */
package dorlato.xcrypto;

import java.security.GeneralSecurityException;
import java.security.Key;

public class Mac {
	private final javax.crypto.Mac mac;

	private Mac(javax.crypto.Mac mac) {
		this.mac = mac;
	}

	public static Mac getInstance(String algorithm) throws GeneralSecurityException {
		return new Mac(javax.crypto.Mac.getInstance(algorithm));
	}

	public void init(Key key) throws GeneralSecurityException {
		mac.init(key);
	}

	public byte[] doFinal(byte[] data) {
		return mac.doFinal(data);
	}
}
