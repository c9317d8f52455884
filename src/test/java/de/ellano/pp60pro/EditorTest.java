package de.ellano.pp60pro;

import static de.ellano.pp60pro.ProjectsTest.dialog;
import static de.ellano.pp60pro.ProjectsTest.editor;
import static de.ellano.pp60pro.ProjectsTest.idle;
import static de.ellano.pp60pro.ProjectsTest.newProject;
import static de.ellano.pp60pro.ProjectsTest.ok;
import static de.ellano.pp60pro.ProjectsTest.pick;
import static de.ellano.pp60pro.ProjectsTest.pressOk;
import static de.ellano.pp60pro.ProjectsTest.startScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import de.ellano.pp60pro.clocks.CldData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The editor's jobs on projects made and opened from the start screen: view the program, add,
 * delete, duplicate and edit entries, save on leaving, Home. A tall screen keeps an opened entry's
 * rows all on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class EditorTest {

	private MainActivity editor;
	private ExpandableListView list;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new pro project: clock type list index, clock index (see assets/ckg and ClockType). */
	private ActivityController<MainActivity> create(String name, int type, int clock) {
		ActivityController<MainActivity> controller = newProject(startScreen("pro"), name, type, clock);
		editor = controller.get();
		list = editor.findViewById(R.id.expandableListView);
		return controller;
	}

	private View row(int flat) {
		idle();
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** A tap on a row of the list (group or entry line), as the list hands it on. */
	private AlertDialog tap(int flat) {
		list.performItemClick(row(flat), flat, list.getItemIdAtPosition(flat));
		return dialog();
	}

	private String text(int flat, int id) {
		return ((TextView) row(flat).findViewById(id)).getText().toString();
	}

	private String line(int flat) {
		return text(flat, R.id.listChild);
	}

	private CldData cld() {
		return MainActivity.getCld();
	}

	@Test
	public void viewListsTheEntriesAndTheInfoLine() {
		create("Hall", 1, 1);
		editor.findViewById(R.id.btnAdd).performClick();
		pick(dialog(), 1);
		pressOk(dialog());

		assertEquals(editor.getString(R.string.infoTextTyp) + ": SC 28.21 pro\n" + editor.getString(R.string.infoTextFilename) + ": Hall.cld",
				((TextView) editor.findViewById(R.id.textInfo)).getText().toString());
		assertEquals("1", text(0, R.id.groupNumberTV));
		assertEquals(", Weekly", text(0, R.id.schaltTypView));
		assertEquals("On", text(0, R.id.schaltfunktion));
		assertEquals(", 00:00 h", text(0, R.id.schaltzeit));
		assertEquals("AB", text(0, R.id.channelAView) + text(0, R.id.channelBView));
		assertEquals("1234567", text(0, R.id.weekday1) + text(0, R.id.weekday2) + text(0, R.id.weekday3) + text(0, R.id.weekday4)
				+ text(0, R.id.weekday5) + text(0, R.id.weekday6) + text(0, R.id.weekday7));
		assertEquals("Channels: A: Yes | B: Yes", line(1));
		assertEquals("Switching type: Weekly", line(2));
		assertEquals("Function: On", line(3));
		assertEquals("Weekdays: Mo, Tu, We, Th, Fr, Sa, Su", line(4));
		assertEquals("Switching time: 00:00 h", line(5));
	}

	@Test
	public void addAsksForChannelsAndAFullClockSaysSo() {
		create("Shed", 1, 1);
		editor.findViewById(R.id.btnAdd).performClick();
		AlertDialog chooser = dialog();
		assertEquals(editor.getString(R.string.chooseChannel), shadowOf(chooser).getTitle());
		assertArrayEquals(Arrays.copyOf(editor.getResources().getStringArray(R.array.kanal), 2), shadowOf(chooser).getItems());
		pick(chooser, 0);
		assertFalse(ok(chooser).isEnabled());
		pick(chooser, 1);
		pressOk(chooser);
		assertArrayEquals(new int[]{0, 1}, Arrays.copyOf(cld().getActiveChannels(0), 2));
		assertEquals("Channels: A: No | B: Yes", line(1));

		create("Porch", 3, 0);
		for (int i = 0; i < 25; i++) editor.findViewById(R.id.btnAdd).performClick();
		assertEquals(25, cld().getDataCounter());
		editor.findViewById(R.id.btnAdd).performClick();
		assertEquals(25, cld().getDataCounter());
		assertEquals(editor.getString(R.string.maxSchalt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesOrDuplicatesAnEntry() {
		create("Barn", 1, 0);
		editor.findViewById(R.id.btnAdd).performClick();
		tap(0);
		assertTrue(row(0).performLongClick());
		AlertDialog menu = dialog();
		assertArrayEquals(editor.getResources().getStringArray(R.array.groupMenu), shadowOf(menu).getItems());
		assertFalse(ok(menu).isEnabled());
		pick(menu, 1);
		pressOk(menu);
		assertEquals(2, cld().getDataCounter());
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		row(0).performLongClick();
		pick(menu = dialog(), 0);
		pressOk(menu);
		assertEquals(1, cld().getDataCounter());
		row(0).performLongClick();
		pick(menu = dialog(), 0);
		pressOk(menu);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.add_new_item_here_LL).getVisibility());
	}
}
