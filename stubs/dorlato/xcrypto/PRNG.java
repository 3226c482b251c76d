/*
 * Stand-in for the maker's crypto library, which no registry serves: draws from java.security.SecureRandom
 * whatever generator is named.
 */
package dorlato.xcrypto;

import java.security.SecureRandom;

public class PRNG {
	private final SecureRandom random = new SecureRandom();

	public static PRNG getPRNGInstance(String algorithm) {
		return new PRNG();
	}

	public void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
