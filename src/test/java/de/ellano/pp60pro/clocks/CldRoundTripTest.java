/*
 * Saves a project of each clock kind to .cld bytes, reads them back and saves again, and requires
 * byte-equal files; the save time is zeroed first so only content is compared. Reading mirrors the
 * editor: the name at the head selects the clock, and the clock type chooses the project class.
 * Twilight settings are static, so they are reset before each read and the final save proves they
 * came from the file. Further tests check the in-memory image of the clock (times, priorities,
 * copied bytes), entry equality, an Easter-relative date, and astro options.
 */
package de.ellano.pp60pro.clocks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.StartupActivity_easy_pro;
import de.ellano.pp60pro.utilities.Defines;
import de.ellano.pp60pro.utilities.MFC_IO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;

/**
 * A project of each clock type is saved to a .cld and opened again the way MainActivity.saveFile
 * and openFile do it (CldIO, MFC_IO, the clock picked by the name at the file's head). Saving the
 * opened project must give the same file: every entry and setting came back.
 */
@RunWith(RobolectricTestRunner.class)
public class CldRoundTripTest {

	// astro, week, year, year with special programs, twilight (plain and with bit 0 of the
	// control word: switch-off times and option block), and the easy layouts 0x020C and 0x1C21
	private static final String[] CLOCKS = {"SC 38.11 pro", "SC08.11 pro", "SC 28.11 pro", "SC 28.21 pro",
			"SC 48.11 pro", "SC 48.21 pro", "SC18.13easy//170413easy", "SC18.10easy//170410easy"};

	@Test
	public void savedProjectOpensWithTheSameEntriesAndSettings() {
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		for (String clock : CLOCKS) {
			// Each clock must be known, since saving and reading use the current clock's layout.
			assertTrue(clock, CkgData.compareClockNamesAndSet(clock));
			CldData cld = project();
			byte[] saved = save(cld);
			// A second save with nothing changed must give the same bytes, so saving leaves the
			// project as it was.
			assertArrayEquals(clock, saved, save(cld));	// saving again gives the same file

			// Without the reset, the static twilight settings would still hold the saved values
			// and the check would pass without reading them.
			CldDataDaemmerung.resetOptions();
			// Selecting another clock first means only the name read from the file can pick the
			// right one.
			CkgData.compareClockNamesAndSet("SC 28.11 pro");
			MFC_IO mfcio = new MFC_IO(saved);
			String name = mfcio.readString();
			assertTrue(clock, CkgData.compareClockNamesAndSet(name));
			// Type 1 reads as astro and type 5 as twilight, as in project().
			CldData opened = CkgData.clockType() == 1 ? new CldDataAstro(mfcio)
					: CkgData.clockType() == 5 ? new CldDataDaemmerung(mfcio) : new CldData(mfcio);

			assertEquals(clock, cld.getClass(), opened.getClass());
			assertEquals(clock, 4, opened.getDataCounter());
			assertEquals(clock, "Garden", opened.getProjectDescription());
			// Saving the opened project must give the first file, so every entry and setting
			// survived the read.
			assertArrayEquals(clock, saved, save(opened));
		}
	}

	@Test
	public void aStringOfOneByteCharactersIsReadWhole() {
		// The first byte, 6, is the length, so six bytes are read as characters and the trailing
		// zero is left.
		assertEquals("Garden", new MFC_IO(new byte[]{6, 'G', 'a', 'r', 'd', 'e', 'n', 0}).readString());
	}

