package de.ellano.pp60pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TimePicker;

import de.ellano.pp60pro.clocks.CkgData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private File dir;
	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		for (String name : new String[]{"a.cld", "b.cld"})
			try (FileOutputStream out = new FileOutputStream(new File(dir, name))) { out.write(name.getBytes()); }
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		i.putExtra("PROJECT_FILENAME", "a.cld");
		i.putExtra("FILE_PATH", new File(dir, "a.cld").getPath());
		i.putExtra("CANNEL_COUNT", 4);
		i.putExtra("FILE_CREATOR", "");
		i.putExtra("FILE_DESCRIPTION", "");
		i.putExtra("CHANNEL_DESCRIPTOR", new String[4]);
		i.putExtra("ZYKLUS_ACTIVE_ARRAY", new int[4]);
		i.putExtra("ZYKLUS_ACTIVE", true);
		i.putExtra("ZYKLUS_PULSE", new long[4]);
		i.putExtra("ZYKLUS_PAUSE", new long[4]);
		i.putExtra("easyPro_Line", "Pro-Line");
		settings = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
	}

	private void clickRow(int group, int child) {
		ExpandableListView list = settings.findViewById(R.id.settingsExpandableListView);
		if (!list.isGroupExpanded(group)) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
			shadowOf(Looper.getMainLooper()).idle();
		}
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void type(String text) {
		EditText input = (EditText) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
		input.setText(text);
	}

	private void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent result() {
		settings.findViewById(R.id.btnBack).performClick();
		return shadowOf(settings).getResultIntent();
	}

	@Test
	public void saveAsRefusesTakenNameAndCopies() {
		clickRow(0, 1);
		type("b");
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		type("c");
		ok();
		assertTrue(new File(dir, "c.cld").exists());
		Intent back = result();
		assertEquals("c.cld", back.getStringExtra("PROJECT_FILENAME"));
	}

	@Test
	public void sortIsReturned() {
		clickRow(0, 0);
		ok();
		assertEquals(settings.getString(R.string.sorted), ShadowToast.getTextOfLatestToast());
		assertTrue(result().getBooleanExtra("PROJECT_SORT", false));
	}

	@Test
	public void renameMovesFileAndHeadline() {
		clickRow(0, 4);
		type("r");
		ok();
		assertTrue(new File(dir, "r.cld").exists());
		assertFalse(new File(dir, "a.cld").exists());
		assertEquals(new File(dir, "r.cld").getPath(), result().getStringExtra("FILE_PATH"));
	}

	@Test
	public void emailAttachesProject() {
		clickRow(0, 2);
		ok();
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals(Uri.fromFile(new File(dir, "a.cld")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void zipOfChosenProjectsIsMailed() throws Exception {
		clickRow(0, 3);
		type("z");
		ok();
		assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		shadowOf(dialog()).clickOnItem(1);
		ok();
		File zip = new File(dir, "z.zip");
		try (ZipFile z = new ZipFile(zip)) {
			assertEquals(1, z.size());
			assertTrue(z.getEntry("a.cld") != null || z.getEntry("b.cld") != null);
		}
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(zip), mail.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void creatorAndDescription() {
		clickRow(0, 5);
		type("Jürgen Müller-Lüdenscheidt und Söhne");
		ok();
		clickRow(0, 6);
		type("Straße vor dem Haus, Außenbeleuchtung");
		ok();
		Intent back = result();
		assertEquals("Juergen Mueller-Luedens", back.getStringExtra("FILE_CREATOR"));
		assertEquals("Strasse vor dem Haus, Aussenbeleuchtung", back.getStringExtra("FILE_DESCRIPTION"));
	}

	@Test
	public void channelNames() {
		clickRow(2, 3);
		type("Pumpe");
		ok();
		assertEquals("Pumpe", result().getStringArrayExtra("CHANNEL_DESCRIPTOR")[3]);
	}

	@Test
	public void cycleOnWithPulseAndPause() {
		clickRow(1, 1);
		setTime(R.id.zyklusPulseLL, 0, 1, 30);
		setTime(R.id.zyklusPauseLL, 2, 0, 5);
		Intent back = result();
		assertEquals(1, back.getIntArrayExtra("ZYKLUS_ACTIVE_ARRAY")[1]);
		assertEquals(90000, back.getLongArrayExtra("ZYKLUS_PULSE")[1]);
		assertEquals(7205000, back.getLongArrayExtra("ZYKLUS_PAUSE")[1]);
	}

	/** Opens the time dialog of the open cycle's pulse or pause row and sets h:m:s. */
	private void setTime(int rowId, int h, int m, int s) {
		ExpandableListView list = settings.findViewById(R.id.settingsExpandableListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i).findViewById(rowId);
			if (row != null && row.isShown()) row.performClick();
		}
		TimePicker hm = dialog().findViewById(R.id.tpHHMM);
		hm.setHour(h);
		hm.setMinute(m);
		((TimePicker) dialog().findViewById(R.id.tpSS)).setMinute(s);
		ok();
	}

	@Test
	public void twilightSettings() {
		CkgData.setConfigword(321);
		Intent i = new Intent(settings.getIntent()).putExtra("ZYKLUS_ACTIVE", false).putExtra("DAEMERUNG", true);
		settings = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		choose(1, 0, 189);		// morning 1000 lux
		choose(1, 1, 9);		// evening 10 lux
		clickRow(1, 2);
		TimePicker ms = dialog().findViewById(R.id.tpHHMM);
		ms.setMinute(2);
		((TimePicker) dialog().findViewById(R.id.tpSS)).setMinute(15);
		ok();
		choose(1, 3, 4);		// hysteresis 20 %
		choose(1, 4, 2);		// external input: active (switch)
		choose(1, 5, 1);		// external type: timer, which adds the timer row
		clickRow(1, 6);
		TimePicker hm = dialog().findViewById(R.id.tpHHMM);
		hm.setHour(1);
		hm.setMinute(0);
		((TimePicker) dialog().findViewById(R.id.tpSS)).setMinute(0);
		ok();
		choose(1, 7, 1);		// turn-off warning on
		Intent back = result();
		assertEquals(1000, back.getIntExtra("MORNIG", 0));
		assertEquals(10, back.getIntExtra("EVENING", 0));
		assertEquals(135000, back.getLongExtra("DELAY_TIME", 0));
		assertEquals(20, back.getIntExtra("HYSTERESIS", 0));
		assertEquals(2, back.getIntExtra("ACTIVE_INACTIVE", 0));
		assertEquals(1, back.getIntExtra("EXTERN_TYP", 0));
		assertEquals(3600000, back.getLongExtra("TIMER", 0));
		assertEquals(1, back.getIntExtra("ADVANCED_WARNING", 0));
	}

	private void choose(int group, int child, int item) {
		clickRow(group, child);
		shadowOf(dialog()).clickOnItem(item);
		ok();
	}
}
