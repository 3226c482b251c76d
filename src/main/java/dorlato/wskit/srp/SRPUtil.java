/*
 * Holds the shared constants and helpers for the exchange classes: JSON field names, the group
 * name, the hash and cipher names, the delimiter for stored strings, a random-byte source and a
 * symmetric encrypt/decrypt pair. Both encrypt and decrypt go through cipher, which splits one
 * 32-byte secret into a SEED key and a CBC IV.
 */
package dorlato.wskit.srp;

import dorlato.xcrypto.Cipher;

import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SRPUtil {
    public final static String GroupName = "2048";
    public final static String HashAlgo = "SHA256";
    public final static String Enc = "SEED";
    public final static String EncAlgo = "SEED/CBC/PKCS5Padding";
    public final static String SRP_Group = "group";
    public final static String SRP_Y = "y";
    public final static String SRP_A = "a";
    public final static String SRP_B = "b";
    public final static String SRP_M1 = "M1";
    public final static String SRP_M2 = "M2";
    public final static String SRP_EM = "EM";
    public final static String SRP_R2 = "r2";
    
    public final static String SRP_DH = "dH";
    public final static String SRP_EK = "eK";
    
    public final static String SRP_R = "r";
    public final static String SRP_DA = "dA";
    /**
     * Used to join and split the stored key strings; split takes a regex, so callers escape it as
     * "\\|".
     */
    public final static String DELIMITER = "|";
    
    public final static String DeviceInfo = "02:00:5e:10:00:01";
    
    /**
     * Returns bytesLength bytes from SecureRandom.generateSeed; the servers ask for 32 each time.
     */
    public static byte[] generateRandom(int bytesLength){
        SecureRandom random = new SecureRandom();
        return random.generateSeed(bytesLength);
    }
    
    public static byte[] encrypt(byte[] message , byte[] secret) throws Exception{
    	return cipher(Cipher.ENCRYPT_MODE, message, secret);
    }
    
    public static byte[] decrypt(byte[] message , byte[] secret) throws Exception{
    	return cipher(Cipher.DECRYPT_MODE, message, secret);
    }
    
    /**
     * The secret must be at least 32 bytes: bytes 0-15 become the key and bytes 16-31 the IV, and
     * any bytes past 32 are ignored. A shorter array makes System.arraycopy throw. The session
     * secret from SRPServer.makeZ is a SHA-256 digest, so it is exactly 32 bytes and both sides
     * derive the same key and IV.
     */
    private static byte[] cipher(int mode, byte[] message , byte[] secret) throws Exception{
    	byte[] key = new byte[16];
    	byte[] iv = new byte[16];
    	System.arraycopy(secret, 0, key, 0, 16);
    	System.arraycopy(secret, 16, iv, 0, 16);
    	
        SecretKeySpec secretKey = new SecretKeySpec(key, Enc);
        IvParameterSpec ivParamSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance(EncAlgo);
        cipher.init(mode, secretKey, ivParamSpec);
        // With PKCS5 padding over 16-byte SEED blocks, a 32-byte message encrypts to 48 bytes.
        return cipher.doFinal(message);
    }
}
