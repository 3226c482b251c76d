/*
 * Checks that WCrypto round-trips text behind a "WSKIT_ENC|" header, including across separate
 * instances, returns text without that header unchanged, and gives null rather than throwing on
 * failures.
 */
package dorlato.wskit.server.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class WCryptoTest {
	@Test
	public void encryptedTextComesBackFromAFreshInstance() {
		String enc = new WCrypto().encrypt("안녕 hello");
		assertTrue(enc, enc.startsWith("WSKIT_ENC|"));
		assertEquals("안녕 hello", new WCrypto().decrypt(enc));
	}

	@Test
	public void textWithoutTheHeaderIsLeftAlone() {
		WCrypto crypto = new WCrypto();
		// A separate instance decrypts this, so decrypt does not need the encrypting instance.
		assertEquals("first", crypto.decrypt(new WCrypto().encrypt("first")));
		assertEquals("plain text", crypto.decrypt("plain text"));
	}

	@Test
	public void failuresGiveNull() {
		// A well-formed header whose body decodes to non-hex bytes gives null.
		assertNull(new WCrypto().decrypt("WSKIT_ENC|" + Base64.getEncoder().encodeToString("not hex ".repeat(10).getBytes())));
		WCrypto crypto = new WCrypto();
		// An unknown charset name makes encrypt return null.
		crypto.setEncoding("no-such-charset");
		assertNull(crypto.encrypt("secret"));
	}
}
