/*
 * Keeps, for the whole app, the tag last delivered and the memory layout taken from its Get System
 * Info answer; NFCCommands fills it and reads the addressing mode back, and Helper clamps
 * addresses to its block count.
 */
package de.ellano.pp60pro;

import android.app.Application;
import android.nfc.Tag;

/**
 * The application object: holds the NFC tag last delivered to a screen and what the tag reported
 * in its answer to Get System Info (memory size, addressing), which NFCCommands and Helper
 * use for addressing.
 */
public class DataDevice extends Application {

	private Tag currentTag;
	private int memorySize;				// number of blocks, 0 while unknown
	private boolean twoByteAddress;		// blocks are addressed with 2 bytes (protocol extension flag)

	public void setCurrentTag(Tag tag) {
		currentTag = tag;
	}

	/**
	 * Takes the fields of a Get System Info answer (ISO 15693: flags, info flags, UID, then DSFID,
	 * AFI, memory size and IC reference as the info flags announce them). With the protocol
	 * extension flag the number of blocks takes two bytes.
	 */
	public void setSystemInfo(byte[] answer, boolean protocolExtension) {
		// Only the low three bits are tested, so the sign of the byte does not matter.
		int info = answer[1];
		int i = 10;						// after flags, info flags and the 8-byte UID
		if ((info & 0x01) != 0) i++;	// DSFID
		if ((info & 0x02) != 0) i++;	// AFI
		if ((info & 0x04) != 0) {
			memorySize = answer[i++] & 0xFF;
			if (protocolExtension) memorySize |= (answer[i++] & 0xFF) << 8;
			// The tag reports the block count minus one: a size byte of 0x3F gives 64 blocks, and
			// with the extension the bytes 0xFF, 0x01 give 0x1FF + 1 = 512. Without the 0x04 flag,
			// memorySize keeps its earlier value.
			memorySize++;
		}
		twoByteAddress = protocolExtension;
	}

	public int getMemorySize() {
		return memorySize;
	}

	public boolean isTwoByteAddress() {
		return twoByteAddress;
	}
}
