package de.ellano.pp60pro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class BluetoothSerialService {

	private BluetoothAdapter adapter;
	private BluetoothDevice device;

	public BluetoothSerialService(Context context, Handler handler) {
	}

	public BluetoothAdapter GetBluetoothAdapter() { return adapter; }
	public void SetBluetoothAdapter(BluetoothAdapter a) { adapter = a; }
	public BluetoothDevice GetBluetoothDevice() { return device; }
	public void SetBluetoothDevice(BluetoothDevice d) { device = d; }
	public void SetDeviceName(String name) { }
	public void connect(BluetoothDevice d) { }
	public void stop() { }
	public int getState() { return 0; }
	public void set2ndHandler(Handler h) { }
	public void remove2ndHandler() { }
	public int readHex(byte[] data) { return R.string.CONNECTION_ERROR; }
	public int writeHex(byte[] data) { return R.string.CONNECTION_ERROR; }
}
