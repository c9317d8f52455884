/*
 * Turns a list of clock switching entries into menu choices, picker values and display strings,
 * and writes the user's picks back into the selected entry or into the clock's option fields. Menu
 * and picker methods first record which entry and row are being edited in lastGroup and lastChild,
 * and set lastFunction and lastZyklus. A later setFromChildMenu overload reads that state to
 * decide which field receives the value, so a menu or picker call has to come before the matching
 * store call. The display methods read typ and funktion to decide which rows an entry shows and in
 * what order. childMenue, timePicker and datePicker use the same row order for the cases traced
 * here.
 */
package de.ellano.pp60pro.clocks;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.R;
import de.ellano.pp60pro.utilities.MFC_IO;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * holds the switching entries of a clock and its option settings
 */
public class CldData extends CldDataArray {
	// function lastChildMenueEntry Stores for wich group or child this is used
	protected int lastChild;
	/**
	 * Index into data of the entry last picked by groupMenue, childMenue, timePicker or
	 * datePicker; removeEntry, duplicateEntry, the ferienBelegt checks and setFromChildMenu act on
	 * it. optionsChildMenue instead stores its options group number here (0, 1 or 3), not a data
	 * index.
	 */
	protected int lastGroup;
	/**
	 * Code that tells setFromChildMenu which field the next value belongs to: 0 switch time, 1
	 * impulse length, 2 start date, 3 stop date, 4 type, 5 function, 6 weekdays, 7 channel yes/no,
	 * 8 special function, 9 end time, 12 location, 13 software, 15 option checkboxes.
	 */
	protected int lastFunction;
	/**
	 * Four slots for cycles 1 to 4, each holding the index at which that cycle was placed in the
	 * last built function menu, or -1 if it was not shown; it stays null until childMenue builds a
	 * function menu with cycles active.
	 */
	protected int[] lastZyklus;

	/**
	 * Returns the type labels for the current clock type, indexed by an entry's typ value. The
	 * easy-nfc flag only changes the list for clock type 4. Any clock type other than 2, 3 or 4
	 * gives null.
	 */
	protected String[] getTypListe()
	{
		String typ[] = null;

		if(MainActivity.getSC18xxeasy_nfc())
		{
			switch(CkgData.clockType())
			{
				case 2:
					typ = MainActivity.res.getStringArray(R.array.typWoche);
					break;
				case 3:
					typ = MainActivity.res.getStringArray(R.array.typJahr);
					break;
				case 4:
					typ = MainActivity.res.getStringArray(R.array.typJahrEasy);
					break;
			}
		}
		else
		{
			switch(CkgData.clockType())
			{
				case 2:
					typ = MainActivity.res.getStringArray(R.array.typWoche);
					break;
				case 3:
					typ = MainActivity.res.getStringArray(R.array.typJahr);
					break;
				case 4:
					typ = MainActivity.res.getStringArray(R.array.typJahrSP);
					break;
			}
		}
		return typ;
	}

	/**
	 * Returns the function labels for the current clock type, where list index plus 14 gives the
	 * funktion code used by setFromChildMenu. Any clock type other than 2, 3 or 4 gives null.
	 */
	public String[] getFunktionListe() {
		String funktionListe[] = null;
		switch (CkgData.clockType()) {
			case 2:
				funktionListe = MainActivity.res.getStringArray(R.array.funktionWoche);

				// append the correct number of zyklus
				if(getIsZyklusActive()) {
					// The base list is copied into an array four longer and the four cycle labels
					// fill the tail. For example, 3 base labels become 7, with the cycles at
					// indexes 3 to 6. childMenue case 2 relies on these four being the last
					// elements.
					String old[] = funktionListe;
					int i = 0;
					funktionListe = new String[old.length + 4];
					for (; i < old.length; i++)
						funktionListe[i] = old[i];
					funktionListe[i++] = MainActivity.res.getString(R.string.zyklus1);
					funktionListe[i++] = MainActivity.res.getString(R.string.zyklus2);
					funktionListe[i++] = MainActivity.res.getString(R.string.zyklus3);
					funktionListe[i++] = MainActivity.res.getString(R.string.zyklus4);
				}
				break;
			case 3:
				funktionListe = MainActivity.res.getStringArray(R.array.funktionJahr);
				break;
			case 4:
				if(MainActivity.getSC18xxeasy_nfc())
				{
					funktionListe = MainActivity.res.getStringArray(R.array.funktionJahrEasy);
				}
				else
				{
					funktionListe = MainActivity.res.getStringArray(R.array.funktionJahrSP);
				}
				break;
		}
		return funktionListe;
	}

	/**
	 * show the Menu when modifying one group entry
	 * @return String[] with the menu entries
	 */
	public String[] groupMenue(int groupPosition) {
		// Remembered so that a following removeEntry or duplicateEntry acts on this group.
		lastGroup = groupPosition;
		return MainActivity.res.getStringArray(R.array.groupMenu);
	}

	/**
	 * remove the last entry
	 */
	public void removeEntry() {
		// Does nothing when data is null, empty or lastGroup is past the end. lastGroup is not
		// changed afterwards, so a second call removes the entry that has moved into that index.
		if(data != null)
			// earse at least one element
			if (data.size() > 0)
				// do not delete element, when the to delete element is right beyond the available elements
				if (lastGroup < data.size())
					data.remove(lastGroup);
	}

	/**
	 * duplicate the last entry
	 */
	public void duplicateEntry() {
		// The free count from getFreeEntries(-1) is reduced by one for each channel the entry
		// uses. For example, 2 free and an entry with 3 channels set gives -1, which shows a
		// warning and blocks the copy.
		if (lastGroup < data.size()) {
			int anzahl = getFreeEntries(-1);
			// iterating over the channels, each channel which is not 0 is allready active, and thus
			// the number of available channel is decreased
			for (int ka : data.get(lastGroup).kanal)
				if (ka != 0)
					anzahl--;
			// not enough free entries left for the copy
			if(anzahl < 0) {
				// This only warns; the copy is skipped by the same anzahl test further down.
				Toast.makeText(MainActivity.context,
						MainActivity.res.getString(R.string.maxSchalt),
						Toast.LENGTH_SHORT).show();
			}
			boolean ferienSetBelegt = false;

			// On clock types 1 and 2 a type 1 entry cannot be duplicated, and ferienBelegtAdd
			// shows its own message. Other clock types skip this check.
			switch (CkgData.clockType())
			{
				case 1:
				case 2:
					ferienSetBelegt = ferienBelegtAdd();
					break;
				default:
					break;
			}
			// enough channels are free, and the entry to copy is not of type 1
			if(anzahl >= 0 && !ferienSetBelegt) {
				// add a new entry with the data from the old one
				CldDataEntries copy = new CldDataEntries(data.get(lastGroup));
				// The copy goes directly after the original, so lastGroup still points at the
				// original and the copy sits at lastGroup + 1.
				data.add(lastGroup + 1, copy);
			}
		}
	}

    // check if another type 1 entry already uses a channel of the current entry
    public boolean ferienBelegtTyp() {
        // Returns true when another entry of typ 1 has any channel that is also set in the
        // selected entry, and shows one toast. Entries are compared by reference, so only the
        // selected object itself is skipped. Example: the selected entry has channels {1,0} and
        // another type 1 entry has {1,1}; channel 0 is set in both, so the result is true.
        boolean ferienSetBelegt = false;
        for (CldDataEntries entry : data) {
            if (entry != data.get(lastGroup) && entry.typ == 1) {
                for (int i = 0; i < CkgData.channelCount(); i++) {
                    if ((entry.kanal[i] != 0) && (data.get(lastGroup).kanal[i] != 0))
                        ferienSetBelegt = true;
                }
            }
            // Leaves the scan at the first conflict, so the toast is shown once and later entries
            // are not checked.
            if(ferienSetBelegt)
            {
                Toast.makeText(
                        MainActivity.context,
                        MainActivity.res.getString(R.string.ferienBelegt),
                        Toast.LENGTH_SHORT).show();
                break;
            }
        }
        return ferienSetBelegt;
    }

