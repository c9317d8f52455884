package de.ellano.pp60pro.clocks;

import de.ellano.pp60pro.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class CldDataArray extends CldDataEntries {

	
	protected String projectName;
	protected String projectDescription;
	protected String projectCreator;
	
	private String filePath;
	
	protected String[] channelDescriptor = new String[4];
	
	/** Zyklus Puls */
	protected long[] zyklusPuls;
	/** Zyklus Pause */
	protected long[] zyklusPause;
	/** Zyklus aktiv */
	protected int[] zyklusAktiv;
	
	//Entrys die dieses Ding ausmachen
	protected ArrayList<CldDataEntries> data = new ArrayList<CldDataEntries>();
	
	/**
	 * Each of the four cycles defaults to 1000 pulse and 1000 pause, and none starts active.
	 */
	public CldDataArray(){
		fileDate = new Date();

		zyklusPuls  = new long[4];
		zyklusPause = new long[4];
		zyklusAktiv = new int[4];
		
		Arrays.fill(zyklusPuls, 1000L);
		Arrays.fill(zyklusPause,1000L);
	}
	
	/**
	 * 
	 * @return an array containing bits of used zyklus
	 */
	public int[] getZyklusBenutzt(){
		int []val = new int[4];
		
		Arrays.fill(val,0);
		// Functions 0x12 to 0x15 map to cycles 0 to 3.
		for(CldDataEntries elem : data){ //Jedes Element durchgehen und benutzte Zyklen markieren
			if(elem.funktion == 0x12) val[0] = 1;
			if(elem.funktion == 0x13) val[1] = 1;
			if(elem.funktion == 0x14) val[2] = 1;
			if(elem.funktion == 0x15) val[3] = 1;
		}
		return val;
	}
	
	/**
	 * get amount of free station array entries
	 * @param group a selected group
	 * @return free entries
	 */
	public int getFreeEntries(int group) {
		int anzahl = 0;
		
		for(CldDataEntries elem : data) { //Jedes Element durchgehen und zaehlen
			// Group -1 counts every entry. Otherwise the entry at index group is left out, so its
			// own channels count as free while it is being edited.
			if(group == -1 || elem != data.get(group)) {
				for(int i = 0; i<CkgData.channelCount(); i++) {
					if(elem.kanal[i] != 0) anzahl++;
				}
			}
		}
		
		// Each active channel of an entry uses one storage slot.
		return getTotalStorage() - anzahl;
	}
	
	/**
	 * fuegt einen eintrag ans ende hinzu
	 */
	public void addEntry() {
		CldDataEntries entry = new CldDataEntries();
		
		entry.kanal = new int[4];
		
		entry.kanal[0] = 1;
		
		//Other Entrys are disabled
		for(int i = 1; i< 4; i++) entry.kanal[i] = 0;
		entry.uebertragen = 1;
		entry.bemerkung = "";
		entry.typ = 0x00;
		// typ is 0 here, so this always yields 0x0e, which checkFunction/checkTyp accept for typ
		// 0.
		entry.funktion = (entry.typ == 0) ? 0x0e : 0x0f;
		entry.einAus = 1;
		entry.astroOffsetSign = 1;
		entry.schaltzeit = 0L;
		entry.startdatum = new Date();
		entry.stopdatum = new Date();
		entry.impulslaenge = 1000;
		entry.einmal = 0x00;
		entry.oster = 0;
		entry.wochentag = 0x00;
		entry.taeglich = 1;
		entry.mo = 0x01;
		entry.di = 0x01;
		entry.mi = 0x01;
		entry.don = 0x01;
		entry.fr = 0x01;
		entry.sa = 0x01;
		entry.so = 0x01;
		entry.wochenprogrammStart = 0x00;
		entry.wochenprogrammStop = 0x00;
		// In each default case the stop time is 60000 after the switch time.
		entry.schaltstop = 60000L;

		if(MainActivity.getCld() instanceof CldDataDaemmerung) {
			entry.schaltzeit = 79200000L;
			entry.schaltstop = 79260000L;
			entry.einAus = 0;
		}
		
		if(MainActivity.getSC1813easy_nfc()){
			entry.options_loc_land_koordinats_gps  = 0;
			entry.options_location_land = 5;
			entry.options_location_plz = 0;
			entry.options_sw = 0;
			entry.options_aktiv = 0x07;
			entry.sw_aktiv = 0x09;
		}

		// Sonderbehandlung fuer SC18xx_easy_nfc
		if(MainActivity.getSC18xxeasy_nfc()) {
			entry.schaltstop = 86340000L;
		}

		data.add(entry);
	}

	/*
	 * Richtet Typ nach der Funktion
	 */
	protected void checkFunction(CldDataEntries data) {
		// typ 0x01 is only kept with function 0x0e or 0x0f, and function 0x11 needs typ in
		// 0x03..0x0c.
		if(data.funktion != 0x0e && data.funktion != 0x0f && data.typ == 0x01) data.typ = 0x00;
		if(data.funktion == 0x11 && (data.typ < 0x03 || data.typ > 0x0c)) data.typ = 0x03;
	}

	/*
	 * Richtet Fn nach dem Typ
	 */
	protected void checkTyp(CldDataEntries data) {
		// A typ outside 0x03..0x0c cannot keep function 0x11 and falls back to 0x0e. typ 0x01
		// always forces 0x0e.
		if(data.typ < 0x03 || data.typ > 0x0c) {
			if(data.funktion == 0x11) data.funktion = 0x0e;
		}
		if(data.typ == 0x01 && data.funktion != 0x0e) data.funktion = 0x0e;
	}

	/**
	 * Gibt dan Schaltertyp einer bestimmten Zeile oder, wenn diese nicht gefunden wird 0 zurueck
	 * @param i The array position from which to take.
	 * @return Schalttyp or 0 on bad parameter
	 */
	public int typ(int i) {
		if (i < data.size() && data.get(i) != null) {
			return data.get(i).typ;
		}
		return 0;
	}

	/**
	 * Es wird fuer jeden Eintrag gecheckt, ob mehr als ein Kanal aktiv und dieser ggf. geteilt.
	 */
	public void expandChannels() {
		// data.size() is re-read on every pass, so entries appended below are also visited by this
		// loop.
		for(int i = 0; i< data.size();i++){
			CldDataEntries dataA = data.get(i);
			// Kanaele des Eintrags durchgehen
			for(int count = 0; count< CkgData.channelCount(); count++){
				// Kanal aktiv im Eintrag 
				if(dataA.kanal[count] != 0){
					// weitere aktive Kanaele danach suchen
					for(int countUp = count + 1; countUp < CkgData.channelCount(); countUp++){
						if(dataA.kanal[countUp] != 0){
							CldDataEntries tmp = new CldDataEntries(dataA);
							// zweiten Kanal loeschen
							dataA.kanal[countUp] = 0;
							// Kanaele im neuen Eintrag deaktivieren
							for(int j = 0; j<CkgData.channelCount(); j++){
								if(j != countUp){
									tmp.kanal[j] = 0;					
								}
							}
							data.add(tmp);						
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Collections.sort is stable, so entries that compare equal keep their current order.
	 */
	public void sortForDupser() {
		if(data == null || data.isEmpty()) return;
		Comparator<CldDataEntries> comparator = new Comparator<CldDataEntries>() {
			
			@Override
			public int compare(CldDataEntries a, CldDataEntries b) {
				return compareFunction(a, b);
			}
		};
		
		Collections.sort(data, comparator);
	}
	
	public void sort() {
		if(data == null || data.isEmpty()) return;
		boolean equalEntry;
		CldDataEntries dataA;
		CldDataEntries dataB;
		for (int i=0; i<data.size()-1; i++) {
			dataA = data.get(i);
			int j = i+1;
			while (j<data.size()) {
				dataB = data.get(j);	
				equalEntry = false;
				// Entries that are equal apart from their channels are merged by OR-ing the
				// channel flags, and the later entry is removed.
				if (dataA.equals(dataB)) {
					equalEntry = true;
					for(int count = 0; count< CkgData.channelCount(); count++){
						dataA.kanal[count] |= dataB.kanal[count];
					}
					data.remove(j);
				}
				// After a remove, the next element shifts into index j, so j only advances when
				// nothing was removed.
				if (!equalEntry) j++;
			}
		}
		
		sortForDupser();
	}
	
	/**
	 * Returns the entry's own array, so writes to it change that entry.
	 */
	public int[] getActiveChannels(int group) {
		return data.get(group).kanal;
	}

	public int[] getActiveZyklus() {
		return zyklusAktiv;
	}

	public void setActiveZyklus(int[] activeZyklus) {
		this.zyklusAktiv = activeZyklus;
	}

	public long[] getZyklusPause() {
		return zyklusPause;
	}

	public void setZyklusPause(long[] zyklusPause) {
		this.zyklusPause = zyklusPause;
	}

	public long[] getZyklusPulse() {
		return zyklusPuls;
	}

	public void setZyklusPulse(long[] zyklusPuls) {
		this.zyklusPuls = zyklusPuls;
	}

	/**
	 * go for Configword
	 * @return true if ZyklusActive
	 */
	public boolean getIsZyklusActive() {
		return istZyklusAktiv(CkgData.getConfigword());
	}
	
	public int getDataCounter() {
		return data.size();
	}
	
	public Date getFileDate() {
		return fileDate;
	}
	
	public boolean istZyklusAktiv(int configWord) {
		// Tests bit 4 (0x0010) of the configuration word.
		return (configWord & 0x0010) > 0;
	}

	/**
	 * @return the projectName
	 */
	public String getProjectName() {
		return projectName;
	}

	/**
	 * @param projectName the projectName to set
	 */
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * @return the datafilepath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath the datafilepath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath.replace("file://", "");
	}

	/**
	 * @param projectDescription the projectDescription to set
	 */
	public void setProjectDescription(String projectDescription) {
		this.projectDescription = projectDescription;
	}

	/**
	 * @return the projectDescription
	 */
	public String getProjectDescription() {
		return projectDescription;
	}

	/**
	 * @param projectCreator the projectCreator to set
	 */
	public void setProjectCreator(String projectCreator) {
		this.projectCreator = projectCreator;
	}

	/**
	 * @return the projectCreator
	 */
	public String getProjectCreator() {
		return projectCreator;
	}

	/**
	 * @param channelDescriptor the channelDescriptor to set
	 */
	public void setChannelDescriptor(String[] channelDescriptor) {
		this.channelDescriptor = channelDescriptor;
	}

	/**
	 * @return the channelDescriptors
	 */
	public String[] getChannelDescriptors() {
		return channelDescriptor;
	}

	public void setChannelOnOrOff(int group, int channel, int onOff) {
		data.get(group).kanal[channel] = onOff;
	}

	private int getTotalStorage(int configWord, int startbit) {
		// With startbit 7 the low seven flag bits are dropped. For example, 0x0C90 (3216) >> 7 =
		// 25.
		return (configWord >> startbit);
	}

	/**
	 * get total values for the station array
	 * @return total Values
	 */
	public int getTotalStorage() {
		// Daemmerung data always has 60 slots, whatever the configuration word says.
		return !(this instanceof CldDataDaemmerung) ? getTotalStorage(CkgData.getConfigword(), 7) : 60;
	}
	
	public int getSchalttyp(int group) {
		return data.get(group).typ;
	}
	
	public int getFunktion(int group) {
		return data.get(group).funktion;
	}
	
	public int getEinAus(int group) {
		return data.get(group).einAus;
	}
	
	public int getAstroOffsetSign(int group) {
		return data.get(group).astroOffsetSign;
	}
	
	public int getEinmal(int group) {
		return data.get(group).einmal;
	}
	
	public int getOster(int group) {
		return data.get(group).oster;
	}
	
	public int getWochentag(int group) {
		return data.get(group).wochentag;
	}

	public long getSchaltzeit(int group) {
		return data.get(group).schaltzeit;
	}

	public long getImpulslaenge(int group) {
		return data.get(group).impulslaenge;
	}
	
}
