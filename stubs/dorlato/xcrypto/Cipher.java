/*
 * Stand-in for the maker's crypto library, which no registry serves: hands on to javax.crypto.Cipher,
 * with BouncyCastle registered for SEED. "RSA" is RSA with PKCS#1 v1.5 padding.
 */
package dorlato.xcrypto;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Cipher {
	public static final int ENCRYPT_MODE = javax.crypto.Cipher.ENCRYPT_MODE;
	public static final int DECRYPT_MODE = javax.crypto.Cipher.DECRYPT_MODE;

	static {
		if(Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private final javax.crypto.Cipher cipher;

	private Cipher(javax.crypto.Cipher cipher) {
		this.cipher = cipher;
	}

	public static Cipher getInstance(String transformation) throws GeneralSecurityException {
		return new Cipher(javax.crypto.Cipher.getInstance("RSA".equals(transformation) ? "RSA/ECB/PKCS1Padding" : transformation));
	}

	public void init(int mode, Key key) throws GeneralSecurityException {
		cipher.init(mode, key);
	}

	public void init(int mode, Key key, AlgorithmParameterSpec params) throws GeneralSecurityException {
		cipher.init(mode, key, params);
	}

	public byte[] doFinal(byte[] data) throws GeneralSecurityException {
		return cipher.doFinal(data);
	}
}
