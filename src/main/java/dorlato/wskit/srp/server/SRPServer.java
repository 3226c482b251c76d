/*
 * Holds one group's modulus N and generator g, looked up by name, and computes the server's values
 * for the exchange. DecServer and RegServer each create one and call makeB, makeU, makeS, makeM
 * and makeZ on it.
 */
package dorlato.wskit.srp.server;

import dorlato.wskit.srp.Groups;
import dorlato.wskit.srp.SRPUtil;
import dorlato.xcrypto.MessageDigest;

import java.io.Serializable;
import java.math.BigInteger;

public class SRPServer implements Serializable {
    private static final long serialVersionUID = 1L;

    private String MD = SRPUtil.HashAlgo;

    private BigInteger _n;
    private BigInteger _g;

    public SRPServer(String groupName){
        Groups group = new Groups(groupName);
        _n = group.getN();
        _g = group.getG();
    }

    public BigInteger makeB(BigInteger b, BigInteger Y){
        // B = (g^b mod N + 3*Y) mod N. For example, with N=23, g=5, b=6 and Y=4: 5^6 mod 23 = 8,
        // and 8 + 12 = 20, so B = 20.
        return _g.modPow(b, _n).add(Y.multiply(BigInteger.valueOf(3))).mod(_n);
    }

    public byte[] makeU(byte[] A, byte[] B){
        MessageDigest md = MessageDigest.getInstance(MD);
        md.update(A);
        md.update(B);
        return md.digest();
    }

    /**
     * Y^u is reduced mod N before multiplying by A, and the final modPow reduces the product, so S
     * lies in [0, N).
     */
    public BigInteger makeS(BigInteger A, BigInteger Y, BigInteger b, BigInteger u){
        return A.multiply(Y.modPow(u, _n)).modPow(b, _n);
    }

    public byte[] makeM(byte[] A, byte[] B, byte[] S){
        MessageDigest md = MessageDigest.getInstance(MD);
        md.update(A);
        md.update(B);
        md.update(S);
        return md.digest();
    }

    /**
     * Hashes the bytes of S to give the 32-byte session secret that SRPUtil.cipher splits into a
     * key and an IV.
     */
    public byte[] makeZ(byte[] M){
        MessageDigest md = MessageDigest.getInstance(MD);
        md.update(M);
        return md.digest();
    }
}