	@Test
	public void nfcImagesKeepTimesTypesPrioritiesAndTheMirror() throws Exception {
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		// The image reads the project from MainActivity's private static field, so that field is
		// set through reflection.
		Field current = MainActivity.class.getDeclaredField("cld");
		current.setAccessible(true);
		assertTrue(CkgData.compareClockNamesAndSet("SC18.10easy//170410easy"));
		CldData cld = new CldData();
		int[][] entries = {{2, 18}, {4, 19}, {3, 16}, {5, 17}};	// typ, funktion
		for (int[] t : entries) {
			cld.addEntry();
			cld.data.get(cld.data.size() - 1).typ = t[0];
			cld.data.get(cld.data.size() - 1).funktion = t[1];
		}
		// The first entry's time is 6:30, stored as minutes times 60000.
		cld.data.get(0).schaltzeit = (6 * 60 + 30) * 60000L;
		current.set(null, cld);
		byte[] b = new byte[512];
		new CldDatakey(cld, b, 0);
		// A time of 390 minutes fits 11 bits: 134 in byte 66 and 1 in the low 3 bits of byte 67.
		assertEquals(6 * 60 + 30, (b[66] & 0xFF) | (b[67] & 7) << 8);	// a dated cycle at 6:30
		// Byte 72 begins the second entry, 8 bytes after the first at 64.
		assertEquals(13, b[72] & 0x1F);	// a weekly cycle 2
		for (int r = 1; r < 4; r++)	// priority of typ 4, 3, 5
			assertEquals(entries[r][0] - 2, (b[64 + 8 * r] & 0xE0) >> 5 | (b[65 + 8 * r] & 1) << 3);

		assertTrue(CkgData.compareClockNamesAndSet("SC18.13easy//170413easy"));
		cld = new CldDataAstro();
		for (int i = 0; i < 4; i++) cld.addEntry();	// the four time slots
		// Marks all four time slots as checked for the image.
		MainActivity.cB_Checked = new Boolean[]{true, true, true, true};
		current.set(null, cld);
		new CldDatakey(cld, b, 0);
		// Reading the image back must give the same options_sw for the first slot.
		assertEquals(cld.data.get(0).options_sw, new CldDataAstro(b, 0).data.get(0).options_sw);
		// Bytes 82 and 83 are copied 44 bytes further on, to 126 and 127.
		assertArrayEquals(Arrays.copyOfRange(b, 82, 84), Arrays.copyOfRange(b, 126, 128));
		// Clears the static field so later tests do not see this project.
		current.set(null, null);
	}

