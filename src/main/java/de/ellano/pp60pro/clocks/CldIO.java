/*
 * Reads and writes one binary clock-program layout through MFC_IO: a header with date, project
 * texts, four pulse/pause cycles and four channel names, then a counted list of switching entries,
 * then optional file-wide location options. The constructor fills a CldDataArray, and saveFile
 * writes the same fields in the same order. Both branch on CkgData.getConfigword() and on whether
 * the data is a CldDataDaemmerung, so a file reads back correctly only under the same config word.
 * While loading, the start and stop dates of Easter-bound and weekday-bound entries are moved into
 * the current year.
 */
package de.ellano.pp60pro.clocks;

import android.text.format.Time;

import de.ellano.pp60pro.utilities.Defines;
import de.ellano.pp60pro.utilities.MFC_IO;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CldIO {

	public CldIO() {

	}

	/**
	 * Parses only when the first unsigned short equals CkgData.getConfigword(); otherwise it
	 * returns and data keeps its previous contents. Reads follow strict file order, so a read
	 * added, dropped or reordered here must be mirrored in saveFile or every later field shifts.
	 */
	public CldIO(CldDataArray data, MFC_IO mfc_io) {

		if (mfc_io.readUShort() == CkgData.getConfigword())
		{
			// The entry count alone bounds the entry loop; 0 gives an empty list.
			int DataCounter = mfc_io.readInt();

			long date = mfc_io.readCOleDateTimeMS(0);

			// The stored value is reduced by the default zone's offset at that instant. saveFile
			// adds an offset back, so with a one-hour offset the stored value drops by 3,600,000
			// ms here.
			long offsetUTC = TimeZone.getDefault().getOffset(date);
			data.fileDate = new Date(date - offsetUTC);

			data.projectDescription = mfc_io.readString();
			data.projectCreator = mfc_io.readString();
			data.projectName = mfc_io.readString();

			data.zyklusPuls = new long[4];
			data.zyklusPause = new long[4];
			data.zyklusAktiv = new int[4];

			// Pulse and pause are interleaved for each cycle, not stored as two blocks; the active
			// flags and channel names follow as separate blocks.
			for (int i = 0; i < 4; i++)
			{
				data.zyklusPuls[i] = mfc_io.readCOleDateTimeMS(1);
				data.zyklusPause[i] = mfc_io.readCOleDateTimeMS(1);
			}

			for (int i = 0; i < 4; i++)
			{
				data.zyklusAktiv[i] = mfc_io.readByte();
			}

			data.channelDescriptor = new String[4];

			for (int i = 0; i < 4; i++)
			{
				data.channelDescriptor[i] = mfc_io.readString();
			}

			data.data = new ArrayList<CldDataEntries>();

			if (!data.data.isEmpty())
				data.data.clear();

			for (int i = 0; i < DataCounter; i++)
			{

				CldDataEntries entry = new CldDataEntries();

				// Every entry shares the file date, whose year the Easter and weekday shifts below
				// treat as the year the dates belong to.
				entry.fileDate = data.fileDate;
				entry.kanal = new int[4];


				for (int count = 0; count < 4; count++)
				{
					entry.kanal[count] = mfc_io.readInt();
				}

				entry.uebertragen = mfc_io.readByte();

				entry.bemerkung = mfc_io.readString();

				entry.typ = mfc_io.readInt();
				entry.funktion = mfc_io.readInt();
				entry.einAus = mfc_io.readByte();

				// map the stored function code to the internal numbering
				if (entry.funktion > 14)
				{
					// Stored codes above 14 rise by one, and those landing in 17..21 rise again
					// with 22 wrapping to 17. So stored 15 gives 16, 16 gives 18, 19 gives 21, 20
					// gives 17 and 21 gives 22.
					entry.funktion = entry.funktion + 1;
					if ((entry.funktion >= 17) && (entry.funktion <= 21))
					{
						entry.funktion = entry.funktion + 1;
						if (entry.funktion > 21)
							entry.funktion = 17;
					}
					
					
				} else
				{
					// A stored code up to 14 whose on/off byte is 0 becomes 15. saveFile writes
					// internal 15 as 14, so the stored code survives a save.
					if (entry.einAus == 0)
						entry.funktion = 15;
				}

				// Internal codes 16 to 21 always carry einAus 1, whatever the file held.
				if ((entry.funktion > 15) && (entry.funktion < 22))
				{
					entry.einAus = 1;
				}

				entry.astroOffsetSign = mfc_io.readInt();
				entry.schaltzeit = mfc_io.readCOleDateTimeMS(1);

				// Trims to whole minutes: 61,500 ms becomes 60,000 ms.
				entry.schaltzeit = entry.schaltzeit - (entry.schaltzeit % 60000);

				long tempDate = mfc_io.readCOleDateTimeMS(0);
				entry.startdatum = new Date(tempDate);

				tempDate = mfc_io.readCOleDateTimeMS(0);
				entry.stopdatum = new Date(tempDate);

				entry.impulslaenge = mfc_io.readCOleDateTimeMS(1);

				entry.einmal = mfc_io.readByte();
				entry.oster = mfc_io.readByte();
				entry.wochentag = mfc_io.readByte();
				entry.taeglich = mfc_io.readByte();
				entry.mo = mfc_io.readByte();
				entry.di = mfc_io.readByte();
				entry.mi = mfc_io.readByte();
				entry.don = mfc_io.readByte();
				entry.fr = mfc_io.readByte();
				entry.sa = mfc_io.readByte();
				entry.so = mfc_io.readByte();

				// An entry with no weekday selected is treated as daily, so all seven flags and
				// taeglich are set.
				if ((entry.mo == 0) && (entry.di == 0) && (entry.mi == 0) && (entry.don == 0) && (entry.fr == 0) && (entry.sa == 0) && (entry.so == 0))
				{
					entry.so = 1;
					entry.sa = 1;
					entry.fr = 1;
					entry.don = 1;
					entry.mi = 1;
					entry.di = 1;
					entry.mo = 1;
					entry.taeglich = 1;
				}


				// The shift runs only after the start and stop dates and the function code are in
				// place, because it reads the former and tests the mapped code.
				if ((entry.oster != 0) && ((entry.typ == 1) || ((entry.typ >= 3) && (entry.typ <= 12) && (entry.funktion == 17))))
					osterVerschiebung(entry);

				// wochentag verschiebuung
				if ((entry.wochentag != 0) && (entry.typ == 2))
					wochentagVerschiebung(entry);

				// Bit 0 of the config word adds a per-entry stop time. 0x020C has bit 0 clear, so
				// that version instead reads the per-entry options block below and skips the
				// trailing file options.
				if ((CkgData.getConfigword() & 0x0001) == 0x0001)
					entry.schaltstop = mfc_io.readCOleDateTimeMS(1);


				// Twilight files hold extra fields after each entry. Apart from the program
				// numbers and stop time, they go through static setters of CldDataDaemmerung, so
				// each entry overwrites them and the last entry's values remain. schaltstop is
				// read again and trimmed to whole minutes, replacing any bit-0 value.
				if (data instanceof CldDataDaemmerung)
				{

					entry.wochenprogrammStart = mfc_io.readInt();
					entry.wochenprogrammStop = mfc_io.readInt();
					entry.schaltstop = mfc_io.readCOleDateTimeMS(1);
					entry.schaltstop = entry.schaltstop - entry.schaltstop % 60000;
					CldDataDaemmerung.setASW(mfc_io.readInt());

					CldDataDaemmerung.setExtEingang(mfc_io.readInt());
					CldDataDaemmerung.setExtEingangTimer(mfc_io.readCOleDateTimeMS(1));

					CldDataDaemmerung.setExtEingangTyp(mfc_io.readInt());

					// The file holds the hysteresis in steps of 5, so a stored 4 becomes 20;
					// saveFile divides by 5 again.
					CldDataDaemmerung.setLuxHysterese(5 * mfc_io.readInt());
					CldDataDaemmerung.setLuxSchwelleAbendsSel(mfc_io.readInt());
					CldDataDaemmerung.setLuxSchwelleAbendsVal(mfc_io.readInt());

					CldDataDaemmerung.setLuxSchwelleMorgensSel(mfc_io.readInt());
					CldDataDaemmerung.setLuxSchwelleMorgensVal(mfc_io.readInt());

					CldDataDaemmerung.setLuxVerzoegerung(mfc_io.readCOleDateTimeMS(1));

					CldDataDaemmerung.setValid(mfc_io.readInt());
				}


				// Only config word 0x020C stores location options per entry.
				if (CkgData.getConfigword() == 0x020C)
				{
					entry.options_loc_land_koordinats_gps = mfc_io.readByte();
					entry.options_location_land = mfc_io.readByte();
					entry.options_location_plz = mfc_io.readByte();
					entry.options_location_breitengrad = mfc_io.readByte();
					entry.options_location_breitengrad_NS = mfc_io.readByte();
					entry.options_location_laengengrad = mfc_io.readByte();
					entry.options_location_laengengrad_EW = mfc_io.readByte();
					entry.options_location_zeitzone = mfc_io.readByte();
					entry.options_sw = mfc_io.readByte();
					entry.options_aktiv = mfc_io.readByte();
					entry.sw_aktiv = mfc_io.readByte();
					entry.options_location_zeitzone_offset = mfc_io.readByte();

					// An unreadable version byte does not abort the load; the entry continues with
					// the marker below.
					try
					{
						entry.options_PLZTABVER = mfc_io.readByte();
					} catch (Exception e)
					{// string struktur fehler
						e.printStackTrace();
						entry.options_PLZTABVER = 16;// 16=ungültig
					}
				}


				// add inputs to array

				data.data.add(entry);

			}

			// File-wide options follow the last entry. Unlike the per-entry block, they add a
			// language byte and its version.
			if ((CkgData.getConfigword() & 0x0001) == 0x0001)
			{

				data.options_loc_land_koordinats_gps = mfc_io.readByte();
				data.options_location_land = mfc_io.readByte();
				data.options_location_plz = mfc_io.readByte();
				data.options_location_breitengrad = mfc_io.readByte();
				data.options_location_breitengrad_NS = mfc_io.readByte();
				data.options_location_laengengrad = mfc_io.readByte();
				data.options_location_laengengrad_EW = mfc_io.readByte();
				data.options_location_zeitzone = mfc_io.readByte();
				data.options_sw = mfc_io.readByte();
				data.options_aktiv = mfc_io.readByte();
				data.sw_aktiv = mfc_io.readByte();
				data.options_location_zeitzone_offset = mfc_io.readByte();

				data.options_location_language = mfc_io.readByte();

				try
				{
					data.options_PLZTABVER = mfc_io.readByte();
				} catch (Exception e)
				{// string struktur fehler
					e.printStackTrace();
					data.options_PLZTABVER = 16;// 16=ungültig
				}

				try
				{
					data.options_LANGUAGEVER = mfc_io.readByte();
				} catch (Exception e)
				{// string struktur fehler
					e.printStackTrace();
					data.options_LANGUAGEVER = 16;// 16=ungültig
				}

			}

		}
	}

	/**
	 * Writes the layout the constructor reads, but starts with the clock name string, which the
	 * constructor does not read, so a reader must consume it first. Every branch uses the current
	 * config word, the same one written into the header.
	 */
	public void saveFile(CldDataArray data, OutputStream os) {

		MFC_IO mfc_io = new MFC_IO(os);

		// The offset is taken at data.fileDate but added to the current time, so the file is
		// stamped with the save time.
		long offset = TimeZone.getDefault().getOffset(data.fileDate.getTime());

		mfc_io.writeString(CkgData.getClockName());

		mfc_io.writeInteger(CkgData.getConfigword(), 2);

		// The count is written before the entries, so data.data must not change during the save.
		mfc_io.writeInteger(data.data.size(), 4);

		// Datum
		mfc_io.writeCOleDateTimeMS(new Date().getTime() + offset, 0);

		mfc_io.writeString(data.projectDescription);
		mfc_io.writeString(data.projectCreator);
		mfc_io.writeString(data.projectName);

		for (int i = 0; i < 4; i++)
		{
			mfc_io.writeCOleDateTimeMS(data.zyklusPuls[i], 1);
			mfc_io.writeCOleDateTimeMS(data.zyklusPause[i], 1);
		}

		for (int i = 0; i < 4; i++)
		{
			mfc_io.writeInteger(data.zyklusAktiv[i], 1);
		}

		for (int i = 0; i < 4; i++)
		{
			mfc_io.writeString(data.channelDescriptor[i]);
		}

		for (int i = 0; i < data.data.size(); i++)
		{
			CldDataEntries entry = data.data.get(i);

			for (int count = 0; count < 4; count++)
			{
				// Four slots are always written. Slots at or beyond CkgData.channelCount() get 0,
				// so a two-channel clock stores kanal[0], kanal[1] and two zeros.
				if (count < CkgData.channelCount())
					mfc_io.writeInteger(entry.kanal[count], 4);
				else
					mfc_io.writeInteger(0, 4);

			}
			mfc_io.writeInteger(entry.uebertragen, 1);
			mfc_io.writeString(entry.bemerkung);
			mfc_io.writeInteger(entry.typ, 4);

			// This reverses the read mapping. Internal 18 becomes 17 and is written as 16, and
			// internal 17 becomes 16, wraps to 21 and is written as 20. The entry keeps its code.
			if (entry.funktion > 14)
			{
				int funktion = entry.funktion;
				if ((funktion >= 17) && (funktion <= 21))
				{
					funktion = funktion - 1;
					if (funktion < 17)
						funktion = 21;
				}
				// Every code above 14 is lowered by one on output: internal 15 is written as 14,
				// 16 as 15 and 22 as 21.
				mfc_io.writeInteger(funktion - 1, 4);
			} else
			{
				mfc_io.writeInteger(entry.funktion, 4);
			}

			mfc_io.writeInteger(entry.einAus, 1);
			mfc_io.writeInteger(entry.astroOffsetSign, 4);

			mfc_io.writeCOleDateTimeMS(entry.schaltzeit, 1);

			// Dates are written as held, so any Easter or weekday shift made while loading is
			// saved.
			mfc_io.writeCOleDateTimeMS(entry.startdatum.getTime(), 0);
			mfc_io.writeCOleDateTimeMS(entry.stopdatum.getTime(), 0);
			mfc_io.writeCOleDateTimeMS(entry.impulslaenge, 1);

			mfc_io.writeInteger(entry.einmal, 1);
			mfc_io.writeInteger(entry.oster, 1);
			mfc_io.writeInteger(entry.wochentag, 1);
			mfc_io.writeInteger(entry.taeglich, 1);
			mfc_io.writeInteger(entry.mo, 1);
			mfc_io.writeInteger(entry.di, 1);
			mfc_io.writeInteger(entry.mi, 1);
			mfc_io.writeInteger(entry.don, 1);
			mfc_io.writeInteger(entry.fr, 1);
			mfc_io.writeInteger(entry.sa, 1);
			mfc_io.writeInteger(entry.so, 1);

			if ((CkgData.getConfigword() & 0x0001) == 0x0001)
				mfc_io.writeCOleDateTimeMS(entry.schaltstop, 1);

			// Dammerung
			if (data instanceof CldDataDaemmerung)
			{
				mfc_io.writeInteger(entry.wochenprogrammStart, 4);
				mfc_io.writeInteger(entry.wochenprogrammStop, 4);
				// The twilight settings come from static state, so the same values repeat after
				// every entry.
				mfc_io.writeCOleDateTimeMS(entry.schaltstop, 1);

				mfc_io.writeInteger(CldDataDaemmerung.getASW(), 4);
				mfc_io.writeInteger(CldDataDaemmerung.getExtEingang(), 4);
				mfc_io.writeCOleDateTimeMS(CldDataDaemmerung.getExtEingangTimer(), 1);
				mfc_io.writeInteger(CldDataDaemmerung.getExtEingangTyp(), 4);

				// Integer division: 22 is written as 4 and reloads as 20.
				mfc_io.writeInteger(CldDataDaemmerung.getLuxHysterese() / 5, 4);
				// The selector is recomputed from the threshold value via getSel, not taken from
				// the selector that was read.
				int Sel = CldDataDaemmerung.getSel(CldDataDaemmerung.getLuxSchwelleAbendsVal());

				mfc_io.writeInteger(Sel, 4);
				mfc_io.writeInteger(CldDataDaemmerung.getLuxSchwelleAbendsVal(), 4);

				Sel = CldDataDaemmerung.getSel(CldDataDaemmerung.getLuxSchwelleMorgensVal());

				mfc_io.writeInteger(Sel, 4);
				mfc_io.writeInteger(CldDataDaemmerung.getLuxSchwelleMorgensVal(), 4);

				mfc_io.writeCOleDateTimeMS(CldDataDaemmerung.getLuxVerzoegerung(), 1);

				mfc_io.writeInteger(CldDataDaemmerung.getValid(), 4);
			}


			if (CkgData.getConfigword() == 0x020C)
			{
				mfc_io.writeInteger(entry.options_loc_land_koordinats_gps, 1);
				mfc_io.writeInteger(entry.options_location_land, 1);
				mfc_io.writeInteger(entry.options_location_plz, 1);
				mfc_io.writeInteger(entry.options_location_breitengrad, 1);
				mfc_io.writeInteger(entry.options_location_breitengrad_NS, 1);
				mfc_io.writeInteger(entry.options_location_laengengrad, 1);
				mfc_io.writeInteger(entry.options_location_laengengrad_EW, 1);
				mfc_io.writeInteger(entry.options_location_zeitzone, 1);

				mfc_io.writeInteger(entry.options_sw, 1);
				mfc_io.writeInteger(entry.options_aktiv, 1);
				mfc_io.writeInteger(entry.sw_aktiv, 1);

				mfc_io.writeInteger(entry.options_location_zeitzone_offset, 1);
				mfc_io.writeInteger(entry.options_PLZTABVER, 1);
			}

		}

		if ((CkgData.getConfigword() & 0x0001) == 0x0001)
		{
			mfc_io.writeInteger(data.options_loc_land_koordinats_gps, 1);
			mfc_io.writeInteger(data.options_location_land, 1);
			mfc_io.writeInteger(data.options_location_plz, 1);
			mfc_io.writeInteger(data.options_location_breitengrad, 1);
			mfc_io.writeInteger(data.options_location_breitengrad_NS, 1);
			mfc_io.writeInteger(data.options_location_laengengrad, 1);
			mfc_io.writeInteger(data.options_location_laengengrad_EW, 1);
			mfc_io.writeInteger(data.options_location_zeitzone, 1);

			mfc_io.writeInteger(data.options_sw, 1);
			mfc_io.writeInteger(data.options_aktiv, 1);
			mfc_io.writeInteger(data.sw_aktiv, 1);

			mfc_io.writeInteger(data.options_location_zeitzone_offset, 1);
			mfc_io.writeInteger(data.options_location_language, 1);

			mfc_io.writeInteger(data.options_PLZTABVER, 1);
			mfc_io.writeInteger(data.options_LANGUAGEVER, 1);

		}

		// A closing zero byte ends the file; the constructor never reads it.
		mfc_io.writeInteger(0, 1);

	}


	/**
	 * Keeps an Easter-bound entry at the same distance from Easter in the current year. If both
	 * Easter dates fall on the same month and day, nothing changes. Otherwise start and stop are
	 * rebuilt at noon in the file's year, and their distance to that year's Easter in ms is
	 * subtracted from this year's Easter. If Easter fell 9 days later in the file's year, both
	 * dates move 9 days earlier.
	 */
	private void osterVerschiebung(CldDataEntries entry) {

		// Date.getYear counts from 1900 and Time.month from 0, hence the +1900 and +1.
		Time ostern = Defines.easterDate(entry.fileDate.getYear() + 1900);
		Time osternAktuell = Defines.easterDate(new Date().getYear() + 1900);

		int datOsternMon = ostern.month + 1;
		int datOsternTag = ostern.monthDay;

		int aktOsternMon = osternAktuell.month + 1;
		int aktOsternTag = osternAktuell.monthDay;

		int osterTag = datOsternTag - aktOsternTag;
		int osterMon = datOsternMon - aktOsternMon;

		if ((osterTag == 0) && (osterMon == 0));
		else
		{
			// 29 February is clamped to the 28th when the file's year lacks it, so it cannot roll
			// into March when rebuilt in that year.
			if (!Defines.schaltjahr(entry.fileDate.getYear() + 1900) && ((entry.startdatum.getMonth() + 1) == 2) && (entry.startdatum.getDate() == 29))
				entry.startdatum.setDate(28);

			if (!Defines.schaltjahr(entry.fileDate.getYear() + 1900) && ((entry.stopdatum.getMonth() + 1) == 2) && (entry.stopdatum.getDate() == 29))
				entry.stopdatum.setDate(28);

			Time zeitStart = new Time();
			zeitStart.set(0, 0, 12, entry.startdatum.getDate(), entry.startdatum.getMonth(), entry.fileDate.getYear() + 1900);

			Time zeitStop = new Time();
			zeitStop.set(0, 0, 12, entry.stopdatum.getDate(), entry.stopdatum.getMonth(), entry.fileDate.getYear() + 1900);

			zeitStart.normalize(true);
			zeitStop.normalize(true);

			long differenzSTART = ostern.toMillis(true) - zeitStart.toMillis(true);
			long differenzSTOP = ostern.toMillis(true) - zeitStop.toMillis(true);

			entry.startdatum = new Date(osternAktuell.toMillis(true) - differenzSTART);
			entry.stopdatum = new Date(osternAktuell.toMillis(true) - differenzSTOP);

		}

	}

	/**
	 * Moves startdatum to the same ordinal weekday of its month in the current year. It counts
	 * which occurrence of its weekday the start day is in the file's year, then picks that
	 * occurrence in the same month now. stopdatum is untouched, and the result is at midnight.
	 */
	private void wochentagVerschiebung(CldDataEntries entry) {
		// Date's constructor takes the year minus 1900, which getYear already returns.
		Date datum1 = new Date(entry.fileDate.getYear(), entry.startdatum.getMonth(), entry.startdatum.getDate(), 0, 0, 0);

		Date datum2 = new Date(datum1.getTime());

		int wochentagStart = datum1.getDay();

		int doyStart = Defines.dayOfYear(datum1);

		int monat = datum1.getMonth() + 1;

		int iAnzTage = Defines.anzahlTageImMonat(entry.fileDate.getYear() + 1900, monat);

		int xterWochentag = 0;
		int tag;

		datum2.setMonth(monat - 1);

		int vorkommen = 0;

		// count which occurrence of this weekday the start date is within its month
		for (tag = 1; tag <= iAnzTage; tag++)
		{


			datum2.setDate(tag);

			int doy = Defines.dayOfYear(datum2);

			int wochentag2 = datum2.getDay();

			if (wochentag2 == wochentagStart)
				vorkommen++;

			if (doy == doyStart)
			{
				break;
			}

		}

		// If Tuesdays fall on the 1st, 8th and 15th, a start on the 15th gives 3, the third
		// Tuesday.
		xterWochentag = vorkommen;

		int iAnzTage2 = Defines.anzahlTageImMonat(new Date().getYear() + 1900, monat);

		vorkommen = 0;
		tag = 0;
		int gefundenerTag = 0;

		// Only the year changes here; the loop then sets each day in turn.
		datum2.setYear(new Date().getYear());

		// find the same occurrence of this weekday in the current year
		for (tag = 1; tag <= iAnzTage2; tag++)
		{

			datum2.setDate(tag);

			int wochentag2 = datum2.getDay();

			if (wochentag2 == wochentagStart)
			{
				vorkommen++;
				gefundenerTag = tag;
			}

			// If the month has fewer such weekdays than xterWochentag, the loop runs out and
			// gefundenerTag stays on the last match, so a fifth Friday becomes the fourth.
			if (xterWochentag == vorkommen)
				break;

		}

		datum2.setDate(gefundenerTag);

		entry.startdatum = datum2;

	}

}
