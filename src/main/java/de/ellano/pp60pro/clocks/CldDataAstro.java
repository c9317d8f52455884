/*
 * Manages the switching entries of an astro clock. It builds the menu choices the UI shows for
 * each entry, writes the user's choice back, formats entries as display rows, orders them, and
 * holds the location, time and summer/winter options. A normal entry uses one of six functions:
 * astro (22) or night (23), each on or off, plus the free extra function (24). addEntry and the
 * function menu rebuild a table of four slot rows by seven weekdays from the list, and they only
 * offer a slot whose days are still free. childMenue and optionsChildMenue record lastGroup,
 * lastChild and lastFunction, and the setFromChildMenu overloads read them, so a menu must be
 * built before its result is stored. In SC1813 easy mode most option values are read from and
 * written to the first entry of the list instead of this object's own fields.
 */
package de.ellano.pp60pro.clocks;

import android.annotation.SuppressLint;
import android.widget.Toast;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.R;
import de.ellano.pp60pro.utilities.MFC_IO;

import java.util.Arrays;
import java.util.Date;

public class CldDataAstro extends CldData {
	
	/**
	 * Each constructor only passes its arguments on to CldData; the only state this class adds is
	 * lastAstroNachtNormal.
	 */
	public CldDataAstro(){}
	public CldDataAstro(MFC_IO mfc)
	{
		super(mfc);
	}
	public CldDataAstro(byte[] datei, int useless)
	{
		super(datei, useless);
	}

	/**
	 * Indices 0 to 3 select a row of the slot tables (boolean[4][7], one column per weekday,
	 * Monday at 0 as in setDay). All six index lastAstroNachtNormal. This order is not the menu
	 * order, which is astro on, night off, night on, astro off, extra on, extra off.
	 */
	static final private int astroEin = 0;
	static final private int astroAus = 1;
	static final private int nachtEin = 2;
	static final private int nachtAus = 3;
	static final private int extraEin = 4;
	static final private int extraAus = 5;
	
	/**
	 * Filled by childMenue case 2 with the menu position of each slot index above, or -1 when that
	 * slot was left out of the menu. setFromChildMenu case 5 maps the chosen position back through
	 * it. It stays null until that menu has been built once.
	 */
	protected int[] lastAstroNachtNormal = null;	

	/**
	 * Appends an entry through CldData and places it in the first astro/night slot that still has
	 * a free weekday. Slots are tried in the order astro on, night off, night on, astro off, the
	 * same order as prioListeFunktion. Within the first slot that has room, every free weekday is
	 * set, not just one. If no slot on any tried channel has a free day, the entry stays an extra
	 * entry on all seven days on channel 0.
	 */
	@Override
	public void addEntry() { // mit default-werten an neue benutzerfunktion anpassen
		super.addEntry();
		// super.addEntry leaves the new entry at the end of data.
		CldDataEntries newCld = data.get(data.size() - 1);
		
		// Function 24 marks the entry as still unplaced. Each slot block below runs only while it
		// is 24, so the first slot that finds a free day wins.
		newCld.funktion = 24;	
		newCld.mo = 0;	
		newCld.di = 0;	
		newCld.mi = 0;	
		newCld.don = 0;	
		newCld.fr = 0;	
		newCld.sa = 0;	
		newCld.so = 0;	
		Arrays.fill(newCld.kanal, 0);
		
		// Builds one table per channel: a row per slot and a column per weekday. A cell is true
		// when a normal entry on that channel already uses that slot on that day. The new entry is
		// function 24 at this point, so it never marks itself.
		boolean[][][] astroNacht = new boolean[CkgData.channelCount()][4][7];  	// suche noch passenden zeitplatz
		for (int c = 0; c < CkgData.channelCount(); ++c) {		
			for (boolean[] arr : astroNacht[c])
				Arrays.fill(arr, false);

			astroNachtSetzeAlle(astroNacht[c], c);
		}			
		// Channels are tried in order. Once channel 0 takes a slot, the funktion checks skip every
		// later channel, so channel 1 is only tried when channel 0 has no free day in any slot.
		for (int c = 0; c < CkgData.channelCount(); ++c) {		
			if (newCld.funktion == 24) {
				boolean[] temp = astroNacht[c][astroEin];
				// Adds each weekday that is free in this slot. With one channel the second-channel
				// check is skipped, so astroNacht[1] is never read when it does not exist. With
				// two channels, checkSecondChannel decides whether channel 1 may take the day.
				for (int w = 0; w < 7; ++w)
					if (temp[w] == false)
						if (CkgData.channelCount() == 1 || checkSecondChannel(c, astroNacht[0][astroEin], astroNacht[1][astroEin])) {
	
							setDay(w, newCld);
		
							// Function 22 with einAus 1 is the astro-on slot; schaltzeit is not
							// changed here.
							newCld.funktion = 22;
							newCld.einAus = 1;
							
							// Sets the flag of the channel being tried. kanal was cleared above,
							// and channel 1 only gets here when channel 0 set nothing, so only one
							// channel flag ends up set.
							if (c == 0 || newCld.kanal[0] == 0)
								newCld.kanal[c] = 1;	
						}
			}
			if (newCld.funktion == 24) {
				boolean[] temp = astroNacht[c][nachtAus];
				for (int w = 0; w < 7; ++w)
					if (temp[w] == false)
						if (CkgData.channelCount() == 1 || checkSecondChannel(c, astroNacht[0][nachtAus], astroNacht[1][nachtAus])) {

							setDay(w, newCld);

							newCld.funktion = 23;
							// 79,200,000 ms is shown as 22:00 by schaltzeit() (79,200,000 / 1000 /
							// 3600 = 22). einAus 0 makes this the night-off slot.
							newCld.schaltzeit = 79200000;
							newCld.einAus = 0; 
							
							if (c == 0 || newCld.kanal[0] == 0)
								newCld.kanal[c] = 1;	
						}
			}
			if (newCld.funktion == 24) {
				boolean[] temp = astroNacht[c][nachtEin];
				for (int w = 0; w < 7; ++w)
					if (temp[w] == false)
						if (CkgData.channelCount() == 1 || checkSecondChannel(c, astroNacht[0][nachtEin], astroNacht[1][nachtEin])) {

							setDay(w, newCld);

							newCld.funktion = 23;
							// 18,000,000 ms is 5 h, shown as 05:00. einAus 1 makes this the
							// night-on slot.
							newCld.schaltzeit = 18000000;
							newCld.einAus = 1; 
							
							if (c == 0 || newCld.kanal[0] == 0)
								newCld.kanal[c] = 1;	
						}
			}
			if (newCld.funktion == 24) {
				boolean[] temp = astroNacht[c][astroAus];
				for (int w = 0; w < 7; ++w)
					if (temp[w] == false)
						if (CkgData.channelCount() == 1 || checkSecondChannel(c, astroNacht[0][astroAus], astroNacht[1][astroAus])) {

							setDay(w, newCld);
							
							// Last slot tried: astro off, function 22 with einAus 0.
							newCld.funktion = 22;
							newCld.einAus = 0;
							
							if (c == 0 || newCld.kanal[0] == 0)
								newCld.kanal[c] = 1;	
						}
			}
		
		}
		
		// No slot had a free day on any tried channel, so the entry stays function 24 on all seven
		// days and is switched to channel 0.
		if (newCld.funktion == 24) {
			for (int w = 0; w < 7; ++w)
				setDay(w, newCld);
			
			newCld.kanal[0] = 1;
		}
		
	}
	
	/**
	 * Returns true for channel 0. For channel 1 it returns true when both channels' rows for this
	 * slot are equal, or when channel 0's row is set on all seven days. Any other channel index
	 * gives false.
	 */
	private boolean checkSecondChannel(int c, boolean al_vorhanden[], boolean neuer_schedule[]) {
		boolean rueckgabe = false;
		boolean[] noDay = new boolean[7];
		Arrays.fill(noDay, true);
		
		if (c == 0 || (c == 1 && (Arrays.equals(al_vorhanden, neuer_schedule) || Arrays.equals(al_vorhanden, noDay))))
			rueckgabe = true;
		
		return rueckgabe;
	}

