/*
 * Answers NfcV calls from a Memory looked up per Tag in a static map, holding that memory's lock
 * for each command.
 */
package de.ellano.pp60pro.stubs;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A stand-in for an easy clock's NFC memory (the real clock can't be had): an ISO 15693 tag of
 * 128 blocks of 4 bytes, as a Robolectric shadow of android.nfc.tech.NfcV. Its transceive()
 * answers Get System Info, Read Single Block, Write Single Block and the custom command Present
 * Password (0xB3, with the IC manufacturer code of its UID) from an in-memory block store. Writes
 * need the store's password to have been presented; reads are open, as the app reads an SC18.13's
 * control block before any password. A real tag takes time per command: so does this one, through
 * SystemClock.sleep, which is what moves Robolectric's clock. As on Android, one NfcV object at a
 * time can be connected to a tag, and closing any of them disconnects the tag. The clock behind
 * the memory acts only when asked to (Memory.sc1813ClockTakesRequest). A block's next reads or
 * writes can be made to fail (Memory.failedReads, failedWrites).
 * Use with @Config(shadows = ShadowNfcVTag.class): Tag tag = ShadowNfcVTag.createTag(memory).
 */
@Implements(NfcV.class)
public class ShadowNfcVTag extends ShadowBasicTagTechnology {

	private static final int MS_PER_COMMAND = 5;
	static final byte[] UID = {0x21, 0x43, 0x65, (byte) 0x87, 0x10, 0x32, 0x02, (byte) 0xE0};	// LSB first: maker 0x02

	/** The tag's memory and the password that guards its writes. */
	public static class Memory {
		public final byte[] bytes = new byte[128 * 4];
		final byte[] password;
		boolean unlocked;
		/** How many of the next reads and writes of each block fail, as when the phone slips. */
		public final int[] failedReads = new int[128], failedWrites = new int[128];

		public Memory(byte[] password) {
			this.password = password;
		}

		/**
		 * What an SC18.13 clock does with a request the app wrote (bytes 64 and 65 differ): it takes
		 * the settings and switching times with their CRCs (bytes 68..83) into the area the app
		 * reads back (112..127, where CldDatakey mirrors them) and acknowledges with byte 65 = 64.
		 */
		public void sc1813ClockTakesRequest() {
			System.arraycopy(bytes, 68, bytes, 112, 16);
			bytes[65] = bytes[64];
		}
	}

	private static final Map<Tag, Memory> tags = new IdentityHashMap<>();

	@RealObject NfcV nfcV;
	private boolean connected;

	/** A tag in the field holding memory. */
	public static synchronized Tag createTag(Memory memory) {
		Bundle extras = new Bundle();
		extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
		extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
		Tag tag = Tag.createMockTag(UID.clone(), new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 0);
		tags.put(tag, memory);
		return tag;
	}

	@Resetter
	public static synchronized void reset() {
		tags.clear();
	}

	@Implementation
	protected void connect() throws IOException {
		if (!nfcV.getTag().setConnectedTechnology(TagTechnology.NFC_V))
			throw new IOException("Only one TagTechnology can be connected at a time.");
		connected = true;
	}

	@Implementation
	protected void close() {
		connected = false;
		nfcV.getTag().setTechnologyDisconnected();
	}

	@Implementation
	protected boolean isConnected() {
		return connected && nfcV.getTag().getConnectedTechnology() == TagTechnology.NFC_V;
	}

	@Implementation
	protected byte[] transceive(byte[] frame) throws IOException {
		if (!isConnected()) throw new IllegalStateException("Call connect() first!");
		SystemClock.sleep(MS_PER_COMMAND);
		Memory memory;
		synchronized (ShadowNfcVTag.class) {
			memory = tags.get(nfcV.getTag());
		}
		synchronized (memory) {
			return answer(memory, frame);
		}
	}

	private static byte[] answer(Memory memory, byte[] frame) throws IOException {
		if ((frame[0] & 0x08) != 0) return error(0x03);	// protocol extension: not needed up to 256 blocks
		int blocks = memory.bytes.length / 4;
		switch (frame[1]) {
			case 0x2B:	// Get System Info: DSFID, AFI, memory size, IC reference
				byte[] info = new byte[15];
				info[1] = 0x0F;
				System.arraycopy(UID, 0, info, 2, 8);
				info[12] = (byte) (blocks - 1);
				info[13] = 3;
				info[14] = 0x4E;
				return info;
			case (byte) 0xB3:	// Present Password: other makers' custom commands get no answer
				if (frame[2] != UID[6]) throw new IOException("Tag was lost.");
				memory.unlocked = Arrays.equals(memory.password, Arrays.copyOfRange(frame, 4, 8));
				return memory.unlocked ? new byte[]{0} : error(0x0F);
			case 0x20:	// Read Single Block
				// The block number is always read from byte 2, so the Address flag (0x20) is
				// ignored, whereas a real ISO 15693 tag addressed that way takes its UID from
				// bytes 2 to 9 and the block number after it.
				int block = frame[2] & 0xFF;
				if (block >= blocks) return error(0x10);
				if (memory.failedReads[block] > 0) { memory.failedReads[block]--; return error(0x13); }
				// The Option flag (0x40) is ignored too, whereas a real tag answering with it set
				// puts a block security status byte ahead of the four data bytes.
				byte[] read = new byte[5];
				System.arraycopy(memory.bytes, block * 4, read, 1, 4);
				return read;
			case 0x21:	// Write Single Block
				block = frame[2] & 0xFF;
				if (block >= blocks) return error(0x10);
				if (!memory.unlocked) return error(0x12);
				if (memory.failedWrites[block] > 0) { memory.failedWrites[block]--; return error(0x13); }
				System.arraycopy(frame, 3, memory.bytes, block * 4, 4);
				return new byte[]{0};
			default:
				return error(0x01);
		}
	}

	private static byte[] error(int code) {
		return new byte[]{1, (byte) code};
	}
}
