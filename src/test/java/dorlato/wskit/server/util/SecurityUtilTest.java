/*
 * Checks that key store passwords round-trip through SecurityUtil, and that its random helpers
 * return the requested lengths.
 */
package dorlato.wskit.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SecurityUtilTest {
	@Test
	public void keyStorePasswordIsEncryptedAndRestored() {
		// Encrypting and decrypting must use the same first argument for the password to
		// round-trip.
		String enc = SecurityUtil.encryptKsPasswd("btw-codeguard", "changeit");
		assertNotEquals("changeit", enc);
		assertEquals("changeit", SecurityUtil.decryptKsPasswd("btw-codeguard", enc));
	}

	@Test
	public void randomValuesHaveTheAskedLength() {
		assertEquals(24, SecurityUtil.getRandomBytes(24).length);
		assertEquals(40, SecurityUtil.getRandomString(40).length());
		assertNotEquals(SecurityUtil.getRandomString(40), SecurityUtil.getRandomString(40));
		for(int i = 0; i < 20; i++) {
			// Because the output is random, twenty draws are checked so that a stray "+" or "/" is
			// likely to show up.
			String decorated = SecurityUtil.getRandomString(40, true);
			assertEquals(40, decorated.length());
			assertFalse(decorated, decorated.contains("+") || decorated.contains("/"));
		}
	}
}
