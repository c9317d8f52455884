/*
 * Robolectric tests that drive the pro line's screens against a ClockStandIn at the far end of the
 * link. A bonded device named PP60 is set up and buttons are pressed. The helpers then wait for
 * the shared serial service to reach a state and idle the main looper, so that handler messages
 * and toasts are delivered. Projects are built through reflection and turned into the 1667-byte
 * image, which is compared with what the clock holds or returns. The serial service lives in a
 * static field of StartupActivity_easy_pro, so setUp clears it and tearDown stops it, keeping one
 * test's link out of the next.
 */
package de.ellano.pp60pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldDataArray;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.clocks.CldDataEntries;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;
import de.ellano.pp60pro.clocks.CldDatakey;
import de.ellano.pp60pro.clocks.CldIO;
import de.ellano.pp60pro.stubs.ClockStandIn;

/**
 * Pro line over Bluetooth: the start screen's Read and the editor's Send talk to a stand-in for
 * the clock at the far end of the serial link.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	private BluetoothAdapter adapter;
	private BluetoothDevice pp60;
	private ClockStandIn clock;

	@Before
	public void setUp() {
		// Without this reset, a link from an earlier test would still count as connected.
		StartupActivity_easy_pro.SetSerialService(null);
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		// Shortened so that a silent clock fails after one second per awaited byte.
		BluetoothSerialService.timeout = 1000;
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		pp60 = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(pp60).setName("PP60");
		// With a bonded PP60 the start screen can reach the clock without the device list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(pp60));
	}

	@After
	public void tearDown() throws Exception {
		// stop() ends both worker threads before the next test builds a new service.
		if (StartupActivity_easy_pro.GetSerialService() != null) StartupActivity_easy_pro.GetSerialService().stop();
		if (clock != null) clock.drop();
	}

	@Test
	public void readWithBluetoothOffAsksToSwitchItOn() {
		// With Bluetooth off, Read must ask the system to switch it on instead of connecting.
		shadowOf(adapter).setEnabled(false);
		Activity start = startScreen();
		start.findViewById(R.id.projectRead).performClick();
		Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
	}

	@Test
	public void readFromTheClockShowsItsProgramInTheEditor() throws Exception {
		clock = new ClockStandIn(pp60, image(project("SC 28.11 pro")));
		// A bonded device with no name is listed ahead of PP60, and the read must still reach
		// PP60.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("66:77:88:99:AA:BB"), pp60)));	// one without a name first
		Activity start = Robolectric.buildActivity(StartupActivity_easy_pro.class, new Intent().putExtra("easy", "pro"))
				.setup().recreate().get();	// turned, say: the link and the read reach the new screen
		pressTwiceAndConnect(start.findViewById(R.id.projectRead));
		assertEquals(R.drawable.stat_sys_data_bluetooth, icon(start.findViewById(R.id.projectRead)));
		assertEquals(start.getString(R.string.read) + " " + start.getString(R.string.Ok), ShadowToast.getTextOfLatestToast());
		MainActivity editor = editor(shadowOf(start).getNextStartedActivity());
		assertEquals("SC 28.11 pro", CkgData.getClockName());
		// project() made four entries, so four must come back and the editor shows one group for
		// each.
		assertEquals(4, MainActivity.getCld().getDataCounter());
		assertEquals(4, ((ExpandableListView) editor.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void severalClocksOfTheControlWordAreOfferedToChoose() throws Exception {
		clock = new ClockStandIn(pp60, image(project("SC 48.21 pro")));
		Activity start = startScreen();
		pressTwiceAndConnect(start.findViewById(R.id.projectRead));
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(start.getString(R.string.uhrtypwaehlen), shadowOf(chooser).getTitle().toString());
		assertArrayEquals(new String[]{"SC 48.21 pro", "SC 48.22 pro"}, shadowOf(chooser).getItems());
		// Picks the second clock type, then confirms.
		shadowOf(chooser).clickOnItem(1);
		chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		editor(shadowOf(start).getNextStartedActivity());
		assertEquals("SC 48.22 pro", CkgData.getClockName());
		assertEquals(4, MainActivity.getCld().getDataCounter());
	}

	@Test
	public void emptyClockSaysSo() throws Exception {
		// An image of 0xFF bytes throughout must give the empty toast and no editor.
		byte[] empty = new byte[1667];
		Arrays.fill(empty, (byte) 0xFF);
		clock = new ClockStandIn(pp60, empty);
		Activity start = startScreen();
		pressTwiceAndConnect(start.findViewById(R.id.projectRead));
		assertEquals(start.getString(R.string.read) + " " + start.getString(R.string.cld_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void withoutABondedPP60TheUserChoosesTheDevice() throws Exception {
		Activity start = readToTheDeviceList();
		Intent chooser = shadowOf(start).getNextStartedActivityForResult().intent;
		assertEquals(DeviceListActivity.class.getName(), chooser.getComponent().getClassName());
		shadowOf(start).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, pp60.getAddress()));
		// The read was waiting on the device list; it runs once the chosen device is connected.
		awaitState(3);
		assertEquals("SC 38.11 pro", CkgData.getClockName());
		// READ_ACTION carries the image that was read to the editor.
		assertNotNull(shadowOf(start).getNextStartedActivity().getByteArrayExtra("READ_ACTION"));
	}

	@Test
	public void aReadLeftInTheDeviceListIsDropped() throws Exception {
		Activity start = readToTheDeviceList();
		// Leaving the list with RESULT_CANCELED must drop the pending read.
		shadowOf(start).receiveResult(shadowOf(start).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		MainActivity editor = editor(project("SC 28.21 pro"));
		editor.findViewById(R.id.ButtonSendNFC).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, pp60.getAddress()));
		// Clears what the start screen started before the link came up, so the assertNull below
		// sees only what happens after it.
		shadowOf(start).clearNextStartedActivities();
		awaitState(3);
		// Only the editor's write ran: the clock holds the editor's image, and the dropped read
		// opened no editor.
		assertArrayEquals(image(MainActivity.getCld()), clock.image());
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void deviceListReturnsThePairedOrAFoundDevice() {
		Activity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		assertEquals("PP60\n" + pp60.getAddress(), ((ListView) list.findViewById(R.id.paired_devices)).getItemAtPosition(0));
		list.findViewById(R.id.button_scan).performClick();
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView found_ = list.findViewById(R.id.new_devices);
		// Measured and laid out so that the list has its rows in place before the click.
		found_.measure(0, 0);
		found_.layout(0, 0, 480, 400);
		shadowOf(found_).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(found.getAddress(), shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}

	@Test
	public void sendWritesTheProjectToTheClock() throws Exception {
		clock = new ClockStandIn(pp60, new byte[1667]);
		CldData cld = project("SC 28.21 pro");
		startScreen();
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(adapter.getRemoteDevice("66:77:88:99:AA:BB"), pp60)));	// one without a name first
		MainActivity editor = editor(cld);
		pressTwiceAndConnect(editor.findViewById(R.id.ButtonSendNFC));
		assertEquals(editor.getString(R.string.write) + " " + editor.getString(R.string.Ok), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(image(MainActivity.getCld()), clock.image());
	}

	@Test
	public void connectionStateShowsOnTheButtonsOfBothScreens() throws Exception {
		clock = new ClockStandIn(pp60, new byte[1667]);
		// Connects are held back until unblocked, so the connecting state stays visible.
		shadowOf(pp60.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		Activity start = startScreen();
		Button read = start.findViewById(R.id.projectRead);
		Button send = editor(project("SC 28.11 pro")).findViewById(R.id.ButtonSendNFC);
		// Pressed twice as in pressTwiceAndConnect, but without waiting, so the state is still
		// CONNECTING.
		send.performClick();
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(start.getString(R.string.connecting), read.getText().toString());
		// The state change reaches both screens: the read button on the start screen and the send
		// button in the editor.
		assertEquals(start.getString(R.string.connecting), send.getText().toString());
		shadowOf(pp60.createRfcommSocketToServiceRecord(UUID.randomUUID())).unblockConnect();
		awaitState(3);
		assertEquals(start.getString(R.string.readDataKey_BT), read.getText().toString());
		assertEquals(R.drawable.stat_sys_data_bluetooth, icon(read));
		assertEquals(start.getString(R.string.write), send.getText().toString());
		// When the clock drops the link, the state falls back to 0 and the grey icon returns.
		clock.drop();
		awaitState(0);
		assertEquals(R.drawable.device_access_bluetooth_gray, icon(read));
	}

	private static int icon(Button button) {
		// getCompoundDrawables orders its drawables left, top, right, bottom, so index 2 is the
		// icon on the right.
		return shadowOf(button.getCompoundDrawables()[2]).getCreatedFromResId();
	}

	@Test
	public void everyClockTypeComesBackAsWrittenThroughTheLink() throws Exception {
		clock = new ClockStandIn(pp60, new byte[1667]);
		Activity start = startScreen();
		boolean connected = false;
		for (String name : new String[]{"SC 38.11 pro", "SC08.11 pro", "SC 28.11 pro", "SC 28.21 pro", "SC 48.11 pro"}) {
			MainActivity editor = editor(project(name));
			Button send = editor.findViewById(R.id.ButtonSendNFC);
			// The link stays up after the first pass, so a single press sends.
			if (connected) send.performClick();
			else pressTwiceAndConnect(send);
			connected = true;
			// For these clocks the editor shows an instructions dialog, and the write's toast is
			// checked only after the dialog is closed.
			if (name.startsWith("SC08.1")) {
				AlertDialog instructions = (AlertDialog) ShadowAlertDialog.getLatestDialog();
				assertEquals(name + " " + editor.getString(R.string.instructions), shadowOf(instructions).getTitle().toString());
				instructions.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(name, editor.getString(R.string.write) + " " + editor.getString(R.string.Ok), ShadowToast.getTextOfLatestToast());
			byte[] written = clock.image();
			assertArrayEquals(name, image(MainActivity.getCld()), written);

			// Read on the start screen must give back exactly the bytes the clock received, and
			// the editor must rebuild the same image from them.
			start.findViewById(R.id.projectRead).performClick();
			Intent read = shadowOf(start).getNextStartedActivity();
			assertArrayEquals(name, written, read.getByteArrayExtra("READ_ACTION"));
			editor(read);
			// Clock names are compared without spaces.
			assertEquals(name, CkgData.getClockName().replace(" ", ""), name.replace(" ", ""));
			assertArrayEquals(name, written, image(MainActivity.getCld()));
		}
	}

	@Test
	public void linkErrorsReachTheUser() throws Exception {
		clock = new ClockStandIn(pp60, image(project("SC 28.11 pro")));
		Activity start = startScreen();
		Button read = start.findViewById(R.id.projectRead);
		shadowOf(pp60.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		// The third press comes while the connect is held back, and it gets not_connected.
		read.performClick();
		read.performClick();
		read.performClick();
		assertEquals(start.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
		shadowOf(pp60.createRfcommSocketToServiceRecord(UUID.randomUUID())).unblockConnect();
		// The clock now answers nothing, so the read that runs once the link is up must end in a
		// timeout.
		clock.setBehaviour(ClockStandIn.SILENT);
		awaitState(3);
		assertEquals(start.getString(R.string.read) + " " + start.getString(R.string.TIMEOUT_ERROR), ShadowToast.getTextOfLatestToast());
		// The clock now hangs up on a read, which must reach the user as CONNECTION_LOST.
		clock.setBehaviour(ClockStandIn.HANGS_UP);
		read.performClick();
		assertEquals(start.getString(R.string.read) + " " + start.getString(R.string.CONNECTION_LOST), ShadowToast.getTextOfLatestToast());
	}

	/** No PP60 is bonded and the clock holds a program: Read, pressed twice, opens the device list. */
	private Activity readToTheDeviceList() throws Exception {
		// No bonded devices, so the start screen has none to pick and opens DeviceListActivity.
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		clock = new ClockStandIn(pp60, image(project("SC 38.11 pro")));
		Activity start = startScreen();
		Button read = start.findViewById(R.id.projectRead);
		read.performClick();
		read.performClick();
		return start;
	}

	/** The start screen of the pro line. */
	private static Activity startScreen() {
		return Robolectric.buildActivity(StartupActivity_easy_pro.class, new Intent().putExtra("easy", "pro")).setup().get();
	}

	/** The editor as the start screen opens a project file. */
	private static MainActivity editor(CldData cld) throws Exception {
		// The project is saved to a file and opened by path, the way the start screen opens it.
		File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "p.cld");
		try (FileOutputStream out = new FileOutputStream(file)) {
			new CldIO().saveFile(cld, out);
		}
		return editor(new Intent().putExtra("PROJECT_ACTION", 1).putExtra("FILE_PATH", file.getAbsolutePath()));
	}

	private static MainActivity editor(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/** The first press fetches the adapter, the second connects; the job runs once connected. */
	private static void pressTwiceAndConnect(View button) throws Exception {
		button.performClick();
		button.performClick();
		awaitState(3);
	}

	private static void awaitState(int state) throws Exception {
		// Polls every 10 ms, up to 500 times (about 5 s), until the worker threads reach the
		// state. Idling the main looper afterwards delivers the queued handler messages and
		// toasts.
		for (int i = 0; i < 500 && StartupActivity_easy_pro.GetSerialService().getState() != state; i++) Thread.sleep(10);
		assertEquals(state, StartupActivity_easy_pro.GetSerialService().getState());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The image CldDatakey makes of a project, in the order sendData puts it. */
	private static byte[] image(CldData cld) {
		byte[] data = new byte[1667];
		// CldDatakey is fed the sortForDupser order; sort() afterwards restores the editor's
		// order, so cld can still be compared.
		cld.sortForDupser();
		new CldDatakey(cld, data, 0);
		cld.sort();
		return data;
	}

	/** A project of the clock with four entries on different channels and times. */
	private static CldData project(String clock) throws Exception {
		assertTrue(clock, CkgData.compareClockNamesAndSet(clock));
		int type = CkgData.clockType();
		// Types 1 and 5 need their own data classes.
		CldData cld = type == 1 ? new CldDataAstro() : type == 5 ? new CldDataDaemmerung() : new CldData();
		cld.setProjectName("p.cld");
		// The entries are filled through private fields, by reflection.
		Field data = CldDataArray.class.getDeclaredField("data");
		Field kanal = CldDataEntries.class.getDeclaredField("kanal");
		Field schaltzeit = CldDataEntries.class.getDeclaredField("schaltzeit");
		data.setAccessible(true);
		kanal.setAccessible(true);
		schaltzeit.setAccessible(true);
		for (int i = 0; i < 4; i++) {
			cld.addEntry();
			// Each entry goes on channel i mod channelCount: with 2 channels the four entries go
			// to channels 0, 1, 0, 1.
			Object entry = ((List<?>) data.get(cld)).get(i);
			((int[]) kanal.get(entry))[0] = 0;
			((int[]) kanal.get(entry))[i % CkgData.channelCount()] = 1;
			// Switching times in milliseconds: 20:00 for the first entry and 50 minutes earlier
			// for each after it, so 17:30 for the last; astro projects (type 1) get no times.
			if (type != 1) schaltzeit.set(entry, (20 * 60 - 50 * i) * 60000L);
		}
		return cld;
	}
}
