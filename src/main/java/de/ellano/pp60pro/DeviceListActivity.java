package de.ellano.pp60pro;

import android.app.Activity;

public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
