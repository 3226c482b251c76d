/*
 * Runs the registration side of the exchange on one instance. srpStep2 takes the client's group, A
 * and verifier Y and returns B. srpStep4 checks M1 and returns M2 plus a fresh R2 under the
 * session key Z. srpStep6 decrypts the client's DH and EK. After that, getSrpPubKey and
 * getSrpEncInfo give the two strings that DecServer's constructor reads back, so the steps must
 * run in order before either getter is called.
 */
package dorlato.wskit.srp.server;

import dorlato.util.Base64;
import dorlato.wskit.srp.SRPUtil;

import java.io.Serializable;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class RegServer implements Serializable {

    private static final long serialVersionUID = 3191082774543347591L;

    private SRPServer _srp;
    private String _groupName;
    private byte[] _Y;
    private byte[] _R2;
    
    private byte[] _DH;
    private byte[] _EK;

    private byte[] _b;
    private byte[] _B;
    private byte[] _A;

    private byte[] _Z;

    public JSONObject srpStep2(JSONObject request)throws JSONException{
        // The group comes from the client and is saved so getSrpPubKey can store it.
        _groupName = request.getString(SRPUtil.SRP_Group);
        _srp = new SRPServer(_groupName);

        String A = request.getString(SRPUtil.SRP_A);
        String Y = request.getString(SRPUtil.SRP_Y);
        _A = Base64.decode(A);
        _Y = Base64.decode(Y);

        _b = SRPUtil.generateRandom(32);
        // B = (g^b + 3Y) mod N. b stays on this instance for step 4.
        BigInteger B = _srp.makeB(new BigInteger(1,_b),new BigInteger(1, _Y));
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
        if(cM1.equalsIgnoreCase(Base64.encode(sM1))) {
            _Z = _srp.makeZ(S.toByteArray());
            // R2 is generated once here and kept in the public-key string, so DecServer sends this
            // same R2 at each later login.
            _R2 = SRPUtil.generateRandom(32);
            byte[] M2 = _srp.makeM(_A, sM1, S.toByteArray());
            try {
                JSONObject obj = new JSONObject();
                obj.put(SRPUtil.SRP_R2, sessionEncrypt(_R2));
                obj.put(SRPUtil.SRP_M2, sessionEncrypt(M2));
                return obj;
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        return null;
    }
    
    /**
     * Returns nothing. If a value fails to decrypt, the error is only printed and that field keeps
     * its earlier value, which is null on a fresh instance.
     */
    public void srpStep6(JSONObject request)throws JSONException{
        String E_DH = request.getString(SRPUtil.SRP_DH);
        String E_EK = request.getString(SRPUtil.SRP_EK);
        try {
            _DH = sessionDecrypt(E_DH);
            _EK = sessionDecrypt(E_EK);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    private String sessionEncrypt(byte[] message) throws Exception{
        byte[] encrypted = SRPUtil.encrypt(message, _Z);
        return Base64.encode(encrypted);
    }

    private byte[] sessionDecrypt(String b64) throws Exception{
        byte[] cipherBytes = Base64.decode(b64);
        return SRPUtil.decrypt(cipherBytes, _Z);
    }

    /**
     * @return : group|Y(base64 encoded)|R2
     */
    public String getSrpPubKey() {
        // These fields are set only by the steps above, so call this after srpStep4 has succeeded.
        String yStr = Base64.encode(_Y);
        String r2Str = Base64.encode(_R2);
        return _groupName + SRPUtil.DELIMITER + yStr + SRPUtil.DELIMITER + r2Str;
    }
    
    /**
     * @return : DH(Base64.encoded) | EK(Base64.encoded)
     */
    public String getSrpEncInfo(){
    	// Call after srpStep6; the order, DH then EK, matches what DecServer parses.
    	String dhStr  = Base64.encode(_DH);
    	String ekStr  = Base64.encode(_EK);
    	return dhStr+SRPUtil.DELIMITER+ekStr;
    }
    
}
