/*
 * Stand-in for the maker's crypto library, which no registry serves: hex text over java.util.HexFormat.
 */
package dorlato.util;

import java.util.HexFormat;

public class HexUtil {
	public static String toString(byte[] data) {
		return HexFormat.of().formatHex(data);
	}

	public static byte[] fromString(byte[] hexDigits) {
		return HexFormat.of().parseHex(new String(hexDigits));
	}
}
