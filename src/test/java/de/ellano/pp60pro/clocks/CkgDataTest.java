/*
 * Checks the clock catalogue against the type lists the start screen offers, for both lines, and
 * one case of a clock file that is too short. For each list entry it fetches the clock names by
 * the code the start screen uses, selects each clock by name and checks its type against the types
 * that entry may hold. Selecting a clock sets CkgData's static state, and the line is a static
 * setting in Defines, so the test sets the line before each pass and ends on pro.
 */
package de.ellano.pp60pro.clocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.ellano.pp60pro.R;
import de.ellano.pp60pro.StartupActivity_easy_pro;
import de.ellano.pp60pro.utilities.Defines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

/**
 * Every entry of the clock type lists (ClockType, ClockType_easy) leads to at least one clock of
 * assets/ckg, and each clock listed opens as a project the way MainActivity.newProject finds it.
 */
@RunWith(RobolectricTestRunner.class)
public class CkgDataTest {

	@Test
	public void everyClockTypeListsClocksOfItsKind() {
		StartupActivity_easy_pro.assetManager = RuntimeEnvironment.getApplication().getAssets();
		// list index -> getClockNames code, as StartupActivity_easy_pro.showClockTypeDialog maps it
		int[] codes = {-1, -3, -4, -2, -5, -6};
		// clock types each list may hold (0 = any): yearly, astro, weekly, twilight
		int[][] types = {{0}, {3, 4}, {1}, {2, 5}, {5}, {0}};
		String[] lines = {"pro", "easy"};
		int[] lists = {R.array.ClockType, R.array.ClockType_easy};
		for (int l = 0; l < 2; l++) {
			Defines.set_easy_Pro(lines[l]);
			int n = RuntimeEnvironment.getApplication().getResources().getStringArray(lists[l]).length;
			// The pro line offers six lists and the easy line three, so the easy pass uses only
			// the first three codes.
			assertEquals(l == 0 ? 6 : 3, n);
			for (int i = 0; i < n; i++) {
				String[] names = CkgData.getClockNames(codes[i]);
				assertNotNull(lines[l] + " " + i, names);
				for (String name : names) {
					// Easy clocks carry "easy" in the name, and pro clocks never do.
					assertEquals(name, l == 1, name.contains("easy"));
					// Names are listed with a line break but are selected with " // " in its
					// place.
					assertTrue(name, CkgData.compareClockNamesAndSet(name.replace("\n", " // ")));
					boolean fits = types[i][0] == 0;
					// The clock fits if its type is one that list may hold, or the list holds type
					// 0, which takes any.
					for (int t : types[i]) fits |= t == CkgData.clockType();
					assertTrue(name, fits);
				}
			}
		}
		// Later tests expect the pro line, which this static setting would otherwise keep as easy.
		Defines.set_easy_Pro("pro");
	}

	@Test
	public void aClockFileOf109BytesIsLeftUnread() {
		CkgData.setClockName("SC 28.11 pro");
		CkgData.openCkg(new ByteArrayInputStream(new byte[109]));
		// 109 zero bytes do not replace the clock name that was set before.
		assertEquals("SC 28.11 pro", CkgData.getClockName());
	}
}
