/*
 * Stand-in for the maker's crypto library, which no registry serves: an RSA private key built by the JDK's
 * RSA KeyFactory, so the JDK's RSA cipher takes it.
 */
package dorlato.jce.provider.rsa;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;

public class RSAPrivateKeyDorlato implements RSAPrivateKey {
	private final RSAPrivateKey key;

	public RSAPrivateKeyDorlato(BigInteger modulus, BigInteger privateExponent) throws GeneralSecurityException {
		this(new RSAPrivateKeySpec(modulus, privateExponent));
	}

	public RSAPrivateKeyDorlato(byte[] pkcs8) throws GeneralSecurityException {
		this(new PKCS8EncodedKeySpec(pkcs8));
	}

	private RSAPrivateKeyDorlato(KeySpec spec) throws GeneralSecurityException {
		key = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
