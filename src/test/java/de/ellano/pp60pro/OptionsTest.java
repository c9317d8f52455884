/*
 * Drives the easy-line project editor through Robolectric as a user would, using the ProjectsTest
 * helpers. Each test opens a new project from the start screen, taps rows of the options list by
 * flat position and answers the dialog each tap brings up. It then checks the outcome in three
 * places: the list's child lines, the project's option array and the bytes the write button
 * builds. The fields start, controller, editor and options always point at the most recently
 * opened editor, so open or reopen must run before any row helper. Storage is mounted before each
 * test, and the default time zone is put back after each.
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TimePicker;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CkgData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TimeZone;

/**
 * The options list of easy-line projects (location, summer/winter time rule, time and date, clock
 * language) and the four time rows of the SC18.13 easy, from the start screen into the editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class OptionsTest {

	private StartupActivity_easy_pro start;
	private ActivityController<MainActivity> controller;
	private MainActivity editor;
	private ExpandableListView options;
	/**
	 * Static and raised on every open, so each project gets a name not yet saved (Garden0,
	 * Garden1, ...). reopen relies on projects - 1 being the name of the last project opened.
	 */
	private static int projects;

	@Before
	public void mountStorage() {
		// The start screen needs mounted storage to list and save projects; with MEDIA_REMOVED it
		// only shows the cantAccessSorage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The phone's time zone, put back after a test that sets its own. */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Each test runs on a fresh instance, so zone holds the default as it was before the test
		// changed it.
		TimeZone.setDefault(zone);
	}

	/** A new easy project for the clock whose name starts so ("SC18.13", "SC18.14"). */
	private void open(String clock) {
		start = startScreen("easy");
		// These are the same names the new-project clock dialog lists, so the index found here is
		// the list position to pick. If no name starts with clock, the loop runs past the end of
		// the array.
		String[] names = CkgData.getClockNames(-1);
		int index = 0;
		while (!names[index].startsWith(clock)) index++;
		// Clock type 0 is always used, and the name is taken before projects is raised.
		show(newProject(start, "Garden" + projects++, 0, index));
	}

	private void show(ActivityController<MainActivity> opened) {
		controller = opened;
		editor = opened.get();
		// This is the options list; fourTimeRowsOfTheSC1813 swaps in the other list,
		// expandableListView.
		options = editor.findViewById(R.id.expandableListView2);
	}

	/** Leave the editor (it saves), then open the project again from the start screen. */
	private void reopen() {
		// Pausing the editor saves the project, so the Open dialog lists it and reading it back
		// shows what was stored.
		controller.pause();
		start.findViewById(R.id.projectOpen).performClick();
		AlertDialog dialog = dialog();
		pick(dialog, Arrays.asList(shadowOf(dialog).getItems()).indexOf("Garden" + (projects - 1)));
		pressOk(dialog);
		// The editor is built from the intent the start screen fired after the Open dialog's OK.
		show(editor(start));
	}

	private View row(int flat) {
		// Idling first lets pending clicks and list changes settle. Children are indexed from the
		// first visible row, so flat 3 with first visible 0 is child 3; a row scrolled off gives
		// null.
		idle();
		return options.getChildAt(flat - options.getFirstVisiblePosition());
	}

	private AlertDialog tap(int flat) {
		// On a collapsed list, flat n is group n; tapping a group expands it and puts its children
		// right after it. For example, tap(0) then tap(1) opens the first child of group 0. The
		// dialog returned is simply the latest one, which stays the previous dialog if the row
		// opens none.
		options.performItemClick(row(flat), flat, options.getItemIdAtPosition(flat));
		return dialog();
	}

	private String[] lines(int group) {
		// Holds one array of child lines per group, as the options list shows them.
		return MainActivity.getOptionsChild()[group];
	}

	/** Country, postal code, latitude, longitude (size), zone, S and W flags, clock place (treffer). */
	private int[] place() {
		int[] o = opts();
		// Longitude is taken as a magnitude, so its hemisphere shows only in the W flag at index 7
		// of the result.
		return new int[]{o[1], o[2], o[3], Math.abs(o[4]), o[5], o[7], o[8], o[12]};
	}

	private int[] opts() {
		return MainActivity.getCld().getOptions();
	}

	/** The picker dialog of a location row: the number to choose and the first (0) or second radio button. */
	private void choose(AlertDialog dialog, int value, int button) {
		// The dialog's view holds a NumberPicker as child 0 and a RadioGroup as child 1. In the
		// tests, button 1 gives the southern or western side, or the minus sign for the zone.
		ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		((NumberPicker) view.getChildAt(0)).setValue(value);
		RadioGroup radios = (RadioGroup) view.getChildAt(1);
		radios.check(radios.getChildAt(button).getId());
		pressOk(dialog);
	}

	private void method(int which) {
		// Flat 1 is the method row only while group 0 is expanded and first in the list, so group
		// 0 must already be open.
		AlertDialog dialog = tap(1);
		pick(dialog, which);
		pressOk(dialog);
	}

	/** Group 0 (location) opened, then the method chosen: 0 postal code, 1 coordinates, 2 GPS. */
	private void location(int which) {
		// Tapping group 0 expands it only if it is collapsed; a second call without collapsing in
		// between would close it again.
		tap(0);
		method(which);
	}

	/**
	 * The image the write button builds for the clock, the bytes the NFC write sends (SC18.13 easy:
	 * 68..72 method, latitude or country, longitude or the clock's place (2 bytes), zone). The NFC
	 * dialog is then closed, so no write attempt is left running.
	 */
	private byte[] written() {
		// The write button opens the NFC dialog, and its imageButton closes it; by then
		// editor.data holds the built image.
		editor.findViewById(R.id.ButtonSendNFC).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
		idle();
		return editor.data;
	}

	@Test
	public void locationMethodChangesTheLocationRows() {
		open("SC18.14");
		tap(0);
		AlertDialog dialog = tap(1);
		assertArrayEquals(editor.getResources().getStringArray(R.array.standortermittlung_array), shadowOf(dialog).getItems());
		pick(dialog, 1);
		pressOk(dialog);
		assertArrayEquals(new String[]{"Location by: Coordinates", "Latitude: 52° N", "Longitude: 13° E", "Time zone: +1.0h"}, lines(0));
		method(0);
		assertArrayEquals(new String[]{"Location by: Country and postal code", "Country: Germany", "Postal code: 10115"}, lines(0));
	}

	@Test
	public void countryAndPostalCodeSetCoordinatesAndZone() {
		open("SC18.14");
		tap(0);
		AlertDialog dialog = tap(2);
		assertArrayEquals(editor.getResources().getStringArray(R.array.VER16_country_options), shadowOf(dialog).getItems());
		pick(dialog, 19);
		pressOk(dialog);
		assertArrayEquals(new String[]{"Location by: Country and postal code", "Country: Portugal", "Postal code: 1100-148"}, lines(0));
		assertArrayEquals(new int[]{19, 0, 38, 9, 0, 0, 1, 1}, place());

		dialog = tap(3);
		NumberPicker picker = (NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		assertArrayEquals(new String[]{"1100-148", "4000-322", "9000-018"}, picker.getDisplayedValues());
		picker.setValue(1);
		pressOk(dialog);
		assertEquals("Coordinates of postal code  4000-322\nLatitude: 41° N\nLongitude: 8° W\nTime zone: +0.0", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new int[]{19, 1, 41, 8, 0, 0, 1, 2}, place());
		assertEquals("Postal code: 4000-322", lines(0)[2]);
	}

	@Test
	public void coordinatesByHand() {
		// Zone picker value 6 with the minus button gives -3.0h, so the zone counts half hours: 6
		// × 0.5 = 3.
		open("SC18.14");
		location(1);
		choose(tap(2), 34, 1);
		choose(tap(3), 58, 1);
		choose(tap(4), 6, 1);
		assertArrayEquals(new String[]{"Location by: Coordinates", "Latitude: 34° S", "Longitude: 58° W", "Time zone: -3.0h"}, lines(0));
		// The collapsed group's summary line repeats the location as latitude, longitude and GMT
		// zone.
		assertEquals("34° S, 58° W, GMT -3.0h", text(0, R.id.schaltzeit));
		choose(tap(3), 157, 1);
		// SC18.10-type image: 12..16 method, latitude, longitude (low byte first), zone; -157 = 0xFF63
		assertArrayEquals(new byte[]{1, -34, 0x63, -1, -6}, Arrays.copyOfRange(written(), 12, 17));
	}

	/** The phone's location service with GPS on and a fix there (a NaN latitude: no fix). */
	private ShadowLocationManager gps(double latitude, double longitude) {
		ShadowLocationManager shadow = shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE));
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// A NaN latitude leaves no last known fix, which stands for a failed GPS reading.
		shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, Double.isNaN(latitude) ? null : fix);
		return shadow;
	}

	@Test
	public void gpsSetsCoordinatesAndZoneOrSaysItIsOff() {
		// The zone comes from the phone, not from the fix: Berlin shows +1.0h and is stored as 2
		// half hours at index 5, with method GPS stored as 2 at index 0.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		open("SC18.14");
		gps(48.14, 11.58);
		location(2);
		assertArrayEquals(new int[]{48, 11, 2, 0, 0}, new int[]{opts()[3], opts()[4], opts()[5], opts()[7], opts()[8]});
		assertArrayEquals(new String[]{"Location by: GPS", "Time zone: +1.0h"}, lines(0));
		assertEquals("New latitude: 48° N\nNew longitude: 11° E", ShadowToast.getTextOfLatestToast());
		assertEquals("48° N, 11° E, GMT +1.0h", text(0, R.id.schaltzeit));

		open("SC18.13");
		// With GPS off, the editor starts the location settings screen and shows two toasts,
		// GPS_isoff and then StandortFehler as the latest.
		shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location(2);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.showedToast(editor.getString(R.string.GPS_isoff)));
		assertEquals(editor.getString(R.string.StandortFehler), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gpsSouthAndWestWithAHalfHourZone() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		open("SC18.14");
		ShadowLocationManager phone = gps(-34.6, -58.4);
		location(2);
		// A fix of -34.6, -58.4 is stored as the magnitudes 34 and 58 with both hemisphere flags
		// set. Kolkata's +5.5h is stored as 11 half hours.
		assertArrayEquals(new int[]{34, 58, 11, 1, 1}, new int[]{opts()[3], opts()[4], opts()[5], opts()[7], opts()[8]});
		assertEquals("New latitude: 34° S\nNew longitude: 58° W", ShadowToast.getTextOfLatestToast());
		assertEquals("34° S, 58° W, GMT +5.5h", text(0, R.id.schaltzeit));
		// Once the editor is destroyed, no location update listener may stay registered with the
		// location service.
		controller.pause().stop().destroy();
		assertTrue(phone.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void summerWinterTimeRule() {
		// SC18.13 and SC18.14 offer different rule lists. The chosen index, 2, is stored as is at
		// index 6 and shown as the group summary.
		open("SC18.13");
		tap(1);
		AlertDialog dialog = tap(2);
		assertArrayEquals(editor.getResources().getStringArray(R.array.SW_Regel_Array1813), shadowOf(dialog).getItems());
		open("SC18.14");
		tap(1);
		dialog = tap(2);
		assertArrayEquals(editor.getResources().getStringArray(R.array.SW_Regel_Array), shadowOf(dialog).getItems());
		pick(dialog, 2);
		pressOk(dialog);
		assertEquals(2, opts()[6]);
		assertEquals("Rule: Australia", lines(1)[0]);
		assertEquals("Australia", text(1, R.id.schaltzeit));
	}

	@Test
	public void sendTimeAndDateCheckbox() {
		open("SC18.14");
		assertEquals("Yes", text(2, R.id.schaltzeit));
		row(2).findViewById(R.id.GroupcheckBox).performClick();
		assertEquals("No", text(2, R.id.schaltzeit));
		// Groups 1 and 2 own bits 2 and 4 of the mask at index 9, so turning off group 2 gives 15
		// - 4 = 11, and turning it on again gives back 15.
		assertEquals(15 - 4, opts()[9]);
		row(2).findViewById(R.id.GroupcheckBox).performClick();
		assertEquals("Yes", text(2, R.id.schaltzeit));
		assertEquals(15, opts()[9]);
	}

	@Test
	public void clockLanguage() {
		open("SC18.14");
		assertEquals("English", text(3, R.id.schaltzeit));
		tap(3);
		AlertDialog dialog = tap(4);
		assertArrayEquals(new String[]{"Deutsch", "Français", "Italiano", "English", "Español", "Nederlands", "Polski", "Dansk", "Svenska"},
				shadowOf(dialog).getItems());
		// OK stays disabled until a language is picked. The pick is stored as its list index, so
		// Français is 1 at index 13.
		assertFalse(ok(dialog).isEnabled());
		pick(dialog, 1);
		pressOk(dialog);
		assertEquals(1, opts()[13]);
		assertEquals("Français", lines(3)[0]);
		assertEquals("Français", text(3, R.id.schaltzeit));
		reopen();	// the new-project presets are not applied again
		assertEquals("Français", text(3, R.id.schaltzeit));
	}

	@Test
	public void optionCheckboxesAndHidingTheList() {
		open("SC18.14");
		for (int group = 0; group < 4; group++) {
			row(group).findViewById(R.id.GroupcheckBox).performClick();
			assertFalse(((CheckBox) row(group).findViewById(R.id.GroupcheckBox)).isChecked());
		}
		// With all four group boxes off the mask is 0, and turning group 1 back on sets only its
		// bit, 2.
		assertEquals(0, opts()[9]);
		row(1).findViewById(R.id.GroupcheckBox).performClick();
		assertEquals(2, opts()[9]);

		View hide = editor.findViewById(R.id.iB_optionslist_hide);
		// Hiding only makes the list invisible and turns the button 180 degrees; a second click
		// reverses both.
		hide.performClick();
		assertEquals(View.INVISIBLE, options.getVisibility());
		assertEquals(180f, hide.getRotation(), 0);
		hide.performClick();
		assertEquals(View.VISIBLE, options.getVisibility());
		assertEquals(0f, hide.getRotation(), 0);
		open("SC18.13");
		editor.findViewById(R.id.iB_optionslist_hide).performClick();
		assertEquals(View.INVISIBLE, options.getVisibility());
	}

	@Test
	@Config(qualifiers = "h3000dp")
	public void fourTimeRowsOfTheSC1813() {
		// The time rows live in the other list, so options is re-pointed before any row helper
		// runs.
		open("SC18.13");
		options = editor.findViewById(R.id.expandableListView);
		assertEquals(4, options.getExpandableListAdapter().getGroupCount());
		String[] labels = {"Astro on", "Night off (deactivated)", "Night on (deactivated)", "Astro off"};
		for (int group = 0; group < 4; group++) assertEquals(labels[group], text(group, R.id.channelView));
		AlertDialog before = dialog();
		// Deactivated rows open no dialog, so the latest dialog is still the same one.
		assertSame(before, tap(1));
		assertEquals("Time --:--", text(1, R.id.schaltzeit));

		row(1).findViewById(R.id.GroupcheckBox).performClick();
		assertEquals("Night off", text(1, R.id.channelView));
		// Turning on row 1 drops the deactivated mark, and the mask at index 10 then reads 0x0B
		// (0x09 | 0x02).
		assertEquals(0x09 | 0x02, opts()[10]);
		AlertDialog time = tap(1);
		assertEquals(editor.getString(R.string.chooseTime), shadowOf(time).getTitle());
		TimePicker picker = shadowOf(time).getView().findViewById(R.id.timePicker);
		picker.setCurrentHour(23);
		picker.setCurrentMinute(15);
		pressOk(time);
		assertEquals("Time 23:15 h", text(1, R.id.schaltzeit));

		AlertDialog offset = tap(0);
		assertEquals(editor.getString(R.string.chooseAstroOffset), shadowOf(offset).getTitle());
		picker = shadowOf(offset).getView().findViewById(R.id.timePicker);
		picker.setCurrentHour(1);
		picker.setCurrentMinute(10);
		((RadioButton) shadowOf(offset).getView().findViewById(R.id.radioButtonMinus)).setChecked(true);
		pressOk(offset);
		// A 1:10 offset with the minus button is shown as -01:10, with zero-padded hours.
		assertEquals("Offset -01:10 hh:mm", text(0, R.id.schaltzeit));

		row(3).findViewById(R.id.GroupcheckBox).performClick();
		assertEquals("Astro off (deactivated)", text(3, R.id.channelView));
		// Turning off row 3 deactivates it again, so tapping it opens nothing and the latest
		// dialog stays the offset dialog.
		assertSame(offset, tap(3));
	}

	@Test
	public void postalCodeReachesTheClockImage() {
		// SC18.13 images carry the location at bytes 68..72 rather than 12..16.
		open("SC18.13");
		tap(0);
		AlertDialog dialog = tap(2);
		pick(dialog, 7);
		pressOk(dialog);
		dialog = tap(3);
		((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(1);
		pressOk(dialog);
		// postal code method, country 7 (Spain), the clock's place 2 (28013 Madrid) less 1, zone +1 h
		assertArrayEquals(new byte[]{0, 7, 1, 0, 2}, Arrays.copyOfRange(written(), 68, 73));
		// Group 0 is still expanded from the first tap, so method picks the coordinates row at
		// flat 1 directly.
		method(1);
		// coordinates method: 40° N, 3° W (16 bits, low byte first), GMT +1 h
		assertArrayEquals(new byte[]{1, 40, -3, -1, 2}, Arrays.copyOfRange(written(), 68, 73));
	}

	@Test
	public void southernAndWesternLocationsKeepTheirHemisphere() {
		open("SC18.13");
		location(1);
		choose(tap(2), 34, 1);
		choose(tap(3), 58, 1);
		choose(tap(4), 6, 1);
		// Southern and western values are written as negative numbers. -58 as 16 bits, low byte
		// first, is -58 then -1, and the zone -6 is -3h in half hours.
		assertArrayEquals(new byte[]{1, -34, -58, -1, -6}, Arrays.copyOfRange(written(), 68, 73));
		// After the project is saved and loaded again, the hemispheres survive in both the rows
		// and the image.
		reopen();
		assertArrayEquals(new String[]{"Location by: Coordinates", "Latitude: 34° S", "Longitude: 58° W", "Time zone: -3.0h"}, lines(0));
		assertArrayEquals(new byte[]{1, -34, -58, -1, -6}, Arrays.copyOfRange(written(), 68, 73));
		// A reopened editor starts with every group collapsed, so group 0 has to be expanded
		// again.
		tap(0);
		choose(tap(3), 134, 1);
		assertArrayEquals(new byte[]{1, -34, 0x7A, -1, -6}, Arrays.copyOfRange(written(), 68, 73));	// -134 = 0xFF7A
	}

	@Test
	public void aGpsFailureLeavesThePreviousLocation() {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		open("SC18.13");
		gps(48.14, 11.58);
		location(2);
		gps(Double.NaN, 0);
		shadowOf(editor).clearNextStartedActivities();
		// With group 0 expanded under GPS, flat 2 is its second child. Tapping it retries the fix,
		// which fails here.
		tap(2);
		assertEquals(editor.getString(R.string.StandortFehler), ShadowToast.getTextOfLatestToast());
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(editor).getNextStartedActivity().getAction());
		// The failed fix keeps method 2 and the earlier 48, 11 and zone 2. The summary shows
		// dashes for the coordinates but keeps the zone.
		assertArrayEquals(new int[]{2, 48, 11, 2}, new int[]{opts()[0], opts()[3], opts()[4], opts()[5]});
		assertEquals("--° N, --° E, GMT +1.0h", text(0, R.id.schaltzeit));
		row(0).findViewById(R.id.GroupcheckBox).performClick();
		assertFalse(MainActivity.getcB_OptionsChecked(0));
		// The image still carries the last good fix. GPS is written with method byte 1, the same
		// as coordinates, followed by 48, then 11 as the low and high bytes 11 and 0, then zone 2.
		assertArrayEquals(new byte[]{1, 48, 11, 0, 2}, Arrays.copyOfRange(written(), 68, 73));
	}

	private String text(int flat, int id) {
		// This reads through row, so it idles first and returns text only for a row currently on
		// screen.
		return ((TextView) row(flat).findViewById(id)).getText().toString();
	}
}
