/*
 * Checks Defines' date helpers (Easter, day shifts, leap years, day-of-year indexing, nth weekday)
 * and its text conversion under Robolectric, so android.text.format.Time works. java.util.Date
 * counts years from 1900 and months from 0, while Defines' month arguments count from 1.
 */
package de.ellano.pp60pro.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DefinesTest {

	@Test
	public void easterSundayAndShiftFromIt() {
		// Each row is year, month counted from 1, then day, and Time counts months from 0, hence
		// k[1] - 1.
		int[][] known = {{2000, 4, 23}, {2019, 4, 21}, {2024, 3, 31}, {2025, 4, 20}, {2038, 4, 25}};
		for (int[] k : known) {
			Time t = Defines.easterDate(k[0]);
			assertEquals(k[0], t.year);
			assertEquals(k[1] - 1, t.month);
			assertEquals(k[2], t.monthDay);
		}
		Time easter = Defines.easterDate(2024);
		Time goodFriday = Defines.shiftDate(easter, -2);
		// Adding 49 days to 31 March: 30 more reach 30 April, then 19 more give 19 May, which Time
		// reports as month 4.
		Time pentecost = Defines.shiftDate(easter, 49);
		assertEquals(29, goodFriday.monthDay);
		assertEquals(31, easter.monthDay);	// unchanged
		assertEquals(4, pentecost.month);
		assertEquals(19, pentecost.monthDay);
		// Time.yearDay counts from 0, dayOfYear from 1, as the callers align them.
		assertEquals(Defines.dayOfYear(new Date(easter.toMillis(true))), easter.yearDay + 1);
	}

	@Test
	public void leapYearRules() {
		// 1900 divides by 100 but not by 400, so it is common, while 2000 divides by 400, so it is
		// leap.
		assertFalse(Defines.schaltjahr(1900));
		assertTrue(Defines.schaltjahr(2000));
		assertTrue(Defines.schaltjahr(2024));
		assertFalse(Defines.schaltjahr(2023));
		assertEquals(28, Defines.anzahlTageImMonat(2023, 2));
		assertEquals(29, Defines.anzahlTageImMonat(2024, 2));
		assertEquals(30, Defines.anzahlTageImMonat(2023, 11));
	}

	/** The writers' day index (addLeapYear in common years, minus 1) is the day's index in the leap year 2012 the readers count from. */
	@Test
	public void dayIndexInLeapYearNumbering() {
		assertEquals(1, Defines.dayOfYear(new Date(123, 0, 1)));
		assertEquals(366, Defines.dayOfYear(new Date(124, 11, 31)));
		int[][] commonYear = {{0, 1}, {1, 28}, {2, 1}, {11, 31}};
		for (int[] md : commonYear) {
			// The test expects addLeapYear to keep days up to 28 February and add one from 1 March
			// on: 1 March 2023 is day 60, becomes 61, index 60, as in 2012.
			int index = Defines.addLeapYear(Defines.dayOfYear(new Date(123, md[0], md[1]))) - 1;
			assertEquals(Defines.dayOfYear(new Date(112, md[0], md[1])) - 1, index);
		}
		assertEquals(59, Defines.dayOfYear(new Date(124, 1, 29)) - 1);
		assertEquals(60, Defines.addLeapYear(Defines.dayOfYear(new Date(123, 2, 1))) - 1);	// 1 March
	}

	@Test
	public void nthWeekdayBothWays() {
		Date d = new Date(124, 2, 15);	// Friday 15 March 2024
		// Monday is 0, so Friday is 4, and 15 March is the third Friday after 1 and 8 March.
		assertEquals(4, Defines.weekDayMondayZero(d));
		assertEquals(3, Defines.xterWochentag(d));
		assertEquals(d, Defines.xterWochentag(124, 3, 3, 4));
		// The Date constructor rolls day 32 into the next month, so the loop walks every day of
		// 2024 and stops once the year reads 125.
		for (Date day = new Date(124, 0, 1); day.getYear() == 124; day = new Date(day.getYear(), day.getMonth(), day.getDate() + 1))
			assertEquals(day, Defines.xterWochentag(day.getYear(), day.getMonth() + 1,
					Defines.xterWochentag(day), Defines.weekDayMondayZero(day)));
		// February 2023 has four Fridays: a fifth one read in that year falls back to the last.
		assertEquals(new Date(123, 1, 24), Defines.xterWochentag(123, 2, 5, 4));
	}

	@Test
	public void textForTheClock() {
		assertEquals("Aepfel Ueber Oel aeoeue Strasse", Defines.removeUmlaute("\u00c4pfel \u00dcber \u00d6l \u00e4\u00f6\u00fc Stra\u00dfe"));
		String name = "Pump 2 ok";
		for (char c : name.toCharArray())
			assertEquals(c, Defines.dupser.channelDescriptorCharMap[Defines.dupser.getSign(c) & 0xFF]);
		assertEquals(127, Defines.dupser.getSign('\u20ac'));
	}
}
