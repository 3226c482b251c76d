package dorlato.wskit.server.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals("plain text", new WCrypto().decrypt("plain text"));
	}
}
