package de.ellano.pp60pro.utilities;

import android.text.format.Time;

import java.util.Date;

public class Defines {

	private static String easyPro = "pro";

	public static void set_easy_Pro(String line) { easyPro = line; }
	public static String get_easy_Pro() { return easyPro; }
	public static String removeUmlaute(String s) { return s; }
	public static Time easterDate(int year) { return new Time(); }
	public static Time shiftDate(Time t, int days) { return t; }
	public static int dayOfYear(Date d) { return 1; }
	public static boolean schaltjahr(int year) { return false; }
	public static int addLeapYear(int doy) { return doy; }
	public static int anzahlTageImMonat(int year, int month) { return 31; }
	public static int xterWochentag(Date d) { return 1; }
	public static Date xterWochentag(int year, int month, int weekday, int n) { return new Date(); }
	public static int weekDayMondayZero(Date d) { return 0; }
	public static byte lobyte(int v) { return (byte) v; }
	public static byte hibyte(int v) { return (byte) (v >> 8); }

	public static class yearWeek {
		public static final int[] checksumAddresses = {232, 489, 746, 1003, 1260, 1517};
	}

	public static class dupser {
		public static final char[] channelDescriptorCharMap = new char[256];
		public static byte getSign(char c) { return 127; }
	}

	public static class nfc_EEPROM_PASSWORDS {
		public static final String[] SC1810 = {"00", "00", "00", "00"};
		public static final String[] SC1813 = {"00", "00", "00", "00"};
		public static final String[] SC1814 = {"00", "00", "00", "00"};
		public static final String[] SC1820 = {"00", "00", "00", "00"};
		public static final String[] SC1824 = {"00", "00", "00", "00"};
	}
}
