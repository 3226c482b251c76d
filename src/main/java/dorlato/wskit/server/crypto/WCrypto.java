/*
 * Symmetric AES/CBC wrapper whose messages carry their own key seed: encrypt emits WSKIT_ENC| plus
 * Base64 of filler hex, seed hex and ciphertext hex, and decrypt reverses that through engineInit.
 * prepareKey hashes the seed with SHA-256, taking the first 16 bytes as key and the rest as IV.
 * key, iv and randomW persist on the instance between calls.
 */
package dorlato.wskit.server.crypto;

import dorlato.util.Base64;
import dorlato.util.BytesUtil;
import dorlato.util.HexUtil;
import dorlato.xcrypto.Cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WCrypto {
	private static final String DELIMITER = "|";
	private static final byte[] DELIMITER_BYTES=DELIMITER.getBytes();

	private static final String ENC_HEADER = "WSKIT_ENC" + DELIMITER;
	
	byte[] key = null;
	byte[] iv = null;
	byte[] randomW;
	byte[] cryptData;
	
	String encoding;
	
	public WCrypto() {
		encoding = "UTF-8";
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEncoding() {
		return encoding;
	}
	
	public String decrypt(String encMessage) {
		String res;
		
		if(encMessage == null)
			return null;
		else
			res = encMessage;
		
		try {
			engineInit(encMessage);

			// engineInit clears cryptData on every call, so input without the header, or too
			// short, comes back unchanged even after an earlier decrypt set key and iv.
			if(key == null || iv == null || cryptData == null)
				return res;
		
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);

			byte[] dec = cipher.doFinal(cryptData);
			
			res =  new String(dec, encoding);
		} catch(Exception e) {
			res = null;
		}
		
		return res;
	}
	
	public String encrypt(String message) {
		String res;

		if(message == null)
			return message;
		else 
			res = message;
	
		Random random = new SecureRandom();
		byte[] keyRandom = new byte[16];

		// A fresh seed is drawn only when none is held, so later encrypts, and encrypts after a
		// decrypt, reuse the last seed and hence the same key and IV.
		if(key == null || iv == null || randomW == null) {
			random.nextBytes(keyRandom);

			randomW = keyRandom;
			prepareKey(keyRandom);
		}	
		
		try {
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
	
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParamSpec);		
	
			byte[] encData = cipher.doFinal(message.getBytes(encoding));
			byte[] dummy = new byte[16];
			random.nextBytes(dummy);
			
			// Decoded layout: 32 hex chars of filler, delimiter, 32 hex chars of seed, delimiter,
			// ciphertext hex; so the seed starts at offset 33 and the ciphertext at 66.
			res = HexUtil.toString(dummy) +  DELIMITER +  HexUtil.toString(randomW) + DELIMITER + HexUtil.toString(encData);
			res = ENC_HEADER + Base64.encode(res.getBytes());
		} catch(Exception e) {
			res = null;
		}

		return res;
	}
	
	void engineInit(String encMessage) {
		cryptData = null;
		if(encMessage.startsWith(ENC_HEADER)) {
			byte[] encBytes = Base64.decode(encMessage.substring(ENC_HEADER.length()));
			
			if(encBytes != null && encBytes.length > 34) {
				BytesUtil.subBytes(encBytes, 0, 32);	// dummy
				randomW = HexUtil.fromString(BytesUtil.subBytes(encBytes, 33, 65));
				cryptData = HexUtil.fromString(BytesUtil.subBytes(encBytes, 66));
				prepareKey(randomW);					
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
		}		
	}	
}
