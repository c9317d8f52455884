/*
 * Runs the start screen's project jobs from the launcher: new, open, delete and Home. The static
 * helpers, which OptionsTest also imports, form a chain. startScreen clicks a line button on the
 * launcher and builds the start screen from the intent it fired. newProject answers the name, type
 * and clock dialogs, and editor builds MainActivity from the start screen's next started intent.
 * Every helper idles the main looper, so posted clicks and dialogs are handled before the latest
 * dialog is read.
 */
package de.ellano.pp60pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CkgData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * The start screen's jobs, run from the launcher as a user would: new project (name, clock type,
 * clock), open, delete, and Home. The helpers are shared with EditorTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectsTest {

	/** The phone's storage is there, as on a phone in use (Robolectric starts with it removed). */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static void idle() {
		// This runs everything posted to the main looper, including the dialogs that clicks open.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on top, once the clicks before it have been handled. */
	static AlertDialog dialog() {
		idle();
		// If the last click opened no dialog, this returns an older one; OptionsTest uses
		// assertSame to detect that.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static Button ok(AlertDialog dialog) {
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	static void pick(AlertDialog dialog, int... items) {
		// Items are clicked in the given order. On a multi-choice list each index toggles one
		// item, as the delete test does with 0 and 2.
		for (int item : items) shadowOf(dialog).clickOnItem(item);
	}

	static void pressOk(AlertDialog dialog) {
		// The dialogs keep OK disabled until the choice is valid, so a test fails here instead of
		// pressing OK on a dialog still waiting for input.
		assertTrue(ok(dialog).isEnabled());
		ok(dialog).performClick();
		idle();
	}

	/** The launcher screen, then its button for the line ("easy" or "pro"). */
	static StartupActivity_easy_pro startScreen(String line) {
		Activity launcher = Robolectric.buildActivity(StartupActivityLine.class).setup().get();
		launcher.findViewById("easy".equals(line) ? R.id.projectEasy : R.id.projectPro).performClick();
		// The start screen is built from the launcher's own intent, so it gets whatever that
		// intent carries for the chosen line.
		return Robolectric.buildActivity(StartupActivity_easy_pro.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
	}

	/** The editor as the given screen started it. */
	static ActivityController<MainActivity> editor(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// setup takes the editor through create, start and resume, so its views and the loaded
		// project are ready.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** New → name → clock type (list index) → clock (list index) → the editor. */
	static ActivityController<MainActivity> newProject(StartupActivity_easy_pro start, String name, int type, int clock) {
		start.findViewById(R.id.projectNew).performClick();
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		pressOk(dialog);
		// Each pressOk idles, so dialog() returns the next dialog in the sequence of name, type
		// and clock.
		pick(dialog = dialog(), type);
		pressOk(dialog);
		pick(dialog = dialog(), clock);
		pressOk(dialog);
		return editor(start);
	}

	static File folder(Activity activity, String line) {
		// Easy projects are kept in an "easy" subfolder; pro projects sit directly in the app's
		// external files folder.
		return "easy".equals(line) ? new File(activity.getExternalFilesDir(null), "easy") : activity.getExternalFilesDir(null);
	}

	@Test
	public void newProjectOpensTheEditorAndIsSaved() throws IOException {
		String[] lines = {"pro", "easy"};
		int[] typeLists = {R.array.ClockType, R.array.ClockType_easy};
		for (int l = 0; l < 2; l++) {
			StartupActivity_easy_pro start = startScreen(lines[l]);
			folder(start, lines[l]).mkdirs();
			// A saved Taken.cld makes "Taken" a name the dialog refuses, just as it refuses an
			// empty name.
			newFile(folder(start, lines[l]), "Taken.cld");

			start.findViewById(R.id.projectNew).performClick();
			AlertDialog dialog = dialog();
			assertEquals(start.getString(R.string.project_choose_name), shadowOf(dialog).getTitle());
			EditText name = (EditText) shadowOf(dialog).getView();
			assertFalse(ok(dialog).isEnabled());
			name.setText("Taken");
			assertFalse(ok(dialog).isEnabled());
			name.setText("Garden");
			pressOk(dialog);

			dialog = dialog();
			assertArrayEquals(start.getResources().getStringArray(typeLists[l]), shadowOf(dialog).getItems());
			assertFalse(ok(dialog).isEnabled());
			pick(dialog, 0);
			pressOk(dialog);

			dialog = dialog();
			CharSequence[] clocks = shadowOf(dialog).getItems();
			// The clock list is the full getClockNames(-1) list on both lines, whatever type was
			// picked.
			assertArrayEquals(CkgData.getClockNames(-1), clocks);
			pick(dialog, 0);
			pressOk(dialog);

			MainActivity editor = editor(start).get();
			String info = ((TextView) editor.findViewById(R.id.textInfo)).getText().toString();
			// The info line shows the clock name with its line breaks replaced by " // " and ends
			// with the saved file's name.
			assertTrue(info, info.contains(clocks[0].toString().replace("\n", " // ")));
			assertTrue(info, info.endsWith("Garden.cld"));
			assertTrue(new File(folder(start, lines[l]), "Garden.cld").isFile());
		}
	}

	private static void newFile(File folder, String name) throws IOException {
		// createNewFile returns false if the file already exists, so any leftover file fails the
		// test here.
		assertTrue(new File(folder, name).createNewFile());
	}

	@Test
	public void openShowsTheSavedProjects() {
		StartupActivity_easy_pro start = startScreen("pro");
		ActivityController<MainActivity> yard = newProject(start, "Yard", 1, 1);
		// Adding one entry and confirming it gives Yard a data counter of 1, which must still be
		// there after saving and opening it again.
		yard.get().findViewById(R.id.btnAdd).performClick();
		pressOk(dialog());
		yard.pause();
		newProject(start, "Attic", 0, 0).pause();

		start.findViewById(R.id.projectOpen).performClick();
		AlertDialog dialog = dialog();
		// The Open dialog lists names without .cld, with Attic first even though Yard was made
		// first.
		assertArrayEquals(new CharSequence[]{"Attic", "Yard"}, shadowOf(dialog).getItems());
		assertFalse(ok(dialog).isEnabled());
		pick(dialog, 1);
		pressOk(dialog);
		MainActivity editor = editor(start).get();
		assertEquals("Yard.cld", MainActivity.getCld().getProjectName());
		assertEquals(1, MainActivity.getCld().getDataCounter());
		assertEquals(1, ((ExpandableListView) editor.findViewById(R.id.expandableListView)).getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void deleteRemovesTheChosenProjects() throws IOException {
		StartupActivity_easy_pro start = startScreen("easy");
		File folder = folder(start, "easy");
		folder.mkdirs();
		for (String name : new String[]{"A.cld", "B.cld", "C.cld"}) newFile(folder, name);

		start.findViewById(R.id.projectDelete).performClick();
		AlertDialog dialog = dialog();
		assertArrayEquals(new CharSequence[]{"A", "B", "C"}, shadowOf(dialog).getItems());
		assertFalse(ok(dialog).isEnabled());
		// Both chosen files are deleted only after a second dialog confirms; its message contains
		// the count, here 2.
		pick(dialog, 0, 2);
		pressOk(dialog);
		dialog = dialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains(" 2 "));
		pressOk(dialog);
		assertArrayEquals(new String[]{"B.cld"}, folder.list());

		start.findViewById(R.id.projectOpen).performClick();
		assertArrayEquals(new CharSequence[]{"B"}, shadowOf(dialog()).getItems());
		new File(folder, "B.cld").delete();
		start.findViewById(R.id.projectDelete).performClick();
		// With the folder empty, Delete shows the noFilesAvailable toast instead of a dialog.
		idle();
		assertEquals(start.getString(R.string.noFilesAvailable), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start.findViewById(R.id.projectOpen).performClick();
		// With storage removed, Open shows the cantAccessSorage toast instead of a list.
		assertEquals(start.getString(R.string.cantAccessSorage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void homeFromTheStartScreenAndTheEditorLeadsToTheLauncher() {
		StartupActivity_easy_pro start = startScreen("pro");
		MainActivity editor = newProject(start, "Home", 0, 0).get();
		for (Activity screen : new Activity[]{start, editor}) {
			// The start screen and the editor use different Home buttons, but both start the
			// launcher. A launcher built from that intent must still respond to its pro button.
			screen.findViewById(screen == start ? R.id.home : R.id.buttonHome).performClick();
			Intent home = shadowOf(screen).getNextStartedActivity();
			assertEquals(StartupActivityLine.class.getName(), home.getComponent().getClassName());
			Robolectric.buildActivity(StartupActivityLine.class, home).setup().get().findViewById(R.id.projectPro).performClick();
		}
	}
}
