package com.dorlatix.packetloss.utils;

/**
 * Hex string helpers for the tag's frames.
 */
public class DataConvertUtils {

	/**
	 * "80010302" becomes {0x80, 0x01, 0x03, 0x02}; either case is accepted.
	 */
	public static byte[] hexToBytes(String hex) {
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Each character becomes the two hex digits of its ASCII code, e.g. "13" becomes "3133".
	 */
	public static String charToHex(String s) {
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			sb.append(String.format("%02X", s.charAt(i) & 0xFF));
		}
		return sb.toString();
	}
}
