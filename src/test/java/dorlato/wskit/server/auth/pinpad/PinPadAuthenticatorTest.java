/*
 * Tests the "pinpad" authenticator that WAuthenticator.getInstance returns, which checks tickets
 * made by PinPadAuthenticator.getWTicket. Each test builds a fresh authenticator with a user,
 * whose pin hash is Base64 text and who has a list of devices, and a policy whose validity time is
 * in milliseconds. The tests cover the exact ticket format, refusal of wrong or malformed tickets,
 * refusal by an authenticator left unconfigured, expiry, and unknown authenticator names.
 */
package dorlato.wskit.server.auth.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dorlato.wskit.server.auth.WAuthenticator;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PinPadAuthenticatorTest {
	/**
	 * The ticket key is the decoded bytes of this value, not its Base64 text, as the HMAC rebuilt
	 * below shows.
	 */
	private static final String H_PIN = Base64.getEncoder().encodeToString("pin hash".getBytes(StandardCharsets.UTF_8));
	private static final String OTHER_PIN = Base64.getEncoder().encodeToString("other pin hash".getBytes(StandardCharsets.UTF_8));

	private static PinAuthUser user() {
		PinAuthUser user = new PinAuthUser();
		user.setHPin(H_PIN);
		// Only these two devices are listed, so a ticket made for "device-C" is refused.
		user.setWdeviceInfos(Arrays.asList("device-A", "device-B"));
		return user;
	}

	private static WAuthenticator authenticator(long validTime) throws Exception {
		PinAuthPolicy policy = new PinAuthPolicy();
		policy.setValidTime(validTime);
		WAuthenticator auth = WAuthenticator.getInstance("pinpad");
		auth.setWAuthUser(user());
		auth.setPolicy(policy);
		return auth;
	}

	@Test
	public void ticketOfAListedDeviceValidates() throws Exception {
		long now = System.currentTimeMillis();
		String ticket = PinPadAuthenticator.getWTicket(now, H_PIN, "device-B");

		Mac hmac = Mac.getInstance("HmacSHA256");
		hmac.init(new SecretKeySpec("pin hash".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String mac = Base64.getEncoder().encodeToString(hmac.doFinal(("device-B" + now).getBytes(StandardCharsets.UTF_8)));
		// A ticket is the time in milliseconds, "|", then the Base64 HMAC-SHA256 of the device
		// name followed by that time in decimal.
		assertEquals(now + "|" + mac, ticket);

		authenticator(60000).validate(ticket);
		// A null pin hash gives this fixed text rather than an exception.
		assertEquals("NULL_TICKET", PinPadAuthenticator.getWTicket(now, null, "device-B"));
	}

	@Test
	public void wrongOrMalformedTicketsAreRefused() throws Exception {
		WAuthenticator auth = authenticator(PinAuthPolicy.VALID_FOREVER);
		long now = System.currentTimeMillis();
		// The four refusals are a wrong pin hash, an unlisted device, text without "|", and a
		// value that is not a String at all.
		for(Object ticket : new Object[] { PinPadAuthenticator.getWTicket(now, OTHER_PIN, "device-A"),
				PinPadAuthenticator.getWTicket(now, H_PIN, "device-C"), "no delimiter", Long.valueOf(now) }) {
			assertThrows(InvalidPinAuthException.class, () -> auth.validate(ticket));
		}

		String ticket = PinPadAuthenticator.getWTicket(now, H_PIN, "device-A");
		// Validation fails with neither user nor policy set, and still fails once only the user is
		// set.
		WAuthenticator unset = WAuthenticator.getInstance("pinpad");
		assertThrows(InvalidPinAuthException.class, () -> unset.validate(ticket));
		unset.setWAuthUser(user());
		assertThrows(InvalidPinAuthException.class, () -> unset.validate(ticket));
	}

	@Test
	public void ticketOlderThanThePolicyAllowsHasExpired() throws Exception {
		// The ticket is stamped 5000 ms ago, so it is past a 1000 ms validity but passes under
		// VALID_FOREVER.
		String old = PinPadAuthenticator.getWTicket(System.currentTimeMillis() - 5000, H_PIN, "device-A");
		assertThrows(ExpiredPinAuthException.class, () -> authenticator(1000).validate(old));
		authenticator(PinAuthPolicy.VALID_FOREVER).validate(old);
	}

	@Test
	public void unknownAuthenticatorIsRefused() {
		assertThrows(InvalidAlgorithmParameterException.class, () -> WAuthenticator.getInstance("otp"));
	}
}
