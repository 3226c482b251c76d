/*
 * Supplies random bytes and strings from one shared generator, and reversibly encrypts keystore
 * passwords. A 16-byte key and IV are derived from a fixed salt plus an alias by repeated SHA-1
 * hashing and used with SEED in CBC mode with PKCS5 padding; the ciphertext is stored as Base64.
 * encryptKsPasswd and decryptKsPasswd must be given the same alias. Any failure is rethrown as a
 * RuntimeException carrying only the original exception's text.
 */
package dorlato.wskit.server.util;

import dorlato.util.Base64;
import dorlato.util.BytesUtil;
import dorlato.xcrypto.Cipher;
import dorlato.xcrypto.MessageDigest;
import dorlato.xcrypto.PRNG;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtil 
{
    /**
     * One generator instance is shared by every caller of the class.
     */
    private static PRNG prng = PRNG.getPRNGInstance("DSA-RNG-SHA1");

    public static byte[] getRandomBytes(int len)
    {
        byte[] buf = new byte[len];
        prng.nextBytes(buf);
        return buf;
    }

    public static String getRandomString(int len)
    {
        return getRandomString(len, false);
    }

    public static String getRandomString(int len, boolean decorated)
    {
        byte[] buf = new byte[len];
        prng.nextBytes(buf);
        // len bytes encode to more than len Base64 characters and only the first len are kept;
        // e.g. len 10 gives 16 characters cut to 10, and the cut never reaches the "=" padding.
        String rndStr = Base64.encode(buf).substring(0, len);
        if(decorated) {
            // Replacing "+" and "/" leaves only letters and digits.
            rndStr = rndStr.replaceAll("\\+", "X");
            rndStr = rndStr.replaceAll("/", "O");
        }
        return rndStr;
    }

    //----------------------------------------------------------------
    // Key Store Password helper
    //----------------------------------------------------------------
    public static String encryptKsPasswd(String alias, String ksPasswd)
    {
        try {
            final String salt = "BTW::SSLSIGN::KS-PASSWD::";
            // getBytes and new String use the platform default charset, so non-ASCII passwords
            // only round-trip under the same default.
            byte[] data = ksPasswd.getBytes();
            byte[] encData = _encrypt(salt, alias, data);
            return Base64.encode(encData);
        }
        catch (Exception e) {
            throw new RuntimeException(e + "");
        }
    }

    public static String decryptKsPasswd(String alias, String encKsPasswd)
    {
        try {
            final String salt = "BTW::SSLSIGN::KS-PASSWD::";
            byte[] encData = Base64.decode(encKsPasswd);
            byte[] data = _decrypt(salt, alias, encData);
            return new String(data);
        }
        catch (Exception e) {
            throw new RuntimeException(e + "");
        }
    }    

    private static byte[] _kdf(String salt, String seed) throws Exception
    {
        // The digest of salt plus seed is rehashed 1024 times in all; the first 16 of its 20 bytes
        // form the key, and one more hash supplies the IV. The same salt and seed always give the
        // same 32-byte key and IV.
        final int iterations = 1024;
        byte[] hashInput = (salt + seed).getBytes();
        byte[] digest = null;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (int i = 0; i < iterations; i++) {
            digest = md.digest(hashInput);
            hashInput = digest;
        }
        byte[] key = BytesUtil.subBytes(digest, 0, 16);

        digest = md.digest(digest);
        byte[] iv = BytesUtil.subBytes(digest, 0, 16);
        
        return BytesUtil.add(key, iv);
    }
    
    private static byte[] _encrypt(String salt, String seed, byte[] data) throws Exception
    {
        byte[] keyAndIv = _kdf(salt, seed);
        byte[] key = BytesUtil.subBytes(keyAndIv, 0, 16);
        // Takes the bytes from offset 16, the IV half built by _kdf.
        byte[] iv = BytesUtil.subBytes(keyAndIv, 16);
        SecretKeySpec secretKey = new SecretKeySpec(key, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // SEED uses 16-byte blocks, so padding rounds the output up; a 5-byte password becomes 16
        // bytes, or 24 Base64 characters.
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        return cipher.doFinal(data);
    }

    private static byte[] _decrypt(String salt, String seed, byte[] encData) throws Exception
    {
        byte[] keyAndIv = _kdf(salt, seed);
        byte[] key = BytesUtil.subBytes(keyAndIv, 0, 16);
        byte[] iv = BytesUtil.subBytes(keyAndIv, 16);
        SecretKeySpec secretKey = new SecretKeySpec(key, "SEED");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return cipher.doFinal(encData);
    }    
}