	/**
	 * Maps 0..6 to mo..so and sets that flag to 1. Any other value changes nothing.
	 */
	private void setDay(int weekDay, CldDataEntries newCld) {
		switch (weekDay) {
		case 0:
			newCld.mo = 1;	
			break;
		case 1:
			newCld.di = 1;	
			break;
		case 2:
			newCld.mi = 1;	
			break;
		case 3:
			newCld.don = 1;	
			break;
		case 4:
			newCld.fr = 1;	
			break;
		case 5:
			newCld.sa = 1;	
			break;
		case 6:
			newCld.so = 1;	
			break;
		}		
	}
	/**
	 * Copies the selected entry (lastGroup) only when it is a normal entry with function 24.
	 * Astro, night and holiday entries get the copyImpossible toast instead, since a copy would
	 * hold the same slot on the same days.
	 */
	@Override
	public void duplicateEntry() { // nicht duplizieren wenn außerhalb des astrobereich
		
		if (data.get(lastGroup).typ == 0 && data.get(lastGroup).funktion == 24)
			super.duplicateEntry();
		else 
			Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.copyImpossible), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * SC18xx easy mode uses the typAstroEasy list. childMenue case 1 may drop the last item of
	 * either list.
	 */
	@Override
	protected String[] getTypListe() {
		String[] typListe = null;
		
		if (MainActivity.getSC18xxeasy_nfc())
			typListe = MainActivity.res.getStringArray(R.array.typAstroEasy);
		else 
			typListe = MainActivity.res.getStringArray(R.array.typAstro);
		
		return typListe;
	}

	@Override
	public String[] getFunktionListe() {
		return MainActivity.res.getStringArray(R.array.funktionAstro);
	}

