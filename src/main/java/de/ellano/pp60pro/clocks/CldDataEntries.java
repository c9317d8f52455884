/*
 * Holds one switching entry together with location and time options, and decides whether two
 * entries match and in what order they sort. The copy constructor duplicates an entry, giving it
 * its own copies of the mutable string, channel array and dates. equals and hashCode only look at
 * the fields that matter for the entry's typ and funktion, and compare dates by day and month
 * only. compareFunction orders two entries in stages: first by their channels, then by the rank
 * from prioListeTyp, and on a tie by compare2, which uses prioListeFunktion. fileDate supplies the
 * year when compare2 compares dates, so it has to be set on the comparing object first.
 */
package de.ellano.pp60pro.clocks;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.utilities.Defines;

import java.util.Date;

public class CldDataEntries {
	protected int astroOffsetSign;
	protected String bemerkung;
	protected int di;
	protected int don;
	protected int einAus;
	protected int einmal;
	protected int fr;
	protected int funktion;
	protected long impulslaenge;
	protected int[] kanal;
	protected int mi;
	protected int mo;
	protected int oster;
	protected int sa;
	protected long schaltzeit;
	protected long schaltstop;
	protected int so;
	protected Date startdatum;
	protected Date stopdatum;
	protected int taeglich;
	protected int typ;
	protected int uebertragen;
	protected int wochentag;

	protected int options_loc_land_koordinats_gps;
	protected int options_location_land;
	protected int options_location_plz;
	protected int options_location_breitengrad;
	protected int options_location_laengengrad;
	protected int options_location_zeitzone;
	protected int options_location_zeitzone_offset;
	protected int options_sw;
	protected int options_location_breitengrad_NS;
	protected int options_location_laengengrad_EW;
	protected int options_aktiv;
	protected int sw_aktiv;
	protected int options_location_plz_treffer;
	
	protected Date fileDate;
	
	protected int options_Time_hours;
	protected int options_Time_minutes;
	protected int options_Time_mday;
	protected int options_Time_month;
	protected int options_Time_sec;
	protected int options_Time_year;
	protected int options_Time_ms;
	
	protected int options_PLZTABVER;
	protected int options_LANGUAGEVER;

	protected int options_location_language;

	protected int lastChild;
	protected int lastFunction;
	protected  int wochenprogrammStart;
	protected  int wochenprogrammStop;
	
	public CldDataEntries() {
		
	}
	
