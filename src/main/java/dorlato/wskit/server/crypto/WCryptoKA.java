/*
 * Hybrid scheme: each encrypt draws a 16-byte seed, derives key and IV from its SHA-256 hash,
 * encrypts the text with AES or SEED in CBC mode and wraps the seed with the RSA public key. The
 * output is a header naming the cipher, Base64 of the wrapped seed, a delimiter and Base64 of the
 * ciphertext. decrypt parses this in engineInit, unwraps the seed with the RSA private key and
 * reverses the steps. Failures return null and leave stack trace text in WCryptoServlet's
 * lastException fields. decryptByKey and enryptByKey take the key and IV directly.
 */
package dorlato.wskit.server.crypto;

import dorlato.util.Base64;
import dorlato.util.BytesUtil;
import dorlato.wskit.server.service.WCryptoServlet;
import dorlato.xcrypto.Cipher;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WCryptoKA implements Serializable {
	private static final long serialVersionUID = -2126386746306233853L;

	/**
	 * The RSA keys are static, shared by every instance and loaded from WCryptoServlet by the
	 * first constructor that finds the private key still null.
	 */
	private static RSAPrivateKey wCryptoPrivKey;
	private static PublicKey wCryptoPubKey;

	private static final String DELIMITER = "|";
	private static final String ENC_HEADER = "WSKIT_ENC";
	private static final String ENC_HEADER_AES = ENC_HEADER + "C" + DELIMITER;
	private static final String ENC_HEADER_SEED = ENC_HEADER + "S" + DELIMITER;

	byte[] key;
	byte[] iv;
	byte[] cryptData;

	String encoding;
	String encryptAlg;
	
	public WCryptoKA() {
		encoding = "UTF-8";
		
		if (wCryptoPrivKey == null) {
			wCryptoPrivKey = WCryptoServlet.getPrivateKey();
			wCryptoPubKey = WCryptoServlet.getPublicKey();
		}
		
		encryptAlg = "AES";
	}

	public void initialzie(String initMsg) {
	}

	void engineInit(String encMessage) {
		String encKeyNData;
		
		cryptData = null;
		if (encMessage.startsWith(ENC_HEADER)) {
			// encryptAlg is set here and kept afterwards, so an instance that decrypted a SEED
			// message also encrypts with SEED; any other text after WSKIT_ENC counts as AES.
			if (encMessage.startsWith(ENC_HEADER_SEED))
				encryptAlg = "SEED";
			else
				encryptAlg = "AES";

			// Both headers are 11 characters long, so the AES header's length gives the offset for
			// either.
			encKeyNData = encMessage.substring(ENC_HEADER_AES.length());

			int delimeterIdx = encKeyNData.indexOf(DELIMITER);

			if (delimeterIdx != -1) {
				String encKey = encKeyNData.substring(0, delimeterIdx);
				String encData = encKeyNData.substring(delimeterIdx + 1);

				if (encKey != null && encData != null) {
					// decryptKey returns null on RSA failure and records the cause in
					// lastException1.
					byte[] seedKey = decryptKey(Base64.decode(encKey),
							wCryptoPrivKey);

					prepareKey(seedKey);
					cryptData = Base64.decode(encData);
				}
			}
		}
	}

	void prepareKey(byte[] keyRandom) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] keyIv = md.digest(keyRandom);

			key = BytesUtil.subBytes(keyIv, 0, 16);
			iv = BytesUtil.subBytes(keyIv, 16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}

	public String decrypt(String encMessage) {
		String res;

		if (encMessage == null)
			return null;
		else
			res = encMessage;

		try {
			engineInit(encMessage);

			// cryptData is cleared on each engineInit, so input with no header or no delimiter
			// comes back unchanged rather than null.
			if (key == null || iv == null || cryptData == null)
				return res;

			SecretKeySpec secretKey = new SecretKeySpec(key, encryptAlg);
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(encryptAlg + "/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);

			byte[] dec = cipher.doFinal(cryptData);

			res = new String(dec, encoding);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();  
			e.printStackTrace(new PrintWriter(sw));  
			// Only the latest failure text is kept; this static field is overwritten, not
			// appended.
			WCryptoServlet.lastException2 = sw.toString();
			res = null;
		}

		return res;
	}

	public String encrypt(String message) {
		String res;

		if (message == null)
			return message;
		else
			res = message;

		Random random = new SecureRandom();
		byte[] seedKey = new byte[16];

		// Unlike WCrypto, a fresh seed, and so a fresh key and IV, is drawn for every message.
		random.nextBytes(seedKey);

		prepareKey(seedKey);

		try {
			SecretKeySpec secretKey = new SecretKeySpec(key, encryptAlg);
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(encryptAlg + "/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);

			byte[] encData = cipher.doFinal(message.getBytes(encoding));

			// The seed itself, not the derived key, is RSA-wrapped; the receiver rehashes it in
			// prepareKey.
			byte[] encKeyBytes = encryptKey(seedKey, wCryptoPubKey);
			if("AES".equals(encryptAlg)) {
				res = ENC_HEADER_AES + Base64.encode(encKeyBytes) + DELIMITER
						+ Base64.encode(encData);
			} else {
				res = ENC_HEADER_SEED + Base64.encode(encKeyBytes) + DELIMITER
						+ Base64.encode(encData);				
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();  
			e.printStackTrace(new PrintWriter(sw));  
			WCryptoServlet.lastException2 = sw.toString();
			res = null;
		}

		return res;
	}

	private byte[] encryptKey(byte[] data, PublicKey key) {
	     byte[] cipherText = null;
	     try {
		    Cipher cipher = Cipher.getInstance("RSA");
		    cipher.init(Cipher.ENCRYPT_MODE, key);
		    cipherText = cipher.doFinal(data);
	     } catch (Exception e) {
				StringWriter sw = new StringWriter();  
				e.printStackTrace(new PrintWriter(sw));  
				// lastException1 is reset to a note about the key, then the stack trace is
				// appended, and the method returns null.
				if(key == null)
					WCryptoServlet.lastException1 = "Key is null";
				else
					WCryptoServlet.lastException1 = "Key Into: " + key.toString();		
				
				WCryptoServlet.lastException1 += sw.toString();
		 }
	     return cipherText;
	}
	
	private byte[] decryptKey(byte[] data, PrivateKey key) {
	       byte[] cipherText = null;
	       try {
	          Cipher cipher = Cipher.getInstance("RSA");
	          cipher.init(Cipher.DECRYPT_MODE, key);
	          cipherText = cipher.doFinal(data);
	       } catch (Exception e) {
	       	StringWriter sw = new StringWriter();  
	       	e.printStackTrace(new PrintWriter(sw));  
	       	if(key == null)
	       		WCryptoServlet.lastException1 = "Key is null";
	       	else
	       		WCryptoServlet.lastException1 = "Key Into: " + key.getAlgorithm();		
	       	
	       	WCryptoServlet.lastException1 += sw.toString();
		}	
	       
	     return cipherText;
	}
	
	/**
	 * keyStr is Base64 of a key followed by its IV: the first 16 bytes are the SEED key and the
	 * rest the IV, so 32 decoded bytes give a 16-byte IV. These locals shadow the instance key and
	 * iv, which stay untouched.
	 */
	public String decryptByKey(String keyStr, String encData) {
		String res = null;
		try {
			byte[] keyIv = Base64.decode(keyStr);

			byte[] key = BytesUtil.subBytes(keyIv, 0, 16);
			byte[] iv = BytesUtil.subBytes(keyIv, 16);

			SecretKeySpec secretKey = new SecretKeySpec(key, "SEED");
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);

			// Returns null when any step fails, with the stack trace in lastException2.
			res = new String(cipher.doFinal(Base64.decode(encData)), encoding);
			
		} catch (Exception e) {
			StringWriter sw = new StringWriter();  
			e.printStackTrace(new PrintWriter(sw));  
			WCryptoServlet.lastException2 = sw.toString();
			return res;			
		}
		return res;
	}	

	/**
	 * Mirror of decryptByKey with the same key and IV split; the result is Base64 of the SEED
	 * ciphertext, or null on failure.
	 */
	public String enryptByKey(String keyStr, String plainData) {
		String res = null;
		try {
			byte[] keyIv = Base64.decode(keyStr);

			byte[] key = BytesUtil.subBytes(keyIv, 0, 16);
			byte[] iv = BytesUtil.subBytes(keyIv, 16);

			SecretKeySpec secretKey = new SecretKeySpec(key, "SEED");
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);

			res = Base64.encode(cipher.doFinal(plainData.getBytes(encoding)));		

		} catch (Exception e) {
			StringWriter sw = new StringWriter();  
			e.printStackTrace(new PrintWriter(sw));  
			WCryptoServlet.lastException2 = sw.toString();

			return res;
		}
		return res;
	}
}