    // get ferien starts
    public boolean ferienBelegtAdd()
    {
        // Looks only at the selected entry: the result is true exactly when its typ is 1, whatever
        // the other entries hold, and the toast is shown in that case.
        boolean ferienSetBelegt = false;
        if (data.get(lastGroup).typ == 1)
        {
            ferienSetBelegt = true;
        }
        if (ferienSetBelegt) {
            Toast.makeText(
                    MainActivity.context,
                    MainActivity.res.getString(R.string.ferienBelegt),
                    Toast.LENGTH_SHORT).show();
        }
        return ferienSetBelegt;
    }

	// check if additional channels are free
	public boolean ferienBelegtKanal(boolean afChannel[])
	{
		// Runs only when the selected entry has typ 1. With afChannel null it checks the entry's
		// stored channels against the other type 1 entries. Otherwise it checks the proposed flags
		// afChannel[i], which lets a caller test a channel choice before storing it. afChannel
		// then needs at least channelCount() elements.
		boolean ferienSetBelegt = false;

		if (data.get(lastGroup).typ == 1) {
			for (CldDataEntries entry : data) {
				if (entry != data.get(lastGroup)) {
					if (entry.typ == 1) {
						for (int i = 0; i < CkgData.channelCount(); i++) {
							if ((entry.kanal[i] != 0) &&
									((null == afChannel && data.get(lastGroup).kanal[i] != 0)
											|| (null != afChannel && afChannel[i])))
								ferienSetBelegt = true;
						}
					}
				}
				if (ferienSetBelegt) {
					Toast.makeText(
							MainActivity.context,
							MainActivity.res.getString(R.string.ferienBelegt),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		return ferienSetBelegt;
	}

	/**
	 * show the Menu when modifying one group entry
	 * @return String[] with the menu entries
	 */
	public String[] childMenue(int groupPosition, int childPosition) {
		// Builds the choice list for one child row of an entry. What a row means depends on the
		// entry's typ and funktion. Most results start with a tag from setTypeOnTopOfArray that
		// names the dialog, followed by the choices. A one-element result holds either a tag or a
		// prompt text, and lastFunction is set to match.
		String childMenue[] = null;	//init the choice menue
		lastChild = childPosition;
		lastGroup = groupPosition;

		switch(childPosition) {
			case 0:
				// set the menu entry for the channels
				childMenue = new String[] {MainActivity.res.getStringArray(R.array.janein)[0],
						MainActivity.res.getStringArray(R.array.janein)[1]};
				// correct the array by adding the cancel possibility
				childMenue = setTypeOnTopOfArray("YES_NO", childMenue);
				// Channel rows are answered with the yes/no labels, tagged YES_NO.
				lastFunction = 7;
				break;
			case 1:
				// getTypListe is indexed by typ, so dropping only the last label keeps each
				// remaining label at its own typ index.
				childMenue = getTypListe();
				// exclude ferienset
				switch (CkgData.clockType())
				{
					case 1:
					case 2:
						if(ferienBelegtTyp()) {
							// Used on clock types 1 and 2 when another type 1 entry already shares
							// a channel; the new array keeps all labels except the last.
							String filteredChildMenues[] = new String[childMenue.length - 1];
							for (int i = 0; i < (childMenue.length - 1); i++) {
								filteredChildMenues[i] = childMenue[i];
							}
							childMenue = filteredChildMenues;
						}
						break;
					default:
						break;
				}

				// correct the array by adding the cancel possibility
				childMenue = setTypeOnTopOfArray("TYP", childMenue);
				lastFunction = 4;
				break;
			case 2:
				childMenue = getFunktionListe();
				// remove the activation entry when the entry is not of type 3 to 12
				switch (CkgData.clockType())
				{
					case 4:
						if(!MainActivity.getSC18xxeasy_nfc())
						{
							// For clock type 4 without the easy-nfc flag, entries whose typ lies
							// outside 3 to 12 lose the aktivierung label. The array is one
							// shorter, so the label has to appear exactly once in the list.
							if((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12))
							{
								String filteredChildMenues[] = new String[childMenue.length - 1];
								int hilf = 0;
								for (int i = 0; i < (childMenue.length); i++)
								{
									if(childMenue[i].compareTo(MainActivity.res.getString(R.string.aktivierung)) != 0)
										filteredChildMenues[hilf++] = childMenue[i];
								}

								childMenue = filteredChildMenues;
							}
						}
						break;
					default:
						break;
				}

				// append the correct number of zyklus
				if(getIsZyklusActive()) {
					// The active flags are cloned so that clearing slots for type 1 entries does
					// not change the stored values. A slot equal to 1 means that cycle is offered.
					int zykl[] = getActiveZyklus().clone();
					assert ((4 == zykl.length));
					lastZyklus = new int[4];
					int i;
					int iZykl = 0;
					for (i = 0; i < 4; i++) {
						lastZyklus[i] = -1;

						if ((!getIsZyklusActive()) || (data.get(groupPosition).typ == 1))
							zykl[i] = 0;

						if(zykl[i] == 1)
							iZykl++;
					}

					// The last four labels of childMenue are treated as the cycle labels and
					// rebuilt with only the active ones, and each one's index is stored in
					// lastZyklus. Example: 3 base labels plus 4 cycles with zykl {1,0,1,0} gives
					// length 7 + 2 - 4 = 5, cycle 1 at index 3, cycle 3 at index 4, and lastZyklus
					// {3,-1,4,-1}.
					String filteredChildMenues[] = new String[childMenue.length + iZykl - 4];

					for (i = 0; i < (childMenue.length - 4); i++) {
						filteredChildMenues[i] = childMenue[i];
					}

					if (zykl[0] == 1) {
						lastZyklus[0] = i;
						filteredChildMenues[i++] = MainActivity.res.getString(R.string.zyklus1);
					}

					if (zykl[1] == 1) {
						lastZyklus[1] = i;
						filteredChildMenues[i++] = MainActivity.res.getString(R.string.zyklus2);
					}

					if (zykl[2] == 1) {
						lastZyklus[2] = i;
						filteredChildMenues[i++] = MainActivity.res.getString(R.string.zyklus3);
					}

					if (zykl[3] == 1) {
						lastZyklus[3] = i;
						filteredChildMenues[i++] = MainActivity.res.getString(R.string.zyklus4);
					}

					childMenue = filteredChildMenues;
				}


				// exclude the impulse function for type 1 entries
				if(data.get(groupPosition).typ == 1) {
					// Type 1 entries lose the impulse label. The array is one shorter, so exactly
					// one element has to match it.
					String tmpChildMenues[] = new String[childMenue.length - 1];
						int hilf = 0;
						for (int i = 0; i < (childMenue.length); i++)
						{
							if(childMenue[i].compareTo(MainActivity.res.getString(R.string.impulse)) != 0)
								tmpChildMenues[hilf++] = childMenue[i];
						}
					childMenue = tmpChildMenues;
				}

				// correct the array by adding the cancel possibility
				childMenue = setTypeOnTopOfArray("FUNKTIONS", childMenue);
				lastFunction = 5;
				break;
			case 3:
				// Row 3 for entries that are neither typ 1 nor typ 3 to 12 with funktion 17: the
				// switch time dialog for typ 2 (lastFunction 0), otherwise the weekday list
				// (lastFunction 6). Typ 1 and the typ 3 to 12 funktion 17 combination fall through
				// to the start date prompt.
				if((data.get(groupPosition).typ != 1) &&
						((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17)))
				{
					if(data.get(groupPosition).typ == 2)
					{
						// childMenue is still null here, so setTypeOnTopOfArray returns just the
						// tag.
						childMenue = setTypeOnTopOfArray("START_STOP_DATE", childMenue);
						lastFunction = 0;
						break;
					}

					childMenue = MainActivity.res.getStringArray(R.array.weekDaysLong);
					// correct the array by adding the cancel possibility
					childMenue = setTypeOnTopOfArray("WEEKDAYS", childMenue);
					lastFunction = 6;
					break;
				}
				if(data.get(groupPosition).typ != 2)
				{
					childMenue = new String[1];
					childMenue[0] = MainActivity.res.getString(R.string.chooseStartDate);
					lastFunction = 2;
					break;
				}
				childMenue = new String[1];
				childMenue[0] = "START_STOP_DATE";
				break;
			case 4:
				// Row 4 is the switch time for ordinary entries and the stop date for typ 1 or typ
				// 3 to 12 with funktion 17. For typ 2 it is the impulse length when funktion is 16
				// and the start date otherwise.
				if(data.get(groupPosition).typ != 2)
				{
					if((data.get(groupPosition).typ != 1) &&
							((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17)))
					{
						childMenue = setTypeOnTopOfArray("START_STOP_DATE", childMenue);
						lastFunction = 0;
						break;
					}
					childMenue = new String[1];
					childMenue[0] = MainActivity.res.getString(R.string.chooseStopDate);
					lastFunction = 3;
					break;
				}
				if(data.get(groupPosition).funktion == 16)
				{
					childMenue = setTypeOnTopOfArray("FUNKTIONS", childMenue);
					lastFunction = 1;
					break;
				}
				childMenue = new String[1];
				childMenue[0] = MainActivity.res.getString(R.string.chooseStartDate);
				lastFunction = 2;
				break;
			case 5:
				// Row 5 runs several independent checks, and a later match replaces an earlier
				// result. On the easy-nfc clock a typ 1 entry ends with PERMANENT_EASY. A typ 1
				// entry on clock type 1 or 2 without the flag matches nothing and gets null.
				if(((data.get(groupPosition).typ == 0) ||
						((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12))) && (data.get(groupPosition).funktion == 16)) {
					childMenue = setTypeOnTopOfArray("FUNKTIONS", childMenue);
					lastFunction = 1;
				}

				if(((data.get(groupPosition).typ == 1) && (CkgData.clockType() != 1) && (CkgData.clockType() != 2)) ||
						((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17)))
				{
					// The three choices map in setFromChildMenu case 8 to einmal, oster and none,
					// in this order.
					childMenue = new String[] {MainActivity.res.getStringArray(R.array.specialFunctions)[0],
							MainActivity.res.getStringArray(R.array.specialFunctions)[2],
							MainActivity.res.getString(R.string.specialFunctionNone)};
					// correct the array by adding the cancel possibility
					childMenue = setTypeOnTopOfArray("SPECIAL_FUNKTIONS", childMenue);
					lastFunction = 8;
				}
				else if(data.get(groupPosition).typ == 2)
				{
					if(data.get(groupPosition).funktion != 16) {
						// For typ 2 the second choice maps to wochentag instead of oster.
						childMenue = new String[] {MainActivity.res.getStringArray(R.array.specialFunctions)[0],
								MainActivity.res.getStringArray(R.array.specialFunctions)[1],
								MainActivity.res.getString(R.string.specialFunctionNone)};
						// correct the array by adding the cancel possibility
						childMenue = setTypeOnTopOfArray("SPECIAL_FUNKTIONS", childMenue);
						lastFunction = 8;
					}
					else
					{
						childMenue = new String[1];
						childMenue[0] = MainActivity.res.getString(R.string.chooseStartDate);
						lastFunction = 2;
					}
				}

				if(MainActivity.getSC18xxeasy_nfc() && (data.get(groupPosition).typ == 1)) {
					childMenue = new String[1];
					childMenue[0] = "PERMANENT_EASY";
				}
				break;
			case 6:
				// Row 6 exists for typ 2 with funktion 16, whose extra impulse row pushes the
				// special function down by one, and for typ 1 on the easy-nfc clock.
				if((data.get(groupPosition).typ == 2) && (data.get(groupPosition).funktion == 16))
				{
					childMenue = new String[] {MainActivity.res.getStringArray(R.array.specialFunctions)[0],
							MainActivity.res.getStringArray(R.array.specialFunctions)[1],
							MainActivity.res.getString(R.string.specialFunctionNone)};
					// correct the array by adding the cancel possibility
					childMenue = setTypeOnTopOfArray("SPECIAL_FUNKTIONS",childMenue);
					lastFunction = 8;
				}

				if(MainActivity.getSC18xxeasy_nfc() && (data.get(groupPosition).typ == 1)) {
					childMenue = new String[1];
					childMenue[0] = "PERMANENT_EASY";
				}
				break;
		}
		return childMenue;
	}

	/**
	 * show the Option Menu when modifying one group entry
	 * @return String[] with the menu entries
	 */
	public String[] optionsChildMenue(int groupPosition, int childPosition) {
		String childMenue[] = null;	//init the choice menue
		lastChild = childPosition;
		lastGroup = groupPosition;

		// In this method groupPosition is an options group, not an entry index: 3 lists clock
		// languages, 0 the location rows, and 1 the software rule list. Group 3 leaves
		// lastFunction unchanged.
		switch(lastGroup) {
			case 3:
				childMenue = MainActivity.getUhrenSprachenArray();
				break;
			case 0:
				switch(childPosition) {
					case 0:
					{
						String[] str = {MainActivity.res.getString(R.string.location_land_plz),	// 0
								MainActivity.res.getString(R.string.location_koordinaten),	// 1
								MainActivity.res.getString(R.string.location_GPS)};											// 2


						childMenue = new String[3];
						childMenue[0] = str[0];
						childMenue[1] = str[1];
						childMenue[2] = str[2];
					}
					break;
					case 1:
						// options_loc_land_koordinats_gps selects the location mode: 0 country and
						// postcode, 1 coordinates, and any other value GPS.
						switch(options_loc_land_koordinats_gps)
						{
							case 0:
							{
								// to fetch automatically the right entry of stringArray we have to search via
								// getContext().getResources().getIdentifier
								int PLZTab_Version = options_PLZTABVER;
								// The country list is looked up by a name built at runtime. For
								// example, PLZTABVER 16 gives "VER16_country_options".
								// getIdentifier returns 0 when no array has that name.
								int arrayId = MainActivity.getContext().getResources().getIdentifier("VER" + PLZTab_Version + "_country_options","array", MainActivity.getContext().getPackageName());
								childMenue = MainActivity.res.getStringArray(arrayId);
							}
							break;
							case 1:
							{
								childMenue = new String[1];
								childMenue[0] = "Breitengrad";
							}
							break;
							default:
							{
								childMenue = new String[1];
								childMenue[0] = "GPS";
							}
							break;
						}
						break;
					case 2:
						switch(options_loc_land_koordinats_gps)
						{
							case 0:
							{
								childMenue = new String[1];
								childMenue[0] = "PLZ";
							}
							break;
							case 1:
							{
								childMenue = new String[1];
								childMenue[0] = "LÃ¤ngengrad";
							}
							break;
							default:
							{
								childMenue = new String[1];
								childMenue[0] = "GPS";
							}
							break;
						}
						break;
					case 3:
					{
						// The single element acts as a tag for the time zone dialog.
						childMenue = new String[1];
						childMenue[0] = "GMT";
					}
					break;

				}
				// Set after the inner switch, so any location row, including an unknown one,
				// stores through setFromChildMenu case 12.
				lastFunction = 12;

				break;
			case 1:
				switch(childPosition) {
					case 0:
					{
						childMenue = MainActivity.res.getStringArray(R.array.SW_Regel_Array);
					}
					break;
				}

				lastFunction = 13;
				break;
		}
		return childMenue;
	}

	/**
	 * Returns a new array with typ at index 0 and the given items moved up by one; a null list
	 * gives just the tag. Example: ["Yes","No"] becomes ["YES_NO","Yes","No"].
	 */
	protected String[] setTypeOnTopOfArray(String typ, String childMenue[]) {
		// correct the array by adding the cancel possibility
		int length = 1;
		if(childMenue != null)
			length += childMenue.length;
		String newChildMenue[] = new String[length];
		newChildMenue[0] = typ;
		for (int i = 1; i < newChildMenue.length; i++)
			newChildMenue[i] = childMenue[i-1];
		return newChildMenue;
	}

	/**
	 * getSchaltzeit
	 * @param groupPosition
	 * @param childPosition
	 * @return the time in milliseconds for the element, -1 if the element is not available
	 */
	public long timePicker(int groupPosition, int childPosition) {
		// Uses the same row meanings as childMenue and sets lastFunction so the hours and minutes
		// overload stores into the matching field. Rows without a time dialog return -1.
		long rv = -1;
		lastChild = childPosition;
		lastGroup = groupPosition;

		switch(childPosition) {
			case 3:
				if(data.get(groupPosition).typ == 2) {
					lastFunction = 0;
					rv = data.get(groupPosition).schaltzeit;
				}
				break;
			case 4:
				// Ordinary entries show the switch time in row 4, while typ 2 with funktion 16
				// shows the impulse length there.
				if ((data.get(groupPosition).typ != 2) && (data.get(groupPosition).typ != 1) &&
						((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17))) {
					lastFunction = 0;
					rv = data.get(groupPosition).schaltzeit;
                } else if ((data.get(groupPosition).typ == 2) && (data.get(groupPosition).funktion == 16)) {
					lastFunction = 1;
					rv = data.get(groupPosition).impulslaenge;
				}
				break;
			case 5:
				if(((data.get(groupPosition).typ == 0) ||
						((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12))) && (data.get(groupPosition).funktion == 16)) {
					lastFunction = 1;
					rv = data.get(groupPosition).impulslaenge;
				}
				// For typ 1 the easy-nfc clock edits schaltzeit as the permanent start time.
				// Without the flag the result is -1, because the impulse branch above already
				// excludes typ 1.
				if(data.get(groupPosition).typ == 1) {
					if (MainActivity.getSC18xxeasy_nfc()) {
						lastFunction = 0;
						rv = data.get(groupPosition).schaltzeit;
						break;
					}
					rv = -1;
				}
				break;
			case 6:
				// Only the easy-nfc clock has a row 6 time: the permanent end time of a typ 1
				// entry, stored through lastFunction 9.
				if(MainActivity.getSC18xxeasy_nfc())
				{
					if(data.get(groupPosition).typ == 1) {
						lastFunction = 9;
						rv = data.get(groupPosition).schaltstop;
					}
					else {
						rv = -1;
					}
				}
				else
				{
					rv = -1;
				}
				break;
		}

		return rv;
	}

	/**
	 * Returns the start or stop date of the row in milliseconds from Date.getTime() and sets
	 * lastFunction to 2 or 3 for the year, month, day overload. Other rows return -1.
	 */
	public long datePicker(int groupPosition, int childPosition) {
		long rv = -1;
		lastChild = childPosition;
		lastGroup = groupPosition;

		switch(childPosition) {
			case 3:
				// Row 3 holds a date only for typ 1 or typ 3 to 12 with funktion 17; all other
				// entries keep -1.
				if((data.get(groupPosition).typ != 1) &&
						((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17))) {
					break;
				}
				lastFunction = 2;
				rv = data.get(groupPosition).startdatum.getTime();
				break;

			case 4:
				// These two tests cannot both match, because the first needs typ 1 or 3 to 12 and
				// the second needs typ 2.
				if((data.get(groupPosition).typ == 1) ||
						((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17))) {
					lastFunction = 3;
					rv = data.get(groupPosition).stopdatum.getTime();
				}
				if((data.get(groupPosition).typ == 2) && (data.get(groupPosition).funktion != 16))
				{
					lastFunction = 2;
					rv = data.get(groupPosition).startdatum.getTime();
				}
				break;
			case 5:
				if((data.get(groupPosition).typ == 2) && (data.get(groupPosition).funktion == 16))
				{
					lastFunction = 2;
					rv = data.get(groupPosition).startdatum.getTime();
				}
				break;
		}

		return rv;
	}

	/**
	 * Returns seven flags from Monday to Sunday; a day counts as selected only when its field is
	 * exactly 1.
	 */
	public boolean[] getSelectedDays(int groupPosition) {
		boolean bValue[] = new boolean[7];
		bValue[0] = (data.get(groupPosition).mo == 1)? true:false;
		bValue[1] = (data.get(groupPosition).di == 1)? true:false;
		bValue[2] = (data.get(groupPosition).mi == 1)? true:false;
		bValue[3] = (data.get(groupPosition).don == 1)? true:false;
		bValue[4] = (data.get(groupPosition).fr == 1)? true:false;
		bValue[5] = (data.get(groupPosition).sa == 1)? true:false;
		bValue[6] = (data.get(groupPosition).so == 1)? true:false;
		return bValue;
	}

	/**
	 * iWP equal to 1 reads the start field; any other value reads the stop field.
	 */
	public int getWochenprogramm(int groupPosition, int iWP) {
		// iWP == 1 -> wochenprogrammstart
		// otherwise -> wochenprogrammstop

		int WochenTag = 0;

		if (iWP == 1)
			WochenTag = data.get(groupPosition).wochenprogrammStart;
		else
			WochenTag = data.get(groupPosition).wochenprogrammStop;

		return WochenTag;
	}

	/**
	 * store the selection of a child menu
	 * @param val
	 */
	public void setFromChildMenu(int val) {
		// Stores an index chosen from the menu built last, dispatched on lastFunction. Because
		// lastZyklus indexes are counted without the tag, val is taken as a position in the list
		// without its leading tag.
		switch(lastFunction) {
			case 4:	// Typ
				// wenn ein Typ ausgewaehlt wird, dann hier die Werte setzen
				data.get(lastGroup).typ = val;;
				// typ is written first so checkTyp receives the entry with the new type.
				checkTyp(data.get(lastGroup));
				break;
			case 5:	// Schaltfunktion
				// if zyklus was set
				if (null != lastZyklus) {
					// decide which Zyklus we are dealing with
					if ((-1 != lastZyklus[0]) && (val == lastZyklus[0]))
						data.get(lastGroup).funktion = 18;
					else if ((-1 != lastZyklus[1]) && (val == lastZyklus[1]))
						data.get(lastGroup).funktion = 19;
					else if ((-1 != lastZyklus[2]) && (val == lastZyklus[2]))
						data.get(lastGroup).funktion = 20;
					else if ((-1 != lastZyklus[3]) && (val == lastZyklus[3]))
						data.get(lastGroup).funktion = 21;
					else {
						// The two on/off choices swap into einAus: val 0 gives 1 and val 1 gives
						// 0. The code is val + 14, so 0 becomes 14, 1 becomes 15, 2 becomes 16 and
						// 3 becomes 17, matching the offset that funktion() subtracts.
						if (val <= 1)
							data.get(lastGroup).einAus = (val == 0)? 1 : 0;
						data.get(lastGroup).funktion = val+14;
					}
				}
				else {
					if (val <= 1)
						data.get(lastGroup).einAus = (val == 0)? 1 : 0;
					data.get(lastGroup).funktion = val+14;
				}
				// checkFunction runs after funktion and einAus are written, also for the cycle
				// codes 18 to 21.
				checkFunction(data.get(lastGroup));
				break;
			// tag umschalten
			case 6:	// Wochentage
				// XOR with 1 switches the chosen day between 0 and 1; val 0 is Monday and 6 is
				// Sunday.
				switch(val)
				{
					case 0:data.get(lastGroup).mo ^= 1;break;
					case 1:data.get(lastGroup).di ^= 1;break;
					case 2:data.get(lastGroup).mi ^= 1;break;
					case 3:data.get(lastGroup).don ^= 1;break;
					case 4:data.get(lastGroup).fr ^= 1;break;
					case 5:data.get(lastGroup).sa ^= 1;break;
					case 6:data.get(lastGroup).so ^= 1;break;
				}

				// all days selected -> taeglich
				if((data.get(lastGroup).mo == 1) && (data.get(lastGroup).di == 1) && (data.get(lastGroup).mi == 1) && (data.get(lastGroup).don == 1) && (data.get(lastGroup).fr == 1) && (data.get(lastGroup).sa == 1) && (data.get(lastGroup).so == 1))
				{
					// taeglich is worked out again after each toggle and is 1 only while all seven
					// days are 1.
					data.get(lastGroup).taeglich = 1;
				}
				else
					data.get(lastGroup).taeglich = 0;
				break;
			case 8:	// Sonderfunktion
				// Each choice clears the other flag, so at most one of einmal and wochentag, or
				// einmal and oster, is set. Entries that are neither typ 2, typ 1 nor typ 3 to 12
				// with funktion 17 are left unchanged.
				if((data.get(lastGroup).typ != 1) &&
						((data.get(lastGroup).typ < 3) || (data.get(lastGroup).typ > 12) || (data.get(lastGroup).funktion != 17)))
				{
					if(data.get(lastGroup).typ == 2)
					{
						if(val==0){
							data.get(lastGroup).einmal = 1;
							data.get(lastGroup).wochentag = 0;
						}
						else if(val==1){
							data.get(lastGroup).einmal = 0;
							data.get(lastGroup).wochentag = 1;
						}
						else
						{
							data.get(lastGroup).einmal = 0;
							data.get(lastGroup).wochentag = 0;
						}
					}
				}
				else
				{
					if(val==0){
						data.get(lastGroup).einmal = 1;
						data.get(lastGroup).oster = 0;
					}
					else if(val==1){
						data.get(lastGroup).einmal = 0;
						data.get(lastGroup).oster = 1;
					}
					else
					{
						data.get(lastGroup).einmal = 0;
						data.get(lastGroup).oster = 0;
					}
				}
				break;

			case 12: // Location
			{
				// lastChild selects the location row, and the current mode decides whether that
				// row is country or latitude, postcode or longitude. The zone row is ignored in
				// mode 0.
				switch(lastChild) {
					case 0:
						options_loc_land_koordinats_gps = val;
						break;
					case 1:
						switch (options_loc_land_koordinats_gps) {
							case 0:
								options_location_land = val;
								break;
							case 1:
							case 2:
								options_location_breitengrad = val;
								break;
						}
						break;
					case 2:
						switch (options_loc_land_koordinats_gps) {
							case 0:
								options_location_plz = val;
								break;
							case 1:
							case 2:
								options_location_laengengrad = val;
								break;
						}
						break;
					case 3:
						switch (options_loc_land_koordinats_gps) {
							case 0:
								break;
							case 1:
							case 2:
								options_location_zeitzone = val; // GMT Zone
								break;
						}
						break;
				}
			}
			break;
			case 13: // Software
			{
				options_sw = val;
			}
			break;
			case 15: // Optionen
			{
				// The checkbox array from MainActivity needs at least four elements.
				Boolean bChecked[] = MainActivity.getcB_Options();
				int checked0 = (bChecked[0] == true) ? 1 : 0;
				int checked1 = (bChecked[1] == true) ? 1 : 0;
				int checked2 = (bChecked[2] == true) ? 1 : 0;
				int checked3 = (bChecked[3] == true) ? 1 : 0;
				// The four checkbox states are packed as bits 0 to 3. For example, {true, false,
				// true, true} gives 1 + 4 + 8 = 13.
				int writeVal = (checked3 << 3) | (checked2 << 2) | (checked1 << 1) | checked0;
				options_aktiv = writeVal;
			}
			break;
		}
	}

	/**
	 * 
	 * @param hours
	 * @param minutes
	 * @param isVor
	 */
	public void setFromChildMenu(int hours, int minutes, boolean isVor) {
		switch(lastFunction) {
			case 0:	// Schaltzeit
				// Milliseconds since midnight; for example, 7:30 gives 7*3,600,000 + 30*60,000 =
				// 27,000,000.
				data.get(lastGroup).schaltzeit = hours*3600*1000+60*minutes*1000;	// Schaltzeit
				// isVor true stores +1 and false stores -1.
				data.get(lastGroup).astroOffsetSign = isVor?1:-1;
				break;
			case 1:	// Impulslaenge
				// check if the time is zero
				if((hours == 0) && (minutes == 0))
				{
					// A zero length is rejected with a toast, and the old impulse length stays.
					Toast.makeText(MainActivity.context,
							MainActivity.res.getString(R.string.einImpuls),
							Toast.LENGTH_SHORT).show();
				}
				else
					data.get(lastGroup).impulslaenge = hours*60*1000+minutes*1000;	// Impulslaenge
				break;
			case 9:	// Schaltzeit Ende
				// Same formula as the switch time, for example 18:00 gives 64,800,000.
				data.get(lastGroup).schaltstop = hours*3600*1000+60*minutes*1000;	// Schaltzeit

				break;
		}
	}

	public void setFromChildMenu(int year, int month, int day) {
		switch(lastFunction) {
			case 2:	// Start Datum
				// Date.setYear takes years since 1900, so 2024 is stored as 124; month is
				// zero-based as in Date.setMonth.
				data.get(lastGroup).startdatum.setYear(year-1900); // schaltdatum
				data.get(lastGroup).startdatum.setMonth(month); 
				data.get(lastGroup).startdatum.setDate(day);
				break;
			case 3:	// Stop Datum
				data.get(lastGroup).stopdatum.setYear(year-1900); // schaltdatum
				data.get(lastGroup).stopdatum.setMonth(month);
				data.get(lastGroup).stopdatum.setDate(day);
				break;
		}
	}

	/**
	 * Same location rows as the int overload, plus a sign flag for latitude, longitude and zone.
	 * Rows 4 and 5 store latitude or longitude whatever the current mode is.
	 */
	public void setFromChildMenu(int wert, int vorzeichen) {
		switch(lastFunction)
		{
			case 12: // Location
			{
				switch(lastChild) {
					case 0: // Setting 0 -> PLZ, Koordinaten oder GPS
						options_loc_land_koordinats_gps = wert;
						break;
					case 1: // Setting 1 -> Land oder Breitengrad
						switch (options_loc_land_koordinats_gps) {
							case 0:
								options_location_land = wert;
								break;
							case 1:
							case 2:
								options_location_breitengrad_NS = vorzeichen;
								options_location_breitengrad = wert;
								break;
						}
						break;
					case 2: // Setting 2 -> PLZ oder Laengengrad
						switch (options_loc_land_koordinats_gps) {
							case 0:
								options_location_plz = wert;
								break;
							case 1:
							case 2:
								options_location_laengengrad_EW = vorzeichen;
								options_location_laengengrad = wert;
								break;
						}
						break;
					case 3: // Setting 3 -> Zeitzone
						switch (options_loc_land_koordinats_gps) {
							case 0:
								break;
							case 1:
							case 2:
								// A negative zone such as -3 stores 3 and sets the offset flag to
								// 1, ignoring vorzeichen. Otherwise vorzeichen becomes the
								// flag.
								if (wert >= 0) {
									options_location_zeitzone = wert; // GMT Zone
									options_location_zeitzone_offset = vorzeichen;

								} else {
									options_location_zeitzone = wert * -1; // GMT Zone
									options_location_zeitzone_offset = 1;
								}
								break;
						}
						break;
					case 4: // Setting 4 -> Breitengrad
						options_location_breitengrad_NS = vorzeichen;
						options_location_breitengrad = wert;
						break;
					case 5: // Setting 5 -> Laengengrad
						options_location_laengengrad_EW = vorzeichen;
						options_location_laengengrad = wert;
						break;
				}
				break;
			}
		}
	}

	public void updateStopdatumIfNecessary() {
		// Copies year, month and day of the selected start date into the stop date without any
		// comparison. The stop date keeps its own time of day.
		Date startdatumHelp = data.get(lastGroup).startdatum;
		data.get(lastGroup).stopdatum.setYear(startdatumHelp.getYear()); // use the startdatum and set the stopdatum equal to it
		data.get(lastGroup).stopdatum.setMonth(startdatumHelp.getMonth()); // use the startdatum and set the stopdatum equal to it
		data.get(lastGroup).stopdatum.setDate(startdatumHelp.getDate()); // use the startdatum and set the stopdatum equal to it
	}

	/**
	 * return the title for a childMenu
	 */
	public String childMenueTitle(int childPosition) {
		// Row 0 gives the type title, row 1 the function title, and any other row an empty string.
		String str = "";
		switch (childPosition) {
		case 0:
			str = MainActivity.res.getString(R.string.schalttyp);
			break;
		case 1:
			str = MainActivity.res.getString(R.string.schaltfunktion);
			break;
		}
		return str;
	}

	public String[] getGroups() {
		// One empty string per entry, so the length gives the number of groups.
		String[] str = new String[data.size()];
		Arrays.fill(str, "");
		return str;
	}

	public String getTypString(int groupPosition) {
		return typ(groupPosition, false);
	}

	public String getFunktionString(int groupPosition) {
		return funktion(groupPosition, false);
	}

	/**
	 * Builds a one-line summary in which each part starts with ", " or " - ", so a non-empty
	 * result begins with a separator. Example: a typ 0 entry on a non-easy clock gives ", 07:30"
	 * followed by the clock label.
	 */
	public String getSchaltString(int groupPosition) {
		String str = "";

		if(MainActivity.getSC18xxeasy_nfc())
		{
			// On the easy-nfc clock, typ 1 and typ 3 to 12 with funktion 17 add the permanent
			// start and end times after their dates.
			if((data.get(groupPosition).typ != 1) && ((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17))) {
				str += ", " + schaltzeit(groupPosition, false);
			}
			if(data.get(groupPosition).typ == 2) {
				str += ", " + startdatum(groupPosition, false) + ".";
			}

			if((data.get(groupPosition).typ == 1) || ((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17))) {
				str += ", " + startdatum(groupPosition, false) + "." + schaltzeitPermStartHeadline(groupPosition, false);
			}
			if((data.get(groupPosition).typ == 1) || ((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17))) {
				str += " - " + stopdatum(groupPosition, false) + "." + schaltzeitPermEndHeadline(groupPosition, false);
			}
		}
		else
		{
			if((data.get(groupPosition).typ != 1) && ((data.get(groupPosition).typ < 3) || (data.get(groupPosition).typ > 12) || (data.get(groupPosition).funktion != 17))) {
				str += ", " + schaltzeit(groupPosition, false);
			}
			if((data.get(groupPosition).typ == 2) || (data.get(groupPosition).typ == 1) || ((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17))) {
				str += ", " + startdatum(groupPosition, false) + ".";
			}
			if((data.get(groupPosition).typ == 1) || ((data.get(groupPosition).typ >= 3) && (data.get(groupPosition).typ <= 12) && (data.get(groupPosition).funktion == 17))) {
				str += " - " + stopdatum(groupPosition, false) + ".";
			}
		}

		return str;
	}

	/**
	 * Each channel gives its short label when set to 1 and "-" otherwise, joined without a
	 * separator.
	 */
	public String getChannelsString(int groupPosition) {
		String str = "";
		for (int j = 0; j < CkgData.channelCount(); j++)
			str += kanal(groupPosition, j, false);
		return str;
	}

	public String[][] getChildren() {
		String[][] children = new String[data.size()][];
		for (int i = 0; i < data.size(); i++) {
			// Up to 12 rows are collected in a scratch array and then copied into an array of
			// exactly cpos rows. Example: typ 0 with funktion 16 on a non-easy clock gives
			// channels, type, function, weekdays, switch time and impulse length, so 6 rows.
			String[] child = new String[12];
			child[0] = MainActivity.res.getString(R.string.channels);
			for (int j = 0; j < CkgData.channelCount(); j++) {
				if (j > 0)
					child[0] += " | ";
				child[0] += kanal(i, j, true);
			}
			int cpos = 1;
			child[cpos++] = typ(i, true);
			child[cpos++] = funktion(i, true);
			if((data.get(i).typ != 1) &&
					((data.get(i).typ < 3) || (data.get(i).typ > 12) || (data.get(i).funktion != 17)) &&
					(data.get(i).typ != 2))
			{
				child[cpos++] = wochentage(i, true);
			}
			if((data.get(i).typ != 1) &&
					((data.get(i).typ < 3) || (data.get(i).typ > 12) || (data.get(i).funktion != 17)))
			{
				child[cpos++] = schaltzeit(i, true);
			}
			if((data.get(i).typ != 1) && (data.get(i).funktion == 16))
			{
				child[cpos++] = impulslaenge(i, true);
			}

			if((data.get(i).typ == 2) || (data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				child[cpos++] = startdatum(i, true) + ".";
			}
			if((data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				child[cpos++] = stopdatum(i, true) + ".";
			}
			// The special function row is left out on the easy-nfc clock, which shows the
			// permanent start and end rows for typ 1 instead.
			if((((data.get(i).typ == 1) && (CkgData.clockType() != 1) && (CkgData.clockType() != 2)) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17)) || (data.get(i).typ == 2)) && !MainActivity.getSC18xxeasy_nfc())
			{
				child[cpos++] = sonder(i, true);
			}
			if(MainActivity.getSC18xxeasy_nfc() && (data.get(i).typ == 1))
			{
				child[cpos++] = schaltzeitPermStart(i, true);
				child[cpos++] = schaltzeitPermEnd(i, true);
			}

			children[i] = new String[cpos];
			for (int j = 0; j < cpos; j++)
				children[i][j] = child[j];
		}
		return children;
	}

	/**
	 * typ is used directly as the index into getTypListe.
	 */
	public String typ(int i, boolean expand) {
		return (!expand) ? getTypListe()[data.get(i).typ] :
				(MainActivity.res.getString(R.string.schalttyp) + ": " + getTypListe()[data.get(i).typ]);
	}

	public String funktion(int i, boolean expand) {
		// List index is funktion - 14. Clock types 2 and 3 subtract one more above 17; for
		// example, funktion 19 on clock type 2 gives 5, then 4.
		int entry = data.get(i).funktion - 14;

		switch (CkgData.clockType()) {
		default:
			break;
		case 2:
		case 3:
			if(data.get(i).funktion > 17)
				entry--;
			break;
		}

		String ret = null;

		// Codes 14 and 15 are shown through the einaus labels using einAus. An index error is
		// printed and the method returns null.
		if(!expand) {
			try {
				// special case for timer switch
				if ((data.get(i).funktion == 14) || (data.get(i).funktion == 15))
					ret = MainActivity.res.getStringArray(R.array.einaus)[data.get(i).einAus];
				else
					ret = getFunktionListe()[entry];
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				// special case for timer switch
				if((data.get(i).funktion == 14) || (data.get(i).funktion == 15))
					ret = MainActivity.res.getString(R.string.schaltfunktion) + ": " + MainActivity.res.getStringArray(R.array.einaus)[data.get(i).einAus];
				else
					ret = MainActivity.res.getString(R.string.schaltfunktion) + ": " + getFunktionListe()[entry];
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Joins the short names of the set days with ", " from Monday to Sunday; no set days gives an
	 * empty string, or just the label and ": " when expanded.
	 */
	protected String wochentage(int i, boolean expand) {
		String str = "";
		if (data.get(i).mo != 0)
			str += MainActivity.res.getString(R.string.montagKurz);
		if (data.get(i).di != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.dienstagKurz);
		}
		if (data.get(i).mi != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.mittwochKurz);			
		}
		if (data.get(i).don != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.donnerstagKurz);
		}
		if (data.get(i).fr != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.freitagKurz);
		}
		if (data.get(i).sa != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.samstagKurz);
		}
		if (data.get(i).so != 0) {
			if(str.length() > 0)
				str += ", ";
			str += MainActivity.res.getString(R.string.sonntagKurz);
		}
		if (expand)
			str = MainActivity.res.getString(R.string.wochentage) + ": " + str;
		return str;
	}

	/**
	 * Collapsed, it gives the channel's short label when the value is 1 and "-" otherwise.
	 * Expanded, the channel value is used as an index into the yes/no labels.
	 */
	protected String kanal(int i, int kanal, boolean expand) {
		return (!expand) ? (data.get(i).kanal[kanal] == 1) ? MainActivity.res
				.getStringArray(R.array.kanalKurz)[kanal] : "-" : MainActivity.res
						.getStringArray(R.array.kanalKurz)[kanal]
								+ ": "
								+ MainActivity.res.getStringArray(R.array.janein)[data.get(i).kanal[kanal]];
	}

	protected String schaltzeit(int i, boolean expand) {
		long hours, minutes, seconds;

		// Milliseconds to hh:mm with whole minutes; for example, 27,000,000 gives 27,000 s, so 7 h
		// and 30 min, shown as 07:30.
		seconds = data.get(i).schaltzeit / 1000;
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;

		if (!expand) {
			// Typ 1 and typ 3 to 12 with funktion 17 have no single switch time: empty when
			// collapsed, "--" when expanded.
			if ((data.get(i).typ == 1) ||
					((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return "";
			} else
				return String.format("%02d:%02d %s", hours, minutes, MainActivity.getResource().getString(R.string.clock));
		} else {
			if ((data.get(i).typ == 1) ||
					((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return MainActivity.res.getString(R.string.schaltzeit) + ": " + "--";
			} else
				return String.format(MainActivity.res.getString(R.string.schaltzeit) + ": %02d:%02d %s", hours, minutes, MainActivity.getResource().getString(R.string.clock));
		}
	}

	/**
	 * For typ 1, schaltzeit is shown as the permanent start time under the schaltstart label.
	 */
	protected String schaltzeitPermStart(int i, boolean expand) {
		long hours, minutes, seconds;

		seconds = data.get(i).schaltzeit / 1000;
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;

		if (data.get(i).typ == 1) {
			return String.format(MainActivity.res.getString(R.string.schaltstart) + ": %02d:%02d %s", hours, minutes, MainActivity.getResource().getString(R.string.clock));
		} else
			return MainActivity.res.getString(R.string.schaltzeit) + ": " + "--";
	}

	/**
	 * Reads schaltstop, the end time set through lastFunction 9, with the same hh:mm conversion.
	 */
	protected String schaltzeitPermEnd(int i, boolean expand) {
		long hours, minutes, seconds;

		seconds = data.get(i).schaltstop / 1000;
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;

		if (data.get(i).typ == 1) {
			return String.format(MainActivity.res.getString(R.string.schaltstop) + ": %02d:%02d %s", hours, minutes, MainActivity.getResource().getString(R.string.clock));
		} else
			return MainActivity.res.getString(R.string.schaltstop) + ": " + "--";
	}

	protected String schaltzeitPermStartHeadline(int i, boolean expand) {
		long hours, minutes, seconds;

		seconds = data.get(i).schaltzeit / 1000;
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;

		// The leading space separates the time from the date that getSchaltString puts before it.
		return String.format(" %02d:%02d", hours, minutes);
	}

	protected String schaltzeitPermEndHeadline(int i, boolean expand) {
		long hours, minutes, seconds;

		seconds = data.get(i).schaltstop / 1000;
		hours = seconds / 3600;
		minutes = (seconds - hours * 3600) / 60;

		return String.format(" %02d:%02d", hours, minutes);
	}

	@SuppressLint("SimpleDateFormat")
	protected String startdatum(int i, boolean expand) {
		// Only day and month are shown; callers add the trailing dot.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
		if (!expand) {
			if ((data.get(i).typ == 2) || (data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return dateFormat.format(data.get(i).startdatum);
			} else
				return "";
		} else {
			if ((data.get(i).typ == 2) || (data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return MainActivity.res.getString(R.string.startdatum) + ": " + dateFormat.format(data.get(i).startdatum);
			} else
				return MainActivity.res.getString(R.string.startdatum) + ": " + "--";
		}
	}

	@SuppressLint("SimpleDateFormat")
	protected String stopdatum(int i, boolean expand) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM");
		if (!expand) {
			if ((data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return dateFormat.format(data.get(i).stopdatum);
			} else
				return "";
		} else {
			if ((data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17))) {
				return MainActivity.res.getString(R.string.stopdatum) + ": " + dateFormat.format(data.get(i).stopdatum);
			} else
				return MainActivity.res.getString(R.string.stopdatum) + ": " + "--";
		}
	}

	protected String impulslaenge(int i, boolean expand) {
		// Milliseconds to mm:ss; for example, 90,000 gives 90 s, so 1 min and 30 s, shown as
		// 01:30.
		long seconds = data.get(i).impulslaenge / 1000;
		long minutes = seconds/60;
		seconds = seconds - minutes*60;
		if (!expand) {
			if((data.get(i).typ != 1) && (data.get(i).funktion == 16))
			{
				return String.format("%02d:%02d (mm:ss)", minutes, seconds);
			}
			else
				return "";
		} else {
			if((data.get(i).typ != 1) && (data.get(i).funktion == 16))
			{
				return String.format(MainActivity.res.getString(R.string.impulslaenge) + ": %02d:%02d (mm:ss)", minutes, seconds);
			}
			else
				return MainActivity.res.getString(R.string.impulslaenge) + ": " + "--";
		}
	}

	protected String sonder(int i, boolean expand) {
		// The first set flag wins: einmal is checked before oster or wochentag, and an entry with
		// neither shows "--".
		if((data.get(i).typ == 1) || ((data.get(i).typ >= 3) && (data.get(i).typ <= 12) && (data.get(i).funktion == 17)))
		{
			if(data.get(i).einmal != 0) {
				return MainActivity.res.getString(R.string.sonderfunktion) + ": " +
						MainActivity.res.getString(R.string.einmal);
			} else if(data.get(i).oster != 0) {
				return MainActivity.res.getString(R.string.sonderfunktion) + ": " +
						MainActivity.res.getString(R.string.oster);
			}
		}
		if(data.get(i).typ == 2)
		{
			if(data.get(i).einmal != 0) {
				return MainActivity.res.getString(R.string.sonderfunktion) + ": " +
						MainActivity.res.getString(R.string.einmal);
			}
			else if(data.get(i).wochentag != 0) {
				return MainActivity.res.getString(R.string.sonderfunktion) + ": " +
						MainActivity.res.getString(R.string.wochentag);
			}
		}
		return MainActivity.res.getString(R.string.sonderfunktion) + ": " + "--";
	}

	protected void setColor(TextView child, int position) {
		// Colours by the value of typ(position): 0 black, 1 red, 2 an opaque blue given as ARGB, 3
		// to 12 green; other values keep the current colour.
		switch (typ(position)) {
		case 0:
			child.setTextColor(Color.BLACK);
			break;
		case 1:
			child.setTextColor(Color.RED);
			break;
		case 2:
			child.setTextColor(0xFF344EBD);
			break;
		case 3: 
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			child.setTextColor(Color.GREEN);
			break;
		default:
			break;
		}
	}

	/**
	 * get the correct drawable
	 * @param i
	 * @return
	 */
	public int getTypeDrawable(int i) {
		int res = R.drawable.circle_standard;
		// Same grouping as setColor; 0 and any value outside 1 to 12 keep circle_standard.
		switch (typ(i)) {
		case 0:
		default:
			break;
		case 1:
			res = R.drawable.circle_permanent;
			break;
		case 2:
			res = R.drawable.circle_zusatz;
			break;
		case 3: 
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			res = R.drawable.circle_sp;
			break;
		}
		return res;
	}

	public int getLastFunktion()
	{
		return lastFunction;
	}

	public int getType(int i) {
		return data.get(i).typ;
	}

	// Default constructor
	public CldData() {
		super();
}
	
	public CldData(MFC_IO mfc_io) {
		// The new CldIO receives this and is not kept, so only what its constructor does to this
		// object remains.
		new CldIO(this, mfc_io);
	}
	
	// Constructor with reading data from IO
	public CldData(byte[] data, int iTime) {
		// Passes the byte array and the value 1 to a CldDatakey built on this object.
		new CldDatakey(this, data, 1);
	}

	public void setOptionsDefault(int Child, int Function, int Daten) {
		lastChild = Child;
		lastFunction = Function;
		int iVorzeichen = 0;

		// Values above 256 carry a sign flag: 259 becomes flag 1 with value 3, while exactly 256
		// stays 256 with flag 0. The value is then stored through setFromChildMenu(int, int),
		// which stores it only when Function is 12.
		if (Daten > 256) {
			iVorzeichen = 1;
			Daten = Daten - 256;
		}

		setFromChildMenu(Daten, iVorzeichen);
	}

	public int[] getOptions() {
		// Fixed order of 14 values, so callers read them by position.
		int iOptions[] = {options_loc_land_koordinats_gps,
				options_location_land,
				options_location_plz,
				options_location_breitengrad,
				options_location_laengengrad,
				options_location_zeitzone,
				options_sw,
				options_location_breitengrad_NS,
				options_location_laengengrad_EW,
				options_aktiv,
				sw_aktiv,
				options_location_zeitzone_offset,
				options_location_plz_treffer,
				options_location_language};
		return iOptions;
	}

	public int getPLZTabVer()
	{
		int iVer = 0;

		// pruefe ob es die richtige Version des PLZTabVer gibt
		if( options_PLZTABVER < 16)
			options_PLZTABVER = 16;

		iVer = options_PLZTABVER;

		return iVer;
	}

	public void saveCheckboxes(int Function, int Child) {
		lastChild = Child;
		lastFunction = Function;
		int id = 0;
		// The int overload is called with index 0; with Function 15 the checkbox states are read
		// from MainActivity and this index is not used.
		setFromChildMenu(id);
	}

	public int getPLZ() {
		return options_location_plz;
	}

	public void setPLZ(int plz) {
		options_location_plz = plz;
	}

	public int[] getKoordinates() {
		int iKoordinaten[] = {	options_location_breitengrad,
				options_location_breitengrad_NS,
				options_location_laengengrad,
				options_location_laengengrad_EW};
		return iKoordinaten;
	}

	public void setKoordinaten(int iLaengengrad, int iBreitengrad, int iZeitzone, int iPLZTreffer) {
		int iVorzeichen = 0;

		// negative Werte: Betrag speichern und Vorzeichen merken
		iVorzeichen = 0;
		// Negative coordinates are stored as their magnitude plus flag 1; for example, -12 gives
		// 12 with flag 1.
		if (iLaengengrad < 0) {
			iVorzeichen = 1;
			iLaengengrad = iLaengengrad * -1;
		}

		options_location_laengengrad = iLaengengrad;
		options_location_laengengrad_EW = iVorzeichen;

		// negative Werte: Betrag speichern und Vorzeichen merken
		iVorzeichen = 0;
		if (iBreitengrad < 0) {
			iVorzeichen = 1;
			iBreitengrad = iBreitengrad * -1;
		}

		options_location_breitengrad = iBreitengrad;
		options_location_breitengrad_NS = iVorzeichen;

		// finde raus ob der Wert groesser 256 ist, also einen Index fuer das Vorzeichen beinhaltet
		iVorzeichen = 0;
		// The zone uses the above-256 encoding instead of a negative sign; for example, 258 gives
		// 2 with flag 1.
		if (iZeitzone > 256) {
			iVorzeichen = 1;
			iZeitzone = iZeitzone - 256;
		}

		options_location_zeitzone = iZeitzone; // GMT Zone
		options_location_zeitzone_offset = iVorzeichen;
		options_location_plz_treffer = iPLZTreffer;
	}

	public void setPLZ_Land(int iLand, int iPLZ) {
		options_location_land = iLand;
		options_location_plz = iPLZ;
	}

	public void setSysTime(int iTime[]) {

		// iTime is ordered year, month, day, hour, minute, second, millisecond and needs at least
		// seven elements.
		options_Time_hours = iTime[3];
		options_Time_minutes = iTime[4];
		options_Time_sec = iTime[5];
		options_Time_ms = iTime[6];

		options_Time_year = iTime[0];
		options_Time_month = iTime[1];
		options_Time_mday = iTime[2];
	}

	public void setReadData(byte[] data) {
	}

	public void setSystemSprache(int Sprache)
	{
		options_location_land = Sprache;
	}

	// setzt PLZ, Koordinaten oder GPS als Default
	public void setKoordinatenalsDefault(int iKoordinaten) {
		options_loc_land_koordinats_gps = iKoordinaten;
	}

	public void saveKoordinates(int Child, int Function, int Daten, int iVorzeichen) {
		lastChild = Child;
		lastFunction = Function;

		// Dispatched on the given Function, so Child and iVorzeichen take effect only when
		// Function is 12.
		setFromChildMenu(Daten, iVorzeichen);
	}

	public void setUhrensprache(int language) {
		options_location_language = language;
	}

	public int getUhrensprache() {
		return options_location_language;
	}

	public void setPLZTabVersion(int iVer) {
		options_PLZTABVER = iVer;
	}

	public void setLanguageVersion(int iVer) {
		options_LANGUAGEVER = iVer;
	}

	public int getLanguageVersion() {
		return options_LANGUAGEVER;
	}
}
