/*
 * Runs the login side of the exchange for an account whose values were saved at registration. The
 * constructor parses the stored public-key and encrypted-info strings. After that, srpStep2,
 * srpStep4 and srpStep6 must be called in that order on the same instance, because each step reads
 * fields the previous one set. Step 2 sends B, step 4 checks the client proof M1 and returns M2,
 * R2 and a fresh r under the session key, and step 6 checks dA before releasing EK. A failed check
 * returns null.
 */
package dorlato.wskit.srp.server;

import dorlato.util.Base64;
import dorlato.wskit.srp.SRPUtil;
import dorlato.xcrypto.MessageDigest;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class DecServer implements Serializable {
    private static final long serialVersionUID = 5104267746325659131L;
     
    private SRPServer _srp;
    
    private byte[] _b;
    private byte[] _B;
    private byte[] _A;
    private byte[] _Y;
    private byte[] _r;
    private byte[] R2;
    
    private byte[] DH;
    private byte[] EK;
    
    private byte[] _Z;
    
    /**
	 * @PUB_KEY : Groupname|Y(base64 encoded)|R2(base64 encoded)
	 * @ENC_INFO : DH(base64 encoded)|EK(base64 encoded)
     */
    public DecServer(String PUB_KEY, String ENC_INFO){
        // If a string does not split into exactly the expected number of parts, the matching
        // fields stay null and the later steps fail with a NullPointerException. For example,
        // "2048|<Y>|<R2>" gives three parts: the group name, Y and R2.
        String[] pubKeyArray = PUB_KEY.split("\\"+SRPUtil.DELIMITER);
        if (pubKeyArray.length == 3) {
            _srp = new SRPServer(pubKeyArray[0]);
            _Y  = Base64.decode(pubKeyArray[1]);
            R2  = Base64.decode(pubKeyArray[2]);
        }
        
        String[] encInfoArray = ENC_INFO.split("\\"+SRPUtil.DELIMITER);
        if (encInfoArray.length == 2) {
            DH = Base64.decode(encInfoArray[0]);
            EK = Base64.decode(encInfoArray[1]);
        }
    }
    
    public JSONObject srpStep2(JSONObject request)throws JSONException{
    	String A = request.getString(SRPUtil.SRP_A);
        _A = Base64.decode(A);
        // b is the server's secret exponent; it is kept for step 4 and never sent.
        _b = SRPUtil.generateRandom(32);
        BigInteger B = _srp.makeB(new BigInteger(1, _b), new BigInteger(1, _Y));
        // toByteArray is two's-complement, so B gains a leading zero byte when its top bit is set.
        // These exact bytes are sent and later hashed into u and M1, so the client must hash the
        // bytes it received.
        _B = B.toByteArray();
        
        JSONObject obj = new JSONObject();
        obj.put(SRPUtil.SRP_B, Base64.encode(_B));
        return obj;
    }
    
    public JSONObject srpStep4(JSONObject request)throws JSONException{
    	String cM1 = request.getString(SRPUtil.SRP_M1);
    	
    	//check M1
        byte[] u = _srp.makeU(_A, _B);
        // S = (A * Y^u mod N)^b mod N, with u read as an unsigned number from H(A || B).
        BigInteger S = _srp.makeS(new BigInteger(1, _A), new BigInteger(1, _Y), new BigInteger(1, _b), new BigInteger(1, u));
        // S is zero only when A is a multiple of N
        if (S.signum() == 0) {
            return null;
        }
        byte[] sM1 = _srp.makeM(_A, _B, S.toByteArray());
        // The comparison is made on the Base64 text, ignoring case.
        if (cM1.equalsIgnoreCase(Base64.encode(sM1))) {
            // Z = H(S) becomes the 32-byte secret for sessionEncrypt and sessionDecrypt; it is set
            // only after M1 matches.
            _Z = _srp.makeZ(S.toByteArray());
            byte[] M2 = _srp.makeM(_A, sM1, S.toByteArray());
            // r is a new 32-byte challenge held for step 6, where the client must hash it together
            // with DH.
            _r = SRPUtil.generateRandom(32);
            try {
                JSONObject obj = new JSONObject();
                obj.put(SRPUtil.SRP_M2, sessionEncrypt(M2));
                obj.put(SRPUtil.SRP_R2, sessionEncrypt(R2));
                obj.put(SRPUtil.SRP_R, sessionEncrypt(this._r));
                return obj;
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public JSONObject srpStep6(JSONObject request)throws JSONException{
        String E_DA = request.getString(SRPUtil.SRP_DA);
        try {
            byte[] cDA = sessionDecrypt(E_DA);
            // The expected dA is H(DH || r). The client's value arrives encrypted under Z and must
            // match byte for byte.
            MessageDigest md = MessageDigest.getInstance(SRPUtil.HashAlgo);
            md.update(DH);
            md.update(_r);
            byte[] DA = md.digest();
            if (!Arrays.equals(cDA, DA)) {
                return null;
            }
            JSONObject obj = new JSONObject();
            // EK is released only after dA matches, and it is re-encrypted under this session's Z.
            obj.put(SRPUtil.SRP_EK, sessionEncrypt(EK));
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    private String sessionEncrypt(byte[] message) throws Exception{
        byte[] encrypted = SRPUtil.encrypt(message, _Z);
        return Base64.encode(encrypted);
    }

    private byte[] sessionDecrypt(String b64) throws Exception{
        byte[] cipherBytes = Base64.decode(b64);
        return SRPUtil.decrypt(cipherBytes, _Z);
    }
}
