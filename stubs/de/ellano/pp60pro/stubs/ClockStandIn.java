/*
 * Runs as a daemon thread that serves one command at a time until the shadow socket's streams
 * close, sharing its image with callers under its own lock.
 */
package de.ellano.pp60pro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import de.ellano.pp60pro.clocks.CldDatakey;

/**
 * A stand-in for the clock (pro line) at the far end of the Bluetooth serial link, for tests.
 * It sits on Robolectric's shadow BluetoothSocket (the one socket every device hands out): it
 * reads what the app writes to the socket and feeds its answers into the socket's input stream,
 * following the framing described in BluetoothSerialService:
 * 'R' -> ACK, image, CRC (low, high); 'W', image, CRC -> ACK (image kept) or NAK (CRC wrong).
 * It keeps the last 1667-byte image written to it. setBehaviour: ANSWERS (default), SILENT (takes
 * in commands but answers none) or HANGS_UP (ends the link on the next command); drop() ends the
 * link from the clock's side at once.
 */
public class ClockStandIn extends Thread {

	private static final int SIZE = 1667;
	private final BluetoothSocket socket;
	private byte[] image;
	public static final int ANSWERS = 0, SILENT = 1, HANGS_UP = 2;
	private volatile int behaviour = ANSWERS;

	public ClockStandIn(BluetoothDevice device, byte[] image) throws IOException {
		socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		this.image = image.clone();
		setDaemon(true);
		start();
	}

	public synchronized byte[] image() {
		return image.clone();
	}

	public void setBehaviour(int behaviour) {
		this.behaviour = behaviour;
	}

	public void drop() throws IOException {
		shadowOf(socket).getInputStreamFeeder().close();
		shadowOf(socket).getOutputStreamSink().close();
	}

	@Override
	public void run() {
		DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		OutputStream out = shadowOf(socket).getInputStreamFeeder();
		try {
			while (true) {
				int command = in.read();
				if (command < 0) return;
				if (behaviour == HANGS_UP) {
					drop();
					return;
				}
				if (behaviour == SILENT) continue;
				if (command == 'R') {
					byte[] frame = new byte[1 + SIZE + 2];
					frame[0] = 0x06;
					System.arraycopy(image(), 0, frame, 1, SIZE);
					int crc = CldDatakey.GenerateChecksumCRC16(frame, 1, 1 + SIZE);
					frame[1 + SIZE] = (byte) crc;
					frame[2 + SIZE] = (byte) (crc >> 8);
					out.write(frame);
				} else if (command == 'W') {
					byte[] frame = new byte[SIZE + 2];
					in.readFully(frame);
					int crc = CldDatakey.GenerateChecksumCRC16(frame, 0, SIZE);
					boolean ok = (frame[SIZE] & 0xff) == (crc & 0xff) && (frame[SIZE + 1] & 0xff) == crc >> 8;
					if (ok) {
						synchronized (this) {
							System.arraycopy(frame, 0, image, 0, SIZE);
						}
					}
					out.write(ok ? 0x06 : 0x15);
				}
				out.flush();
			}
		} catch (IOException e) {
			// the link is gone
		}
	}
}
