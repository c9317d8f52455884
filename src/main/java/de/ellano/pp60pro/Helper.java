/*
 * Static conversions used when building the NFC requests. A hex entry is cleaned, parsed into
 * bytes or a 2-byte block address, and the start address and block count are clamped to the memory
 * size kept in DataDevice.
 */
package de.ellano.pp60pro;

/**
 * Conversions between hex strings, bytes and block addresses for the NFC requests. A block address
 * is two bytes {high, low}, written as 4 hex digits; a number of blocks is a decimal string.
 */
public class Helper {

	/** "A53C" gives {0xA5, 0x3C}: two hex digits a byte. */
	public static byte[] ConvertStringToHexBytes(String s) {
		// An odd length drops the last digit ("ABC" gives {0xAB}); a pair that is not hex throws
		// NumberFormatException.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** {0x01, 0x02} gives 0x0102. */
	public static int Convert2bytesHexaFormatToInt(byte[] b) {
		return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
	}

	/** 0x0102 gives {0x01, 0x02}. */
	public static byte[] ConvertIntTo2bytesHexaFormat(int v) {
		return new byte[]{(byte) (v >> 8), (byte) v};
	}

	/** Keeps what a hex keyboard entry may hold: hex digits, in upper case. */
	public static String castHexKeyboard(String s) {
		// For example "a5-3c" becomes "A53C".
		return s.toUpperCase().replaceAll("[^0-9A-F]", "");
	}

	/** The start block as 4 hex digits, kept inside the memory the tag reported. */
	public static String FormatStringAddressStart(String s, DataDevice d) {
		int address = s.length() == 0 ? 0 : Integer.parseInt(s, 16);
		// memorySize 0 means unknown and leaves the address unchanged; with 64 blocks, "0050" (80)
		// becomes 63, giving "003F".
		if (d.getMemorySize() > 0 && address >= d.getMemorySize()) address = d.getMemorySize() - 1;
		// The mask keeps 4 digits: 0x10005 gives "0005".
		return String.format("%04X", address & 0xFFFF);
	}

	/**
	 * The number of blocks (decimal) to read from the start block (4 hex digits), cut to what fits
	 * in the memory the tag reported.
	 */
	public static String FormatStringNbBlockInteger(String n, String start, DataDevice d) {
		int blocks = Integer.parseInt(n);
		int left = d.getMemorySize() - Integer.parseInt(start, 16);
		// With 64 blocks, start "003C" (60) and n "10", only 4 blocks are left, so the result is
		// "4".
		if (d.getMemorySize() > 0 && blocks > left) blocks = left;
		return String.valueOf(blocks);
	}
}
