/*
 * Plays the client side of SRP against RegServer and DecServer, using JSON messages with Base64
 * fields on the "2048" group. Registration sends A and the verifier y, proves M1, receives M2 and
 * r2 sealed with Z = SHA-256(S), then stores dH and eK. The server then exposes "group|y|r2" and
 * "dH|eK". A DecServer built from those two strings runs the same handshake and releases eK at
 * step 6 only for dA = SHA-256(dH, r). Servers are serialized and read back between steps.
 */
package dorlato.wskit.srp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dorlato.util.Base64;
import dorlato.wskit.srp.Groups;
import dorlato.wskit.srp.SRPUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;

public class SRPServersTest {
	private static final Groups GROUP = new Groups("2048");
	private static final BigInteger N = GROUP.getN(), G = GROUP.getG();

	/**
	 * x is random here, and Y = g^x mod N is sent as the verifier y.
	 */
	private final BigInteger x = new BigInteger(1, SRPUtil.generateRandom(32));
	private final byte[] Y = G.modPow(x, N).toByteArray();
	private final byte[] DH = SRPUtil.generateRandom(32), EK = SRPUtil.generateRandom(32);

	/** The client's side of one SRP session, as a caller plays it. */
	private class Client {
		final BigInteger a = new BigInteger(1, SRPUtil.generateRandom(32));
		final byte[] A = G.modPow(a, N).toByteArray();
		byte[] S, M1, Z;

		JSONObject hello() throws Exception {
			return new JSONObject().put("group", "2048").put("a", Base64.encode(A)).put("y", Base64.encode(Y));
		}

		JSONObject proof(JSONObject step2) throws Exception {
			byte[] B = Base64.decode(step2.getString("b"));
			BigInteger u = new BigInteger(1, sha256(A, B));
			// With k = 3 and u = SHA-256(A, B), S = (B − 3·g^x)^(a + u·x) mod N, which the server
			// must match from y.
			BigInteger base = new BigInteger(1, B).subtract(G.modPow(x, N).multiply(BigInteger.valueOf(3)));
			S = base.modPow(a.add(u.multiply(x)), N).toByteArray();
			// M1 = H(A, B, S) is the client's proof, and Z = H(S) becomes the key for
			// SRPUtil.encrypt.
			M1 = sha256(A, B, S);
			Z = sha256(S);
			return new JSONObject().put("M1", Base64.encode(M1));
		}

		byte[] open(JSONObject reply, String name) throws Exception {
			return SRPUtil.decrypt(Base64.decode(reply.getString(name)), Z);
		}

		String seal(byte[] data) throws Exception {
			return Base64.encode(SRPUtil.encrypt(data, Z));
		}
	}

	private static byte[] sha256(byte[]... parts) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		for(byte[] part : parts) {
			md.update(part);
		}
		return md.digest();
	}

	/** A session that keeps a server between requests may store or replicate it. */
	@SuppressWarnings("unchecked")
	private static <T> T stored(T server) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(server);
		}
		// This fails if a server holds any state that Java serialization cannot carry between
		// steps.
		return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void registeredKeyIsReleasedToTheSameSecret() throws Exception {
		RegServer reg = new RegServer();
		Client c = new Client();
		JSONObject step2 = reg.srpStep2(c.hello());
		reg = stored(reg);
		JSONObject step4 = reg.srpStep4(c.proof(step2));
		// The server's proof is M2 = H(A, M1, S).
		assertArrayEquals(sha256(c.A, c.M1, c.S), c.open(step4, "M2"));
		byte[] R2 = c.open(step4, "r2");
		reg.srpStep6(new JSONObject().put("dH", c.seal(DH)).put("eK", c.seal(EK)));
		assertEquals("2048|" + Base64.encode(Y) + "|" + Base64.encode(R2), reg.getSrpPubKey());
		assertEquals(Base64.encode(DH) + "|" + Base64.encode(EK), reg.getSrpEncInfo());

		DecServer dec = new DecServer(reg.getSrpPubKey(), reg.getSrpEncInfo());
		c = new Client();
		step4 = dec.srpStep4(c.proof(dec.srpStep2(c.hello())));
		assertArrayEquals(sha256(c.A, c.M1, c.S), c.open(step4, "M2"));
		// Decryption returns the same r2 that registration issued.
		assertArrayEquals(R2, c.open(step4, "r2"));
		dec = stored(dec);
		// dA = H(dH, r) is sealed with this session's Z, and only then is eK returned.
		JSONObject step6 = dec.srpStep6(new JSONObject().put("dA", c.seal(sha256(DH, c.open(step4, "r")))));
		assertArrayEquals(EK, c.open(step6, "eK"));
	}

	@Test
	public void wrongProofsAreRefused() throws Exception {
		JSONObject wrongM1 = new JSONObject().put("M1", Base64.encode(new byte[32]));
		RegServer reg = new RegServer();
		Client c = new Client();
		reg.srpStep2(c.hello());
		// A step-4 proof that does not match M1 gives null instead of M2.
		assertNull(reg.srpStep4(wrongM1));

		String pubKey = "2048|" + Base64.encode(Y) + "|" + Base64.encode(SRPUtil.generateRandom(32));
		String encInfo = Base64.encode(DH) + "|" + Base64.encode(EK);
		DecServer dec = new DecServer(pubKey, encInfo);
		dec.srpStep2(c.hello());
		assertNull(dec.srpStep4(wrongM1));

		dec = new DecServer(pubKey, encInfo);
		c = new Client();
		c.open(dec.srpStep4(c.proof(dec.srpStep2(c.hello()))), "r");
		// dA built from a wrong r makes step 6 return null.
		assertNull(dec.srpStep6(new JSONObject().put("dA", c.seal(sha256(DH, new byte[32])))));
	}
}
