package kr.co.alrotor.ts.utils;

/**
 * @brief Byte conversions.
 */
public class ByteUtils {

	/**
	 * Reads a string of digits in the given radix, one byte per digit group: "0a1B" with radix 16
	 * gives { 0x0a, 0x1b }. The group width is the number of digits of 255 in that radix.
	 */
	public static byte[] toBytes(String digits, int radix) {
		int width = Integer.toString(255, radix).length();
		byte[] bytes = new byte[digits.length() / width];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(i * width, (i + 1) * width), radix);
		}
		return bytes;
	}
}
