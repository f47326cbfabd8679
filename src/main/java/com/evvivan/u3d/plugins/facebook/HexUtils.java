/*
 * Converts between byte arrays and hex strings. For valid input, encode and hexToBytes undo each
 * other.
 */
package com.evvivan.u3d.plugins.facebook;

final class HexUtils {
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private HexUtils() {
	}

	/**
	 * Two lower-case hex digits a byte.
	 */
	static String encode(byte[] data) {
		if (data == null) {
			return null;
		}
		// An empty array gives an empty string.
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask after the shift drops the sign bits of a negative byte. For example, byte
			// -1 gives index 15 for both digits, so the output is "ff".
			out[i * 2] = DIGITS[(data[i] >> 4) & 0x0f];
			out[i * 2 + 1] = DIGITS[data[i] & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Reads hex digits of either case, two a byte. Gives null for null, an odd length or a
	 * non-hex digit.
	 */
	static byte[] hexToBytes(String hex) {
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			// For example, "7f" gives high 7 and low 15, so byte 127. "ff" gives 255, which is
			// stored as -1.
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
