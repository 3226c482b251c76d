/*
 * Stand-in for the maker's crypto library, which no registry serves: hands on to java.util.Base64.
 */
package dorlato.util;

public class Base64 {
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** @return null when the text is not Base64 */
	public static byte[] decode(String text) {
		try {
			return java.util.Base64.getDecoder().decode(text);
		} catch(IllegalArgumentException e) {
			return null;
		}
	}
}
