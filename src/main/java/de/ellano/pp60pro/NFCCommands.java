package de.ellano.pp60pro;

import android.nfc.Tag;

public class NFCCommands {

	public static byte[] SendGetSystemInfoCommandCustom(Tag tag, DataDevice dataDevice) {
		return null;
	}

	public static byte[] SendPresentPasswordCommand(Tag tag, byte passwordNumber, byte[] password, DataDevice dataDevice) {
		return new byte[]{1};
	}

	public static byte[] SendReadSingleBlockCommand(Tag tag, byte[] address, DataDevice dataDevice) {
		return new byte[]{1};
	}

	public static byte[] SendWriteSingleBlockCommand(Tag tag, byte[] address, byte[] data, DataDevice dataDevice) {
		return new byte[]{1};
	}
}
