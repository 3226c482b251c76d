/*
 * Stand-in for the maker's crypto library, which no registry serves: byte array helpers over java.util.Arrays.
 */
package dorlato.util;

import java.util.Arrays;

public class BytesUtil {
	/** @return the bytes from index from up to index to, exclusive */
	public static byte[] subBytes(byte[] data, int from, int to) {
		return Arrays.copyOfRange(data, from, to);
	}

	public static byte[] subBytes(byte[] data, int from) {
		return subBytes(data, from, data.length);
	}

	public static byte[] add(byte[] a, byte[] b) {
		byte[] res = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, res, a.length, b.length);
		return res;
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
