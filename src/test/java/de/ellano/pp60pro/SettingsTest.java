package de.ellano.pp60pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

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
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
		shadowOf(Looper.getMainLooper()).idle();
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
}
