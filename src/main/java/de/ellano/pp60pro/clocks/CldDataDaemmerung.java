/*
 * Holds the switching entries of one clock program (the inherited data list), shows their typ,
 * funktion, times, weekdays and dates as menu strings, edits them, sorts them, and converts each
 * one to and from a 9-byte device record. Menu calls such as childMenue, timePicker and datePicker
 * store lastGroup, lastChild and lastFunction. The setFromChildMenu call that follows uses these
 * to decide which field to write, so the two must be called in that order on the same object.
 * get_SWT_Format and set_SWT_Format are inverse packers that return 1, or 0 when a checked bit or
 * range is invalid. The lux, delay and external-input options are static, so all instances share
 * them and resetOptions resets them together.
 */
package de.ellano.pp60pro.clocks;

import android.text.format.Time;
import android.widget.Toast;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.R;
import de.ellano.pp60pro.utilities.Defines;
import de.ellano.pp60pro.utilities.MFC_IO;

import java.util.Arrays;
import java.util.Date;

public class CldDataDaemmerung extends CldData
{
	private static int valid;
	
	/**
	 * Unlike the inherited entry list, these are static: every instance reads and writes the same
	 * option values, and resetOptions restores their defaults.
	 */
	private static int luxSchwelleMorgensSel = 0;
	private static int luxSchwelleMorgensVal = 0;
	private static int luxSchwelleAbendsSel = 0;
	private static int luxSchwelleAbendsVal = 0;
	private static long luxVerzoegerung = 0;
	private static int luxHysterese = 0;
	
	private static int extEingang = 0;
	private static int extEingangTyp = 0;
	private static long extEingangTimer = 0;
	
	private static int ASW = 0;
	
	public CldDataDaemmerung()
	{
		super();
	}
	
	public CldDataDaemmerung(MFC_IO daemmerung)
	{
		super(daemmerung);
	}
	
	public CldDataDaemmerung(byte[] programmebytes, int count)
	{
		super(programmebytes, count);
	}
	
	@Override
	protected String[] getTypListe()
	{
		return MainActivity.res.getStringArray(R.array.typDaemmerung);
	}

	@Override
	public String[] getFunktionListe()
	{
		return MainActivity.res.getStringArray(R.array.funktionDaemmerung);
	}

	@Override
	public String funktion(int gruppe, boolean flag)
	{
		String[] liste = getFunktionListe();
		int nummer = data.get(gruppe).funktion - 14;
		
		if (nummer >= liste.length)
		{
			nummer = liste.length - 1;
		}
		if (flag == false)
		{
			// For funktion 14 and 15 the label comes from einAus, not from the funktion list, so
			// einAus must be a valid index into the einaus array.
			if (data.get(gruppe).funktion == 14 || data.get(gruppe).funktion == 15)
			{
				return MainActivity.res.getStringArray(R.array.einaus)[data.get(gruppe).einAus];
			}
			else return liste[nummer];
		}
		else
		{
			if (data.get(gruppe).funktion == 14 || data.get(gruppe).funktion == 15)
			{
				return MainActivity.res.getString(R.string.schaltfunktion) + ": " + MainActivity.res.getStringArray(R.array.einaus)[data.get(gruppe).einAus];
			}
			else
			{
				return MainActivity.res.getString(R.string.schaltfunktion) + ": " + liste[nummer];
			}
		}
	}
	
