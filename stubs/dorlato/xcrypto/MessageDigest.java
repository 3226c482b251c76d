/*
 * Stand-in for the maker's crypto library, which no registry serves: hands on to java.security.MessageDigest.
 * Names are taken as the maker writes them too ("SHA256" for "SHA-256").
 */
package dorlato.xcrypto;

import java.security.NoSuchAlgorithmException;

public class MessageDigest {
	private final java.security.MessageDigest md;

	private MessageDigest(java.security.MessageDigest md) {
		this.md = md;
	}

	public static MessageDigest getInstance(String algorithm) {
		try {
			return new MessageDigest(java.security.MessageDigest.getInstance(algorithm.replaceFirst("^SHA(\\d)", "SHA-$1")));
		} catch(NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void update(byte[] data) {
		md.update(data);
	}

	public byte[] digest() {
		return md.digest();
	}

	public byte[] digest(byte[] data) {
		return md.digest(data);
	}
}