	/**
	 * Copies are independent: later changes to the source's kanal array or dates do not reach the
	 * copy. fileDate, the options_Time fields, options_PLZTABVER, options_LANGUAGEVER,
	 * options_location_language, lastChild, lastFunction and the wochenprogramm start/stop fields
	 * are not assigned here, so they keep Java defaults (0 or null).
	 */
	public CldDataEntries(CldDataEntries b) {
		astroOffsetSign = b.astroOffsetSign;
		if (b.bemerkung != null)  bemerkung = new String(b.bemerkung);
		else this.bemerkung = null;
		this.di = b.di;
		this.don = b.don;
		this.einAus = b.einAus;
		this.einmal = b.einmal;
		this.fr = b.fr;
		this.funktion = b.funktion;
		this.impulslaenge = b.impulslaenge;
		if (b.kanal != null) {
			// The new array's length is CkgData.channelCount() at copy time, not b.kanal.length,
			// so the source array needs at least that many elements.
			this.kanal = new int[CkgData.channelCount()];
			for (int i = 0; i < CkgData.channelCount(); i++) {
				kanal[i] = b.kanal[i];
			}
		} else this.kanal = null;
		this.mi = b.mi;
		this.mo = b.mo;
		this.oster = b.oster;
		this.sa = b.sa;
		this.schaltzeit = b.schaltzeit;
		this.schaltstop = b.schaltstop;
		this.so = b.so;
		if (b.startdatum != null) this.startdatum = new Date(b.startdatum.getTime());
		else this.startdatum = null;
		if (b.stopdatum != null) this.stopdatum = new Date(b.stopdatum.getTime());
		else this.stopdatum = null;
		this.taeglich = b.taeglich;
		this.typ = b.typ;
		this.uebertragen = b.uebertragen;
		this.wochentag = b.wochentag;
		this.options_loc_land_koordinats_gps = b.options_loc_land_koordinats_gps;
		this.options_location_land = b.options_location_land;
		this.options_location_plz = b.options_location_plz;
		this.options_location_breitengrad = b.options_location_breitengrad;
		this.options_location_laengengrad = b.options_location_laengengrad;
		this.options_location_zeitzone = b.options_location_zeitzone;
		this.options_location_zeitzone_offset = b.options_location_zeitzone_offset;
		this.options_sw = b.options_sw;
		this.options_location_breitengrad_NS = b.options_location_breitengrad_NS;
		this.options_location_laengengrad_EW = b.options_location_laengengrad_EW;
		this.options_aktiv = b.options_aktiv;
		this.sw_aktiv = b.sw_aktiv;
		this.options_location_plz_treffer = b.options_location_plz_treffer;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only what equals compares for this typ and funktion counts, and of a date only its day
		// and month, so entries that are equal get the same hash.
		boolean sonder = typ >= 3 && typ <= 12 && funktion == 17;
		result = prime * result + (sonder ? 0 : einAus);
		result = prime * result + ((sonder || typ == 2 || typ == 1) ? einmal : 0);
		result = prime * result + funktion;
		// The long is folded into an int by XOR of its high and low 32 bits, and only when
		// funktion is 16, because equals only compares impulslaenge then.
		result = prime * result + (funktion == 16 ? (int) (impulslaenge ^ (impulslaenge >>> 32)) : 0);
		result = prime * result + ((sonder || typ == 1) ? oster : 0);
		result = prime * result + ((sonder || typ == 1) ? 0 : (int) (schaltzeit ^ (schaltzeit >>> 32)));
		// Dates hash as month*32+day, which ignores the year. Example: 15 March has getMonth 2,
		// giving 2*32+15 = 79. Because no day exceeds 31, different day/month pairs never collide.
		result = prime * result + ((startdatum == null || !(sonder || typ == 2 || typ == 1)) ? 0 : startdatum.getMonth() * 32 + startdatum.getDate());
		result = prime * result + ((stopdatum == null || !(sonder || typ == 1)) ? 0 : stopdatum.getMonth() * 32 + stopdatum.getDate());
		result = prime * result + typ;
		result = prime * result + (typ == 2 ? wochentag : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof CldDataEntries)) return false;
		CldDataEntries other = (CldDataEntries) obj;
		boolean ret = true;

