/*
 * Stand-in for the maker's crypto library, which no registry serves: an RSA private key read from PKCS#8 bytes.
 */
package dorlato.jce.provider.rsa;

import java.security.GeneralSecurityException;

public class PKCS8PrivateKeyDorlato extends RSAPrivateKeyDorlato {
	public PKCS8PrivateKeyDorlato(byte[] pkcs8) throws GeneralSecurityException {
		super(pkcs8);
	}
}
