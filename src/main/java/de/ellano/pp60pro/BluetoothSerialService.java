/*
 * Keeps one serial link to a clock and runs the read and write exchanges over it. connect() ends
 * any earlier attempt or link, then a ConnectThread opens the socket and passes it to connected().
 * connected() starts a ConnectedThread that queues every incoming byte. readHex and writeHex send
 * a frame on the caller's thread and take their answer from that queue. The thread fields and the
 * state are shared by callers and both workers and are changed only under this object's lock. A
 * worker reports back only while it is still the current one.
 */
package de.ellano.pp60pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.ellano.pp60pro.clocks.CldDatakey;

/**
 * Serial link (RFCOMM, serial port profile) to the clock. connect() opens it on a worker thread,
 * a second worker takes in whatever the clock sends. Every state change goes to the handler given
 * at construction and to the one set with set2ndHandler: what=1 with arg1 = 0 (none),
 * 2 (connecting) or 3 (connected); a failed or dropped link goes back to 0. Once connected,
 * what=4 carries the device's name under "device_name".
 *
 * Framing on the link (the app asks, the clock answers):
 * <pre>
 *   read : app   -> 'R' (0x52)
 *          clock -> ACK (0x06), the 1667-byte image, CRC low byte, CRC high byte
 *   write: app   -> 'W' (0x57), the 1667-byte image, CRC low byte, CRC high byte
 *          clock -> ACK (0x06) when the CRC matches and the image is stored, NAK (0x15) otherwise
 * </pre>
 * CRC: CRC-16 over the 1667 image bytes, polynomial 0x1021, start 0xFFFF
 * (CldDatakey.GenerateChecksumCRC16). An answer that stops for longer than the timeout ends the
 * exchange. readHex and writeHex block and return R.string.Ok or the string id of what went wrong:
 * CONNECTION_ERROR (not connected), CONNECTION_LOST (link dropped), CONNECTION_RxError (answer
 * does not start with ACK), TIMEOUT_ERROR (no answer), CHECKSUM_ERROR (CRC wrong or NAK).
 */
public class BluetoothSerialService {

	private static final String TAG = "BluetoothSerialService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;
	private static final int MESSAGE_STATE_CHANGE = 1;
	private static final int MESSAGE_DEVICE_NAME = 4;

	/**
	 * Every exchange frame is this image plus one leading byte (command or ACK) and two CRC bytes,
	 * 1670 bytes in all.
	 */
	private static final int IMAGE_SIZE = 1667;
	private static final byte CMD_READ = 'R';
	private static final byte CMD_WRITE = 'W';
	private static final byte ACK = 0x06;
	private static final byte NAK = 0x15;
	/** Longest gap (ms) allowed in an answer of the clock (tests set it shorter). */
	static int timeout = 3000;

	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private String deviceName;
	private final Handler handler;
	private Handler handler2;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	/**
	 * Read and written only under this object's lock; getState gives callers a snapshot that may
	 * already be outdated.
	 */
	private int state = STATE_NONE;

	public BluetoothSerialService(Context context, Handler handler) {
		this.handler = handler;
	}

	public BluetoothAdapter GetBluetoothAdapter() { return adapter; }
	public void SetBluetoothAdapter(BluetoothAdapter a) { adapter = a; }
	public BluetoothDevice GetBluetoothDevice() { return device; }
	public void SetBluetoothDevice(BluetoothDevice d) { device = d; }
	public void SetDeviceName(String name) { deviceName = name; }

	public synchronized int getState() { return state; }

	public synchronized void set2ndHandler(Handler h) { handler2 = h; }
	public synchronized void remove2ndHandler() { handler2 = null; }

	private synchronized void setState(int newState) {
		state = newState;
		send(MESSAGE_STATE_CHANGE, newState, null);
	}

	/** One message of its own to each handler. */
	private synchronized void send(int what, int arg1, Bundle data) {
		// A Message goes to one target only, so each handler gets its own from obtainMessage; a
		// second handler that was never set or was removed is skipped.
		for (Handler h : new Handler[]{handler, handler2}) {
			if (h == null) continue;
			Message msg = h.obtainMessage(what, arg1, -1);
			if (data != null) msg.setData(data);
			msg.sendToTarget();
		}
	}

	/** Opens the link to the device on a worker thread; the outcome comes as a state message. */
	public synchronized void connect(BluetoothDevice d) {
		// Ends an earlier attempt or link first, so at most one socket is open; the ended threads
		// no longer count as current and report nothing.
		cancelThreads();
		device = d;
		connectThread = new ConnectThread(d);
		connectThread.start();
		// Sent after start() but still under the lock. connected() and connectionFailed() need the
		// same lock, so the CONNECTING message always comes before the message with the outcome.
		setState(STATE_CONNECTING);
	}