	@Test
	public void equalEntriesHashAlike() {
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		CkgData.compareClockNamesAndSet("SC 28.21 pro");
		CldData cld = new CldData();
		cld.addEntry();
		CldDataEntries a = cld.data.get(0);
		a.typ = 1;
		a.funktion = 14;
		CldDataEntries b = new CldDataEntries(a);	// on channel B, another time and year
		b.kanal = new int[]{0, 1, 0, 0};
		b.schaltzeit += 60000;
		b.startdatum.setYear(b.startdatum.getYear() + 1);
		// Equality ignores channel, switch time and year, so entries that differ only there
		// compare equal.
		assertTrue(a.equals(b));
		// Equal entries must also hash alike.
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void anEasterDateInAutumnComesBackFromTheTwilightImage() {
		// This year's Easter, from the year counted from 1900 plus 1900.
		Time easter = Defines.easterDate(new Date().getYear() + 1900);
		CldDataEntries e = new CldDataEntries();
		e.kanal = new int[]{1, 0, 0, 0};
		e.typ = 1;
		e.funktion = 14;
		e.oster = 1;
		// Offsets from Easter put start and stop in autumn, and the entry is marked as tied to
		// Easter.
		e.startdatum = new Date(Defines.shiftDate(easter, 150).toMillis(true));
		e.stopdatum = new Date(Defines.shiftDate(easter, 160).toMillis(true));
		byte[] b = new byte[9];
		CldDataDaemmerung d = new CldDataDaemmerung();
		// The image takes 9 bytes, and both calls return 1.
		assertEquals(1, d.set_SWT_Format(b, 0, e));
		CldDataEntries back = new CldDataEntries();
		assertEquals(1, d.get_SWT_Format(b, 0, back));
		// Month times 32 plus day compares month and day but not year.
		assertEquals(e.startdatum.getMonth() * 32 + e.startdatum.getDate(), back.startdatum.getMonth() * 32 + back.startdatum.getDate());
		assertEquals(e.stopdatum.getMonth() * 32 + e.stopdatum.getDate(), back.stopdatum.getMonth() * 32 + back.stopdatum.getDate());
	}

	@Test
	public void astroCoordinatesKeepTheirSizeAndSummerTimeBoxesTheirState() {
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		CkgData.compareClockNamesAndSet("SC 38.11 pro");
		CldDataAstro cld = new CldDataAstro();
		cld.addEntry();
		// West and south are negative, and 258 is zone 2 plus 256.
		cld.setKoordinaten(-9, -34, 258, 1);	// 9° W, 34° S, zone 2 with the minus flag
		int[] o = cld.getOptions();
		// Stored without signs: 34, 9 and zone 2, with 1 in options 7, 8 and 11.
		assertArrayEquals(new int[]{34, 9, 2, 1, 1, 1}, new int[]{o[3], o[4], o[5], o[7], o[8], o[11]});
		// Box 14 toggles bit 1 (value 2) of option 10.
		cld.saveCheckboxes(14, 1);	// the second summer/winter box
		assertEquals(o[10] ^ 2, cld.getOptions()[10]);
	}

	/** A project made as MainActivity.newProject makes it, then four entries added and settings edited. */
	private static CldData project() {
		int type = CkgData.clockType();
		// Type 1 makes an astro project and type 5 a twilight one.
		CldData cld = type == 1 ? new CldDataAstro() : type == 5 ? new CldDataDaemmerung() : new CldData();
		cld.setProjectName("p.cld");
		cld.setProjectDescription("Garden");
		cld.setProjectCreator("Tester");
		cld.setChannelDescriptor(new String[]{"Pump", "Light", "", "Gate"});
		cld.setZyklusPulse(new long[]{2000, 3000, 4000, 5000});
		cld.setZyklusPause(new long[]{6000, 7000, 8000, 9000});
		cld.setActiveZyklus(new int[]{1, 0, 1, 0});
		cld.options_location_plz = 12;
		cld.options_location_zeitzone = 3;
		cld.options_location_language = 2;
		cld.options_PLZTABVER = 4;
		cld.options_LANGUAGEVER = 5;
		for (int i = 0; i < 4; i++) {
			cld.addEntry();
			CldDataEntries e = cld.data.get(i);
			e.bemerkung = "entry " + i;
			// Entry i switches channel i modulo the channel count, so on a two-channel clock entry
			// 2 takes channel 0 again.
			e.kanal[i % CkgData.channelCount()] = 1;
			e.schaltstop = (20 * 60 + i) * 60000L;
			e.options_location_land = 5;
			e.options_location_plz = 40 + i;
			e.options_aktiv = 7;
			e.options_PLZTABVER = 4;
			// The astro entries keep the times and weekly program that addEntry set.
			if (type == 1) continue;	// the astro entries addEntry placed
			e.schaltzeit = (6 * 60 + 30 + i) * 60000L;
			e.wochenprogrammStart = i;
			e.wochenprogrammStop = i + 2;
		}
		if (type != 1) {
			CldDataEntries e = cld.data.get(1);	// off on weekdays
			e.funktion = 15;
			e.einAus = 0;
			e.sa = 0;
			e.so = 0;
			e.taeglich = 0;
			e = cld.data.get(2);	// a date range switched on once
			e.typ = 3;
			e.funktion = 17;
			e.einmal = 1;
			// The old Date constructor counts years from 1900 and months from 0.
			e.startdatum = new Date(125, 4, 1);
			e.stopdatum = new Date(125, 8, 30);
			e = cld.data.get(3);	// an impulse
			e.funktion = 16;
			e.impulslaenge = 5000;
		}
		// Twilight settings are static and are written by every clock's save, so they are set for
		// all kinds.
		CldDataDaemmerung.setASW(1);
		CldDataDaemmerung.setExtEingang(2);
		CldDataDaemmerung.setExtEingangTimer(90000);
		CldDataDaemmerung.setExtEingangTyp(1);
		CldDataDaemmerung.setLuxHysterese(30);
		CldDataDaemmerung.setLuxSchwelleAbendsVal(50);
		CldDataDaemmerung.setLuxSchwelleMorgensVal(200);
		CldDataDaemmerung.setLuxVerzoegerung(120000);
		CldDataDaemmerung.setValid(1);
		return cld;
	}

	/** The .cld bytes, with the save time (12 bytes after name, control word and count) blanked. */
	private static byte[] save(CldData cld) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new CldIO().saveFile(cld, os);
		byte[] bytes = os.toByteArray();
		// For "SC 28.11 pro", 12 characters, this is 4 + 24 + 6 = 34, so bytes 34 to 45 are
		// zeroed.
		int date = 4 + 2 * CkgData.getClockName().length() + 6;
		Arrays.fill(bytes, date, date + 12, (byte) 0);
		return bytes;
	}
}
