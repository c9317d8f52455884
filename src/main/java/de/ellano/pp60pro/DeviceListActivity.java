/*
 * Lets the user pick a Bluetooth device for the serial link. onCreate fills the paired list from
 * the bonded devices and registers a receiver. The receiver adds devices a discovery finds to the
 * second list and restores the title when the discovery ends. Both lists share one click listener,
 * which parses the address back out of the row text. The receiver is unregistered and any running
 * discovery cancelled in onDestroy.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

/**
 * Lists the paired Bluetooth devices and, after button_scan, the ones a discovery finds. Picking
 * one returns its address under EXTRA_DEVICE_ADDRESS with RESULT_OK; leaving returns
 * RESULT_CANCELED. Each row shows the name and, on its last line, the address.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter btAdapter;
	private ArrayAdapter<String> newDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before anything else, so every way of leaving other than a click on a device returns
		// it.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button goes away so that a further press cannot restart a running discovery.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> paired = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(paired);
		// deviceClick is a field initialized at construction, so it is already set when onCreate
		// uses it.
		pairedList.setOnItemClickListener(deviceClick);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(newDevices);
		newList.setOnItemClickListener(deviceClick);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		btAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
		if (bonded.size() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : bonded) paired.add(device.getName() + "\n" + device.getAddress());
		} else {
			paired.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (btAdapter != null) btAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// A discovery already running is cancelled first, so startDiscovery begins a fresh one.
		if (btAdapter.isDiscovering()) btAdapter.cancelDiscovery();
		btAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener deviceClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			String info = ((TextView) v).getText().toString();
			// For "PP60\n00:11:22:33:44:55" this gives the address. A row with no line break gives
			// lastIndexOf -1 and so the whole text, which checkBluetoothAddress rejects.
			String address = info.substring(info.lastIndexOf('\n') + 1);
			// the "none paired" / "none found" rows carry no address
			if (!BluetoothAdapter.checkBluetoothAddress(address)) return;
			// Discovery is stopped before the result goes back, so it does not keep running after
			// the list is gone.
			btAdapter.cancelDiscovery();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired ones are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// Only an empty list gets the "none found" row, and the click listener ignores
				// that row.
				if (newDevices.getCount() == 0) newDevices.add(getString(R.string.none_found));
			}
		}
	};
}