	/**
	 * Functions 14 and 15 show the einaus text for their einAus value. Other functions index
	 * funktionAstro by (funktion - 22) * 2, plus 1 when einAus is 0; for example 23 with einAus 0
	 * gives index 3. The long form adds the schaltfunktion label in front. Any exception is
	 * printed, and null is returned.
	 */
	@Override
	public String funktion(int gruppenId, boolean langVersion) {
		String rVal = null;
		if (langVersion == false) {
			try {
				if (data.get(gruppenId).funktion == 14 || data.get(gruppenId).funktion == 15) // ferien / feiertag
					rVal = MainActivity.res.getStringArray(R.array.einaus)[data.get(gruppenId).einAus];
				else 
					rVal = getFunktionListe()[((data.get(gruppenId).funktion - 22) * 2) + ((data.get(gruppenId).einAus == 0) ? 1 : 0)];
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else {
			try {
				if (data.get(gruppenId).funktion == 14 || data.get(gruppenId).funktion == 15) // ferien / feiertag
					rVal = MainActivity.res.getString(R.string.schaltfunktion) + ": " + MainActivity.res.getStringArray(R.array.einaus)[data.get(gruppenId).einAus];
				else 
					rVal = MainActivity.res.getString(R.string.schaltfunktion) + ": " + getFunktionListe()[((data.get(gruppenId).funktion - 22) * 2) + ((data.get(gruppenId).einAus != 0) ? 0 : 1)];
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return rVal;
	}
	
	/**
	 * Returns true when at least one weekday is both marked in the row and set on the entry, that
	 * is, when the entry's days overlap the days already taken in that slot.
	 */
	private boolean astroNachtTageTrueFalse(boolean[] temp, CldDataEntries newCld) {
		boolean belegt = false;
		
		if (temp[0] == true && newCld.mo != 0)
			belegt = true;
		if (temp[1] == true && newCld.di != 0)
			belegt = true;
		if (temp[2] == true && newCld.mi != 0)
			belegt = true;
		if (temp[3] == true && newCld.don != 0)
			belegt = true;
		if (temp[4] == true && newCld.fr != 0)
			belegt = true;
		if (temp[5] == true && newCld.sa != 0)
			belegt = true;
		if (temp[6] == true && newCld.so != 0)
			belegt = true;
		
		return belegt;
	}
	
	/**
	 * ORs the entry's seven weekday flags into the row in place; days that are already true stay
	 * true. A null row is left alone.
	 */
	private void astroNachtErgaenzeTage(boolean temp[], CldDataEntries newCld) {
		if (temp != null && temp.length >= 6) {
		
			temp[0] = (newCld.mo != 0 || temp[0]);
			temp[1] = (newCld.di != 0 || temp[1]);
			temp[2] = (newCld.mi != 0 || temp[2]);
			temp[3] = (newCld.don != 0 || temp[3]);
			temp[4] = (newCld.fr != 0 || temp[4]);
			temp[5] = (newCld.sa != 0 || temp[5]);
			temp[6] = (newCld.so != 0 || temp[6]);
		}
	}
	
	/**
	 * Gives the same result as astroNachtErgaenzeTage, written with |=. astroNachtSetze uses this
	 * one.
	 */
	private void astroNachtSetzeTage(boolean temp[], CldDataEntries newCld) {
		if (temp != null && temp.length >= 6) {
		
			temp[0] |= (newCld.mo != 0);
			temp[1] |= (newCld.di != 0);
			temp[2] |= (newCld.mi != 0);
			temp[3] |= (newCld.don != 0);
			temp[4] |= (newCld.fr != 0);
			temp[5] |= (newCld.sa != 0);
			temp[6] |= (newCld.so != 0);
		}
	}
	
	/**
	 * Fills the table from every other entry that has the selected entry's typ and function 22 or
	 * 23. An entry counts when at least one channel index has the same kanal value in both
	 * entries, which also holds where both are 0. Its days go into the row chosen by its function
	 * and einAus.
	 */
	private void astroNachtSetze(boolean[][] astroNacht) {
		for (CldDataEntries newCld : data) {
			if (newCld != data.get(lastGroup)) {
				if (newCld.typ == data.get(lastGroup).typ) {
					if (newCld.funktion == 22 || newCld.funktion == 23) {
						for (int i = 0; i < CkgData.channelCount(); i++) {
							if (newCld.kanal[i] == data.get(lastGroup).kanal[i]) {
		
									if (newCld.einAus == 0) {
										if (newCld.funktion == 22)
											astroNachtSetzeTage(astroNacht[astroAus], newCld);
										else 
											astroNachtSetzeTage(astroNacht[nachtAus], newCld);
									} else {
										if (newCld.funktion == 22)
											astroNachtSetzeTage(astroNacht[astroEin], newCld);
										else
											astroNachtSetzeTage(astroNacht[nachtEin], newCld);
									}
								}
		
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Fills the table for channel i from all normal (typ 0) entries with function 22 or 23 that
	 * have channel i set, the selected entry included. addEntry calls it once per channel.
	 */
	private void astroNachtSetzeAlle(boolean[][] astroNacht, int i) {
		for (CldDataEntries newCld : data) {
			if (newCld.typ == 0) { // nur anmelden wenn normal
				if (newCld.funktion == 22 || newCld.funktion == 23) {
					if (newCld.kanal[i] != 0) {
	
								if (newCld.einAus == 0) {
									if (newCld.funktion == 22)
										astroNachtErgaenzeTage(astroNacht[astroAus], newCld);
									else 
										astroNachtErgaenzeTage(astroNacht[nachtAus], newCld);
								} else {
									if (newCld.funktion == 22)
										astroNachtErgaenzeTage(astroNacht[astroEin], newCld);
									else
										astroNachtErgaenzeTage(astroNacht[nachtEin], newCld);
								}
							
						
					}
				}
			}
		}
	}
	
	/**
	 * Works like astroNachtSetzeAlle for channel i, but skips the selected entry so its own days
	 * do not count against it.
	 */
	private void astroNachtSetzeChannelChooser(boolean[][] astroNacht, int i) {
		for (CldDataEntries newCld : data) {
			if (newCld != data.get(lastGroup)) { // alten nicht prüfen
				if (newCld.typ == 0) { // nur anmelden wenn normal
					if (newCld.funktion == 22 || newCld.funktion == 23) {
						if (newCld.kanal[i] != 0) {
								
								if (newCld.einAus == 0) {
									if (newCld.funktion == 22)
										astroNachtErgaenzeTage(astroNacht[astroAus], newCld);
									else 
										astroNachtErgaenzeTage(astroNacht[nachtAus], newCld);
								} else {
									if (newCld.funktion == 22)
										astroNachtErgaenzeTage(astroNacht[astroEin], newCld);
									else
										astroNachtErgaenzeTage(astroNacht[nachtEin], newCld);
								}
							
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when, on channel i, another normal astro/night entry already holds the selected
	 * entry's slot on a day the selected entry uses. Returns false when the selected entry is a
	 * holiday entry or has function 24.
	 */
	public boolean checkAstroNachtChannelChooserDialog(int i) {  // checkt ob im astrioszeitplan dieser channel frei ist / auch ohne alten Eintrag
		boolean enabled = false;
		if (data.get(lastGroup).typ == 0 && (data.get(lastGroup).funktion == 22 || data.get(lastGroup).funktion == 23)) {
			
			boolean[][] astroNacht = new boolean[4][7];
			 
			for (boolean[] arr : astroNacht)
				Arrays.fill(arr, false);

			astroNachtSetzeChannelChooser(astroNacht, i);
				
			switch (data.get(lastGroup).funktion) {
				case 22:
					if (data.get(lastGroup).einAus != 0) {
						enabled = astroNachtTageTrueFalse(astroNacht[astroEin], data.get(lastGroup));
					} else {
						enabled = astroNachtTageTrueFalse(astroNacht[astroAus], data.get(lastGroup));
					}
					break;
				case 23:
					if (data.get(lastGroup).einAus != 0) {
						enabled = astroNachtTageTrueFalse(astroNacht[nachtEin], data.get(lastGroup));
					} else {
						enabled = astroNachtTageTrueFalse(astroNacht[nachtAus], data.get(lastGroup));
					}
					break;
			}
		}
		return enabled;
	}
	
	/**
	 * Returns true when weekday i of the selected entry's slot is already taken by another entry,
	 * counted as in astroNachtSetze. Returns false for holiday entries and function 24.
	 */
	public boolean checkAstroNachtDayChooserDialog(int i) {  // checkt ob im astroplan diser tag frei ist / ohne alter eintrag
		boolean enabled = false;
		if (data.get(lastGroup).typ == 0 && (data.get(lastGroup).funktion == 22 || data.get(lastGroup).funktion == 23)) {
			
			boolean[][] astroNacht = new boolean[4][7];
			 
			for (boolean[] arr : astroNacht)
				Arrays.fill(arr, false);

			astroNachtSetze(astroNacht);
			switch (data.get(lastGroup).funktion) {
			case 22:
				if (data.get(lastGroup).einAus != 0) {
					enabled = astroNacht[astroEin][i];
				} else {
					enabled = astroNacht[astroAus][i];
				}
				break;
			case 23:
				if (data.get(lastGroup).einAus != 0) {
					enabled = astroNacht[nachtEin][i];
				} else {
					enabled = astroNacht[nachtAus][i];
				}
				break;
			}
		}
		return enabled;
	}

	/**
	 * Records the group and child for the later setFromChildMenu call and returns the choices for
	 * that row. lastFunction tells setFromChildMenu how to apply the choice: 7 yes/no, 4 typ, 5
	 * function, 6 weekdays, and 2, 3 or 0 for the rows tagged with fixed strings. Children 5 and 6
	 * leave lastFunction as it was.
	 */
	@Override
	public String[] childMenue(int gruppenId, int childId) {
		String[] values = null;
		
				lastChild = childId;
				lastGroup = gruppenId;
				
				switch(childId) {
				case 0: // ja / nein
					 values = new String[2];
	  				 values[0] = MainActivity.res.getStringArray(R.array.janein)[0];
	  				 values[1] = MainActivity.res.getStringArray(R.array.janein)[1];
	  				 values = setTypeOnTopOfArray("YES_NO", values);
					 lastFunction = 7;
					break;
				case 1: // typ
					 values = getTypListe();
					 
					 // Outside SC18xx easy mode, another holiday (typ 1) entry may share a
					 // switched-on channel with this entry. In that case the toast is shown and
					 // the last item of the type list is removed before the list is returned.
					 if (!MainActivity.getSC18xxeasy_nfc()) { // ferien auf gleichem kanal schon belegt -> letzten typ entfernen
						 boolean vorhanden = false; 
						 
						 for (CldDataEntries newCld : data) {
							 if (newCld != data.get(gruppenId)) {
								 if (newCld.typ == 1) {
				  					for (int c = 0; c < CkgData.channelCount(); c++) {
				  						if (newCld.kanal[c] != 0 && data.get(gruppenId).kanal[c] != 0)
				  							vorhanden = true;
				  					}
								 }
							 }
							 
							 // Stops scanning at the first clash, since one clash is enough.
							 if (vorhanden)
								 break;
						 }
						
						if (vorhanden) {
							Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.ferienBelegt), Toast.LENGTH_SHORT).show();
							
							String[] values_temp = new String[values.length - 1];
							for (int i = 0; i < values.length - 1; i++)
								values_temp[i] = values[i];
							
							values = values_temp;
						}
					 }

					 values = setTypeOnTopOfArray("TYP", values);
					 lastFunction = 4;
					break;
				case 2: // funktions
					// Normal entries get the free astro/night slots plus both extra items; holiday
					// entries get the ferienEinAus list.
					if (data.get(gruppenId).typ != 1) {
						boolean[][] astroNacht = new boolean[4][7];
						 
						for (boolean[] arr : astroNacht)
							Arrays.fill(arr, false);

						astroNachtSetze(astroNacht);
						
						// Starts at 2 for extra on and extra off, then adds one for each slot row
						// that does not overlap the entry's days. Example: if astro on and night
						// on overlap, anzahl is 4, the menu is night off, astro off, extra on,
						// extra off, and lastAstroNachtNormal becomes {-1, 1, -1, 0, 2, 3}.
						int anzahl = 2;
						for (boolean[] temp : astroNacht)
							if (astroNachtTageTrueFalse(temp, data.get(gruppenId)) == false)
								anzahl++;
						 
						lastAstroNachtNormal = new int[6];
						Arrays.fill(lastAstroNachtNormal, -1);
						
						 values = new String[anzahl];
						 int i = 0;
						 // Items are appended in the same order addEntry tries the slots. Each
						 // recorded position is the index where that slot's text lands, so
						 // setFromChildMenu does not depend on this order.
						 if (astroNachtTageTrueFalse(astroNacht[astroEin], data.get(gruppenId)) == false) {
							 lastAstroNachtNormal[astroEin] = i;
							 values[i++] = MainActivity.res.getString(R.string.astroOn);
						 }
							
						
						if (astroNachtTageTrueFalse(astroNacht[nachtAus], data.get(gruppenId)) == false) {
							 lastAstroNachtNormal[nachtAus] = i;
							 values[i++] = MainActivity.res.getString(R.string.nightOff);		
						}

						
						if (astroNachtTageTrueFalse(astroNacht[nachtEin], data.get(gruppenId)) == false) {
							 lastAstroNachtNormal[nachtEin] = i;
							 values[i++] = MainActivity.res.getString(R.string.nightOn);
						}
							
						
						if (astroNachtTageTrueFalse(astroNacht[astroAus], data.get(gruppenId)) == false) {
							 lastAstroNachtNormal[astroAus] = i;
							 values[i++] = MainActivity.res.getString(R.string.astroOff);	
						}
							
						 lastAstroNachtNormal[extraEin] = i;
						 values[i++] = MainActivity.res.getString(R.string.extraOn);
						 lastAstroNachtNormal[extraAus] = i;
						 values[i++] = MainActivity.res.getString(R.string.extraOff);	
		
						 values = setTypeOnTopOfArray("FUNKTIONS", values);
					} else {
	  					values = MainActivity.res.getStringArray(R.array.ferienEinAus);
	  					values = setTypeOnTopOfArray("FUNKTIONS", values);
					}
					 lastFunction = 5;
					break;
				case 3: // wochentage
					// Holiday entries have no weekday choice; the row is tagged PERMANENT_EASY and
					// lastFunction is 2.
					if (data.get(gruppenId).typ != 1) { // Ferien nur permanet
						values = MainActivity.res.getStringArray(R.array.weekDaysLong);
						values = setTypeOnTopOfArray("WEEKDAYS", values);
						lastFunction = 6;
					} else {
						// Ferien
						values = new String[1];
						values[0] = "PERMANENT_EASY";
						lastFunction = 2;
					}
					break;
				// Holiday entries are tagged START_STOP_DATE with lastFunction 3. Normal astro
				// entries (22) are tagged ASTRO_OFFSET, and other normal entries START_STOP_DATE,
				// both with lastFunction 0.
				case 4: // schaltzeitOderDatum
                                        values = new String[1];
					if (data.get(gruppenId).typ == 1) { 
						lastFunction = 3;
						values[0] = "START_STOP_DATE";
					} else {
						lastFunction = 0;
						switch (data.get(gruppenId).funktion) {
						case 22:
							values[0] = "ASTRO_OFFSET";
							break;
						default:
							values[0] = "START_STOP_DATE";
						}
					}
					break;
				case 5:
					 values = new String[1];
					 values[0] = "PERMANENT_EASY";
					break;
				case 6:
					 values = new String[1];
					 values[0] = "PERMANENT_EASY";
					break;
				}
				
		return values;
	}


	/**
	 * A result above 256 carries a sign flag: it is stored as erg - 256 with flag 1. So 258
	 * becomes value 2 with flag 1, while 256 itself stays 256 with flag 0. group goes into
	 * lastFunction and option into lastChild for the two-argument setFromChildMenu.
	 */
	@Override
	public void setOptionsDefault(int option, int group, int erg) {
		lastChild = option;
		lastFunction = group;
		
		int Vorzeichen = 0;
		int wert = erg;
		if (erg > 256) {
			Vorzeichen = 1;
			wert -= 256; 
		}
			
		setFromChildMenu(wert, Vorzeichen);
	}



	/**
	 * Passes laenge as the value and orient as the sign flag to the two-argument setFromChildMenu,
	 * with option as the row and group as lastFunction.
	 */
	@Override
	public void saveKoordinates(int option, int group, int laenge, int orient) {
		lastChild = option;
		lastFunction = group;
		setFromChildMenu(laenge, orient);
	}

		
	/**
	 * Runs the one-argument setFromChildMenu with value 0. For lastFunction 14 and 15, the
	 * checkbox cases, the value is not read.
	 */
	@Override
	public void saveCheckboxes(int group, int option) {
		lastChild = option;
		lastFunction = group;
		setFromChildMenu(0);
	}
	


	/**
	 * Returns the location and rule options in a fixed order that callers read by position. SC1813
	 * easy mode reads 13 values from the first entry. Other modes read 14 values from this object,
	 * the last one being the clock language.
	 */
	@Override
	public int[] getOptions() {
		int[] values_temp = null;
		
		if (MainActivity.getSC1813easy_nfc())
			values_temp = new int[] {data.get(0).options_loc_land_koordinats_gps,
									data.get(0).options_location_land,
									data.get(0).options_location_plz,
									data.get(0).options_location_breitengrad,
									data.get(0).options_location_laengengrad,
									data.get(0).options_location_zeitzone,
									data.get(0).options_sw,
									data.get(0).options_location_breitengrad_NS,
									data.get(0).options_location_laengengrad_EW,
									data.get(0).options_aktiv,
									data.get(0).sw_aktiv,
									data.get(0).options_location_zeitzone_offset,
									data.get(0).options_location_plz_treffer};

		else 
			values_temp = new int[] {options_loc_land_koordinats_gps,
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

		return values_temp;
	}

	/**
	 * Like the other option accessors below, reads the first entry in SC1813 easy mode and this
	 * object otherwise.
	 */
	@Override
	public int getPLZTabVer() {
		int PLZTab_Version = 0;
		if (MainActivity.getSC1813easy_nfc()) {
			PLZTab_Version = data.get(0).options_PLZTABVER;	
		} else 
			PLZTab_Version = options_PLZTABVER;	
		
		return PLZTab_Version;
	}
	
	@Override
	public int getPLZ() {
		int PLZ = 0;
		
		if (MainActivity.getSC1813easy_nfc())
			PLZ = data.get(0).options_location_plz;		
		else 
			PLZ = options_location_plz;
	
		return PLZ;
	}

	
	@Override
	public void setPLZ(int a) {
		if (MainActivity.getSC1813easy_nfc())
			data.get(0).options_location_plz = a;
		else 
			options_location_plz = a;
	}



	/**
	 * Returns four values in this order: latitude, its N/S flag, longitude, its E/W flag.
	 */
	@Override
	public int[] getKoordinates() {
		int[] koordinates = null;
		
		if (MainActivity.getSC1813easy_nfc())
			koordinates = new int[] {
									data.get(0).options_location_breitengrad,
									data.get(0).options_location_breitengrad_NS,
									data.get(0).options_location_laengengrad,
									data.get(0).options_location_laengengrad_EW};
		else
			koordinates = new int[] {
									options_location_breitengrad,
									options_location_breitengrad_NS,
									options_location_laengengrad,
									options_location_laengengrad_EW};
		
		return koordinates;
	}



	/**
	 * Records group and child and returns the choices for an options row. Group 0 is the location
	 * block (lastFunction 12) and group 1 the summer/winter rule (13). Group 3 returns the clock
	 * languages and leaves lastFunction unchanged. Any other group returns null.
	 */
	@Override
	public String[] optionsChildMenue(int gruppenId, int childId) {
		String[] values = null;

        lastChild = childId;
        lastGroup = gruppenId;

        switch (lastGroup) {
            case 0:
                // SC1813 easy mode keeps the location mode on the first entry, as
                // setFromChildMenu does.
                int mode = MainActivity.getSC1813easy_nfc() ? data.get(0).options_loc_land_koordinats_gps : options_loc_land_koordinats_gps;
                switch (lastChild) {
                    case 0:
                        String[] string = new String[3];
                        string[0] = MainActivity.res.getString(R.string.location_land_plz);
                        string[1] = MainActivity.res.getString(R.string.location_koordinaten);
                        string[2] = MainActivity.res.getString(R.string.location_GPS);

                        values = new String[3];
                        values[0] = string[0];
                        values[1] = string[1];
                        values[2] = string[2];
                        break;
                    case 1:
                        // In mode 0 (postcode) the row lists the countries; modes 1 (coordinates)
                        // and 2 (GPS) return a one-item tag.
                        if (mode == 0) { // wenn PLZ ausgewählt
                            // The table version picks the country array by resource name; version
                            // 3, for example, looks up the array named VER3_country_options.
                            // Outside both easy modes the version stays 0.
                            int PLZTab_Version = 0;

                            if (MainActivity.getSC1813easy_nfc()) {
                                PLZTab_Version = data.get(0).options_PLZTABVER;
                            } else if (MainActivity.getSC18xxeasy_nfc()) {
                                PLZTab_Version = options_PLZTABVER;
                            }


                            int arrayId = MainActivity.getContext().getResources().getIdentifier("VER" + PLZTab_Version + "_country_options", "array", MainActivity.getContext().getPackageName());
                            values = MainActivity.res.getStringArray(arrayId);
                        } else if (mode == 1) { // wenn Koordinaten ausgewählt
                            values = new String[1];
                            values[0] = "Breitengrad";
                        } else { // wenn GPS ausgewählt
                            values = new String[1];
                            values[0] = "GPS";
                        }
                        break;
                    case 2:
                        if (mode == 0) { // wenn PLZ ausgewählt
                            values = new String[1];
                            values[0] = "PLZ";
                        } else if (mode == 1) { // wenn Koordinaten ausgewählt
                            values = new String[1];
                            values[0] = "Längengrad";
                        } else { // wenn GPS ausgewählt
                            values = new String[1];
                            values[0] = "GPS";
                        }
                        break;
                    // Row 3 is the time zone, and it returns the same tag in every mode.
                    case 3:
                        values = new String[1];
                        values[0] = "GMT";
                        break;
                }
                lastFunction = 12;

                break;
            case 1:
                switch (lastChild) {
                    case 0:
                        if (MainActivity.getSC1813easy_nfc())
                            values = MainActivity.res.getStringArray(R.array.SW_Regel_Array1813);
                        else
                            values = MainActivity.res.getStringArray(R.array.SW_Regel_Array);
                        break;
                }
                lastFunction = 13;
                break;
            case 3:
                values = MainActivity.getUhrenSprachenArray();
                break;
        }

		return values;
	}



	/**
	 * Applies a choice from the last built menu according to lastFunction, either to the entry at
	 * lastGroup or to the option fields. lastGroup must still point to the entry that menu was
	 * built for.
	 */
	@Override
	public void setFromChildMenu(int value) {
	switch (lastFunction) {
		// checkTyp runs first, so the function fits the new typ: 14 for holidays, 22 to 24
		// otherwise.
		case 4: // typ
			data.get(lastGroup).typ = value;
			checkTyp(data.get(lastGroup));

			switch (data.get(lastGroup).funktion) {
			// An astro offset above 5,400,000 ms (1 h 30 min) is reset to 0 with sign 1. A value
			// of exactly 5,400,000 is kept.
			case 22: // astro-offset auf gueltigen bereich begrenzen
				if (data.get(lastGroup).schaltzeit > 5400000L) {
					data.get(lastGroup).schaltzeit = 0L;
					data.get(lastGroup).astroOffsetSign = 1;
				}
				break;
			}
			break;
		case 5: // funktion
			// einAus is cleared first, so a value that matches no menu position leaves the
			// function unchanged and sets einAus to off.
			data.get(lastGroup).einAus = 0;

			if (data.get(lastGroup).typ == 1) {
				// For holiday entries, position 0 of ferienEinAus means on.
				if (value == 0)
					data.get(lastGroup).einAus = 1;
			} else if (lastAstroNachtNormal != null) {
				// Finds the slot index that holds the chosen position. The non-negative positions
				// in lastAstroNachtNormal are distinct, so at most one case applies. This needs
				// the function menu to have been built for this same entry.
				for (int i = 0; i < lastAstroNachtNormal.length; i++) {
					if (lastAstroNachtNormal[i] == value) {
						switch (i) {
						case astroEin:
							data.get(lastGroup).einAus = 1;
							data.get(lastGroup).funktion = 22;
							break;
						case astroAus:
							data.get(lastGroup).funktion = 22;
							break;
						case nachtEin:
							data.get(lastGroup).einAus = 1;
							data.get(lastGroup).funktion = 23;
							break;
						case nachtAus:
							data.get(lastGroup).funktion = 23;
							break;
						case extraEin:
							data.get(lastGroup).einAus = 1;
							data.get(lastGroup).funktion = 24;
							break;
						case extraAus:
							data.get(lastGroup).funktion = 24;
							break;
						}
					}
				}
			}

			// checkFunction turns a holiday entry back into a normal one when its function is not
			// 14 or 15.
			checkFunction(data.get(lastGroup));

			switch (data.get(lastGroup).funktion) {
			case 22: // astro-offset auf gueltigen bereich begrenzen
				if (data.get(lastGroup).schaltzeit > 5400000L) {
					data.get(lastGroup).schaltzeit = 0L;
					data.get(lastGroup).astroOffsetSign = 1;
				}
				break;
			}
			break;
		case 6: // wochentage umschalten
			// XOR flips the chosen day flag between 0 and 1 on each call.
			switch (value) {
			case 0:
				data.get(lastGroup).mo ^= 1;
				break;
			case 1:
				data.get(lastGroup).di ^= 1;
				break;
			case 2:
				data.get(lastGroup).mi ^= 1;
				break;
			case 3:
				data.get(lastGroup).don ^= 1;
				break;
			case 4:
				data.get(lastGroup).fr ^= 1;
				break;
			case 5:
				data.get(lastGroup).sa ^= 1;
				break;
			case 6:
				data.get(lastGroup).so ^= 1;
				break;
			}
			break;
		// The location mode decides which field each row writes. Row 1 is the country in postcode
		// mode and the latitude otherwise. Row 2 is the postcode or the longitude. Row 3 is the
		// time zone, and only outside postcode mode.
		case 12: // options wie land koordinaten GPS
			switch (lastChild) {
			case 0:
				if (MainActivity.getSC1813easy_nfc())
					data.get(0).options_loc_land_koordinats_gps = value;
				else
					options_loc_land_koordinats_gps = value;
				break;
			case 1:
				if (MainActivity.getSC1813easy_nfc()) {
					switch (data.get(0).options_loc_land_koordinats_gps) {
					case 0:
						data.get(0).options_location_land = value;
						break;
					case 1:
					case 2:
						data.get(0).options_location_breitengrad = value;
						break;
					}
				} else {
					switch (options_loc_land_koordinats_gps) {
					case 0:
						options_location_land = value;
						break;
					case 1:
					case 2:
						options_location_breitengrad = value;
						break;
					}
				}
				break;
			case 2:
				if (MainActivity.getSC1813easy_nfc()) {
					switch (data.get(0).options_loc_land_koordinats_gps) {
					case 0:
						data.get(0).options_location_plz = value;
						break;
					case 1:
					case 2:
						data.get(0).options_location_laengengrad = value;
						break;
					}
				} else {
					switch (options_loc_land_koordinats_gps) {
					case 0:
						options_location_plz = value;
						break;
					case 1:
					case 2:
						options_location_laengengrad = value;
						break;
					}
				}
				break;
			case 3:
				if (MainActivity.getSC1813easy_nfc()) {
					switch (data.get(0).options_loc_land_koordinats_gps) {
					case 1:
					case 2:
						data.get(0).options_location_zeitzone = value;
						break;
					}
				} else {
					switch (options_loc_land_koordinats_gps) {
					case 1:
					case 2:
						options_location_zeitzone = value;
						break;
					}
				}
				break;
			}
			break;
		// Like the other options, stored on the first entry in SC1813 easy mode.
		case 13: // SommerWinter regel
			if (MainActivity.getSC1813easy_nfc())
				data.get(0).options_sw = value;
			else
				options_sw = value;
			break;
		// Bits 0..3 of sw_aktiv each hold one checkbox, and lastChild picks the bit to flip.
		// Example: 0b0101 with lastChild 1 becomes 0b0111. Bits above 3 are cleared on write.
		// Stored on the first entry in SC1813 easy mode, where getOptions reads it.
		case 14: // SommerWInter regeln aktiv / inaktiv (Nicht Menu)

                    int sw_checkedCheckboxes_temp;
                    int cB_0;
                    int cB_1;
                    int cB_2;
                    int cB_3;

                    sw_checkedCheckboxes_temp = MainActivity.getSC1813easy_nfc() ? data.get(0).sw_aktiv : sw_aktiv;

                    // Bits 0..3 je eine Checkbox
                    cB_3 =  (sw_checkedCheckboxes_temp >> 3) & 0x1;
                    cB_2 =  (sw_checkedCheckboxes_temp >> 2) & 0x1;
                    cB_1 =  (sw_checkedCheckboxes_temp >> 1) & 0x1;
                    cB_0 =  (sw_checkedCheckboxes_temp >> 0) & 0x1;

                    switch (lastChild) {
                    case 0:
                            cB_0 = (cB_0 == 0) ? 1 : 0;
                            break;
                    case 1:
                            cB_1 = (cB_1 == 0) ? 1 : 0;
                            break;
                    case 2:
                            cB_2 = (cB_2 == 0) ? 1 : 0;
                            break;
                    case 3:
                            cB_3 = (cB_3 == 0) ? 1 : 0;
                             break;
                    }

                    sw_checkedCheckboxes_temp = (cB_3 << 3) | (cB_2 << 2) | (cB_1 << 1) | cB_0;

                    if (MainActivity.getSC1813easy_nfc())
                        data.get(0).sw_aktiv = sw_checkedCheckboxes_temp;
                    else
                        sw_aktiv = sw_checkedCheckboxes_temp;

                    break;
            // Reads the first four check states from MainActivity and packs them as bits 0..3. It
            // reuses the cB_ locals declared in case 14, which are in scope for the whole switch
            // block. The array must hold at least four values. Example: checked, unchecked,
            // checked, checked gives 0b1101 = 13.
            case 15: // Options-Checkboxen als Bitmaske speichern
                    Boolean[] bChecked = MainActivity.getcB_Options();

                    if (bChecked[0])
                        cB_0 = 1;
                    else
                        cB_0 = 0;


                    if (bChecked[1])
                        cB_1 = 1;
                    else
                        cB_1 = 0;

                    if (bChecked[2])
                        cB_2 = 1;
                    else
                        cB_2 = 0;

                    if (bChecked[3])
                        cB_3 = 1;
                    else
                        cB_3 = 0;

                    // Kodierung der Optionen: analog SW-Checkboxen

                    int checkedCheckboxes_temp = (cB_3 << 3) | (cB_2 << 2) | (cB_1 << 1) | cB_0;

                    if (MainActivity.getSC1813easy_nfc())
                        data.get(0).options_aktiv = checkedCheckboxes_temp;
                    else
                        options_aktiv = checkedCheckboxes_temp;

                    break;
	}
}

	/**
	 * Routes rows the same way as the one-argument form for lastFunction 12, but coordinate rows
	 * also store grad_Vorzeichen as the N/S or E/W flag. Any other lastFunction changes nothing.
	 */
	@Override
	public void setFromChildMenu(int value, int grad_Vorzeichen) {
	switch (lastFunction) {
	case 12: // options wie land koordinaten GPS
		switch (lastChild) {
		case 0: // das wären die ersten 3 Optionen (Land/PLZ, Koordinaten, GPS

            if (MainActivity.getSC1813easy_nfc())
                data.get(0).options_loc_land_koordinats_gps = value;
            else
                options_loc_land_koordinats_gps = value;
			break;
		case 1: // erste Zeile der Country Array
            if (MainActivity.getSC1813easy_nfc()) {
                switch (data.get(0).options_loc_land_koordinats_gps) {

                    case 0: // PLZ Menü kein Vorzeichen für positive Zahlen nötig
                        data.get(0).options_location_land = value;
                        break;
                    case 1:
                    case 2: // wenn nicht PLZ dann Koordinaten
                        data.get(0).options_location_breitengrad_NS = grad_Vorzeichen;
                        data.get(0).options_location_breitengrad = value;
                        break;
                }
            } else {
                switch (options_loc_land_koordinats_gps) {

                    case 0: // PLZ Menü kein Vorzeichen für positive Zahlen nötig
                        options_location_land = value;
                        break;
                    case 1:
                    case 2: // wenn nicht PLZ dann Koordinaten
                        options_location_breitengrad_NS = grad_Vorzeichen;
                        options_location_breitengrad = value;
                        break;
                }
            }

			break;
		case 2: // zweite Zeile der Country Array
            if (MainActivity.getSC1813easy_nfc()) {
                switch (data.get(0).options_loc_land_koordinats_gps) {
                        case 0: // PLZ Menü kein Vorzeichen für positive Zahlen nötig
                                data.get(0).options_location_plz = value;
                                break;
                        case 1:
                        case 2: // wenn nicht PLZ dann Koordinaten
                                data.get(0).options_location_laengengrad_EW = grad_Vorzeichen;
                                data.get(0).options_location_laengengrad = value;
                                break;
                }
            } else {
                switch (options_loc_land_koordinats_gps) {
                    case 0: // PLZ Menü kein Vorzeichen für positive Zahlen nötig
                        options_location_plz = value;
                        break;
                    case 1:
                    case 2: // wenn nicht PLZ dann Koordinaten
                        options_location_laengengrad_EW = grad_Vorzeichen;
                        options_location_laengengrad = value;
                        break;
                }
            }
			break;
		case 3: // dritte Zeile der Country Array
            if (MainActivity.getSC1813easy_nfc()) {
                switch (data.get(0).options_loc_land_koordinats_gps) {
                    case 1:
                    case 2: // wenn nicht PLZ dann Koordinaten
                        // A negative zone is stored as its size with offset flag 1, and
                        // grad_Vorzeichen is ignored; for example -2 is stored as 2 with flag 1.
                        // In postcode mode this row writes nothing.
                        if (value >= 0) {
                            data.get(0).options_location_zeitzone = value;
                            data.get(0).options_location_zeitzone_offset = grad_Vorzeichen;
                        } else {
                            data.get(0).options_location_zeitzone = value * (-1);
                            data.get(0).options_location_zeitzone_offset = 1;
                        }
                        break;
                }
            } else {
                switch (options_loc_land_koordinats_gps) {
                    case 1:
                    case 2: // wenn nicht PLZ dann Koordinaten
                        if (value >= 0) {
                            options_location_zeitzone = value;
                            options_location_zeitzone_offset = grad_Vorzeichen;
                        } else {
                            options_location_zeitzone = value * (-1);
                            options_location_zeitzone_offset = 1;
                        }
                        break;
                }
            }
			break;
		// Rows 4 and 5 write latitude and longitude in every location mode.
		case 4: // vierte Zeile der Country Array
            if (MainActivity.getSC1813easy_nfc()) {
                data.get(0).options_location_breitengrad_NS = grad_Vorzeichen;
                data.get(0).options_location_breitengrad = value;
            } else {
                options_location_breitengrad_NS = grad_Vorzeichen;
                options_location_breitengrad = value;
            }
			break;
		case 5: // 5 Zeile der Country Array
            if (MainActivity.getSC1813easy_nfc()) {
                data.get(0).options_location_laengengrad_EW = grad_Vorzeichen;
                data.get(0).options_location_laengengrad = value;
            } else {
                options_location_laengengrad_EW = grad_Vorzeichen;
                options_location_laengengrad = value;
            }
			break;
		}
		break;
	}
}
	


	/**
	 * Converts schaltzeit from milliseconds to hours and minutes and drops the seconds. For
	 * example, 5,400,000 ms is 5,400 s, which is 1 h and 30 min. Astro entries (22) show it as a
	 * signed offset, such as +01:30: plus when astroOffsetSign is 1, minus for any other value.
	 * Other normal entries show a clock time. Holiday entries give an empty string in the short
	 * form and a dash in the long form.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	protected String schaltzeit(int gruppenId, boolean langVersion) {
		String time = "";
		String add = "";
		long display_Time_temp = (data.get(gruppenId).schaltzeit / 1000);
		long hours_temp = display_Time_temp / 3600;
		long minutes_temp = (display_Time_temp - (hours_temp * 3600)) / 60;
		
		if (data.get(gruppenId).astroOffsetSign == 1)
			add = MainActivity.res.getString(R.string.plus);
		else 
			add = MainActivity.res.getString(R.string.minus);
		
		if (langVersion == false) {
			if (data.get(gruppenId).typ != 1) {
				if (data.get(gruppenId).funktion != 22)
					time = String.format("%02d:%02d %s", hours_temp, minutes_temp, MainActivity.getResource().getString(R.string.clock));
				else
					time = String.format("%s%02d:%02d", add, hours_temp, minutes_temp);	
			}
		} else {
			if (data.get(gruppenId).typ != 1) {
				if (data.get(gruppenId).funktion != 22)
					time = String.format(MainActivity.res.getString(R.string.schaltzeit) + ": %02d:%02d %s", hours_temp, minutes_temp, MainActivity.getResource().getString(R.string.clock));
				else
					time = String.format(MainActivity.res.getString(R.string.astroOffset) + ": %s%02d:%02d", add, hours_temp, minutes_temp);
			} else {
				time = MainActivity.res.getString(R.string.schaltzeit) + ": --";
			}
		}
		return time;
	}

	/**
	 * Holiday entries only allow functions 14 and 15; any other function makes the entry a normal
	 * one (typ 0).
	 */
	@Override
	protected void checkFunction(CldDataEntries newCld) {
		if (newCld.funktion != 14 && newCld.funktion != 15 && newCld.typ == 1) // ferien nur bestimmte funktionen
			newCld.typ = 0;
		
	}

	/**
	 * Forces a function that fits the typ. Holiday entries always get 14, even if they had 15.
	 * Normal entries with a function outside 22..24 get 24.
	 */
	@Override
	protected void checkTyp(CldDataEntries newCld) {
		if (newCld.typ == 1) {
			if (newCld.funktion != 14)
				newCld.funktion = 14;
		} else {
			if (newCld.funktion < 22 || newCld.funktion > 24) {
				newCld.funktion = 24;
			}
		}	
	}

	/**
	 * Builds the display rows of every entry. Each gets channels joined by " | ", then typ and
	 * function. Normal entries add weekdays and time. Holiday entries add start and stop dates,
	 * plus two permanent-time rows in SC18xx easy mode. That gives 5 rows for normal entries and 5
	 * or 7 for holidays, which fits the seven-slot buffer; each result array is cut to the rows
	 * actually used.
	 */
	@Override
	public String[][] getChildren() {
		String[][] groups = new String[data.size()][];
		
		for (int i = 0; i < data.size(); i++) {
			String[] children_temp = new String[7];
			int j = 0;
			
			// Zeile wo channelwahl drin ist!
			children_temp[0] = MainActivity.res.getString(R.string.channels);

			// All channels go into row 0, at most seven of them.
			for (int c = 0; c < 0 + CkgData.channelCount() && c < 7; c++) {
				if (c > 0) { // trennzeichen nicjt beim ersten in der liste
					children_temp[0] += " | ";
					children_temp[0] += kanal(i, c, true);
				} else 
					children_temp[0] += kanal(i, c, true);
			}
			
			
			// Zeuge wo typ drin ist!
			children_temp[j + 1] = typ(i, true);
			
			// Zeile wo funktion drin ist!
			children_temp[j + 2] = funktion(i, true);
			j += 2;
			
			
			// 1 zeile wo wochentag drin ist! (nicht bei ferien)
			if (data.get(i).typ != 1) {
				children_temp[j + 1] = wochentage(i, true);
				j++;
			}
			
			// 2 zeile wo schaltzeit drin ist! (nicht bei ferien)
			if (data.get(i).typ != 1) {
				children_temp[j + 1] = schaltzeit(i, true);
				j++;
			}
			
			if (data.get(i).typ == 1) {
				if (MainActivity.getSC18xxeasy_nfc()) {
					children_temp[j + 1] = startdatum(i, true) + ".";
					children_temp[j + 2] = stopdatum(i, true) + ".";
					children_temp[j + 3] = schaltzeitPermStart(i, true);
					children_temp[j + 4] = schaltzeitPermEnd(i, true);
					j = j + 4;
				} else {	
					//  wenn ferien noch datum und zeitblock!
					children_temp[j + 1] = startdatum(i, true) + ".";
					children_temp[j + 2] = stopdatum(i, true) + ".";
					j = j + 2;
				}
			}
			
			
			// vollständig übertragen
			groups[i] = new String[j + 1];			
			
			for (int m = 0; m < j + 1; m++) 
				groups[i][m] = children_temp[m];

			}
		
		return groups;
	}



	/**
	 * Compares against a CldDataEntries; typ, function and einAus must match. The time is ignored
	 * for holiday entries, and the offset sign only counts for astro entries. Holiday start and
	 * stop dates are compared by day and month only, and a null date on this side matches only a
	 * null date.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof CldDataEntries))
			return false;
		CldDataEntries other = (CldDataEntries) obj;
		if (this.typ != other.typ)
			return false;
		if (this.funktion != other.funktion)
			return false;
		if (this.typ == 1 || this.schaltzeit == other.schaltzeit) {
		} else
			return false;
		if (this.einAus != other.einAus)
			return false;
		
		if (this.funktion == 22)
			if (this.astroOffsetSign != other.astroOffsetSign)
				return false;
					
		if (this.typ == 1) {
			if (this.startdatum == null) {
				if (other.startdatum != null)
					return false;
			} else {
				if (this.startdatum.getDate() != other.startdatum.getDate() || this.startdatum.getMonth() != other.startdatum.getMonth())
					return false;
			}
		}
		
		if (this.typ == 1) {
			if (this.stopdatum == null) {
				if (other.stopdatum != null)
					return false;
			} else {
				if (this.stopdatum.getDate() != other.stopdatum.getDate() || this.stopdatum.getMonth() != other.stopdatum.getMonth())
					return false;
			}
		}
					
		for (int i = 0; i < CkgData.channelCount(); i++) 
			if (this.kanal[i] != 0)
				if (this.kanal[i] == other.kanal[i])
					return false;
		
		if (this.mo != other.mo)
			return false;
		if (this.di != other.di)
			return false;
		if (this.mi != other.mi)
			return false;
		if (this.don != other.don)
			return false;
		if (this.fr != other.fr)
			return false;
		if (this.sa != other.sa)
			return false;
		if (this.so != other.so)
			return false;

		return true;
	}



	/**
	 * Orders two entries: the entry with the lower type priority sorts first. On a tie, normal
	 * entries compare by prioListeFunktion and then by schaltzeit. Holiday entries compare by
	 * start day and month in fileDate's year and then by function. The method returns -1, 0 or +1,
	 * depending on which prio value was lowered.
	 */
	@Override
	protected int compare2(int prioTypA, int prioTypB, CldDataEntries item, CldDataEntries other) {
		//Typ hat höhere Priorität
		if (prioTypA < prioTypB) {
			prioTypA--;
		} else if (prioTypA > prioTypB) {
			prioTypB--;
		} 
		//funktion hat die mittlere Priorität
		else {
			int prioFunktionA = prioListeFunktion(item, other);
			int prioFunktionB = prioListeFunktion(other, item);
			
			switch (item.typ) {
			case 0:
				if (prioFunktionA < prioFunktionB) {
					prioTypA--;
				} else if (prioFunktionA > prioFunktionB) {
					prioTypB--;		
				} 
				else {
					//Zeit hat die niedrigste Priorität
					
					if (prioTypA == prioTypB) {
						// For astro entries, each time is multiplied by that entry's
						// astroOffsetSign before comparing. The test looks only at item's
						// function.
						long time1 = item.schaltzeit;
						long time2 = other.schaltzeit;
	
						if (item.funktion == 22) {
							time1 *= item.astroOffsetSign;
							time2 *= other.astroOffsetSign;
						} 
							
							if (time1 < time2) {
								prioTypA--;	
							} else if (time1 > time2) {
								prioTypB--;
							} 
	
						}
					}
				break;
			case 1:
				// Both dates use fileDate's year, so only month and day decide the order.
				Date start1 = new Date(fileDate.getYear(), item.startdatum.getMonth(), item.startdatum.getDate(), 0, 0, 0);
				Date start2 = new Date(fileDate.getYear(), other.startdatum.getMonth(), other.startdatum.getDate(), 0, 0, 0);
				
				if (start1.before(start2)) {
					prioTypA--;	
				} else if (start1.after(start2)) {
					prioTypB--;
				} 
				else {
					if (prioFunktionA < prioFunktionB) {
						prioTypA--;
					} else if (prioFunktionA > prioFunktionB) {
						prioTypB--;
					} 
				}
				break;
			}
		}
		
		int erg_rueckgabe = 0;
		if (prioTypA < prioTypB) {
			erg_rueckgabe = -1;
		} else if (prioTypA > prioTypB) {
			erg_rueckgabe = +1;
		} else {
			erg_rueckgabe = 0;
		} 
		
		return erg_rueckgabe;
	}
	
	/**
	 * Ranks functions in the same order addEntry and the function menu use: astro on 0, night off
	 * 1, night on 2, astro off 3, extra on 4, extra off 5. Any other function, including the
	 * holiday ones, ranks 0.
	 */
	@Override
	protected int prioListeFunktion(CldDataEntries item, CldDataEntries other) {
		
		int erg = 0; 

		switch (item.funktion) {
		case 22:
			if (item.einAus == 0)
				erg = 3;
			else
				erg = 0;
			break;
		case 23:
			if (item.einAus == 0)
				erg = 1;
			else
				erg = 2;
			break;
		case 24:
			if (item.einAus == 0)
				erg = 5;
			else
				erg = 4;
			break;
		
		}

		
		return erg;
	}
	
	/**
	 * Normal entries rank 0 and holiday entries 1; any other typ ranks 0.
	 */
	@Override
	protected int prioListeTyp(CldDataEntries item) {
		
		int erg = 0; 
		
		switch (item.typ) {
		case 0:
			erg = 0; 
			break;
		case 1:
			erg = 1;
			break;
		}
		
		return erg;
	}
	

	/**
	 * Returns true as soon as an entry has function 24, and false for an empty list.
	 */
	boolean withExtra()
	{
		boolean retVal = false;
		for (CldDataEntries temp : data)
			if (temp.funktion == 24) {
				retVal = true;
				break;
			}
				

		return retVal;
	}

	/**
	 * Longitude and latitude are stored as their size. The _EW and _NS flags are 1 when the value
	 * is negative. A zone above 256 sets the offset flag and is stored less 256. cities goes to
	 * options_location_plz_treffer.
	 */
	@Override
	public void setKoordinaten(int longitude, int latitude, int zone, int cities) {
		
		// Example: longitude -7 is stored as 7 with E/W flag 1, while 0 stays 0 with flag 0.
		int Vorzeichen = 0;
		int wert = longitude;
		
		if (longitude < 0) {
			Vorzeichen = 1;
			wert *= (-1); 
		}
		
		if (MainActivity.getSC1813easy_nfc()) {
			data.get(0).options_location_laengengrad = wert;
			data.get(0).options_location_laengengrad_EW = Vorzeichen;
		} else {			
			options_location_laengengrad = wert;
			options_location_laengengrad_EW = Vorzeichen;
		}
		
		Vorzeichen = 0;
		wert = latitude;
		if (latitude < 0) {
			Vorzeichen = 1;
			wert *= (-1); 
		}
		
		if (MainActivity.getSC1813easy_nfc()) {
			data.get(0).options_location_breitengrad = wert;
			data.get(0).options_location_breitengrad_NS = Vorzeichen;
		} else {
			options_location_breitengrad = wert;
			options_location_breitengrad_NS = Vorzeichen;
		}
		
		Vorzeichen = 0;
		wert = zone;
		// Example: a zone of exactly 256 is stored unchanged with flag 0, while 258 becomes 2 with
		// flag 1.
		if (zone > 256) {
			Vorzeichen = 1;
			wert -= 256; 
		}
		
		if (MainActivity.getSC1813easy_nfc()) {
			data.get(0).options_location_zeitzone = wert;
			data.get(0).options_location_zeitzone_offset = Vorzeichen;
			data.get(0).options_location_plz_treffer = cities;

		} else {
			options_location_zeitzone = wert;
			options_location_zeitzone_offset = Vorzeichen;
			options_location_plz_treffer = cities;
		}		
	}
	
	/**
	 * Stores country and postcode together, on the first entry in SC1813 easy mode and on this
	 * object otherwise.
	 */
	@Override
	public void setPLZ_Land(int Land, int PLZ) {
		if (MainActivity.getSC1813easy_nfc()) {
			data.get(0).options_location_land = Land;
			data.get(0).options_location_plz = PLZ;

		} else {
			options_location_land = Land;
			options_location_plz = PLZ;
		}		
	}
	
	/**
	 * Reads DatumZeit as year, month, day, hours, minutes, seconds and milliseconds at indices 0
	 * to 6, so it needs at least seven values.
	 */
	@Override
	public void setSysTime(int[] DatumZeit) {
		if (MainActivity.getSC1813easy_nfc()) {
			data.get(0).options_Time_hours = DatumZeit[3];
			data.get(0).options_Time_minutes = DatumZeit[4];
			data.get(0).options_Time_sec = DatumZeit[5];
			data.get(0).options_Time_ms = DatumZeit[6];
			data.get(0).options_Time_year = DatumZeit[0];
			data.get(0).options_Time_month = DatumZeit[1];
			data.get(0).options_Time_mday = DatumZeit[2];
		} else {
			options_Time_hours = DatumZeit[3];
			options_Time_minutes = DatumZeit[4];
			options_Time_sec = DatumZeit[5];
			options_Time_ms = DatumZeit[6];
			options_Time_year = DatumZeit[0];
			options_Time_month = DatumZeit[1];
			options_Time_mday = DatumZeit[2];
		}		
	}
	
	/**
	 * Writes the index into options_location_land, the same field the country choice uses.
	 */
	@Override
	public void setSystemSprache(int Index) {
		if (MainActivity.getSC1813easy_nfc())
			data.get(0).options_location_land = Index;
		else 
			options_location_land = Index;
	}
	
	/**
	 * Sets the location mode that optionsChildMenue and setFromChildMenu read: 0 postcode, 1
	 * coordinates, 2 GPS.
	 */
	@Override
	public void setKoordinatenalsDefault(int type) {
		if (MainActivity.getSC1813easy_nfc())
			data.get(0).options_loc_land_koordinats_gps = type;
		else 
			options_loc_land_koordinats_gps = type;
	}
	
	/**
	 * Unlike the options above, the clock language lives only on this object, in every mode.
	 */
	@Override
	public void setUhrensprache(int type) {
		options_location_language = type;
	}
	
	@Override
	public int getUhrensprache() {
		return options_location_language;
	}

	
	/**
	 * Stored on the first entry in SC1813 easy mode, where getPLZTabVer and optionsChildMenue read
	 * it.
	 */
	@Override
	public void setPLZTabVersion(int PLZTabVersion) {
		if (MainActivity.getSC1813easy_nfc())
			data.get(0).options_PLZTABVER = PLZTabVersion;	
		else 
			options_PLZTABVER = PLZTabVersion;
	}

	/**
	 * Like the clock language, the language version is kept on this object in every mode.
	 */
	@Override
	public void setLanguageVersion(int LanguageVerion) {
		this.options_LANGUAGEVER = LanguageVerion;
	}

	@Override
	public int getLanguageVersion() {
		return this.options_LANGUAGEVER;
	}
	



}