	public synchronized void stop() {
		cancelThreads();
		// The guard keeps a second stop() from sending another state-0 message.
		if (state != STATE_NONE) setState(STATE_NONE);
	}

	/**
	 * Not synchronized itself: it is only called from connect() and stop(), which hold the lock.
	 */
	private void cancelThreads() {
		if (connectThread != null) { connectThread.cancel(); connectThread = null; }
		if (connectedThread != null) { connectedThread.cancel(); connectedThread = null; }
	}

	/**
	 * Runs on the ConnectThread while that thread holds the lock and is still the current attempt.
	 * The device-name message goes out before CONNECTED, so a handler acting on CONNECTED has
	 * already been sent the name.
	 */
	private synchronized void connected(BluetoothSocket socket, BluetoothDevice d) {
		connectThread = null;
		try {
			connectedThread = new ConnectedThread(socket);
		} catch (IOException e) {
			// Without its streams the socket is unusable: it is closed and the state drops to 0,
			// and no CONNECTED is ever sent.
			Log.e(TAG, "no streams", e);
			close(socket);
			setState(STATE_NONE);
			return;
		}
		connectedThread.start();
		Bundle bundle = new Bundle();
		bundle.putString("device_name", d.getName());
		send(MESSAGE_DEVICE_NAME, 0, bundle);
		setState(STATE_CONNECTED);
	}

	/**
	 * Identity check: a ConnectThread whose socket connect() or stop() closed also ends up here,
	 * and must not reset the state of the attempt or link that replaced it.
	 */
	private synchronized void connectionFailed(ConnectThread t) {
		if (connectThread != t) return;
		connectThread = null;
		setState(STATE_NONE);
	}

	/**
	 * Same rule for a replaced link; a cancelled link does not call here at all.
	 */
	private synchronized void connectionLost(ConnectedThread t) {
		if (connectedThread != t) return;
		connectedThread = null;
		setState(STATE_NONE);
	}

	/** Reads the clock's image into data (1667 bytes). */
	public int readHex(byte[] data) {
		// The link is taken once under the lock. If it drops during the exchange, the LOST marker
		// in its queue ends receive().
		ConnectedThread link = link();
		if (link == null) return R.string.CONNECTION_ERROR;
		int result = link.send(new byte[]{CMD_READ});
		if (result != R.string.Ok) return result;
		// ACK, 1667 image bytes, CRC low byte, CRC high byte.
		byte[] answer = new byte[1 + IMAGE_SIZE + 2];
		result = link.receive(answer);
		if (result != R.string.Ok) return result;
		if (answer[0] != ACK) return R.string.CONNECTION_RxError;
		int crc = CldDatakey.GenerateChecksumCRC16(answer, 1, 1 + IMAGE_SIZE);
		// The CRC travels low byte first: a CRC of 0x1A2B must arrive as 0x2B at answer[1668] and
		// 0x1A at answer[1669].
		if ((answer[1 + IMAGE_SIZE] & 0xff) != (crc & 0xff) || (answer[2 + IMAGE_SIZE] & 0xff) != crc >> 8)
			return R.string.CHECKSUM_ERROR;
		// data is changed only on success; after any error it keeps its earlier content.
		System.arraycopy(answer, 1, data, 0, IMAGE_SIZE);
		return R.string.Ok;
	}

	/** Writes data (1667 bytes) to the clock. */
	public int writeHex(byte[] data) {
		ConnectedThread link = link();
		if (link == null) return R.string.CONNECTION_ERROR;
		byte[] frame = new byte[1 + IMAGE_SIZE + 2];
		frame[0] = CMD_WRITE;
		// data must hold at least 1667 bytes, or arraycopy throws before anything is sent.
		System.arraycopy(data, 0, frame, 1, IMAGE_SIZE);
		int crc = CldDatakey.GenerateChecksumCRC16(frame, 1, 1 + IMAGE_SIZE);
		// Low byte then high byte, the same order readHex expects from the clock; each cast keeps
		// the low 8 bits.
		frame[1 + IMAGE_SIZE] = (byte) crc;
		frame[2 + IMAGE_SIZE] = (byte) (crc >> 8);
		int result = link.send(frame);
		if (result != R.string.Ok) return result;
		byte[] answer = new byte[1];
		result = link.receive(answer);
		if (result != R.string.Ok) return result;
		// Any answer byte other than NAK or ACK counts as a receive error.
		if (answer[0] == NAK) return R.string.CHECKSUM_ERROR;
		return answer[0] == ACK ? R.string.Ok : R.string.CONNECTION_RxError;
	}