	/**
	 * Each item number selects one editor. Besides returning the choices, it records lastGroup,
	 * lastChild and a lastFunction code (7 yes/no, 4 typ, 5 funktion, 0 and 9 times, 10 and 11
	 * weekdays, 2 and 3 dates, 8 special), which setFromChildMenu later switches on.
	 */
	@Override
	public String[] childMenue(int gruppePos, int item)
	{
		String[] e = null;
		lastChild = item;
		lastGroup = gruppePos;
		
		switch (item)
		{
		case 0:
			e = new String[] {MainActivity.res.getStringArray(R.array.janein)[0], MainActivity.res.getStringArray(R.array.janein)[1]};
			e = setTypeOnTopOfArray("YES_NO", e);
			lastFunction = 7;
			break;
		case 1:
			e = getTypListe();
			e = setTypeOnTopOfArray("TYP", e);
			lastFunction = 4;
			break;
		case 2:
			e = getFunktionListe();
			if (data.get(gruppePos).typ != 3)
			{
				// Aktivierung ist kein erlaubter Menüpunkt, also von Arrayliste entfernen
				String[] str = new String[e.length - 1];
				// str is one entry shorter than e, so the list must contain exactly one entry
				// equal to the aktivierung string; only typ 3 keeps that entry.
				int i = 0, j = 0;
				while (i < e.length)
				{
					if (e[i].compareTo(MainActivity.res.getString(R.string.aktivierung)) != 0)
					{
						str[j++] = e[i];
					}
					i++;
				}
				e = str;
			}
			e = setTypeOnTopOfArray("FUNKTIONS", e);
			lastFunction = 5;
			break;
		case 3:
			e = new String[] {"START_STOP_DATE"};
			lastFunction = 0;
			break;
		case 4:
			e = new String[] {"START_STOP_DATE"};
			lastFunction = 9;
			break;
		case 5:
			// Typ 2 edits a weekday, while typ 1, or typ 3 with funktion 17, edits a date. The two
			// conditions can't both hold, and any other typ leaves e null.
			if (data.get(gruppePos).typ == 2)
			{
				e = new String[] {"WEEKDAYSSINGLE"};
				lastFunction = 10;
			}
			if (data.get(gruppePos).typ == 1 || (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
			{
				e = new String[] {MainActivity.res.getString(R.string.chooseStartDate)};
				lastFunction = 2;
			}
			break;
		case 6:
			if (data.get(gruppePos).typ == 2)
			{
				e = new String[] {"WEEKDAYSSINGLE"};
				lastFunction = 11;
			}
			if (data.get(gruppePos).typ == 1 || (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
			{
				e = new String[] {MainActivity.res.getString(R.string.chooseStopDate)};
				lastFunction = 3;
			}
			break;
		case 7:
			if (data.get(gruppePos).typ == 1 || (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
			{
				// The order of these entries matters: case 8 of setFromChildMenu treats 0 as
				// einmal, 1 as oster and any other value as neither.
				e = new String[] {MainActivity.res.getStringArray(R.array.specialFunctions)[0], 
						MainActivity.res.getStringArray(R.array.specialFunctions)[2], 
						MainActivity.res.getString(R.string.specialFunctionNone)}; 
				e = setTypeOnTopOfArray("SPECIAL_FUNKTIONS", e);
				lastFunction = 8;
			}
			break;
		}
		return e;
	}
	
	/**
	 * Returns the stored time in milliseconds after midnight for item 3 (schaltzeit) or item 4
	 * (schaltstop), and -1 for any other item. It sets lastFunction to 0 or 9 so the later
	 * setFromChildMenu(stunde, minute, flag) writes the same field.
	 */
	@Override
	public long timePicker(int gruppePos, int item)
	{
		long retVal = -1;
		
		lastChild = item;
		lastGroup = gruppePos;
		
		switch (item)
		{
		case 3:
			lastFunction = 0;
			retVal = data.get(gruppePos).schaltzeit;
			break;
		case 4:
			lastFunction = 9;
			retVal = data.get(gruppePos).schaltstop;
			break;
		}
		return retVal;
	}
	
	/**
	 * Returns the start or stop date as epoch milliseconds for items 5 and 6, but only when the
	 * entry shows dates (typ 1, or typ 3 with funktion 17). Otherwise it returns -1 and leaves
	 * lastFunction unchanged.
	 */
	@Override
	public long datePicker(int gruppePos, int item)
	{
		long retVal = -1;
		
		lastChild = item;
		lastGroup = gruppePos;
		
		switch (item)
		{
		case 5:
			if (data.get(gruppePos).typ == 1 || (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
			{
				lastFunction = 2;
				retVal = data.get(gruppePos).startdatum.getTime();
			}
			break;
		case 6:
			if (data.get(gruppePos).typ == 1 || (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
			{
				lastFunction = 3;
				retVal = data.get(gruppePos).stopdatum.getTime();
			}
			break;
		}
		return retVal;
	}

	@Override
	public void setFromChildMenu(int val)
	{
		switch (lastFunction)
		{
		case 4:
			data.get(lastGroup).typ = val;
			// checkTyp forces funktion 14 when typ becomes 1, so typ and funktion stay consistent.
			checkTyp(data.get(lastGroup));
			break;
		case 5:
			// Choice 0 gives funktion 14 with einAus 1, and choice 1 gives funktion 15 with einAus
			// 0. Any higher choice gives funktion 17 and keeps einAus. checkFunction then drops
			// typ 1 back to 0 if the new funktion doesn't fit it.
			if (val <= 1)
			{
				data.get(lastGroup).einAus = (val != 0) ? 0 : 1;
			}
			if (val < 2)
			{
				data.get(lastGroup).funktion = val + 14;
			}
			else
			{
				data.get(lastGroup).funktion = 17;
			}
			checkFunction(data.get(lastGroup));
			break;
			
		case 10:
			data.get(lastGroup).wochenprogrammStart = val;
			
			break;
		case 11:
			data.get(lastGroup).wochenprogrammStop = val;
			
			break;
		case 8:
			// Special choices apply only where dates are shown. einmal and oster exclude each
			// other, and a choice of 2 or more clears both.
			if (data.get(lastGroup).typ == 1 
					|| (data.get(lastGroup).typ == 3 && data.get(lastGroup).funktion == 17))
			{
				if (val == 0)
				{
					data.get(lastGroup).einmal = 1;
					data.get(lastGroup).oster = 0;
				}
				else if (val == 1)
				{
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
		}
	}
	
	@Override
	public void setFromChildMenu(int stunde, int minute, boolean flag)
	{
		int temp = 0;
		
		switch (lastFunction)
		{
		case 0:
			// Converts the picked clock time to milliseconds after midnight; for example, 6:30
			// gives (21600 + 1800) * 1000 = 23,400,000.
			temp = (stunde * 3600 + minute * 60);
			temp *= 1000;
			// A start equal to the stored stop (and below, a stop equal to the stored start) is
			// refused with a toast, and the stored value stays unchanged.
			if (temp == data.get(lastGroup).schaltstop)
			{
				Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.schaltStartStopWarnung), Toast.LENGTH_SHORT).show();
			}
			else
				data.get(lastGroup).schaltzeit = temp;
			break;
		
		case 9:
			temp = (stunde * 3600 + minute * 60);
			temp *= 1000;
			if (temp == data.get(lastGroup).schaltzeit)
			{
				Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.schaltStartStopWarnung), Toast.LENGTH_SHORT).show();
			}
			else
				data.get(lastGroup).schaltstop = temp;
			break;
		}
	}
	
	@Override
	protected void checkFunction(CldDataEntries eintrag)
	{
		// Typ 1 allows only funktion 14 or 15; any other funktion drops the entry back to typ 0.
		if ((eintrag.funktion != 14) && (eintrag.funktion != 15) && (eintrag.typ == 1))
		{
			eintrag.typ = 0;
		}
	}
	
	@Override
	protected void checkTyp(CldDataEntries eintrag)
	{
		// Switching to typ 1 forces funktion 14 but leaves einAus unchanged.
		if ((eintrag.typ == 1) && (eintrag.funktion != 14))
		{
			eintrag.funktion = 14;
		}
	}
	
	@Override
	public String getSchaltString(int gruppePos)
	{
		String schaltzeit = ", ";
		
		// substring(0, 5) keeps only the HH:MM part of the start string and drops the clock
		// suffix; the stop string keeps its suffix. Date ranges are appended only for entries that
		// show dates.
		schaltzeit += schaltzeit(gruppePos, false).substring(0, 5) + " - ";
		schaltzeit += schaltstop(gruppePos, false);
		if (data.get(gruppePos).typ == 1 
				|| (data.get(gruppePos).typ == 3 && data.get(gruppePos).funktion == 17))
		{
			schaltzeit = schaltzeit + ", " + startdatum(gruppePos, false) + ".";
			schaltzeit += " - " + stopdatum(gruppePos, false) + ".";
		}
		return schaltzeit;
	}
	
	@Override
	public String[][] getChildren()
	{
		// Builds one row array per entry: a channel row, typ, funktion, start and stop; then two
		// date rows and a special row for dated entries, or two weekday rows for typ 2. The
		// maximum is 1 + 4 + 2 + 1 = 8 rows, which sizes childrenMax. That array is reused for
		// every entry, so only its first position slots are copied out.
		String[] childrenMax = new String[8];
		String[][] children = new String[data.size()][];
		
		for (int gruppe = 0; gruppe < data.size(); gruppe++)
		{
			int position = 0;
			
			childrenMax[position] = MainActivity.res.getString(R.string.channels);
			int i = 0;
			// Lists at most eight channels, joined by a bar.
			while ((i < (0 + CkgData.channelCount())) && (i < 8))
			{
				if (i > 0)
				{
					childrenMax[position] += " | ";
					childrenMax[position] += kanal(gruppe, i, true);
				}
				else childrenMax[position] += kanal(gruppe, i, true);
				i++;
			}
			position++;
			childrenMax[position++] = typ(gruppe, true);
			childrenMax[position++] = funktion(gruppe, true);
			childrenMax[position++] = schaltzeit(gruppe, true);
			childrenMax[position++] = schaltstop(gruppe, true);
			
			if ((data.get(gruppe).typ == 1) 
					|| (data.get(gruppe).typ == 3 && data.get(gruppe).funktion == 17))
			{
				childrenMax[position++] = startdatum(gruppe, true) + ".";
				childrenMax[position++] = stopdatum(gruppe, true) + ".";
			}
			if (data.get(gruppe).typ == 2)
			{
				childrenMax[position++] = wochentagStart(gruppe, true);
				childrenMax[position++] = wochentagStop(gruppe, true);
			}
			if ((data.get(gruppe).typ == 1) 
					|| (data.get(gruppe).typ == 3 && data.get(gruppe).funktion == 17))
			{
				childrenMax[position++] = sonder(gruppe, true);
			}
			children[gruppe] = new String[position];
			for (i = 0; i < position; i++)
			{
				children[gruppe][i] = childrenMax[i];
			}
		}
		return children;
	}
	
	private String wochentagStart(int gruppe, boolean flag)
	{
		String wochentagString = "";
		
		// Values 0 to 6 map to montagKurz through sonntagKurz; any other value gives an empty
		// name, leaving just the prefix when flag is set.
		switch (data.get(gruppe).wochenprogrammStart)
		{
		case 0:
			wochentagString += MainActivity.res.getString(R.string.montagKurz);
			break;
		case 1:
			wochentagString += MainActivity.res.getString(R.string.dienstagKurz);
			break;
		case 2:
			wochentagString += MainActivity.res.getString(R.string.mittwochKurz);
			break;
		case 3:
			wochentagString += MainActivity.res.getString(R.string.donnerstagKurz);
			break;
		case 4:
			wochentagString += MainActivity.res.getString(R.string.freitagKurz);
			break;
		case 5:
			wochentagString += MainActivity.res.getString(R.string.samstagKurz);
			break;
		case 6:
			wochentagString += MainActivity.res.getString(R.string.sonntagKurz);
			break;
		}
		if (flag)
		{
			wochentagString = MainActivity.res.getString(R.string.wochestart) + ": " + wochentagString;
		}
		return wochentagString;
	}
	
	private String wochentagStop(int gruppe, boolean flag)
	{
		String wochentagString = "";
		
		switch (data.get(gruppe).wochenprogrammStop)
		{
		case 0:
			wochentagString += MainActivity.res.getString(R.string.montagKurz);
			break;
		case 1:
			wochentagString += MainActivity.res.getString(R.string.dienstagKurz);
			break;
		case 2:
			wochentagString += MainActivity.res.getString(R.string.mittwochKurz);
			break;
		case 3:
			wochentagString += MainActivity.res.getString(R.string.donnerstagKurz);
			break;
		case 4:
			wochentagString += MainActivity.res.getString(R.string.freitagKurz);
			break;
		case 5:
			wochentagString += MainActivity.res.getString(R.string.samstagKurz);
			break;
		case 6:
			wochentagString += MainActivity.res.getString(R.string.sonntagKurz);
			break;
		}
		if (flag)
		{
			wochentagString = MainActivity.res.getString(R.string.wochestop) + ": " + wochentagString;
		}
		return wochentagString;
	}

	@Override
	protected String schaltzeit(int gruppe, boolean flag)
	{
		// Splits milliseconds after midnight into hours and minutes and drops the seconds. For
		// example, 23,400,000 ms is 23,400 s, which is 6 hours with 1,800 s left, so 30 minutes,
		// shown as 06:30.
		long zeit = data.get(gruppe).schaltzeit / 1000;
		long stunde;
		long minuten;
		stunde = zeit / (3600);
		zeit -= (3600 * stunde);
		minuten = (zeit / 60);
		if (flag == false)
		{
			return String.format("%02d:%02d %s", stunde, minuten,
					MainActivity.getResource().getString(R.string.clock));
		}
		return String.format(MainActivity.res.getString(R.string.schaltstart) + 
				": %02d:%02d %s", stunde, minuten, MainActivity.getResource().getString(R.string.clock));
	}
	
	private String schaltstop(int gruppe, boolean flag)
	{
		// Uses the same conversion as schaltzeit, applied to the stop time.
		long zeit = data.get(gruppe).schaltstop / 1000;
		long stunde;
		long minuten;
		stunde = zeit / (3600);
		zeit -= (3600 * stunde);
		minuten = (zeit / 60);
		if (flag == false)
		{
			return String.format("%02d:%02d %s", stunde, minuten,
					MainActivity.getResource().getString(R.string.clock));
		}
		return String.format(MainActivity.res.getString(R.string.schaltstop) + 
				": %02d:%02d %s", stunde, minuten, MainActivity.getResource().getString(R.string.clock));
	}

	// -----------------------------------------------------
	// Sortieren
	//-----------------------------------------------------
	
	@Override
	protected int compare2(int first, int second, CldDataEntries eintragA, CldDataEntries eintragB)
	{
		// prioListeTyp gives each typ its own priority band (typ 0 uses 0–1, typ 2 uses 2–3, typ 3
		// uses 4–6, typ 1 uses 7–8). Equal priorities therefore imply equal typ, so the switch on
		// eintragA.typ also describes eintragB.
		int eintragPrioA = prioListeTyp(eintragA);
		int eintragPrioB = prioListeTyp(eintragB);

		// On a tie, the entry that should come first has its priority lowered by one, which
		// becomes -1 or 1 below; if every key is equal the result is 0.
		if (eintragPrioA == eintragPrioB)
		{
			switch (eintragA.typ)
			{
			case 0:
				if (eintragA.schaltzeit < eintragB.schaltzeit)
				{
					eintragPrioA--;
				}
				else if (eintragA.schaltzeit > eintragB.schaltzeit)
				{
					eintragPrioB--;
				}
				else
				{
					// Startzeit gleich, nach Stopzeit sortieren
					if (eintragA.schaltstop < eintragB.schaltstop)
					{
						eintragPrioA--;
					}
					else if (eintragA.schaltstop > eintragB.schaltstop)
					{
						eintragPrioB--;
					}
				}
				break;
			case 1:
				// Entries without oster sort before those with it; the remaining keys compare in
				// the order startdatum, schaltzeit, stopdatum, schaltstop.
				if (eintragA.oster == 0 && eintragB.oster == 1)
				{
					eintragPrioA--;
				}
				else if (eintragA.oster == 1 && eintragB.oster == 0)
				{
					eintragPrioB--;
				}
				else if (eintragA.startdatum.before(eintragB.startdatum))
				{
					eintragPrioA--;
				}
				else if (eintragA.startdatum.after(eintragB.startdatum))
				{
					eintragPrioB--;
				}
				else if (eintragA.schaltzeit < eintragB.schaltzeit)
				{
					eintragPrioA--;
				}
				else if (eintragA.schaltzeit > eintragB.schaltzeit)
				{
					eintragPrioB--;
				}
				else if (eintragA.stopdatum.before(eintragB.stopdatum))
				{
					eintragPrioA--;
				}
				else if (eintragA.stopdatum.after(eintragB.stopdatum))
				{
					eintragPrioB--;
				}
				else
				{
					// Datum und Zeit gleich, Stopzeit nach Uhr sortieren
					if (eintragA.schaltstop < eintragB.schaltstop)
					{
						eintragPrioA--;
					}
					else if (eintragA.schaltstop > eintragB.schaltstop)
					{
						eintragPrioB--;
					}
				}
				break;
			case 2:
				// Weekly entries compare by start weekday, then start time, then stop weekday,
				// then stop time.
				if (eintragA.wochenprogrammStart < eintragB.wochenprogrammStart)
				{
					eintragPrioA--;
				}
				else if (eintragA.wochenprogrammStart > eintragB.wochenprogrammStart)
				{
					eintragPrioB--;
				}
				else if (eintragA.schaltzeit < eintragB.schaltzeit)
				{
					eintragPrioA--;
				}
				else if (eintragA.schaltzeit > eintragB.schaltzeit)
				{
					eintragPrioB--;
				}
				else if (eintragA.wochenprogrammStop < eintragB.wochenprogrammStop)
				{
					eintragPrioA--;
				}
				else if (eintragA.wochenprogrammStop > eintragB.wochenprogrammStop)
				{
					eintragPrioB--;
				}
				else if (eintragA.schaltstop < eintragB.schaltstop)
				{
					eintragPrioA--;
				}
				else if (eintragA.schaltstop > eintragB.schaltstop)
				{
					eintragPrioB--;
				}
				break;
			case 3:
				// Prio 4 is reserved for funktion 17, so a tie here means eintragB also has
				// funktion 17 and follows the same date ordering as typ 1.
				if (eintragA.funktion == 17)
				{
					if (eintragA.oster == 0 && eintragB.oster == 1)
					{
						eintragPrioA--;
					}
					else if (eintragA.oster == 1 && eintragB.oster == 0)
					{
						eintragPrioB--;
					}
					else if (eintragA.startdatum.before(eintragB.startdatum))
					{
						eintragPrioA--;
					}
					else if (eintragA.startdatum.after(eintragB.startdatum))
					{
						eintragPrioB--;
					}
					else if (eintragA.schaltzeit < eintragB.schaltzeit)
					{
						eintragPrioA--;
					}
					else if (eintragA.schaltzeit > eintragB.schaltzeit)
					{
						eintragPrioB--;
					}
					else if (eintragA.stopdatum.before(eintragB.stopdatum))
					{
						eintragPrioA--;
					}
					else if (eintragA.stopdatum.after(eintragB.stopdatum))
					{
						eintragPrioB--;
					}
					else
					{
						// Datum und Zeit gleich, Stopzeit nach Uhr sortieren
						if (eintragA.schaltstop < eintragB.schaltstop)
						{
							eintragPrioA--;
						}
						else if (eintragA.schaltstop > eintragB.schaltstop)
						{
							eintragPrioB--;
						}
					}
				}
				else // nach Schaltzeit sortiert
				{
					if (eintragA.schaltzeit < eintragB.schaltzeit)
					{
						eintragPrioA--;
					}
					else if (eintragA.schaltzeit > eintragB.schaltzeit)
					{
						eintragPrioB--;
					}
					else
					{
						if (eintragA.schaltstop < eintragB.schaltstop)
						{
							eintragPrioA--;
						}
						else if (eintragA.schaltstop > eintragB.schaltstop)
						{
							eintragPrioB--;
						}
					}
				}
				break;
			}
		}
		if (eintragPrioA < eintragPrioB)
		{
			return -1;
		}
		else if (eintragPrioA > eintragPrioB)
		{
			return 1;
		}
		else return 0;
	}
	
	@Override
	protected int prioListeFunktion(CldDataEntries eintrag1, CldDataEntries eintrag2)
	{
		return 0;
	}
	
	/**
	 * The resulting order is typ 0, typ 2, typ 3, typ 1, then any other typ. Within a typ, einAus
	 * 1 comes before 0, and within typ 3, funktion 17 comes before both.
	 */
	@Override
	protected int prioListeTyp(CldDataEntries eintrag)
	{
		int prio = 0;
		switch (eintrag.typ)
		{
		case 0:
			if (eintrag.einAus == 1)
			{
				prio = 0;
			}
			else prio = 1;
			break;
		case 2:
			if (eintrag.einAus == 1)
			{
				prio = 2;
			}
			else prio = 3;
			break;
		case 1:
			if (eintrag.einAus == 1)
			{
				prio = 7;
			}
			else prio = 8;
			break;
		case 3:
			if (eintrag.funktion == 17)
			{
				prio = 4;
			}
			else if (eintrag.einAus == 1)
			{
				prio = 5;
			}
			else prio = 6;
			break;
		default:
			prio = 9;
		}
		return prio;
	}
	
	// Programmfunktionen
	public int get_SWT_Format(byte[] data, int offset, CldDataEntries eintrag)
	{
		// Decodes the 9-byte record at offset into eintrag, first resetting every field so nothing
		// from an earlier entry remains. tNull is a fixed reference midnight from which plain
		// dates are counted in days. Returns 1, or 0 when a checked bit or range is invalid;
		// eintrag is filled either way.
		Date tNull = new Date();
		tNull.setYear(112);
		tNull.setDate(1);
		tNull.setMonth(0);
		tNull.setHours(0);
		tNull.setMinutes(0);
		tNull.setSeconds(0);
		int  retVal = 1;
		int tag = 0;
		
		eintrag.kanal = new int[4];
		Arrays.fill(eintrag.kanal, 0);
		eintrag.mo = 0;
		eintrag.di = 0;
		eintrag.mi = 0;
		eintrag.don = 0;
		eintrag.fr = 0;
		eintrag.sa = 0;
		eintrag.so = 0;
		eintrag.taeglich = 0;
		eintrag.bemerkung = "";
		eintrag.einmal = 0;
		eintrag.oster = 0;
		eintrag.schaltstop = 0;
		eintrag.schaltzeit = 0;
		eintrag.startdatum = new Date();
		eintrag.stopdatum = new Date();
		eintrag.typ = 0;
		eintrag.funktion = 0;
		eintrag.wochenprogrammStart = 0;
		eintrag.wochenprogrammStop = 0;
		eintrag.wochentag = 0;
		
		int[] t = new int[5];
		Arrays.fill(t, 0);
		
		// The bytes form four little-endian 16-bit words, t[0] to t[3], plus a single byte t[4].
		// t[4] is not masked, so a negative byte stays negative, but only its low bits are used
		// below.
		t[0] =  (data[offset++] & 0xFF);
		t[0]+=  ((data[offset++] << 8) & 0xFF00);
		t[1] =  (data[offset++] & 0xFF);
		t[1]+=  ((data[offset++] << 8) & 0xFF00);
		t[2] =  (data[offset++] & 0xFF);
		t[2]+=  ((data[offset++] << 8) & 0xFF00);
		t[3] =  (data[offset++] & 0xFF);
		t[3]+=  ((data[offset++] << 8) & 0xFF00);
		t[4] =  data[offset++];
		
		// Kanal
		eintrag.einAus = (t[0] & 0x0001) == 0 ? 1 : 0;
		// If bit 0 of t[0] is clear, einAus is 1. Bit 4 selects channel index 1 instead of 0, so
		// exactly one of the two is set.
		if ((t[0] & 0x0010) != 0)
		{
			eintrag.kanal[0] = 0;
			eintrag.kanal[1] = 1;
		}
		else 
		{
			eintrag.kanal[0] = 1;
			eintrag.kanal[1] = 0;
		}
		// A low nibble of 15, or any bit set in the high byte, marks the record invalid.
		if ((t[0] & 0x000F) == 15)
		{
			retVal = 0;
		}
		if ((t[0] &0xFF00) != 0)
		{
			retVal = 0;
		}
		
		// Schaltzeit
		eintrag.schaltzeit = t[1] & 0x000007FF;
		// Bits 0–10 hold minutes after midnight, stored here as milliseconds: 390 minutes become
		// 23,400,000 ms, which is 06:30.
		eintrag.schaltzeit *= (60 * 1000);
		
		// Schaltstop
		eintrag.schaltstop = t[3] & 0x000007FF;
		eintrag.schaltstop *= (60 * 1000);
		
		// Typ und Funktion
		switch ((t[0] & 0x000E) >> 1)
		{
		case 0:		// täglich 0b000
			eintrag.typ = 0;
			eintrag.funktion = 14;
			eintrag.taeglich = 1;
			if ((t[0] & 0x00E0) != 0)
			{
				retVal = 0;
			}
			break;
		case 1:		// Wochenprogramm 0b001
			eintrag.typ = 2;
			eintrag.funktion = 14;
			if ((t[0] & 0x00E0) != 0)
			{
				retVal = 0;
			}
			tag = (t[1] & 0x00007000) >> 12;
			if (tag == 255)
			{
				retVal = 0;
			}
			if (tag >= 8)
			{
				tag -= 8;
			}
			eintrag.wochenprogrammStart = tag;
			// The 0x7000 mask keeps only bits 12–14, so a stop weekday that set_SWT_Format wrote
			// with 8 added (bit 15) reads back as the plain weekday.
			tag = (t[3] & 0x00007000) >> 12;
			if (tag == 255)
			{
				retVal = 0;
			}
			if (tag >= 8)
			{
				tag -= 8;
			}
			eintrag.wochenprogrammStop = tag;
			break;
		case 2:		// Datum oder Sonderfunktion 0b010
			eintrag.typ = 3;
			// Bit 7 selects funktion 17, with bit 6 as the einmal flag. Without bit 7 the entry
			// gets funktion 14, and bits 5–7 must all be clear.
			if ((t[0] & 0x0080) != 0)
			{
				eintrag.funktion = 17;
				if ((t[0] & 0x0040) != 0)
				{
					eintrag.einmal = 1;
				}
			}
			else 
			{
				eintrag.funktion = 14;
				eintrag.taeglich = 1;
				if ((t[0] & 0x00E0) != 0)
				{
					retVal = 0;
				}
			}
			break;
		case 3:		// Datumsangabe 0b011
			eintrag.typ = 1;
			eintrag.funktion = 14;
			if ((t[0] & 0x0040) != 0)
			{
				eintrag.einmal = 1;
			}
			// Typ 1 records must have bit 7 set.
			if ((t[0] & 0x0080) == 0)
			{
				retVal = 0;
			}
			break;
		}
		
		// Ostern, sonst nur Datum
		if ((t[0] & 0x0020) != 0)
		{
			eintrag.oster = 1;

			// With bit 5 set, both days are stored relative to Easter of the current year as a
			// 10-bit value minus 366. The low four bits come from bits 12–15 of t[1] or t[3], and
			// the high six bits from t[2] or t[4]. For example, 376 is stored as 8 in the nibble
			// and 23 in t[2], giving 10 days after Easter.
			Time easter = Defines.easterDate(new Date().getYear() + 1900);
			// Auf Statuswort 1 und 2 verteilt
			tag = (t[1] & 0x0000F000) >> 12;
			tag = (tag + ((t[2] & 0x3F) << 4));
			// A value above 732 marks the record invalid, but the date is still converted.
			if (tag > 732)
			{
				retVal = 0;
			}
			tag -= 366;
			Time date = Defines.shiftDate(easter, tag);
			
			eintrag.startdatum = new Date(date.toMillis(true));
			
			tag = (t[3] & 0x0000F000) >> 12;
			tag = (tag + ((t[4] & 0x3F) << 4));
			if (tag > 732)
			{
				retVal = 0;
			}
			tag -= 366;
			date = Defines.shiftDate(easter, tag);
			eintrag.stopdatum = new Date(date.toMillis(true));
		}
		else 
		{
			if ((eintrag.typ == 1) || ((eintrag.typ == 3) && (eintrag.funktion == 17)))
			{
				// Plain dates are 9-bit day counts (a 4-bit nibble plus bits 0–4 of t[2] or t[4])
				// added to tNull. Values up to 365 are valid; for example, a stored 59 gives tNull
				// plus 59 days.
				tag = (t[1] & 0x0000F000) >> 12;
				tag = tag + ((t[2] & 0x1F) << 4);
				if (tag > 365)
				{
					retVal = 0;
				}
				eintrag.startdatum = new Date(tNull.getTime() + (tag * 86400000L));
				tag = (t[3] & 0x0000F000) >> 12;
				tag = tag + ((t[4] & 0x1F) << 4);
				if (tag > 365)
				{
					retVal = 0;
				}
				eintrag.stopdatum = new Date(tNull.getTime() + (tag * 86400000L));
			}
		}
		return retVal;
	}
	
	public int set_SWT_Format(byte[] data, int offset, CldDataEntries eintrag)
	{
		// Packs eintrag into the same 9-byte layout that get_SWT_Format reads. Each failed range
		// check clears retVal, and the bytes at offset are written only if every check passed, so
		// a failing entry leaves data untouched.
		int retVal = 1;
		int[] t = new int[5];
		Arrays.fill(t, 0);
		
		// Times are stored as whole minutes after midnight; a value above 1439 does not fit in a
		// day and fails the check.
		t[1] = t[1] | ((int)(eintrag.schaltzeit / 1000 / 60));
		if (t[1] > 1439)
		{
			retVal = 0;
		}
		t[3] = t[3] | (((int)(eintrag.schaltstop / 1000)) / 60);
		if (t[3] > 1439)
		{
			retVal = 0;
		}
		
		if (eintrag.oster != 0)
		{
			t[0] = t[0] | 0x00000020;

			Time easter = Defines.easterDate(new Date().getYear() + 1900);
			int termin  = Defines.dayOfYear(eintrag.startdatum);
			
			// termin becomes the day distance from Easter of the current year, shifted by 366 so
			// it is not negative. It must fit in 0..732 and is split the way get_SWT_Format
			// expects; for example, 376 puts 8 into bits 12–15 of t[1] and 23 into t[2].
			termin -= (easter.yearDay + 1);
			termin += 366;
			
			if ((termin > 732) || (termin < 0))
			{
				retVal = 0;
			}
			t[1] = (t[1] | ((termin & 0x0000000F) << 12));
			t[2] = (t[2] | ((termin & 0x000003F0) >> 4));
			termin = Defines.dayOfYear(eintrag.stopdatum);
			termin -= (easter.yearDay + 1);
			termin += 366;
			
			if ((termin > 732) || (termin < 0))
			{
				retVal = 0;
			}
			t[3] = (t[3] | ((termin & 0x0000000F) << 12));
			t[4] = (t[4] | ((termin & 0x000003F0) >> 4));
		}
		else if ((eintrag.typ == 1) || ((eintrag.typ == 3) && (eintrag.funktion == 17)))
		{
			int termin =  Defines.dayOfYear(eintrag.startdatum);
			// In a non-leap year the day count goes through Defines.addLeapYear before the
			// decrement. The result must lie in 0..365 and is split into 4 bits in t[1] and 5 bits
			// in t[2].
			if (!Defines.schaltjahr(eintrag.startdatum.getYear() + 1900))
			{
				termin = Defines.addLeapYear(termin);
			}
			
			termin--;
			
			if ((termin > 365) || (termin < 0))
			{
				retVal = 0;
			}
			t[1] = (t[1] | ((termin & 0x0000000F) << 12));
			t[2] = (t[2] | ((termin & 0x000001F0) >> 4));
			
			termin = Defines.dayOfYear(eintrag.stopdatum);
			if (!Defines.schaltjahr(eintrag.stopdatum.getYear() + 1900))
			{
				termin = Defines.addLeapYear(termin);
			}
			termin--;
									
			if ((termin > 365) || (termin < 0))
			{
				retVal = 0;
			}
			t[3] = (t[3] | ((termin & 0x0000000F) << 12));
			t[4] = (t[4] | ((termin & 0x000001F0) >> 4));
		}
		
		// The codes written into bits 1–3 (0, 1, 3 and 2 for typ 0, 2, 1 and 3) reverse the
		// decoder's switch; any other typ fails the whole record.
		switch (eintrag.typ)
		{
		case 0:
			if (eintrag.einAus == 0)
			{
				t[0] = t[0] | 0x00000001;
			}
			t[0] = t[0] | 0x00000000;	/* Bit 1,2,3: Typ */
			if (eintrag.kanal[1] != 0)
			{
				t[0] = t[0] | 0x00000010;
			}
			break;
		case 2:
			if (eintrag.einAus == 0) 
			{
				t[0] = t[0] | 0x00000001;
			}
			t[0] = t[0] | 0x00000002;	/* Bit 1,2,3: Typ */
			if (eintrag.kanal[1] != 0)
			{
				t[0] = t[0] | 0x00000010;
			}
			t[1] = t[1] | ((int)(eintrag.schaltzeit / 1000 / 60));
			if (t[1] > 1439)
			{
				retVal = 0;
			}
			t[1] = t[1] | ((eintrag.wochenprogrammStart & 0x0000000F) << 12);
			t[3] = t[3] | ((int)(eintrag.schaltstop / 1000 / 60));
			if (t[3] > 1439)
			{
				retVal = 0;
			}
			// Stop nicht nach dem Start derselben Woche: Wochentag + 8
			if (eintrag.wochenprogrammStop <= eintrag.wochenprogrammStart
					&& (eintrag.wochenprogrammStop != eintrag.wochenprogrammStart || eintrag.schaltzeit >= eintrag.schaltstop))
			{
				t[3] = t[3] | (((eintrag.wochenprogrammStop + 8) & 0x0000000F) << 12);
			}
			else
			{
				t[3] = t[3] | ((eintrag.wochenprogrammStop & 0x0000000F) << 12);
			}
			break;
		case 1:
			if (eintrag.einAus == 0)
			{
				t[0] = t[0] | 0x00000001;
			}
			t[0] = t[0] | 0x00000006;	/* Bit 1,2,3: Typ */
			if (eintrag.kanal[1] != 0) 
			{
				t[0] = t[0] | 0x00000010;
			}
			if (eintrag.einmal != 0)
			{
				t[0] = t[0] | 0x00000040;
			}
			t[0] = t[0] | 0x00000080;		// Datum
			break;
		case 3:
			if (eintrag.funktion == 17)
			{
				// For funktion 17, bit 0 is never set, so decoding such a record always gives
				// einAus 1.
				t[0] = t[0] | 0x00000004;	/* Bit 1,2,3: Typ */
				if (eintrag.kanal[1] != 0)
				{
					t[0] = t[0] | 0x00000010;
				}
				if (eintrag.einmal != 0)
				{
					t[0] = t[0] | 0x00000040;
				}
				t[0] = t[0] | 0x00000080;	// Sonderfunktion
			}
			else 
			{
				if (eintrag.einAus == 0) 
				{
					t[0] = t[0] | 0x00000001;
				}
				t[0] = t[0] | 0x00000004;	/* Bit 1,2,3: Typ */
				if (eintrag.kanal[1] != 0)
				{
					t[0] = t[0] | 0x00000010;
				}
			}
			break;
		default:
			retVal = 0;
		}
		
		if (retVal != 0)
		{
			// Each word is stored low byte first; t[4] contributes only its low byte, giving 9
			// bytes in all.
			data[offset++] = Defines.lobyte(t[0]);
			data[offset++] = Defines.hibyte(t[0]);
			data[offset++] = Defines.lobyte(t[1]);
			data[offset++] = Defines.hibyte(t[1]);
			data[offset++] = Defines.lobyte(t[2]);
			data[offset++] = Defines.hibyte(t[2]);
			data[offset++] = Defines.lobyte(t[3]);
			data[offset++] = Defines.hibyte(t[3]);
			data[offset++] = Defines.lobyte(t[4]);
		}
		
		return retVal;
	}

	public static int getValid() 
	{
		return 1;
	}

	public static void setValid(int valid) 
	{
		CldDataDaemmerung.valid = valid;
	}

	public static int getLuxSchwelleMorgensSel() 
	{
		return luxSchwelleMorgensSel;
	}

	public static void setLuxSchwelleMorgensSel(
			int luxSchwelleMorgensSel) 
	{
		CldDataDaemmerung.luxSchwelleMorgensSel = luxSchwelleMorgensSel;
	}

	public static int getLuxSchwelleMorgensVal() 
	{
		return luxSchwelleMorgensVal;
	}

	public static void setLuxSchwelleMorgensVal(int luxSchwelleMorgensVal) 
	{
		CldDataDaemmerung.luxSchwelleMorgensVal = luxSchwelleMorgensVal;
	}

	public static int getLuxSchwelleAbendsSel() 
	{
		return luxSchwelleAbendsSel;
	}

	public static void setLuxSchwelleAbendsSel(int luxSchwelleAbendsSel) 
	{
		CldDataDaemmerung.luxSchwelleAbendsSel = luxSchwelleAbendsSel;
	}

	public static int getLuxSchwelleAbendsVal() {
		return luxSchwelleAbendsVal;
	}

	public static void setLuxSchwelleAbendsVal(int luxSchwelleAbendsVal) 
	{
		CldDataDaemmerung.luxSchwelleAbendsVal = luxSchwelleAbendsVal;
	}

	public static long getLuxVerzoegerung() 
	{
		return luxVerzoegerung;
	}

	public static void setLuxVerzoegerung(long luxVerzoegerung) 
	{
		CldDataDaemmerung.luxVerzoegerung = luxVerzoegerung;
	}

	public static int getLuxHysterese() 
	{
		return luxHysterese;
	}

	public static void setLuxHysterese(int luxHysterese) 
	{
		CldDataDaemmerung.luxHysterese = luxHysterese;
	}

	public static int getExtEingang() 
	{
		return extEingang;
	}

	public static void setExtEingang(int extEingang) 
	{
		CldDataDaemmerung.extEingang = extEingang;
	}

	public static int getExtEingangTyp() 
	{
		return extEingangTyp;
	}

	public static void setExtEingangTyp(int extEingangTyp) 
	{
		CldDataDaemmerung.extEingangTyp = extEingangTyp;
	}

	public static long getExtEingangTimer() 
	{
		return extEingangTimer;
	}

	public static void setExtEingangTimer(long extEingangTimer) 
	{
		CldDataDaemmerung.extEingangTimer = extEingangTimer;
	}

	public static int getASW() 
	{
		return ASW;
	}

	public static void setASW(int aSW) 
	{
		ASW = aSW;
	}
		
	public static void resetOptions()
	{
		// Alles auf Default-Werte setzen
		valid = 1;
		ASW = 0;
		extEingang = 0;
		extEingangTimer = 1000;
		extEingangTyp = 0;
		luxHysterese = 25;
		// Sel 19 is the getSel index of the value 20, so each threshold's Sel and Val defaults
		// match each other.
		luxSchwelleAbendsSel = 19;
		luxSchwelleAbendsVal = 20;
		luxSchwelleMorgensSel = 19;
		luxSchwelleMorgensVal = 20;
		luxVerzoegerung = 60 * 1000;
	}
	
	public static int getSel(int number)
	{
		// Maps a number to its index on a stepped scale. 1–99 in steps of 1 give 0–98; 100–990 in
		// steps of 10 give 99–188; 1000–9900 in steps of 100 give 189–278; 10000–50000 in steps of
		// 1000 give 279–319. For example, 20 gives 19 and 150 gives 104, while a number not on the
		// scale, such as 0 or 105, gives 320.
		int i, j = 0, k = 0, l = 0;
		
		for (i = 1; i < 100; i++)		// 99 Schritte
		{
			if (number == i)
			{
				return l;
			}
			l++;
		}
		for (j = 100; j < 1000; j = j + 10)	// 90 Schritte
		{
			if (number == j) 
			{
				return l;
			}
			l++;
		}
		for (k = 1000; k <= 9900; k = k + 100) // 90 Schritte 
		{
			if (number == k)
			{
				return l;
			}
			l++;
			
		}
		for (i = 10000; i <= 50000; i = i + 1000) // 41 Schritte
		{
			if (number == i)
			{
				return l;
			}
			l++;
		}
		return l;
	}
	
	
}
