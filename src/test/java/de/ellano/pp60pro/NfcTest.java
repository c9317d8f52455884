/*
 * Plays the easy line's NFC reads and writes against ShadowNfcVTag memories built here byte by
 * byte. A test switches NFC on with nfc, builds clock memories with a password and checksums, then
 * drives the start screen and the editor: holdTo hands a tag to the activity in front, read opens
 * the editor the start screen starts, and runUntil steps Robolectric's clock while the app's NFC
 * thread works. Outcomes are checked through the latest dialog's description text, toasts, the
 * notification and the texts the editor's two lists show. Any byte changed after a memory is built
 * needs crc again so its checksum matches.
 */
package de.ellano.pp60pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ellano.pp60pro.stubs.ShadowNfcVTag;
import de.ellano.pp60pro.utilities.Defines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The easy line over NFC, from the launcher, against stand-ins of the clocks' NFC memory
 * (stubs/ShadowNfcVTag): a program read from a clock (editor, beep), written to another clock and
 * read back, for both memory layouts (SC18.13 and SC18.10 type); a clock with another password
 * refuses the write; a write gets past blocks that fail for a while; no NFC, NFC off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNfcVTag.class)
public class NfcTest {

	/**
	 * The NFC feature is always declared present; on only switches the default adapter, so
	 * nfc(false) means NFC present but off, and a test that never calls nfc runs without the
	 * feature.
	 */
	private static void nfc(boolean on) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(on);
	}

	@Test
	public void sc1813ProgramReadWrittenToAnotherClockAndReadBack() throws Exception {
		nfc(true);
		// Passing true makes roundTrip let clock b take the pending request before it is read
		// back.
		roundTrip(sc1813ClockWithProgram(), sc1813Clock(Defines.nfc_EEPROM_PASSWORDS.SC1813), true, "Time 22:30 h");

		ShadowNfcVTag.Memory west = sc1813ClockWithProgram();	// coordinates: 34° S, 25° W, GMT -1.0h
		west.bytes[112] = 1; west.bytes[113] = -34; west.bytes[114] = -25; west.bytes[115] = -1; west.bytes[116] = -2;
		// The bytes set just before changed, so the checksum after them is recomputed.
		crc(west.bytes, 112, 118);
		roundTrip(west, sc1813Clock(Defines.nfc_EEPROM_PASSWORDS.SC1813), true, "34° S, 25° W, GMT -1.0h");
	}

	@Test
	public void sc1810ProgramReadWrittenToAnotherClockAndReadBack() throws Exception {
		nfc(true);
		ShadowNfcVTag.Memory clockA = sc1810ClockWithProgram();
		clockA.bytes[6] = (byte) 0xFF;	// unprogrammed: no PIN
		roundTrip(clockA, sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1810), false, "22:15 h", "Cycle 2");

		ShadowNfcVTag.Memory sc1814 = sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1814);
		System.arraycopy(new byte[]{0x03, 0, (byte) 0xB4, (byte) 0xF8, (byte) 0x80, 0, 0, (byte) 0xE0}, 0, sc1814.bytes, 64, 8);	// astro on +1:30 Mon-Fri
		// The program area changed, so its checksum, stored at 62 ahead of the area, is
		// recomputed.
		crc(sc1814.bytes, 64, 512, 62);
		roundTrip(sc1814, sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1814), false, "+01:30");
	}

	@Test
	public void sc1810WriteGetsPastBlocksThatFailForAWhile() throws Exception {
		nfc(true);
		// Two clocks with the same password: one accepting every block, one set up with failing
		// reads and writes.
		ShadowNfcVTag.Memory clean = sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1810), slipping = sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1810);
		slipping.failedReads[1] = slipping.failedWrites[3] = slipping.failedWrites[4] = slipping.failedWrites[0x11] = 3;	// header, record, data
		ActivityController<MainActivity> editor = read(ShadowNfcVTag.createTag(sc1810ClockWithProgram()));
		// The same program is sent to each; waiting for a dialog text starting with the write word
		// and a space accepts success and failure alike, so the byte comparison afterwards
		// decides.
		for (ShadowNfcVTag.Memory clock : new ShadowNfcVTag.Memory[]{clean, slipping}) {
			holdTo(editor, ShadowNfcVTag.createTag(clock));
			editor.get().findViewById(R.id.ButtonSendNFC).performClick();
			runUntil(() -> dialogText().startsWith(editor.get().getString(R.string.write) + " "));
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
		System.arraycopy(clean.bytes, 20, slipping.bytes, 20, 8);	// the time written and its CRC
		assertArrayEquals(clean.bytes, slipping.bytes);
	}

	@Test
	public void clockWithAnotherPasswordRefusesTheProgramAndTheWriteIsRetried() throws Exception {
		nfc(true);
		ActivityController<MainActivity> editor = read(ShadowNfcVTag.createTag(sc1813ClockWithProgram()));
		// A password that matches none of the known ones.
		ShadowNfcVTag.Memory other = sc1813Clock(new String[]{"0B", "AD", "C0", "DE"});
		// A copy from before the write, to show the refused write changed nothing.
		byte[] before = other.bytes.clone();
		holdTo(editor, ShadowNfcVTag.createTag(other));
		editor.get().findViewById(R.id.ButtonSendNFC).performClick();
		runUntil(() -> dialogText().equals(editor.get().getString(R.string.write) + " " + editor.get().getString(R.string.failure)));
		assertArrayEquals(before, other.bytes);
		runUntil(() -> dialogText().equals(editor.get().getString(R.string.Write_NFC_msg)));	// the retry
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
		// The image button closes the retry dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A contactless card, and a clock with none of the known passwords: no project opens. */
	@Test
	public void whatIsNoKnownClockIsNotOpened() throws Exception {
		nfc(true);
		ShadowNfcVTag.Memory other = sc1813Clock(new String[]{"0B", "AD", "C0", "DE"});
		// The SC18.13 program bytes are copied in, while the memory keeps its other password.
		System.arraycopy(sc1813ClockWithProgram().bytes, 0, other.bytes, 0, other.bytes.length);
		Tag card = Tag.createMockTag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NFC_A}, new Bundle[]{new Bundle()}, 0);
		for (Tag tag : new Tag[]{card, ShadowNfcVTag.createTag(other)}) {
			// Toasts are reset for each tag, so the check sees only this read's toast.
			ShadowToast.reset();
			ActivityController<StartupActivity_easy_pro> start = startScreen();
			holdTo(start, tag);
			start.get().findViewById(R.id.projectRead).performClick();
			ShadowSystemClock.advanceBy(Duration.ofSeconds(21));	// the card never answers: the read gives up
			runUntil(() -> ShadowToast.showedToast("Unknown Clocktype"));
			assertTrue(ShadowToast.showedToast("Unknown Clocktype"));
			// No editor is started for either tag.
			assertNull(shadowOf(start.get()).getNextStartedActivity());
		}
	}

	@Test
	public void withoutNfcTheUserIsTold() {
		ActivityController<StartupActivity_easy_pro> start = startScreen();	// a phone without NFC
		start.get().findViewById(R.id.projectRead).performClick();
		// Idling lets the toast posted by the click show.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("No NFC found"));
	}

	@Test
	public void withNfcOffTheNfcSettingsOpen() {
		nfc(false);
		ActivityController<StartupActivity_easy_pro> start = startScreen();
		start.get().findViewById(R.id.projectRead).performClick();
		assertTrue(ShadowToast.showedToast("Please activate NFC and press Back to return to the application!"));
		// The app opens the system NFC settings; the dialog it leaves up is then closed with its
		// image button.
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(start.get()).getNextStartedActivity().getAction());
		ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
	}

	/**
	 * Read clock a: the editor shows its program (with text); send it to clock b; clock b read
	 * back shows the same program and options.
	 */
	private static void roundTrip(ShadowNfcVTag.Memory a, ShadowNfcVTag.Memory b, boolean sc1813, String... texts) throws Exception {
		ActivityController<MainActivity> editor = read(ShadowNfcVTag.createTag(a));
		List<String> shown = shown(editor.get());
		// Each expected text must occur within some shown text; the failure message lists all of
		// them.
		for (String text : texts) assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains(text)));
		Context app = RuntimeEnvironment.getApplication();
		// The read's notification, id 0, must carry the raw beep sound, and that resource must
		// open.
		Notification beep = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/beep"), beep.sound);
		assertNotNull(beep.getSmallIcon());	// Android throws on a notification without one
		assertNotNull(app.getContentResolver().openInputStream(beep.sound));

		holdTo(editor, ShadowNfcVTag.createTag(b));
		editor.get().findViewById(R.id.ButtonSendNFC).performClick();
		runUntil(() -> dialogText().equals(editor.get().getString(R.string.write) + " " + editor.get().getString(R.string.successfull)));
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0).getSmallIcon());
		if (sc1813) b.sc1813ClockTakesRequest();
		// Clock b read back must show the same texts in the same order as clock a.
		assertEquals(shown, shown(read(ShadowNfcVTag.createTag(b)).get()));
	}

	/** An SC18.13 holding a program: astro offsets, night times, location. */
	private static ShadowNfcVTag.Memory sc1813ClockWithProgram() {
		ShadowNfcVTag.Memory clock = sc1813Clock(Defines.nfc_EEPROM_PASSWORDS.SC1813);
		byte[] a = clock.bytes;
		a[112] = 0; a[113] = 5; a[114] = 0; a[115] = 0; a[116] = 2; a[117] = 1;	// postal code, time zone, summer time
		a[120] = 60; a[121] = 120;	// astro offsets -0:30, +0:30
		a[122] = 0x59; a[123] = 0x01; a[124] = 0x46; a[125] = 0x05;	// 5:45, 22:30
		// Each block set above gets its checksum in the two bytes after it: over 112 up to 118,
		// stored at 118 and 119, and over 120 up to 126, stored at 126 and 127.
		crc(a, 112, 118);
		crc(a, 120, 126);
		return clock;
	}

	private static ShadowNfcVTag.Memory sc1813Clock(String[] password) {
		// The password strings are joined and converted to bytes by Helper; the memory then checks
		// writes against it.
		ShadowNfcVTag.Memory clock = new ShadowNfcVTag.Memory(Helper.ConvertStringToHexBytes(String.join("", password)));
		// Every byte starts at 0xFF, and only the ones set next differ.
		Arrays.fill(clock.bytes, (byte) 0xFF);
		clock.bytes[64] = clock.bytes[65] = 0;	// no request pending
		clock.bytes[108] = 0x0C; clock.bytes[109] = 0x02; clock.bytes[111] = 16;	// control word, postal code table
		clock.bytes[128] = 0;	// no PIN
		return clock;
	}

	/** An SC18.10 holding a program: on 6:30 Mon-Fri, off 22:15 daily. */
	private static ShadowNfcVTag.Memory sc1810ClockWithProgram() {
		ShadowNfcVTag.Memory clock = sc1810Clock(Defines.nfc_EEPROM_PASSWORDS.SC1810);
		System.arraycopy(new byte[]{0x0B, 0, (byte) 0x86, (byte) 0xF9, 0x60, 0, 0, (byte) 0xE0,	// on 6:30 Mon-Fri
				0x08, 0, 0x37, (byte) 0xFD, 0x63, 0, 0, (byte) 0xE0,	// off 22:15 daily
				0x0D, 0, (byte) 0xA4, (byte) 0xF9, 0x60, 0, 0, (byte) 0xE0}, 0, clock.bytes, 64, 24);	// cycle 2 7:00 Mon-Fri
		crc(clock.bytes, 64, 512, 62);
		return clock;
	}

	/** An SC18.10-type clock (SC18.10, SC18.14) with its settings and an empty program. */
	private static ShadowNfcVTag.Memory sc1810Clock(String[] password) {
		ShadowNfcVTag.Memory clock = new ShadowNfcVTag.Memory(Helper.ConvertStringToHexBytes(String.join("", password)));
		byte[] b = clock.bytes;
		Arrays.fill(b, (byte) 0xFF);
		b[4] = 16; b[5] = 16; b[6] = 0; b[8] = b[9] = 0;	// table versions, no PIN, no request pending
		b[48] = 0; b[49] = 0; b[53] = 5; b[54] = 0; b[55] = 1; b[56] = 2; b[57] = 1;	// settings
		// The settings checksum goes right after its block at 58; the program checksum over 64 up
		// to 512 goes at 62, ahead of the program area.
		crc(b, 48, 58, 58);
		crc(b, 64, 512, 62);
		return clock;
	}

	private static void crc(byte[] bytes, int from, int to) {
		crc(bytes, from, to, to);
	}

	private static void crc(byte[] bytes, int from, int to, int at) {
		// The CRC is stored low byte first: a result of 0x1234 puts 0x34 at at and 0x12 at at + 1.
		int crc = StartupActivity_easy_pro.GenerateChecksumCRC16(bytes, from, to);
		bytes[at] = (byte) crc;
		bytes[at + 1] = (byte) (crc >> 8);
	}

	/** Start screen → Read with the phone at the clock: the editor the app opens. */
	private static ActivityController<MainActivity> read(Tag tag) throws InterruptedException {
		ActivityController<StartupActivity_easy_pro> start = startScreen();
		holdTo(start, tag);
		start.get().findViewById(R.id.projectRead).performClick();
		// peek leaves the started intent in place; the next line takes it to build the editor.
		runUntil(() -> shadowOf(start.get()).peekNextStartedActivity() != null);
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup();
	}

	/** What the editor's program and option lists show. */
	private static List<String> shown(Activity editor) {
		View root = editor.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 2000);
		List<String> texts = new ArrayList<>();
		// The program list and the option list, in that order.
		for (int id : new int[]{R.id.expandableListView, R.id.expandableListView2}) collect(editor.findViewById(id), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Unlike the launcher's walk this takes hidden views too.
		if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static String dialogText() {
		// Returns an empty string when no dialog or no NFC description view is there, so
		// runUntil's checks can call it at any time.
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : d.findViewById(R.id.textView_NFC_Description);
		return t == null ? "" : t.getText().toString();
	}

	/** The phone is held to the clock: the tag reaches the screen in front (foreground dispatch). */
	private static void holdTo(ActivityController<? extends Activity> screen, Tag tag) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(screen.get());
		// The screen must have NFC foreground dispatch enabled, so the tag goes to it and not
		// elsewhere.
		assertSame(screen.get(), shadowOf(adapter).getEnabledActivity());
		screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	private static ActivityController<StartupActivity_easy_pro> startScreen() {
		Activity launcher = Robolectric.buildActivity(StartupActivityLine.class).setup().get();
		// The launcher's easy button starts the start screen, which is built from the intent it
		// sent.
		launcher.findViewById(R.id.projectEasy).performClick();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		return Robolectric.buildActivity(StartupActivity_easy_pro.class, next).setup();
	}

	/**
	 * The app's NFC tasks run on their own thread and wait on SystemClock: the main thread moves
	 * Robolectric's clock along and runs what the tasks post, until done.
	 */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		// At most 30000 rounds, each moving the looper clock 1 ms and sleeping 1 ms so the NFC
		// thread gets to run; if the condition never holds the loop just ends, and the caller's
		// assertions then fail.
		for (int i = 0; i < 30000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			Thread.sleep(1);
		}
		// A final idle runs whatever the tasks posted last.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