	/**
	 * Null unless CONNECTED, so a call while connecting fails at once with CONNECTION_ERROR.
	 */
	private synchronized ConnectedThread link() {
		return state == STATE_CONNECTED ? connectedThread : null;
	}

	/**
	 * A failed close is only logged, because every caller is already giving up the socket.
	 */
	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
	}

	/** Opens the RFCOMM socket; connect() blocks until the device answers or fails. */
	private class ConnectThread extends Thread {
		private final BluetoothDevice target;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice target) {
			this.target = target;
		}

		@Override
		public void run() {
			// adapter is set only through SetBluetoothAdapter; without it no discovery is
			// cancelled.
			if (adapter != null) adapter.cancelDiscovery();
			try {
				socket = target.createRfcommSocketToServiceRecord(SPP_UUID);
				// Blocks. If cancel() closes the socket from another thread, this throws, and
				// connectionFailed then does nothing because the attempt is no longer current.
				socket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				close(socket);
				connectionFailed(this);
				return;
			}
			// connect() or stop() may have replaced or dropped this attempt after socket.connect()
			// returned; in that case the socket is closed instead of installed.
			synchronized (BluetoothSerialService.this) {
				if (connectThread != this) { close(socket); return; }
				connected(socket, target);
			}
		}

		void cancel() {
			// socket stays null until createRfcommSocketToServiceRecord returns, and close() skips
			// null.
			close(socket);
		}
	}

	/** Takes in every byte the clock sends; a closed or broken stream is a lost link. */
	private class ConnectedThread extends Thread {
		/**
		 * A marker in the queue: real bytes are masked to 0..255, so -1 can never be mistaken for
		 * one.
		 */
		private static final int LOST = -1;
		private final BluetoothSocket socket;
		private final InputStream in;
		private final OutputStream out;
		/**
		 * Filled by run() on this worker, drained by send() and receive() on the caller's thread;
		 * the blocking queue lets both share it without further locking.
		 */
		private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<>();
		/**
		 * canceled means the link was closed on purpose, so there is no log and no connectionLost.
		 * lost means the stream ended; send() reads it on the caller's thread, hence volatile.
		 */
		private volatile boolean canceled, lost;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			byte[] buffer = new byte[256];
			try {
				int n;
				// read returns -1 when the clock closes the stream, and throws once cancel()
				// closes the socket; either way the loop ends.
				while ((n = in.read(buffer)) >= 0) {
					for (int i = 0; i < n; i++) received.add(buffer[i] & 0xff);
				}
			} catch (IOException e) {
				if (!canceled) Log.e(TAG, "link lost", e);
			}
			lost = true;
			// A waiting receive() picks this up at once instead of running into the timeout.
			received.add(LOST);
			if (!canceled) connectionLost(this);
		}

		/** Drops what is left of an earlier answer and sends the frame. */
		int send(byte[] frame) {
			// The queue is cleared before lost is checked. A LOST marker removed here is still
			// seen through the flag, and one that arrives later stays in the queue for receive().
			received.clear();
			if (lost) return R.string.CONNECTION_LOST;
			try {
				out.write(frame);
				out.flush();
				return R.string.Ok;
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
				return R.string.CONNECTION_LOST;
			}
		}

		/** Fills answer completely, or says why it could not. */
		int receive(byte[] answer) {
			try {
				for (int i = 0; i < answer.length; i++) {
					// The timeout applies to each byte, not to the whole answer: 1670 bytes that
					// arrive with gaps shorter than the timeout all pass, however long the total
					// takes.
					Integer b = received.poll(timeout, TimeUnit.MILLISECONDS);
					if (b == null) return R.string.TIMEOUT_ERROR;
					// b is unboxed here, so the value -1 is compared, not the Integer object.
					if (b == LOST) return R.string.CONNECTION_LOST;
					answer[i] = (byte) (int) b;
				}
				return R.string.Ok;
			} catch (InterruptedException e) {
				// An interrupt of the waiting thread also counts as a lost link.
				return R.string.CONNECTION_LOST;
			}
		}

		void cancel() {
			// Set before the socket is closed, so run() sees it when its read fails and stays
			// silent; interrupt() then wakes this worker.
			canceled = true;
			close(socket);
			interrupt();
		}
	}
}
