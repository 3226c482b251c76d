/*
 * Runs the web application in embedded Jetty on a free port and calls its /wcrypto servlet over
 * HTTP. The certificate it serves must equal the "wskit" entry of the PKCS12 key store the webapp
 * ships with. One server is shared by all tests. Each test first fetches that certificate, which
 * the CLEAR test shows also reloads a cleared key, so the tests do not depend on their order.
 * WCryptoKA is then run with three message forms: "WSKIT_ENCC|" from a plain encrypt,
 * "WSKIT_ENCS|" carrying an RSA-wrapped SEED key, and bare Base64 under a caller-supplied key.
 */
package dorlato.wskit.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dorlato.wskit.server.crypto.WCryptoKA;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the web application as written (src/main/webapp) in an embedded Jetty, then WCryptoKA with its key. */
public class WCryptoServletTest {
	private static Server server;
	private static String url;
	/**
	 * This is the expected value for every certificate fetch.
	 */
	private static Certificate sampleCert;

	@BeforeClass
	public static void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try(InputStream in = new FileInputStream("src/main/webapp/WEB-INF/wskit.p12")) {
			ks.load(in, "changeit".toCharArray());
		}
		sampleCert = ks.getCertificate("wskit");

		// Port 0 lets the system choose a free port, and the URL below reads the bound port back
		// from the first connector.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// With parent-first loading, the webapp and this test use the same loaded classes rather
		// than separate copies.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wcrypto";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String query) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url + query).openConnection();
		// Every command, CLEAR and TEST included, must answer HTTP 200.
		assertEquals(200, con.getResponseCode());
		try(InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void assertServesSampleCert() throws Exception {
		// An empty query returns the certificate as Base64 DER.
		byte[] der = Base64.getDecoder().decode(get(""));
		assertEquals(sampleCert, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
	}

	/** SEED/CBC/PKCS5Padding with key and IV the halves of keyIv, as a client does it. */
	private static byte[] seed(int mode, byte[] keyIv, byte[] data) throws Exception {
		// The provider instance is passed directly, so it need not be registered.
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
		// A 32-byte keyIv splits in half: bytes 0 to 15 are the SEED key and bytes 16 to 31 are
		// the IV.
		cipher.init(mode, new SecretKeySpec(keyIv, 0, 16, "SEED"), new IvParameterSpec(keyIv, 16, 16));
		return cipher.doFinal(data);
	}

	@Test
	public void certificateIsServedAndReloadedAfterClear() throws Exception {
		assertServesSampleCert();
		String info = get("?CMD=INFO");
		// Each INFO field label is followed by a newline.
		assertTrue(info, info.contains("Certificate: \n") && info.contains("Key: \n") && info.contains("Initialize Time: \n"));

		assertTrue(get("?CMD=CLEAR").contains("<p>OK</p>"));
		// After CLEAR the key is reported as not ready until the next certificate fetch restores
		// it.
		assertTrue(get("?CMD=INFO").contains("Key is not ready"));
		assertServesSampleCert();
	}

	@Test
	public void selfTestPageRendersBothParts() throws Exception {
		assertServesSampleCert();
		String page = get("?CMD=TEST");
		assertTrue(page, page.contains("plain text : 1234") && page.contains("dec text: 1234"));
		// The self-test cipher text starts with the same characters on every run.
		assertTrue(page, page.contains("cipher text: WSKIT_ENCC|Og28R9RNVc6t") && page.endsWith("</pre></p></body></html>"));
		// An empty first exception entry means the self-test recorded no error.
		assertTrue(get("?CMD=INFO").contains("Last Exception 1: \n"));
	}

	@Test
	public void wcryptoKAWorksWithTheServletKey() throws Exception {
		assertServesSampleCert();
		String enc = new WCryptoKA().encrypt("안녕 hello");
		assertTrue(enc, enc.startsWith("WSKIT_ENCC|"));
		assertEquals("안녕 hello", new WCryptoKA().decrypt(enc));

		byte[] seedKey = new byte[16];
		new SecureRandom().nextBytes(seedKey);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, sampleCert.getPublicKey());
		// SHA-256 of the 16-byte SEED key gives the 32 bytes that seed() splits into key and IV.
		byte[] keyIv = MessageDigest.getInstance("SHA-256").digest(seedKey);
		// A client message is the header, then the Base64 RSA-encrypted SEED key, "|", and the
		// Base64 SEED cipher text.
		String clientMsg = "WSKIT_ENCS|" + Base64.getEncoder().encodeToString(rsa.doFinal(seedKey)) + "|"
				+ Base64.getEncoder().encodeToString(seed(Cipher.ENCRYPT_MODE, keyIv, "from client".getBytes(StandardCharsets.UTF_8)));
		WCryptoKA ka = new WCryptoKA();
		// Once this instance has read a client message, its encrypt produces "WSKIT_ENCS|" text
		// that a fresh instance can still read.
		assertEquals("from client", ka.decrypt(clientMsg));
		// Text without a header comes back unchanged.
		assertEquals("not encrypted", ka.decrypt("not encrypted"));
		String reply = ka.encrypt("reply");
		assertTrue(reply, reply.startsWith("WSKIT_ENCS|"));
		assertEquals("reply", new WCryptoKA().decrypt(reply));

		byte[] callerKeyIv = new byte[32];
		new SecureRandom().nextBytes(callerKeyIv);
		String callerKey = Base64.getEncoder().encodeToString(callerKeyIv);
		// The caller's key is Base64 of 32 bytes split as in seed(), and the result is bare Base64
		// with no header.
		String byKey = ka.enryptByKey(callerKey, "by key");
		assertEquals("by key", new String(seed(Cipher.DECRYPT_MODE, callerKeyIv, Base64.getDecoder().decode(byKey)), StandardCharsets.UTF_8));
		assertEquals("by key", ka.decryptByKey(callerKey, byKey));

		// An unknown charset name makes encrypt return null here too.
		ka.setEncoding("no-such-charset");
		assertNull(ka.encrypt("secret"));
	}
}
