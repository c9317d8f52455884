/*
 * Shared static helpers for the clocks' calendar data: Easter, day-of-year and weekday arithmetic
 * on Time and Date, byte splitting, character mapping for clock text, and the selected product
 * line. The Date methods use Date's 1900-based year and 0-based month, while anzahlTageImMonat
 * takes a full year and a 1-based month. dayOfYear and xterWochentag convert between the two.
 */
package de.ellano.pp60pro.utilities;

import android.text.format.Time;

import java.util.Date;

public class Defines {

	// "easy" (NFC line) or "pro" (Bluetooth line), set by StartupActivity_easy_pro.
	private static String easyPro = "pro";

	public static void set_easy_Pro(String line) { easyPro = line; }
	public static String get_easy_Pro() { return easyPro; }

	/** Umlauts and sharp s become their two-letter forms, as MFC_IO.removeUmlauteMFC does. */
	public static String removeUmlaute(String s) {
		return s.replace("\u00dc", "Ue").replace("\u00c4", "Ae").replace("\u00d6", "Oe")
				.replace("\u00fc", "ue").replace("\u00e4", "ae").replace("\u00f6", "oe").replace("\u00df", "ss");
	}

	/** Easter Sunday (Gregorian calendar) of the year, at 00:00 local time. */
	public static Time easterDate(int year) {
		int a = year % 19, b = year / 100, c = year % 100;
		int d = b / 4, e = b % 4, f = (b + 8) / 25, g = (b - f + 1) / 3;
		int h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4, k = c % 4;
		int l = (32 + 2 * e + 2 * i - h - k) % 7;
		int m = (a + 11 * h + 22 * l) / 451;
		// month comes out as 3 or 4 and day as the remainder plus one; Time counts months from 0,
		// hence month - 1.
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;
		Time t = new Time();
		t.set(0, 0, 0, day, month - 1, year);
		// normalize(true) ignores daylight saving while it fills in the remaining fields.
		t.normalize(true);
		return t;
	}

	/** A new Time the given number of days (may be negative) from t; t stays unchanged. */
	public static Time shiftDate(Time t, int days) {
		Time r = new Time(t);
		// monthDay may leave the month's range, for example 35; normalize carries it into the next
		// month, or back into earlier ones for negative days.
		r.monthDay += days;
		r.normalize(true);
		return r;
	}

	/** Day of the year, 1 January = 1. */
	public static int dayOfYear(Date d) {
		int doy = d.getDate();
		// getMonth() is 0-based, so the loop adds the full months before the date: 1 March gives 1
		// + 31 + 28 = 60, or 61 in a leap year.
		for (int m = 1; m <= d.getMonth(); m++)
			doy += anzahlTageImMonat(d.getYear() + 1900, m);
		return doy;
	}

	public static boolean schaltjahr(int year) {
		// A century year counts only when it is divisible by 400.
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * Turns a day number of a common year into the numbering of a leap year, in which the clock
	 * stores dates: from 1 March (day 60) on, the days move up by one to leave room for 29 February.
	 */
	public static int addLeapYear(int doy) {
		// Day 59 (28 February) stays; day 60 (1 March of a common year) becomes 61, as it is in a
		// leap year.
		return doy >= 60 ? doy + 1 : doy;
	}

	/** Days in month 1..12 of the year. */
	public static int anzahlTageImMonat(int year, int month) {
		switch (month) {
			case 2: return schaltjahr(year) ? 29 : 28;
			case 4: case 6: case 9: case 11: return 30;
			default: return 31;
		}
	}

	/** Which occurrence (1..5) of its weekday the date is within its month. */
	public static int xterWochentag(Date d) {
		// Days 1..7 give 1, 8..14 give 2, and 29..31 give 5.
		return (d.getDate() - 1) / 7 + 1;
	}

	/**
	 * The n-th (1..5) given weekday (Monday = 0) of month 1..12; year counts from 1900 as in
	 * Date.getYear(). Where the month has no such fifth weekday, its last one.
	 */
	public static Date xterWochentag(int year, int month, int n, int weekdayMondayZero) {
		int first = weekDayMondayZero(new Date(year, month - 1, 1));
		// Example: the month starts on a Wednesday (2) and Monday (0) is wanted. For n = 1 this
		// gives 1 + (0 - 2 + 7) % 7 = 6; n = 5 gives 34, which the loop steps back to 27.
		int day = 1 + (weekdayMondayZero - first + 7) % 7 + (n - 1) * 7;
		while (day > anzahlTageImMonat(year + 1900, month))
			day -= 7;
		return new Date(year, month - 1, day);
	}

	/** Weekday with Monday = 0 .. Sunday = 6. */
	public static int weekDayMondayZero(Date d) {
		// getDay() has Sunday = 0, so Sunday becomes 6 and Monday 0.
		return (d.getDay() + 6) % 7;
	}

	/**
	 * 0x1234 gives 0x34 and 0x12.
	 */
	public static byte lobyte(int v) { return (byte) v; }
	public static byte hibyte(int v) { return (byte) (v >> 8); }

	public static class yearWeek {
		// Addresses of the 16-bit checksums that close each block of a year/week clock's data.
		public static final int[] checksumAddresses = {232, 489, 746, 1003, 1260, 1517};
	}

	public static class dupser {
		/** Clock character code -> char: printable ASCII codes stand for themselves, others for a space. */
		public static final char[] channelDescriptorCharMap = new char[256];
		static {
			for (int i = 0; i < 256; i++)
				channelDescriptorCharMap[i] = (i >= 32 && i < 127) ? (char) i : ' ';
		}

		/** Clock code of a char; 127 (an empty position) for a char the clock cannot show. */
		public static byte getSign(char c) {
			// An umlaut lies outside 32..126 and turns into 127, unless removeUmlaute replaced it
			// first.
			return (c >= 32 && c < 127) ? (byte) c : 127;
		}
	}

	/**
	 * Tag password of each easy clock, four bytes as two hex digits each. The real values are not
	 * known from this code: these are this app's own placeholders, one distinct value per clock.
	 */
	public static class nfc_EEPROM_PASSWORDS {
		public static final String[] SC1810 = {"53", "43", "18", "10"};
		public static final String[] SC1813 = {"53", "43", "18", "13"};
		public static final String[] SC1814 = {"53", "43", "18", "14"};
		public static final String[] SC1820 = {"53", "43", "18", "20"};
		public static final String[] SC1824 = {"53", "43", "18", "24"};
	}
}
