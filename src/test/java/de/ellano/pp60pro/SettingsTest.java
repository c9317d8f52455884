/*
 * Drives the editor and the settings screen the way a user would, through shared helpers that each
 * test calls in a fixed order: create a project, open Preferences, act on the settings list, go
 * back, then reopen the project from the start screen. The helpers keep the current start screen,
 * editor controller, settings controller and result request in fields, and each helper overwrites
 * the ones it touches. The result is never delivered by Robolectric on its own, so back() passes
 * the settings screen's result code and intent to the editor. Most checks run on the reopened
 * project, which proves that the values were saved to the .cld and not just held in memory.
 */
package de.ellano.pp60pro;

import static de.ellano.pp60pro.ProjectsTest.dialog;
import static de.ellano.pp60pro.ProjectsTest.editor;
import static de.ellano.pp60pro.ProjectsTest.folder;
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
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.TimePicker;

import de.ellano.pp60pro.clocks.CldDataArray;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

/**
 * The settings screen's jobs, run from a project in the editor: the Preferences button starts the
 * screen, Back returns its values, the editor applies and saves them, and the project reopened
 * from the start screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final int MASTER = 5, TWILIGHT = 4, EASY_YEAR = 1;	// clock type lists: SC 97.24.14 (4 channels, cycles), SC 48.11/48.21; easy: SC18.10/18.20

	/**
	 * Set by create and replaced by nothing else, so reopen always uses the start screen of the
	 * last created project.
	 */
	private StartupActivity_easy_pro start;
	/**
	 * Replaced by reopen, so pause and resume always reach the editor currently in front.
	 */
	private ActivityController<MainActivity> shown;
	private MainActivity editor;
	/**
	 * The intent the editor sent for a result; back hands it to receiveResult so the result
	 * matches that request.
	 */
	private Intent request;
	private ActivityController<SettingsActivity> screen;
	private SettingsActivity settings;
	private File dir;

	@Before
	public void mountStorage() {
		// Runs before every test, because each one creates its project in the line's folder on
		// external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new pro-line project in the editor, with its entries added. */
	private void create(String name, int type, int clock, int entries) {
		// The default line for tests that use only pro clocks.
		create("pro", name, type, clock, entries);
	}

	/** A new project of the line in the editor, with its entries added. */
	private void create(String line, String name, int type, int clock, int entries) {
		start = startScreen(line);
		shown = newProject(start, name, type, clock);
		editor = shown.get();
		// The folder the project file was written to, which tests use to check files on disk.
		dir = folder(editor, line);
		for (int i = 0; i < entries; i++) {
			// Each pass adds one entry, taking the add dialog's defaults by pressing OK.
			editor.findViewById(R.id.btnAdd).performClick();
			pressOk(dialog());
		}
	}

	/** The editor's Preferences button and the settings screen it starts. */
	private void preferences() {
		editor.findViewById(R.id.ButtonPreferences).performClick();
		// Robolectric only records the started activity, so the settings screen is built from this
		// intent in the next steps.
		request = shadowOf(editor).getNextStartedActivityForResult().intent;
		shown.pause();		// the editor saves on leaving
		// setup() runs create, start and resume, so the list is filled before any tap.
		screen = Robolectric.buildActivity(SettingsActivity.class, request).setup();
		settings = screen.get();
	}

	/** Back: the screen ends and the editor applies its result. */
	private void back() {
		back(false);
	}

	/** Back, or leaving the screen (which returns the values as well). */
	private void back(boolean leaving) {
		if (leaving) screen.pause();
		else settings.findViewById(R.id.btnBack).performClick();
		// Both ways out must end the screen; otherwise no result would be returned.
		assertTrue(settings.isFinishing());
		shadowOf(editor).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		// Resuming is needed for the editor to show the applied values, for example the new file
		// name in its info line.
		shown.resume();
	}

	/** The project opened again from the start screen. */
	private CldDataArray reopen(String name) {
		// Pausing makes the editor save before the start screen's Open dialog reads the folder.
		shown.pause();
		start.findViewById(R.id.projectOpen).performClick();
		AlertDialog open = dialog();
		// The item is chosen by its text in the dialog's list; a missing name gives index -1.
		pick(open, Arrays.asList(shadowOf(open).getItems()).indexOf(name));
		pressOk(open);
		// Replaces the editor controller, so later helpers act on the reopened project.
		shown = editor(start);
		editor = shown.get();
		// The project is read from MainActivity's static field, which now holds what the reopen
		// loaded from the file.
		return MainActivity.getCld();
	}

	/** A tap on a row of the settings list, opening its group first. */
	private AlertDialog tap(int group, int child) {
		ExpandableListView list = settings.findViewById(R.id.settingsExpandableListView);
		// A collapsed group has no child rows, so it is expanded first, and idle() lets the list
		// lay them out.
		if (!list.isGroupExpanded(group)) {
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
			idle();
		}
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// The row view is found by subtracting the first visible position from the flat position,
		// because getChildAt counts only visible rows.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
		return dialog();
	}

	private void type(int group, int child, String text) {
		AlertDialog input = tap(group, child);
		// The text field is the first child of the dialog's custom frame.
		EditText field = (EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0);
		// Every text input is first emptied to check that an empty entry keeps OK disabled.
		field.setText("");
		assertFalse(ok(input).isEnabled());
		field.setText(text);
		pressOk(input);
	}

	private void choose(int group, int child, int item) {
		AlertDialog chooser = tap(group, child);
		// A chooser must keep OK disabled until an item is picked.
		assertFalse(ok(chooser).isEnabled());
		pick(chooser, item);
		pressOk(chooser);
	}

	/** Sets the time dialog's pickers (hours:minutes, seconds) and presses OK. */
	private void time(AlertDialog dialog, int h, int m, int s) {
		TimePicker hm = dialog.findViewById(R.id.tpHHMM);
		hm.setHour(h);
		hm.setMinute(m);
		((TimePicker) dialog.findViewById(R.id.tpSS)).setMinute(s);
		pressOk(dialog);
	}

	/** Taps the shown pulse or pause line of the open cycle row. */
	private AlertDialog line(int id) {
		ExpandableListView list = settings.findViewById(R.id.settingsExpandableListView);
		// Only a row that is shown is clicked, so the matching line in hidden or collapsed rows is
		// skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View line = list.getChildAt(i).findViewById(id);
			if (line != null && line.isShown()) line.performClick();
		}
		return dialog();
	}

	private Intent mail() {
		// The started activity is a chooser, and the mail intent travels inside it as
		// EXTRA_INTENT.
		return shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private String info() {
		return ((TextView) editor.findViewById(R.id.textInfo)).getText().toString();
	}

	@Test
	public void sortMergesEntriesThatDifferOnlyInChannels() {
		// The master clock has four channels, which the channel dialog lists by index.
		create("Sorted", MASTER, 0, 0);
		for (int channel = 0; channel < 2; channel++) {
			editor.findViewById(R.id.btnAdd).performClick();
			AlertDialog channels = dialog();
			for (int i = 0; i < 4; i++)
				if (channels.getListView().isItemChecked(i) != (i == channel)) pick(channels, i);
			pressOk(channels);
		}
		preferences();
		// The first row of group 0 sorts at once and confirms with a toast.
		pressOk(tap(0, 0));
		assertEquals(settings.getString(R.string.sorted), ShadowToast.getTextOfLatestToast());
		// Pausing and resuming mimics a return from the mail app; the sort must survive that.
		pressOk(tap(0, 2));	// e-mail, and back from the mail app: the sort stays
		screen.pause();
		screen.resume();
		back();
		// The two entries differ only in channels, so they merge into one entry that switches
		// channels 0 and 1.
		assertEquals(1, MainActivity.getCld().getDataCounter());
		assertArrayEquals(new int[]{1, 1, 0, 0}, reopen("Sorted").getActiveChannels(0));
	}

	@Test
	public void saveAsRefusesATakenNameAndTheEditorGoesOnWithTheCopy() throws Exception {
		// This uses the easy line because the Save As row is checked with an easy project here.
		create("easy", "Attic", EASY_YEAR, 1, 1);
		new File(dir, "Taken.cld").createNewFile();
		preferences();
		AlertDialog saveAs = tap(0, 1);
		EditText name = (EditText) ((ViewGroup) saveAs.findViewById(android.R.id.custom)).getChildAt(0);
		// The name differs from Taken.cld only in case, and OK must still stay disabled.
		name.setText("taken");
		assertFalse(ok(saveAs).isEnabled());
		name.setText("Copy");
		pressOk(saveAs);
		// The new path is passed through the shared preferences under NEW_FILE_NAME, as the full
		// path in the project folder.
		assertEquals(new File(dir, "Copy.cld").getPath(), settings.getSharedPreferences("de.ellano.pp60easypro", 0).getString("NEW_FILE_NAME", null));
		back();
		assertTrue(info().endsWith("Copy.cld"));
		// Save As leaves the original file where it was, while the editor continues with the copy.
		assertTrue(new File(dir, "Attic.cld").isFile());
		assertEquals(1, reopen("Copy").getDataCounter());
	}

	@Test
	public void renameMovesTheFileAndTheHeadline() {
		create("Attic", MASTER, 0, 1);
		preferences();
		type(0, 4, "Loft");
		// The list row shows the current file name after a colon, so it must change as soon as OK
		// is pressed.
		assertTrue(((ExpandableListView) settings.findViewById(R.id.settingsExpandableListView)).getExpandableListAdapter()
				.getChild(0, 4).toString().endsWith(": Loft.cld"));
		back();
		assertTrue(info().endsWith("Loft.cld"));
		// Rename moves the file, so the old name is gone from the folder.
		assertFalse(new File(dir, "Attic.cld").exists());
		assertEquals(1, reopen("Loft").getDataCounter());
	}

	/** A numbered name such as the editor gives a handed-over copy, edited in the Rename dialog. */
	@Test
	public void renameTakesANumberedNameAsText() throws Exception {
		create("Hof", MASTER, 0, 1);
		// A copy under a numbered name, opened next, so the Rename dialog starts with that name.
		Files.copy(new File(dir, "Hof.cld").toPath(), new File(dir, "Hof(1).cld").toPath());
		reopen("Hof(1)");
		preferences();
		AlertDialog rename = tap(0, 4);
		Editable name = ((EditText) ((ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).getText();
		// Dropping the closing bracket gives a name no file has, so OK is enabled.
		name.delete(5, 6);
		assertTrue(ok(rename).isEnabled());
		// Dropping "(1" as well gives back Hof, whose file exists, so OK must be disabled.
		name.delete(3, 5);
		assertFalse(ok(rename).isEnabled());
	}

	@Test
	public void emailAttachesTheProjectAndTheScreenStays() {
		create("Mail", MASTER, 0, 1);
		preferences();
		pressOk(tap(0, 2));
		Intent mail = mail();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The attachment is the project file itself, as a file URI in the project folder.
		assertEquals(Uri.fromFile(new File(dir, "Mail.cld")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		screen.pause();		// the mail chooser in front
		// Unlike back(true), where a pause ends the screen, the screen must stay open behind the
		// mail chooser.
		assertFalse(settings.isFinishing());
	}

	@Test
	public void zipOfTheChosenProjectsIsMailed() throws Exception {
		// Two projects are needed so the file chooser lists two items.
		create("easy", "One", EASY_YEAR, 1, 1);
		create("easy", "Two", EASY_YEAR, 1, 1);
		preferences();
		// Row 3 asks for the ZIP name first and then opens the file chooser.
		type(0, 3, "Both");
		AlertDialog files = dialog();
		assertFalse(ok(files).isEnabled());
		// Picking the same item twice unchecks it, so OK is enabled only while at least one
		// project is chosen.
		pick(files, 0);
		assertTrue(ok(files).isEnabled());
		pick(files, 0);
		assertFalse(ok(files).isEnabled());
		pick(files, 0, 1);
		pressOk(files);
		File zip = new File(dir, "Both.zip");
		try (ZipFile archive = new ZipFile(zip)) {
			assertEquals(2, archive.size());
			// An entry's size equals the size of its project file, so the file went in whole.
			assertEquals(new File(dir, "One.cld").length(), archive.getEntry("One.cld").getSize());
		}
		assertEquals(Uri.fromFile(zip), mail().getParcelableExtra(Intent.EXTRA_STREAM));

		// a project opened from another folder: the ZIP takes the listed projects as well
		File handed = new File(editor.getCacheDir(), "Plan.cld");
		Files.copy(new File(dir, "Two.cld").toPath(), handed.toPath());
		shown = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("PROJECT_ACTION", 1).putExtra("FILE_PATH", handed.getPath())).setup();
		editor = shown.get();
		preferences();
		type(0, 3, "Again");
		// Item 0 must still be One.cld from the listed folder, and the ZIP is still written to
		// that folder.
		pick(files = dialog(), 0);
		pressOk(files);
		try (ZipFile archive = new ZipFile(new File(dir, "Again.zip"))) {
			assertEquals(new File(dir, "One.cld").length(), archive.getEntry("One.cld").getSize());
		}
	}

	@Test
	public void creatorAndDescriptionLoseTheirUmlauts() {
		create("Notes", MASTER, 0, 1);
		preferences();
		type(0, 5, "Jürgen Müller-Lüdenscheidt");
		type(0, 6, "Straße vor dem Haus, Außenbeleuchtung");
		back();
		CldDataArray cld = reopen("Notes");
		// The creator grows to 29 characters once each umlaut becomes two letters, and is then cut
		// to 23.
		assertEquals("Juergen Mueller-Luedens", cld.getProjectCreator());
		// ß becomes ss, and the 39 characters of this description are kept in full.
		assertEquals("Strasse vor dem Haus, Aussenbeleuchtung", cld.getProjectDescription());
	}

	@Test
	public void cycleOnWithPulseAndPause() {
		create("Cycles", MASTER, 0, 1);
		preferences();
		// Opens the second cycle's row; that switches cycle 2 on and shows its pulse and pause
		// lines.
		tap(1, 1);
		time(line(R.id.zyklusPulseLL), 0, 1, 30);
		time(line(R.id.zyklusPauseLL), 2, 0, 5);
		back();
		CldDataArray cld = reopen("Cycles");
		assertArrayEquals(new int[]{0, 1, 0, 0}, cld.getActiveZyklus());
		// The pulse of 0:01:30 is 90 seconds, stored as 90000 milliseconds.
		assertEquals(90000, cld.getZyklusPulse()[1]);
		// The pause of 2:00:05 is 7205 seconds, stored as 7205000 milliseconds.
		assertEquals(7205000, cld.getZyklusPause()[1]);
	}

	@Test
	public void channelNames() {
		create("Pumps", MASTER, 0, 1);
		preferences();
		// Group 2 holds one row per channel, so child 3 names the fourth channel.
		type(2, 0, "Pumpe");
		type(2, 3, "Brunnen");
		back();
		String[] names = reopen("Pumps").getChannelDescriptors();
		assertEquals("Pumpe", names[0]);
		assertEquals("Brunnen", names[3]);
	}

	@Test
	public void twilightSettings() {
		create("Dusk", TWILIGHT, 1, 0);
		CldDataDaemmerung.setExtEingang(-1);	// not set: shown as the first choice
		CldDataDaemmerung.setExtEingangTyp(-1);
		preferences();
		choose(1, 0, 189);		// morning 1000 lux
		choose(1, 1, 9);		// evening 10 lux
		// A delay of 0:02:15 is 135 seconds, which the reopened screen gets as 135000
		// milliseconds.
		time(tap(1, 2), 0, 2, 15);	// delay 2:15
		choose(1, 3, 4);		// hysteresis 20 %
		choose(1, 4, 2);		// external input: active (switch)
		choose(1, 5, 1);		// external type: timer, which adds the timer row
		// The timer row exists only after the timer type was chosen; this sets one hour.
		time(tap(1, 6), 1, 0, 0);
		choose(1, 7, 1);		// turn-off warning on
		// The screen is left through a pause rather than Back, so that path must return the values
		// as well.
		back(true);
		reopen("Dusk");
		preferences();
		// The reopened editor passes the saved values as extras to the settings screen, so they
		// are checked there, under the keys as written.
		Intent shown = settings.getIntent();
		assertEquals(1000, shown.getIntExtra("MORNIG", 0));
		assertEquals(10, shown.getIntExtra("EVENING", 0));
		assertEquals(135000, shown.getLongExtra("DELAY_TIME", 0));
		assertEquals(20, shown.getIntExtra("HYSTERESIS", 0));
		assertEquals(2, shown.getIntExtra("ACTIVE_INACTIVE", 0));
		assertEquals(1, shown.getIntExtra("EXTERN_TYP", 0));
		// One hour is 3600000 milliseconds.
		assertEquals(3600000, shown.getLongExtra("TIMER", 0));
		assertEquals(1, shown.getIntExtra("ADVANCED_WARNING", 0));
	}

	@Test
	public void aCycleInUseStaysOn() {
		create("Busy", MASTER, 0, 1);
		preferences();
		// Opening the first cycle's row switches cycle 1 on.
		tap(1, 0);
		back();
		ExpandableListView program = editor.findViewById(R.id.expandableListView);
		// The program list must be laid out before a row can be clicked.
		idle();
		program.performItemClick(program.getChildAt(3), 3, program.getItemIdAtPosition(3));	// the entry's function line
		AlertDialog functions = dialog();
		// The entry's function is set to cycle 1, which puts that cycle in use.
		pick(functions, Arrays.asList(shadowOf(functions).getItems()).indexOf(editor.getString(R.string.zyklus1)));
		pressOk(functions);

		preferences();
		// A second tap asks to switch cycle 1 off again.
		tap(1, 0);		// off
		back();
		// The editor refuses to switch off a cycle in use, names the cycle in a toast and keeps it
		// on.
		assertEquals(editor.getResources().getStringArray(R.array.zyklus)[0] + ". " + editor.getString(R.string.zyklusVerwendet),
				ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[]{1, 0, 0, 0}, reopen("Busy").getActiveZyklus());
	}

	@Test
	public void aPulseOfZeroIsRefused() {
		create("Zero", MASTER, 0, 1);
		preferences();
		tap(1, 0);
		// The pulse saved before the attempt, which must remain after the reopen.
		long pulse = MainActivity.getCld().getZyklusPulse()[0];
		TextView label = settings.findViewById(R.id.zyklusPulseTime);
		String before = label.getText().toString();
		// A pulse of 0:00:00 is refused with a toast, and the label keeps its old text.
		time(line(R.id.zyklusPulseLL), 0, 0, 0);
		assertEquals(settings.getString(R.string.zyklusPulsPause), ShadowToast.getTextOfLatestToast());
		assertEquals(before, label.getText().toString());
		back();
		assertEquals(pulse, reopen("Zero").getZyklusPulse()[0]);
	}
}
