/*
 * Drives the pro start screen into a new project's editor, then works its program list through
 * taps, long presses and dialogs, checking both the rows shown and the CldData the editor holds.
 * create fills the shared fields start, editor and list, which every helper reads, so a test that
 * calls it twice works on the second project from then on. Rows are addressed by flat list
 * position, with groups and the lines of an opened entry counted together. row idles the main
 * looper before each lookup so the list reflects the last action. Dialog handling comes from
 * ProjectsTest's shared helpers.
 */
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
import static org.junit.Assert.assertNotSame;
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

	/**
	 * Replaced on each create; the start screen is kept so a project saved by leaving the editor
	 * can be reopened from it.
	 */
	private StartupActivity_easy_pro start;
	private MainActivity editor;
	/**
	 * The editor's program list, looked up once per project; every row helper reads it until the
	 * next create.
	 */
	private ExpandableListView list;

	/**
	 * External storage is reported as mounted before each test, ahead of any project being made or
	 * opened.
	 */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new pro project: clock type list index, clock index (see assets/ckg and ClockType). */
	private ActivityController<MainActivity> create(String name, int type, int clock) {
		start = startScreen("pro");
		ActivityController<MainActivity> controller = newProject(start, name, type, clock);
		editor = controller.get();
		list = editor.findViewById(R.id.expandableListView);
		return controller;
	}

	/**
	 * getChildAt counts only the rows on screen, so the flat position is shifted by the first
	 * visible one: with the list scrolled to 3, position 5 is child 2. Idling first lets rows
	 * added by the last action exist.
	 */
	private View row(int flat) {
		idle();
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	/** A tap on a row of the list (group or entry line), as the list hands it on. */
	private AlertDialog tap(int flat) {
		// Passing the row view, its position and its id makes the list call its own item-click
		// listener as a real tap would; the dialog that tap opens is returned.
		list.performItemClick(row(flat), flat, list.getItemIdAtPosition(flat));
		return dialog();
	}

	private String text(int flat, int id) {
		return ((TextView) row(flat).findViewById(id)).getText().toString();
	}

	private String line(int flat) {
		return text(flat, R.id.listChild);
	}

	/**
	 * Read through MainActivity's static getter, so it always reflects the editor opened last.
	 */
	private CldData cld() {
		return MainActivity.getCld();
	}

	@Test
	public void viewListsTheEntriesAndTheInfoLine() {
		create("Hall", 1, 1);
		editor.findViewById(R.id.btnAdd).performClick();
		pick(dialog(), 1);
		pressOk(dialog());

		// The info line joins the clock's type name with the project's file name, the project name
		// plus .cld.
		assertEquals(editor.getString(R.string.infoTextTyp) + ": SC 28.21 pro\n" + editor.getString(R.string.infoTextFilename) + ": Hall.cld",
				((TextView) editor.findViewById(R.id.textInfo)).getText().toString());
		// The group row splits entry 1 over separate views: number, switching type, function,
		// time, one view per channel letter and one per weekday.
		assertEquals("1", text(0, R.id.groupNumberTV));
		assertEquals(", Weekly", text(0, R.id.schaltTypView));
		assertEquals("On", text(0, R.id.schaltfunktion));
		assertEquals(", 00:00 h", text(0, R.id.schaltzeit));
		assertEquals("AB", text(0, R.id.channelAView) + text(0, R.id.channelBView));
		assertEquals("1234567", text(0, R.id.weekday1) + text(0, R.id.weekday2) + text(0, R.id.weekday3) + text(0, R.id.weekday4)
				+ text(0, R.id.weekday5) + text(0, R.id.weekday6) + text(0, R.id.weekday7));
		// Flat positions 1 to 5 are the entry's lines; here they are shown without a tap on the
		// group.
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
		// Only the first two names of the kanal array are offered, matching this clock's two
		// channels.
		assertArrayEquals(Arrays.copyOf(editor.getResources().getStringArray(R.array.kanal), 2), shadowOf(chooser).getItems());
		pick(chooser, 0);
		// With only item 0 picked OK stays disabled; once item 1 is picked as well it is enabled,
		// and the entry ends with channel B only, as its channel line shows.
		assertFalse(ok(chooser).isEnabled());
		pick(chooser, 1);
		pressOk(chooser);
		assertArrayEquals(new int[]{0, 1}, Arrays.copyOf(cld().getActiveChannels(0), 2));
		assertEquals("Channels: A: No | B: Yes", line(1));

		// A second project, type 3 with clock 0, whose entry limit the next steps reach: 24 adds
		// plus one duplicate make 25.
		create("Porch", 3, 0);
		// Each click adds one entry with no dialog answered, as the count of 25 after the
		// duplicate shows.
		for (int i = 0; i < 24; i++) editor.findViewById(R.id.btnAdd).performClick();
		tap(0);
		row(0).performLongClick();	// a copy into the last free entry
		pick(chooser = dialog(), 1);
		pressOk(chooser);
		assertEquals(25, cld().getDataCounter());
		// Filling the last free entry raises no maxSchalt toast; only the next Add does, and the
		// count stays at 25.
		assertFalse(ShadowToast.showedToast(editor.getString(R.string.maxSchalt)));
		editor.findViewById(R.id.btnAdd).performClick();
		assertEquals(25, cld().getDataCounter());
		assertEquals(editor.getString(R.string.maxSchalt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesOrDuplicatesAnEntry() {
		create("Barn", 1, 0);
		editor.findViewById(R.id.btnAdd).performClick();
		tap(0);
		// performLongClick returning true shows the row handles the long press itself.
		assertTrue(row(0).performLongClick());
		AlertDialog menu = dialog();
		assertArrayEquals(editor.getResources().getStringArray(R.array.groupMenu), shadowOf(menu).getItems());
		// OK stays disabled until an action is picked.
		assertFalse(ok(menu).isEnabled());
		// Item 1 of groupMenu duplicates: entries and groups both go from 1 to 2.
		pick(menu, 1);
		pressOk(menu);
		assertEquals(2, cld().getDataCounter());
		assertEquals(2, list.getExpandableListAdapter().getGroupCount());

		row(0).performLongClick();
		// Item 0 deletes; two deletions leave no group, and the add-here area becomes visible.
		pick(menu = dialog(), 0);
		pressOk(menu);
		assertEquals(1, cld().getDataCounter());
		row(0).performLongClick();
		pick(menu = dialog(), 0);
		pressOk(menu);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.add_new_item_here_LL).getVisibility());
	}

	/**
	 * Finds a view inside the dialog's custom view, the pickers and boxes the line dialogs hold.
	 */
	private static <T extends View> T in(AlertDialog dialog, int id) {
		return shadowOf(dialog).getView().findViewById(id);
	}

	/** Taps a line, picks the items of its list dialog and confirms. */
	private void choose(int flat, int... items) {
		AlertDialog dialog = tap(flat);
		pick(dialog, items);
		pressOk(dialog);
	}

	/** Taps a line, sets its time picker (hours or minutes, minutes or seconds) and confirms. */
	private AlertDialog setTime(int flat, int first, int second) {
		// The layout decides the meaning: with the main picker visible and the seconds picker
		// gone, the values are hours and minutes; otherwise the main picker's minute field takes
		// the first and the seconds picker's minute field the second. An impulse length of 2 and 5
		// is therefore 02:05.
		AlertDialog dialog = tap(flat);
		TimePicker picker = in(dialog, R.id.timePicker);
		if (picker.getVisibility() == View.VISIBLE && in(dialog, R.id.timePicker_Sec).getVisibility() == View.GONE) {
			picker.setHour(first);
			picker.setMinute(second);
		} else {
			picker.setMinute(first);
			((TimePicker) in(dialog, R.id.timePicker_Sec)).setMinute(second);
		}
		return dialog;
	}

	private AlertDialog setDate(int flat, int month, int day) {
		AlertDialog dialog = tap(flat);
		((DatePicker) in(dialog, R.id.datePicker)).updateDate(2030, month - 1, day);
		return dialog;
	}

	@Test
	public void eachLineOfAnEntryOpensItsDialogAndKeepsTheChoice() {
		create("Field", 1, 1);
		editor.findViewById(R.id.btnAdd).performClick();
		pressOk(dialog());
		CldData cld = cld();

		// a choice tapped in a dialog left with Cancel is not applied by OK in the next one
		AlertDialog cancelled = tap(2);
		pick(cancelled, 1);
		cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// OK on a fresh function dialog must keep On, proving the cancelled pick was dropped.
		pressOk(tap(3));
		assertEquals("Function: On", line(3));
		// Items 1 and 0 are picked in that order; the entry ends with channel B only, and its
		// first two active-channel values differ by 1.
		choose(1, 1, 0);
		assertEquals("Channels: A: No | B: Yes", line(1));
		assertEquals(1, cld.getActiveChannels(0)[1] - cld.getActiveChannels(0)[0]);
		choose(2, 3);
		assertEquals("Switching type: SP 1", line(2));
		assertEquals(", SP 1", text(0, R.id.schaltTypView));
		// The chosen Impulse function is stored as code 16.
		choose(3, 2);
		assertEquals("Function: Impulse", line(3));
		assertEquals(16, cld.getFunktion(0));
		// Picking item 6 unticks Sunday, so the weekday line drops Su and day 6 of the entry reads
		// false.
		choose(4, 6);
		assertEquals("Weekdays: Mo, Tu, We, Th, Fr, Sa", line(4));
		assertFalse(cld.getSelectedDays(0)[6]);
		AlertDialog dialog = setTime(5, 7, 30);
		assertEquals(editor.getString(R.string.chooseTime), shadowOf(dialog).getTitle());
		pressOk(dialog);
		assertEquals("Switching time: 07:30 h", line(5));
		assertEquals(", 07:30 h", text(0, R.id.schaltzeit));
		dialog = setTime(6, 2, 5);
		assertEquals(editor.getString(R.string.setImpulseLength), shadowOf(dialog).getTitle());
		pressOk(dialog);
		assertEquals("Impulse length: 02:05 (mm:ss)", line(6));
		// 02:05 is 2 × 60 + 5 = 125 s, and it is stored as 125000.
		assertEquals(125000, cld.getImpulslaenge(0));

		// a holiday: start and stop date (the stop date may follow the start), special function
		choose(2, 1);
		assertEquals("Switching type: Holiday", line(2));
		// With the follow box ticked, setting the start date to 10.05. moves the stop date to the
		// same day.
		dialog = setDate(4, 5, 10);
		assertEquals(editor.getString(R.string.chooseStartDate), shadowOf(dialog).getTitle());
		((android.widget.CheckBox) in(dialog, R.id.nachziehenCB)).setChecked(true);
		pressOk(dialog);
		assertEquals("Start date: 10.05.", line(4));
		assertEquals("Stop date: 10.05.", line(5));
		// a box ticked in a start-date dialog left with Cancel doesn't move a later stop date
		dialog = setDate(4, 6, 1);
		((android.widget.CheckBox) in(dialog, R.id.nachziehenCB)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		pressOk(setDate(5, 5, 11));
		assertEquals("Stop date: 11.05.", line(5));
		// The group row shows a holiday's time as its date range.
		assertEquals(", 10.05. - 11.05.", text(0, R.id.schaltzeit));
		// Item 1 of the special-function list sets the entry's getOster value to 1, and the line
		// ends in the third specialFunctions text.
		choose(6, 1);
		assertEquals(1, cld.getOster(0));
		assertTrue(line(6), line(6).endsWith(editor.getResources().getStringArray(R.array.specialFunctions)[2]));
	}

	@Test
	public void astroOffsetAndWeekdayToWeekdayLines() {
		// Type 2 gives an astro clock: a new entry's function is astroOn, and its time line holds
		// an offset.
		create("Star", 2, 0);
		editor.findViewById(R.id.btnAdd).performClick();
		assertEquals("Function: " + editor.getString(R.string.astroOn), line(3));
		// An offset of 1:10 is set with the minus radio button, which this dialog shows; the sign
		// is stored as -1.
		AlertDialog dialog = setTime(5, 1, 10);
		assertEquals(editor.getString(R.string.chooseAstroOffset), shadowOf(dialog).getTitle());
		RadioButton minus = in(dialog, R.id.radioButtonMinus);
		assertEquals(View.VISIBLE, minus.getVisibility());
		minus.setChecked(true);
		pressOk(dialog);
		assertTrue(line(5), line(5).endsWith("-01:10"));
		assertEquals(-1, cld().getAstroOffsetSign(0));

		// With type 4 and switching type item 2, the entry gains start and stop day lines at flat
		// positions 6 and 7.
		create("Dusk", 4, 0);
		editor.findViewById(R.id.btnAdd).performClick();
		choose(2, 2);
		assertEquals("Start day: Mo", line(6));
		// Item 2 of the start-day list moves the start day to Wednesday.
		choose(6, 2);
		// the stop day's list opens on the stop day (Monday), not on the start day
		AlertDialog stop = tap(7);
		assertEquals(0, stop.getListView().getCheckedItemPosition());
		pick(stop, 3);
		pressOk(stop);
		assertEquals("Start day: We", line(6));
		assertEquals("Stop day: Th", line(7));
		// Days count from 0 for Monday: We is 2 and Th is 3, the second and third values of entry
		// 0's week program.
		assertEquals(2, cld().getWochenprogramm(0, 1));
		assertEquals(3, cld().getWochenprogramm(0, 2));
	}

	@Test
	public void leavingTheEditorSavesTheProject() {
		ActivityController<MainActivity> controller = create("Plan", 1, 1);
		editor.findViewById(R.id.btnAdd).performClick();
		pick(dialog(), 1);
		pressOk(dialog());
		pressOk(setTime(5, 6, 45));
		CldData edited = cld();
		// Taking the editor down through pause, stop and destroy is what writes the project file.
		controller.pause().stop().destroy();

		start.findViewById(R.id.projectOpen).performClick();
		AlertDialog files = dialog();
		// The open dialog lists project names; picking the index of Plan keeps the test
		// independent of list order.
		pick(files, Arrays.asList(shadowOf(files).getItems()).indexOf("Plan"));
		pressOk(files);
		editor = editor(start).get();
		list = editor.findViewById(R.id.expandableListView);
		// A different CldData object shows the program was read back from the file, not kept from
		// the edited one.
		assertNotSame(edited, cld());
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		tap(0);
		assertEquals("Channels: A: Yes | B: Yes", line(1));
		assertEquals("Switching time: 06:45 h", line(5));
	}
}