		// In this else-if chain the first differing field marks the result false and the remaining
		// checks are skipped. Only if every check passes does the else block below run.
		if (typ != other.typ) ret = false;
		else if (funktion != other.funktion) ret = false;
		else if (((typ >= 3 && typ <= 12 && funktion == 17) || typ == 2 || typ == 1) && einmal != other.einmal) ret = false;
		else if (typ == 2 && wochentag != other.wochentag) ret = false;
		else if ((typ == 1 || (typ >= 3 && typ <= 12 && funktion == 17)) && oster != other.oster) ret = false;
		else if (funktion == 16 && impulslaenge != other.impulslaenge) ret = false;
		else if ((!(typ >= 3 && typ <= 12 && funktion == 17)) && ((schaltzeit != other.schaltzeit && typ != 1) || einAus != other.einAus)) ret = false;
		else {
			// startdatum is compared only for typ 1, typ 2 and the typ 3–12 / funktion 17 entries,
			// and stopdatum (below) only for typ 1 and those entries.
			if ((typ >= 3 && typ <= 12 && funktion == 17) || typ == 2 || typ == 1) {
				if (startdatum == null) {
					if (other.startdatum != null) return false;
				}
				else if (startdatum.getDate() != other.startdatum.getDate() || startdatum.getMonth() != other.startdatum.getMonth()) return false;
			}
			if ((typ >= 3 && typ <= 12 && funktion == 17) || typ == 1) {
				if (stopdatum == null) {
					if (other.stopdatum != null) return false;
				}
				else if (stopdatum.getDate() != other.stopdatum.getDate() || stopdatum.getMonth() != other.stopdatum.getMonth()) return false;
			}
			// When MainActivity's current object is a CldDataDaemmerung, extra checks apply:
			// schaltzeit, schaltstop and einAus must match for every typ, and for typ 2 the
			// wochenprogramm start and stop must match too.
			if (MainActivity.getCld() instanceof CldDataDaemmerung) {
					if (schaltzeit != other.schaltzeit) return false;
					if (schaltstop != other.schaltstop) return false;
					if (einAus != other.einAus) return false;
					if (typ == 2 && (wochenprogrammStart != other.wochenprogrammStart || wochenprogrammStop != other.wochenprogrammStop)) return false;
					if ((typ == 1 || ((typ == 3 && funktion == 17))) && oster != other.oster) return false;
					if (typ == 3 && typ == 17 && (wochenprogrammStart != other.wochenprogrammStart || wochenprogrammStop != other.wochenprogrammStop)) return false;
					if (typ == 1 || (typ == 3 && typ == 17)) {
						if (startdatum == null) {
							if (other.startdatum != null) return false;
						}
						else if (startdatum.getDate() != other.startdatum.getDate() || startdatum.getMonth() != other.startdatum.getMonth()) return false;
					}
					if (typ == 1 || (typ == 3 && typ == 17)) {
						if (stopdatum == null) {
							if (other.stopdatum != null) return false;
						}
						else if (stopdatum.getDate() != other.stopdatum.getDate() || stopdatum.getMonth() != other.stopdatum.getMonth()) return false;
					}	
			}
			
			for (int i = 0; i < CkgData.channelCount(); i++) {
				if (kanal[i] != 0) {
					if (kanal[i] == other.kanal[i]) return false;
				}
			}
			// All seven weekday flags must be equal, checked in order from mo to so.
			if (mo != other.mo) return false;
			else if (di != other.di) return false;
			else if (mi != other.mi) return false;
			else if (don != other.don) return false;
			else if (fr != other.fr) return false;
			else if (sa != other.sa) return false;
			else if (so != other.so) return false;
		}
		// ret is still true here only if no check in the chain above failed.
		return ret;
	}

	/**
	 * Returns -1 if a sorts before b, 1 if after, 0 if tied. A lower priority value always sorts
	 * first.
	 */
	protected int compareFunction(CldDataEntries a, CldDataEntries b) {
		int i, ret;
		int prioTypA = 1;
		int prioTypB = 1;

		// If one entry has a higher value on the first channel where the two differ, its value
		// drops and the loop ends. Example: a.kanal {1,0,…} and b.kanal {0,1,…} give prioTypA 0 at
		// i=0, so a sorts first. The loop also stops at the first channel that both entries use.
		for (i = 0; i < CkgData.channelCount() - 1 && prioTypA == prioTypB; i++) {
			if (a.kanal[i] > b.kanal[i]) prioTypA--;
			if (a.kanal[i] < b.kanal[i]) prioTypB--;
			if (a.kanal[i] != 0 && b.kanal[i] != 0) break;
		}

		// Wenn die Eintraege auf den selben Kanaelen programmiert sind:
		if (prioTypA == prioTypB) {
			// When the channels do not decide, the typ ranks and compare2 do. compare2's -1 or 1
			// lowers the winner's rank, so the final result always agrees with compare2.
			prioTypA = prioListeTyp(a);
			prioTypB = prioListeTyp(b);

			switch (compare2(prioTypA, prioTypB, a, b)) {
				case -1:
					--prioTypA;
					break;
				case 1:
					--prioTypB;
					break;
			}
		}

		ret = (prioTypA < prioTypB ? -1 : (prioTypA > prioTypB ? 1 : 0));
		return ret;
	}

	protected int compare2(int prioTypA, int prioTypB, CldDataEntries a, CldDataEntries b) {
		int ret;

		// Different ranks decide directly. With equal ranks, typ 3–12 entries share both their typ
		// and whether funktion is 17. A typ with no case below returns 0.
		if (prioTypA < prioTypB) return -1;
		else if (prioTypA > prioTypB) return 1;
		else {
			// Computed in both directions because the funktion-16 rank depends on the other
			// entry's impulslaenge.
			int prioFunktionA = prioListeFunktion(a, b);
			int prioFunktionB = prioListeFunktion(b, a);

			switch (a.typ) {
				case 0: // Zeitschaltuhr
					if (a.schaltzeit < b.schaltzeit) prioTypA--;
					else if (a.schaltzeit > b.schaltzeit) prioTypB--;
					else if (prioFunktionA < prioFunktionB) prioTypA--;
					else if (prioFunktionA > prioFunktionB) prioTypB--;
					break;
				case 1: // Osterprogramm
					if (a.oster < b.oster) prioTypA--;
					else if (a.oster > b.oster) prioTypB--;
					else {
						// Both dates are rebuilt with fileDate's year, so only month and day
						// decide the order. This needs fileDate and both startdatum values to be
						// non-null.
						Date startdateA = new Date(fileDate.getYear(), a.startdatum.getMonth(), a.startdatum.getDate());
						Date startdateB = new Date(fileDate.getYear(), b.startdatum.getMonth(), b.startdatum.getDate());
		
						if (startdateA.before(startdateB))
							prioTypA--;
						else if (startdateA.after(startdateB))
							prioTypB--;
						else {
							if (prioFunktionA < prioFunktionB) prioTypA--;
							else if (prioFunktionA > prioFunktionB) prioTypB--;
						}
					}
					break;
				case 2: // Wochenprogramm
					if (a.wochentag < b.wochentag) prioTypA--;
					else if (a.wochentag > b.wochentag) prioTypB--;
					else {
						Date startdateA = new Date(fileDate.getYear(), a.startdatum.getMonth(), a.startdatum.getDate());
						Date startdateB = new Date(fileDate.getYear(), b.startdatum.getMonth(), b.startdatum.getDate());

						// Each break here leaves the whole switch, so the full-date comparison
						// below is skipped once the month or the weekday position decides.
						if (a.wochentag == 1) {	// Monat?
							if (startdateA.getMonth() < startdateB.getMonth()) {
								prioTypA--;
								break;
							}
							if (startdateA.getMonth() > startdateB.getMonth()) {
								prioTypB--;
								break;
							}

							// getDay returns 0 for Sunday, which becomes 7, so Monday through
							// Sunday are 1 to 7. Then 7 is added for each step that
							// Defines.xterWochentag's result rises above 1. Example: a Tuesday
							// with result 2 gives 2+7 = 9, which sorts after a Sunday with result
							// 1, which gives 7.
							int wochentagA = startdateA.getDay();
							int wochentagB = startdateB.getDay();
							if (wochentagA == 0) wochentagA = 7;
							if (wochentagB == 0) wochentagB = 7;

							wochentagA += (Defines.xterWochentag(startdateA) - 1) * 7;
							wochentagB += (Defines.xterWochentag(startdateB) - 1) * 7;

							if (wochentagA < wochentagB) {
								prioTypA--;
								break;
							}
							if (wochentagA > wochentagB) {
								prioTypB--;
								break;
							}
						}

						// Entries on the same date fall back to the order used for typ 0: earlier
						// schaltzeit first, then the lower function rank.
						if (startdateA.before(startdateB)) prioTypA--;
						else if (startdateA.after(startdateB)) prioTypB--;
						// Gleiches Datum: weiter wie bei der Zeitschaltuhr
						else if (a.schaltzeit < b.schaltzeit) prioTypA--;
						else if (a.schaltzeit > b.schaltzeit) prioTypB--;
						else if (prioFunktionA < prioFunktionB) prioTypA--;
						else if (prioFunktionA > prioFunktionB) prioTypB--;
					}
					break;
				case 3: // Datum
				case 4: // Datum
				case 5: // Datum
				case 6: // Datum
				case 7: // Datum
				case 8: // Datum
				case 9: // Datum
				case 10: // Datum
				case 11: // Datum
				case 12: // Datum
					// With a fixed time, earlier schaltzeit wins, then the lower function rank.
					if (a.funktion != 17) {	// Feste Zeit?
						if (a.schaltzeit < b.schaltzeit) {
							prioTypA--;
						}
						else if (a.schaltzeit > b.schaltzeit) {
							prioTypB--;
						}
						else {
							if (prioFunktionA < prioFunktionB) {
								prioTypA--;
							}
							else if (prioFunktionA > prioFunktionB) {
								prioTypB--;
							}
						}
					}
					else {	// Astro. Uhr
						// With funktion 17, oster decides first, then start day and month. Equal
						// values on both give 0, because the function rank is not used here.
						if (a.oster < b.oster) {
							prioTypA--;
						}
						else if (a.oster > b.oster) {
							prioTypB--;
						}
						else{
							Date startdateA = new Date(fileDate.getYear(), a.startdatum.getMonth(), a.startdatum.getDate());
							Date startdateB = new Date(fileDate.getYear(), b.startdatum.getMonth(), b.startdatum.getDate());
							
							if (startdateA.before(startdateB)) {
								prioTypA--;
							}
							else if (startdateA.after(startdateB)) {
								prioTypB--;
							}
						}
					}
					break;
			}

			ret = (prioTypA < prioTypB ? -1 : (prioTypA > prioTypB ? 1 : 0));
			return ret;
		}
	}

	/**
	 * Lower values sort first. funktion 14/15 gives 0 when einAus is 0, otherwise 3. funktion 16
	 * gives 1 if a's impulse is not longer than b's, else 2, so the shorter impulse wins and equal
	 * lengths tie. 18–21 map to 7 down to 4, and any other value gives 0.
	 */
	protected int prioListeFunktion(CldDataEntries a, CldDataEntries b) {
		int prio = 0;

		switch (a.funktion) {
			case 14:
			case 15:
				if (a.einAus == 0)
					prio = 0;
				else
					prio = 3;
				break;
			case 16: // Impuls
				if (a.impulslaenge <= b.impulslaenge)
					prio = 1;
				else
					prio = 2;
				break;
			case 18:
				prio = 7;
				break;
			case 19:
				prio = 6;
				break;
			case 20:
				prio = 5;
				break;
			case 21:
				prio = 4;
				break;
		}

		return prio;
	}

	/**
	 * Typ 0 ranks first, then the date types 3–12 interleaved: funktion 17 gets odd ranks 1–19 and
	 * other funktions even ranks 2–20. Example: typ 4 gives 3 with funktion 17 and 4 otherwise.
	 * Then come typ 2 (27), typ 1 (28) and any other typ (29).
	 */
	protected int prioListeTyp(CldDataEntries a) {
		int prio;

		switch (a.typ) {
			case 0: // Zeitschaltuhr
				prio = 0;
				break;
			case 2: // Wochenprogramm
				prio = 27;
				break;
			case 1: // Osterprogramm
				prio = 28;
				break;
			case 3: // Datum
			case 4: // Datum
			case 5: // Datum
			case 6: // Datum
			case 7: // Datum
			case 8: // Datum
			case 9: // Datum
			case 10: // Datum
			case 11: // Datum
			case 12: // Datum
				if (a.funktion == 17) // Astro?
					prio = 2 * (a.typ - 3) + 1;
				else
					prio = 2 * (a.typ - 3) + 2;
				break;
			default:
				prio = 29;
				break;
		}

		return prio;
	}
}
