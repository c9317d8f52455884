/*
 * Builds ISO 15693 request frames and sends each one over its own NfcV connection. Get System Info
 * runs first and stores the block count and addressing mode in DataDevice. The block read and
 * write frames take their layout from that, so the order of calls matters. Every request except
 * Get System Info returns an answer whose first byte callers can always read.
 */
package de.ellano.pp60pro;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

/**
 * ISO 15693 requests to the clock's NFC memory through NfcV. Each call connects to the tag itself
 * and closes the connection again. An answer starts with the tag's response flags: 0 done, 1 error
 * (followed by the error code). A request the tag does not answer gives {1}.
 */
public class NFCCommands {

	private static final byte FLAG_HIGH_DATA_RATE		= 0x02;
	private static final byte FLAG_PROTOCOL_EXTENSION	= 0x08;	// block numbers take two bytes
	private static final byte GET_SYSTEM_INFO			= 0x2B;
	private static final byte READ_SINGLE_BLOCK			= 0x20;
	private static final byte WRITE_SINGLE_BLOCK		= 0x21;
	private static final byte PRESENT_PASSWORD			= (byte) 0xB3;	// custom command

	/**
	 * Tries Get System Info without and then with the protocol extension flag (tags beyond 256
	 * blocks answer only the latter) and keeps what the tag reports in dataDevice. Returns the
	 * answer, or null when the tag gave none.
	 */
	public static byte[] SendGetSystemInfoCommandCustom(Tag tag, DataDevice dataDevice) {
		// Flags 0x02 first, then 0x0A.
		for (byte flags : new byte[]{FLAG_HIGH_DATA_RATE, FLAG_HIGH_DATA_RATE | FLAG_PROTOCOL_EXTENSION}) {
			byte[] answer = send(tag, new byte[]{flags, GET_SYSTEM_INFO});
			// The answer needs at least 10 bytes (flags, info flags, 8-byte UID) and status 0; a
			// shorter answer or an error moves on to the next flags.
			if (answer != null && answer.length >= 10 && answer[0] == 0) {
				// True only on the second pass, the one with the extension flag.
				dataDevice.setSystemInfo(answer, flags != FLAG_HIGH_DATA_RATE);
				return answer;
			}
		}
		return null;
	}

	/**
	 * Present Password: request flags, command, IC manufacturer code (byte 6 of the UID, which the
	 * tag sends least significant byte first), password number, 4 password bytes.
	 */
	public static byte[] SendPresentPasswordCommand(Tag tag, byte passwordNumber, byte[] password, DataDevice dataDevice) {
		// password must have at least 4 bytes and the tag id at least 7.
		byte[] frame = {FLAG_HIGH_DATA_RATE, PRESENT_PASSWORD, tag.getId()[6], passwordNumber,
				password[0], password[1], password[2], password[3]};
		return answered(send(tag, frame));
	}

	/** Answers status and, when it is 0, the block's 4 bytes. address is {high, low}. */
	public static byte[] SendReadSingleBlockCommand(Tag tag, byte[] address, DataDevice dataDevice) {
		return answered(send(tag, blockFrame(READ_SINGLE_BLOCK, address, dataDevice, new byte[0])));
	}

	/** Answers the status of writing the 4 bytes of data. address is {high, low}. */
	public static byte[] SendWriteSingleBlockCommand(Tag tag, byte[] address, byte[] data, DataDevice dataDevice) {
		return answered(send(tag, blockFrame(WRITE_SINGLE_BLOCK, address, dataDevice, data)));
	}

	/**
	 * A tag of up to 256 blocks takes the block number in one byte, the low one: callers may carry
	 * other values in the high byte then (readSC18XX counts its second half there). A larger tag
	 * takes both, least significant first, with the protocol extension flag.
	 */
	private static byte[] blockFrame(byte command, byte[] address, DataDevice dataDevice, byte[] data) {
		boolean twoBytes = dataDevice.isTwoByteAddress();
		// Flags and command, then one or two address bytes, then data. Reading block {0x01, 0x02}
		// gives {0x02, 0x20, 0x02} on a small tag and {0x0A, 0x20, 0x02, 0x01} on a large one.
		byte[] frame = new byte[(twoBytes ? 4 : 3) + data.length];
		frame[0] = (byte) (twoBytes ? FLAG_HIGH_DATA_RATE | FLAG_PROTOCOL_EXTENSION : FLAG_HIGH_DATA_RATE);
		frame[1] = command;
		frame[2] = address[1];
		if (twoBytes) frame[3] = address[0];
		// Data goes at the end; for a read it is empty and nothing is copied.
		System.arraycopy(data, 0, frame, frame.length - data.length, data.length);
		return frame;
	}

	private static byte[] answered(byte[] answer) {
		// A missing or empty answer becomes status 1, so answer[0] always exists for callers.
		return answer == null || answer.length == 0 ? new byte[]{1} : answer;
	}

	private static byte[] send(Tag tag, byte[] frame) {
		NfcV nfcV = NfcV.get(tag);
		try {
			// Only one technology object can be connected to a tag at a time: closing first ends
			// a connection that a caller still holds.
			nfcV.close();
			nfcV.connect();
			return nfcV.transceive(frame);
		} catch (Exception e) {
			// Any failure, a lost tag included, gives null, which answered() turns into {1}.
			return null;
		} finally {
			// Closed in every case, so the next request can connect again.
			try { nfcV.close(); } catch (Exception e) { }
		}
	}
}
