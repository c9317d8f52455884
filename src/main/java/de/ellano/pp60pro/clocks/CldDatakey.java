/*
 * Converts between a CldDataArray of switching-time entries and the raw byte image of a clock's
 * program memory, in both directions. The constructor reads the clock's config word and picks a
 * layout. A CldDataDaemmerung object gets its own layout; otherwise config word 524 selects a
 * small fixed-slot layout, a set bit 0 selects a packed layout of 8-byte records, and anything
 * else selects a legacy layout of 5-byte records guarded by additive checksums. Readers replace
 * data.data with a fresh list and add only entries that have a channel set. Writers pre-fill the
 * buffer, place fields at fixed offsets and then add checksums, either CRC-16 from
 * GenerateChecksumCRC16 or 16-bit byte sums. The outcome is kept in lastError for the caller to
 * inspect.
 */
package de.ellano.pp60pro.clocks;

import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import de.ellano.pp60pro.MainActivity;
import de.ellano.pp60pro.R;
import de.ellano.pp60pro.utilities.Defines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Liest einen clock_data-Block ein bzw. schreibt ihn.
 */
public class CldDatakey {
	/**
	 * Outcome of the read or write run by the constructor: 0 on success, -1 when a read finds a
	 * checksum mismatch, or an Android string resource id such as R.string.cld_empty or
	 * R.string.CHECKSUM_ERROR from a writer.
	 */
	public int lastError = 0;

	/**
	 * All work happens here, so the caller reads lastError or GetLastError afterwards. dataBuffer
	 * must cover the chosen layout: 512 bytes for the two compact layouts, at least 692 for the
	 * Daemmerung layout and at least 1667 for the legacy writer.
	 */
	public CldDatakey(CldDataArray data, byte[] dataBuffer, int readWrite) {
		int ConfigWord = CkgData.getConfigword();
		boolean nfc = false;
		boolean easy18 = false;
		if ((ConfigWord & 1) == 1)
			nfc = true;
		// Only the exact value 524 selects the easy18 layout. Because 524 is even, easy18 and nfc
		// can never both be true, so the else-if order below does not hide a case.
		switch (ConfigWord) {
			case 524:
				easy18 = true;
				break;
			default:
				break;
		}
		lastError = 0;
		// The Daemmerung check comes first, so for a CldDataDaemmerung object the config word has
		// no effect.
		if (!(data instanceof CldDataDaemmerung)) {
			// readWrite 1 decodes dataBuffer into data; any other value encodes data into
			// dataBuffer.
			if (readWrite == 1) {
				if (easy18 == false && nfc == false)
					lastError = readBuffer(data, dataBuffer);
				else if (easy18 == true)
					lastError = readBuffer_SC1813easy_nfc(data, dataBuffer);
				else if (nfc == true)
					lastError = readBuffer_SC18xxeasy_nfc(data, dataBuffer);
			} else {
				if (easy18 == false && nfc == false)
					lastError = writeBuffer(data, dataBuffer);
				else if (easy18 == true)
					lastError = writeBuffer_SC1813easy_nfc(data, dataBuffer);
				else if (nfc == true)
					lastError = writeBuffer_SC18xxeasy_nfc(data, dataBuffer);
			}
		} else {
			if (readWrite == 1) {
				lastError = readBufferDaemmerung(data, dataBuffer);
			} else {
				lastError = writeBufferDaemmerung(data, dataBuffer);
			}
		}
	}

	/**
	 * Writes the settings and four switching-time slots twice. The first copy holds settings at
	 * 68..73 with a CRC at 74..75 and times at 76..81 with a CRC at 82..83. The mirror copy holds
	 * settings at 112..117 and times at 120..125 with the CRC repeated at 126..127.
	 * readBuffer_SC1813easy_nfc reads only the mirror copy.
	 */
	private int writeBuffer_SC1813easy_nfc(CldDataArray data, byte[] dataBuffer) {
		CldDataEntries te;
		int checksumm = 0;
		int kanalIndex, startval;
		int counter = 0;

		// An empty list returns a resource id and leaves the buffer untouched, which also keeps
		// data.data.get(0) below from failing.
		if (data.data.size() == 0) {
			return (R.string.cld_empty);
		}
		// Bytes that no field writes stay 0x0F. The reader treats 0x0F at a slot as the end of its
		// data.
		Arrays.fill(dataBuffer, 0, 512, (byte) 0x0F);

		// The config word is stored little-endian at 108 and 109.
		dataBuffer[108] = (byte) (CkgData.getConfigword() >> 0);
		dataBuffer[109] = (byte) (CkgData.getConfigword() >> 8);
		startval = 68;
		// All location settings come from the first entry only. Later entries contribute only
		// switching times.
		if (data.data.get(0).options_loc_land_koordinats_gps == 0)
		{
			dataBuffer[startval] = (byte) 0x00;		// GPS Daten abgleichen
			dataBuffer[112] = (byte) 0x00;
		}
		else
		{
			dataBuffer[startval] = (byte) 0x01;		// GPS Daten abgleichen
			dataBuffer[112] = (byte) 0x01;
		}

		// The options array comes from MainActivity.getCld(). Index 7 negates latitude, index 8
		// longitude and index 11 the time zone before they are stored.
		CldData cld_data = MainActivity.getCld();
		int options[];
		options = cld_data.getOptions();

		startval = 70;
		if (data.data.get(0).options_loc_land_koordinats_gps == 0)					// Postleitzahl
		{
			// The postcode match is stored minus one, little-endian, and the reader adds one back.
			// For example, 300 becomes 299 = 0x012B and is written as 0x2B, then 0x01.
			byte loc_treffer_int = (byte) ((data.data.get(0).options_location_plz_treffer - 1) & 0x00FF);
			dataBuffer[startval + 0] = loc_treffer_int;
			dataBuffer[114] = loc_treffer_int;
			startval++;
			loc_treffer_int = (byte) (((data.data.get(0).options_location_plz_treffer - 1) >> 8) & 0xFF);
			dataBuffer[startval + 0] = loc_treffer_int;
			dataBuffer[115] = loc_treffer_int;
		}
		else															// Laenge
		{
			// The low byte of longitude is negated only when options[8] is set and the stored
			// longitude is positive.
			byte laengengrad_int = (byte) (data.data.get(0).options_location_laengengrad & 0x00FF);
			if ((options[8] == 1) && (data.data.get(0).options_location_laengengrad > 0))
			{
				laengengrad_int = (byte) (laengengrad_int * (-1));
			}
			dataBuffer[70] = laengengrad_int;
			dataBuffer[114] = laengengrad_int;
			laengengrad_int = (byte) (((data.data.get(0).options_location_laengengrad >> 8) & 0xFF));
			if (options[8] == 1) {
				if (laengengrad_int != 240) {
					laengengrad_int = (byte) (-1);
				} else if (laengengrad_int != 240 + 15) {
					laengengrad_int = (byte) (laengengrad_int * (-1));
				}
			}
			dataBuffer[71] = laengengrad_int;
			dataBuffer[115] = laengengrad_int;
		}
		// Byte 69 and its mirror at 113 hold the land code in postcode mode, or the one-byte
		// latitude in GPS mode.
		startval = 69;
		if (data.data.get(0).options_loc_land_koordinats_gps == 0)							// Land
		{
			byte loc_land = (byte) data.data.get(0).options_location_land;
			dataBuffer[startval + 0] = loc_land;
			dataBuffer[113] = loc_land;
		}
		else							// Breite
		{
			// Latitude fits one signed byte; options[7] flips its sign.
			byte breitengrad_int = (byte) data.data.get(0).options_location_breitengrad;
			if (options[7] == 1)
			{
				breitengrad_int = (byte) (breitengrad_int * (-1));
			}
			dataBuffer[startval + 0] = breitengrad_int;
			dataBuffer[113] = breitengrad_int;
		}

		startval = 72;
		byte timezone_int;
		// The time zone is truncated to a signed byte and negated when options[11] is 1. The
		// reader turns a negative value back into magnitude plus the
		// options_location_zeitzone_offset flag.
		timezone_int = (byte) (data.data.get(0).options_location_zeitzone);
		if (options[11] == 1)
		{
			timezone_int = (byte) (timezone_int * (-1));
		}
		dataBuffer[startval] = timezone_int;
		dataBuffer[116] = timezone_int;

		startval = 73;	// Schalter
		byte sw_tmp = timezone_int;
		// options_sw values 0 and 1 are stored swapped, and readBuffer_SC1813easy_nfc swaps them
		// back.
		switch (data.data.get(0).options_sw) {
			case 0:
				sw_tmp = 1;
				break;
			case 1:
				sw_tmp = 0;
				break;
			default:
				break;
		}
		dataBuffer[startval] = sw_tmp;
		dataBuffer[117] = sw_tmp;

		// The CRC covers 68..73 because the end index is exclusive. It is stored little-endian at
		// 74/75, with no copy at 118/119.
		checksumm = GenerateChecksumCRC16(dataBuffer, 68, 74);			// Checksumme ermitteln
		startval = 74;
		dataBuffer[startval] = (byte) (checksumm & 0xFF);
		startval += 1;
		dataBuffer[startval] = (byte) ((checksumm >> 8) & 0xFF);

		counter = 0;
		// Slot addresses below are fixed and chosen by counter. startval only counts the entries
		// visited here and addresses nothing.
		startval = 76;								// Programmzeilen

		// Entries are visited once per channel, so an entry set on several channels is processed
		// once for each of them.
		for (kanalIndex = 0; kanalIndex < CkgData.channelCount(); kanalIndex++)
		{
			for (int i = 0; i < data.data.size() && i < dataBuffer.length; i++)
			{
				te = data.data.get(i);
				if (te.kanal[kanalIndex] != 0)
				{
					switch (te.typ)
					{
					// Only typ 0 entries fill slots. Every other typ is passed over.
					case 0:
						// Calendar entries (function 17) fill no slot and do not move counter.
						if (te.funktion == 17)
						{
						}
						else if (te.funktion == 22)	// Astrofunktion
						{
							// MainActivity.getcB_Checked(i) decides whether the slot receives the
							// entry's time or the 0xFF filler.
							if (MainActivity.getcB_Checked(i) == true)
							{
								// counter alternates between the first and second slot of a pair.
								// It is shared by astro and normal entries, so the slot depends on
								// how many typ-0 timed entries came before.
								if (counter == 0)
								{
									// Astro times are stored as one byte of signed minutes plus
									// 90, which gives offsets from -90 to +165. For example, a
									// 30-minute negative offset becomes 30 * -1 + 90 = 60.
									long tmp = te.schaltzeit / 1000 / 60 >> 0;
									tmp = (tmp * te.astroOffsetSign + 90);
									dataBuffer[77] = (byte) (tmp);
									dataBuffer[121] = (byte) (tmp);
									counter++;
								}
								else
								{
									long tmp = (te.schaltzeit / 1000 / 60) >> 0;
									tmp = (tmp * te.astroOffsetSign + 90);
									dataBuffer[76] = (byte) (tmp);
									dataBuffer[120] = (byte) (tmp);
									counter = 0;
								}
							}
							else
							{
								if (counter == 0)
								{
									dataBuffer[77] = (byte) 0xFF;
									dataBuffer[121] = (byte) 0xFF;
									counter++;
								}
								else
								{
									dataBuffer[76] = (byte) 0xFF;
									dataBuffer[120] = (byte) 0xFF;
									counter = 0;
								}
							}
						}
						else
						{
							if (MainActivity.getcB_Checked(i) == true)
							{
								if (counter == 0)
								{
									// A normal time is an 11-bit count of minutes, with the low
									// byte at 78 and the top 3 bits at 79. For example, 22:30 is
									// 1350 = 0x546, written as 0x46 and 0x05.
									dataBuffer[79] = (byte) ((te.schaltzeit / 1000 / 60 >> 8) & 0x007);
									dataBuffer[123] = (byte) ((te.schaltzeit / 1000 / 60 >> 8) & 0x007);
									dataBuffer[78] = (byte) (te.schaltzeit / 1000 / 60 >> 0);
									dataBuffer[122] = (byte) (te.schaltzeit / 1000 / 60 >> 0);
									counter++;
								}
								else
								{
									// The second normal entry goes to 80/81, mirrored at 124/125.
									dataBuffer[81] = (byte) ((te.schaltzeit / 1000 / 60 >> 8) & 0x007);
									dataBuffer[125] = (byte) ((te.schaltzeit / 1000 / 60 >> 8) & 0x007);
									dataBuffer[80] = (byte) (te.schaltzeit / 1000 / 60 >> 0);
									dataBuffer[124] = (byte) (te.schaltzeit / 1000 / 60 >> 0);
									counter = 0;
								}
							}
							else
							{
								if (counter == 0)
								{
									dataBuffer[79] = (byte) 0xFF;
									dataBuffer[123] = (byte) 0xFF;
									dataBuffer[78] = (byte) 0xFF;
									dataBuffer[122] = (byte) 0xFF;
									counter++;
								}
								else
								{
									dataBuffer[81] = (byte) 0xFF;
									dataBuffer[125] = (byte) 0xFF;
									dataBuffer[80] = (byte) 0xFF;
									dataBuffer[124] = (byte) 0xFF;
									counter = 0;
								}
							}
						}
						break;
					default:
						break;
					}
					startval += 1;
				}
			}
		}
		// The times CRC covers 76..81. It is written to 82/83 and again to 126/127 next to the
		// mirrored times.
		checksumm = GenerateChecksumCRC16(dataBuffer, 76, 82);			// Checksumme ermitteln
		startval = 82;
		dataBuffer[startval] = (byte) (checksumm & 0xFF);
		dataBuffer[126] = (byte) (checksumm & 0xFF);
		startval += 1;
		dataBuffer[startval] = (byte) ((checksumm >> 8) & 0xFF);
		dataBuffer[127] = (byte) ((checksumm >> 8) & 0xFF);

		CldData cld = null;

		// A CldData of the subtype matching CkgData.clockType() is built over the finished buffer.
		// Clock types outside 1..5 leave cld null.
		switch (CkgData.clockType())
		{
			case 1:	cld = new CldDataAstro		(dataBuffer, 0);				break;
			case 2: cld = new CldData			(dataBuffer, 0);				break;
			case 3:	cld = new CldData			(dataBuffer, 0);				break;
			case 4:	cld = new CldData			(dataBuffer, 0);				break;
			case 5:	cld = new CldDataDaemmerung	(dataBuffer, 0);				break;
			default: break;
		}
		if (cld != null && GetLastError() != 0)
			return R.string.CHECKSUM_ERROR;
		else
			return 0;
	}

	/**
	 * Rebuilds up to four channel-0 entries from the mirror copy, in slot order: astro at 121,
	 * normal at 124/125, normal at 122/123, astro at 120. Location settings and the sw_aktiv flags
	 * are stored only on the first entry.
	 */
	private int readBuffer_SC1813easy_nfc(CldDataArray data, byte[] dataBuffer) {
		Boolean Nacht_aus_ein = true;
		CldDataEntries te;

		// Konfigurationswort
		int val = 0;
		val |= (dataBuffer[0] & 0xFF) << 0;
		val += (dataBuffer[1] & 0xFF) << 8;

		data.fileDate = new Date();
		data.data = new ArrayList<CldDataEntries>();
		data.channelDescriptor = new String[4];

		// firstJan is midnight on the first of January of Date year 112, which counts years since
		// 1900. It serves as the placeholder start and stop date of entries here.
		final Date firstJan = new Date();
		firstJan.setYear(112);
		firstJan.setDate(1);
		firstJan.setMonth(0);
		firstJan.setHours(0);
		firstJan.setMinutes(0);
		firstJan.setSeconds(0);

		int startval = 120;
		boolean firstrun = true;
		int counter = 0;

		// Slots are decoded only when bytes 64 and 65 match. Otherwise the method returns 0 with
		// an empty list.
		if (dataBuffer[64] == dataBuffer[65])
		{
			// The loop checks a different byte each round (120, 122, 121, 124) because the body
			// repositions startval. It stops early when that byte is the 0x0F filler, and after
			// four slots when startval reaches 126.
			for (; (startval < dataBuffer.length) && ((dataBuffer[startval] & 0xFF) != 15) && startval != 126; startval++)
			{
				te = new CldDataEntries();
				te.kanal = new int[CkgData.channelCount()];
				// Every decoded slot is put on channel 0, so each entry built here passes the
				// channel check further down.
				te.kanal[0] = 1;
				if (firstrun)
				{
					// The first pass reads the settings from the mirror bytes 112..117 and 111,
					// then resets startval to 120 for the slots.
					startval = 112;
					if (dataBuffer[startval] == 1) {
						te.options_loc_land_koordinats_gps = 1;		// 1 == GPS
					}
					else {
						te.options_loc_land_koordinats_gps = 0;		// 0 == Land
					}

					startval = 114;
					if (te.options_loc_land_koordinats_gps == 0) {
						byte loc_treffer_l = dataBuffer[startval];		// Postleitzahl Treffer
						startval++;
						byte loc_treffer_h = dataBuffer[startval];
						// The signed high byte is shifted above the unsigned low byte, and the
						// writer's minus one is undone. For example, 0x01, 0x2B gives 299 + 1 =
						// 300.
						te.options_location_plz_treffer = loc_treffer_h;
						te.options_location_plz_treffer <<= 8;
						te.options_location_plz_treffer |= loc_treffer_l & 0xFF;
						te.options_location_plz_treffer += 1;
					}
					else {
						byte Laengengrad_l = dataBuffer[startval];
						startval++;
						byte Laengengrad_h = dataBuffer[startval];
						// Longitude is a signed 16-bit value taken from the high byte's sign. A
						// negative value also sets the EW flag.
						te.options_location_laengengrad = Laengengrad_h;
						te.options_location_laengengrad <<= 8;
						te.options_location_laengengrad |= Laengengrad_l & 0xFF;
						if (te.options_location_laengengrad < 0)
						{
							te.options_location_laengengrad_EW = 1;
						}
					}

					startval = 113;
					if (te.options_loc_land_koordinats_gps == 0) {
						te.options_location_land = dataBuffer[startval];
					}
					else {
						byte breitengrad = dataBuffer[startval];
						if (breitengrad < 0)
						{
							te.options_location_breitengrad = breitengrad;
							te.options_location_breitengrad_NS = 1;
						}
						else
						{
							te.options_location_breitengrad = breitengrad;
						}
					}
					// A negative time zone byte is stored as its magnitude, with
					// options_location_zeitzone_offset set to 1.
					startval = 116;						// Zeitzone
					te.options_location_zeitzone = dataBuffer[startval];
					if (te.options_location_zeitzone < 0)
					{
						te.options_location_zeitzone = te.options_location_zeitzone * (-1);
						te.options_location_zeitzone_offset = 1;
					}
					startval = 111;						// Pruefsummen nachschauen
					te.options_PLZTABVER = dataBuffer[startval];
					startval = 117;						// Schalter
					te.options_sw = dataBuffer[startval];
					// These swaps undo the 0/1 swap applied by writeBuffer_SC1813easy_nfc.
					switch (te.options_sw) {
						case 0: te.options_sw = 1; break;	// Kontaktbild umkehren
						case 1: te.options_sw = 0; break;
						default: break;
					}
					te.options_aktiv = 0;
					startval = 120;						// AK-Bits
					te.sw_aktiv = 0;
					// -1 and -16 are the signed forms of 0xFF and 0xF0. A slot byte that differs
					// sets a bit: 120 sets 8, 121 sets 1, 123 sets 4 and 125 sets 2.
					if (dataBuffer[startval] != -1)
					{
						te.sw_aktiv |= 8;	// Astro Aus
					}
					startval++;
					if (dataBuffer[startval] != -1)
					{
						te.sw_aktiv |= 1;	// Normal Aus
					}
					startval += 2;
					if (dataBuffer[startval] != -16)
					{
						te.sw_aktiv |= 4;	// Astro Ein
					}
					startval += 2;
					if (dataBuffer[startval] != -16)
					{
						te.sw_aktiv |= 2;	// Normal Ein
					}
					firstrun = false;
					startval = 120;						// Anfang Schaltsignale
				}
				// The slot index fixes the function: 22 for the astro slots (counter 0 and 3), 23
				// for the two normal slots.
				switch (counter)
				{
					case 0: te.funktion = 22; break;	// Astro aus
					case 1: te.funktion = 23; break;	// Normal aus
					case 2: te.funktion = 23; break;	// Normal ein
					case 3: te.funktion = 22; break;
					default: break;
				}
				te.startdatum = null;
				te.stopdatum = null;
				if (te.funktion == 22)	// Astro
				{
					if (counter == 0) startval = 121;
					if (counter == 3) startval = 120;
					// An astro byte of 255 is replaced with 90, which the bias removal below turns
					// into a zero offset.
					te.schaltzeit = (dataBuffer[startval] & 0xFF) << 0;
					if (te.schaltzeit == 255) { te.schaltzeit = 90; }	// 255 = fest
				}
				else	// Normale Schaltzeit
				{
					if (counter == 1) startval = 124;
					if (counter == 2) startval = 122;
					te.schaltzeit = (dataBuffer[startval] & 0xFF) << 0;
					startval++;
					te.schaltzeit |= (dataBuffer[startval] & 0xFF) << 8;
					// When the high byte is 0xF0, fixed minute values are used instead: the first
					// such slot gets 12 * 110 and later ones 5 * 60.
					if (((dataBuffer[startval] & 0xFF) << 0) == 240)
					{
						if (Nacht_aus_ein == true) {      // Nacht Aus
							te.schaltzeit = 12 * 110;
							Nacht_aus_ein = false;
						}
						else {							  // Nacht Ein
							te.schaltzeit = 5 * 60;
						}
					}
					// Normal times become milliseconds here. Astro times stay in minutes until the
					// bias is removed below.
					te.schaltzeit *= 60000L;
				}

				// astrofunktion ?
				if (te.funktion == 22)	// Astro
				{
					// Subtracting the 90-minute bias gives a signed offset, which is split into
					// astroOffsetSign and a magnitude and then converted to milliseconds. For
					// example, byte 60 gives -30, so the sign is -1 and the time 1,800,000 ms.
					te.schaltzeit -= 90L;	// Offset +1:30
					if (te.schaltzeit < 0) {
						te.astroOffsetSign = -1;
						te.schaltzeit *= -1;
					}
					else {
						te.astroOffsetSign = 1;
					}
					te.schaltzeit = te.schaltzeit * 1000 * 60;	// Millisekunden
				}
				// Entries decoded here carry no dates, so both dates default to copies of
				// firstJan.
				if (te.startdatum == null)							// ab
					te.startdatum = new Date(firstJan.getTime());
				if (te.stopdatum == null)							// bis
					te.stopdatum = new Date(firstJan.getTime());
				for (int kanalIndex = 0; kanalIndex < te.kanal.length; kanalIndex++)
				{
					if (te.kanal[kanalIndex] != 0)
					{
						data.data.add(te);
						break;
					}
				}
				// Setting startval to 120 after slot 1 lets the loop increment reach 121 for the
				// next check. Setting it to 125 after slot 3 makes the increment reach 126, which
				// ends the loop.
				if (counter == 1) startval = 120;
				if (counter == 3) startval = 125;
				counter++;
			}
		}
		return 0;
	}

	/**
	 * Clears the land, postcode and match fields of the first entry and shows a fixed short toast.
	 * It needs a non-empty data.data.
	 */
	private void ToastUpdateAPP(CldDataArray data) {
		data.data.get(0).options_location_land = 0;
		data.data.get(0).options_location_plz = 0;
		data.data.get(0).options_location_plz_treffer = 0;
		final String toastText = "New Update available \nPlease update the APP";
		Toast.makeText(MainActivity.getContext(), toastText, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a 512-byte image: a settings block at 12..17 with a CRC over 12..25 at 26/27, the
	 * time-mode byte at 61, 8-byte switching records from 64, and a CRC over 64..511 at 62/63.
	 * Which settings block is written depends on the clock name. A name that matches neither pair
	 * leaves bytes 12..27 at 0xFF.
	 */
	private int writeBuffer_SC18xxeasy_nfc(CldDataArray data, byte[] dataBuffer) {
		CldDataEntries ard;
		int checksumm;
		int startval;
		// 0xFF is the filler in this layout, so unused record slots read as all ones.
		Arrays.fill(dataBuffer, 0, 512, (byte) 0xFF);

		CldData cld_data = MainActivity.getCld();
		int options[];
		options = cld_data.getOptions();
		byte breitengrad_int;

		// Names are compared after every space is removed.
		if ((CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy")) ||
				(CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")))
		{
			// Unlike the easy18 writer, this writer takes the location settings from data itself,
			// not from its first entry.
			if (data.options_loc_land_koordinats_gps == 0)
			{
				dataBuffer[12] = (byte) 0x00;		// GPS Daten abgleichen
			}
			else
			{
				dataBuffer[12] = (byte) 0x01;		// GPS Daten abgleichen
			}
			if (data.options_loc_land_koordinats_gps == 0)					// Land
			{
				dataBuffer[13] = (byte) data.options_location_land;
			}
			else														// Breite
			{
				breitengrad_int = (byte) data.options_location_breitengrad;
				if (options[7] == 1) {
					breitengrad_int = (byte) (breitengrad_int * (-1));
				}
				dataBuffer[13] = breitengrad_int;
			}
			if (data.options_loc_land_koordinats_gps == 0)					// Postleitzahl
			{
				byte loc_treffer_int = (byte) ((data.options_location_plz_treffer - 1) & 0x00FF);
				dataBuffer[14] = loc_treffer_int;
				loc_treffer_int = (byte) (((data.options_location_plz_treffer - 1) >> 8) & 0xFF);
				dataBuffer[15] = loc_treffer_int;
			}
			else															// Laenge
			{
				byte laengengrad_int = (byte) (data.options_location_laengengrad & 0x00FF);
				if ((options[8] == 1) && (data.options_location_laengengrad > 0))
				{
					laengengrad_int = (byte) (laengengrad_int * (-1));
				}
				dataBuffer[14] = laengengrad_int;
				laengengrad_int = (byte) (((data.options_location_laengengrad >> 8) & 0xFF));
				if (options[8] == 1)
				{
					if (laengengrad_int != 240)
						laengengrad_int = (byte) (-1);
					else
					if (laengengrad_int != 240 + 15)
						laengengrad_int = (byte) (laengengrad_int * (-1));
				}
				dataBuffer[15] = laengengrad_int;
			}
			byte timezone_int;
			timezone_int = (byte) (data.options_location_zeitzone);
			if (options[11] == 1)
			{
				timezone_int = (byte) (timezone_int * (-1));
			}
			dataBuffer[16] = timezone_int;
			byte sw_tmp = timezone_int;
			// The mapping 0→1, 1→2, 2→3, 3→0 is the inverse of the one in
			// readBuffer_SC18xxeasy_nfc. Other values leave the time zone byte in sw_tmp.
			switch (data.options_sw) {
				case 0: sw_tmp = 0x01; break;
				case 1: sw_tmp = 0x02; break;
				case 2: sw_tmp = 0x03; break;
				case 3: sw_tmp = 0x00; break;
				default: break;
			}

			dataBuffer[17] = sw_tmp;

			// The CRC runs over 12..25, so the still-0xFF bytes 18..25 are part of it.
			checksumm = GenerateChecksumCRC16(dataBuffer, 12, 26);
			startval = 26;
			dataBuffer[startval] = (byte) (checksumm & 0xFF);
			startval++;
			dataBuffer[startval] = (byte) ((checksumm >> 8) & 0xFF);
		}
		else if ((CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy")) ||
				(CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy")))
		{
			// Clocks in this name pair get 0xFF location bytes. The switch byte defaults to 0x01
			// for values outside 0..3.
			dataBuffer[12] = (byte) 0xFF;		// GPS Daten abgleichen
			dataBuffer[13] = (byte) 0xFF;
			dataBuffer[14] = (byte) 0xFF;
			dataBuffer[15] = (byte) 0xFF;
			dataBuffer[16] = (byte) 0xFF;
			// Schalter
			byte sw_tmp = 0x01;
			switch (data.options_sw) {
				case 0: sw_tmp = 0x01; break;
				case 1: sw_tmp = 0x02; break;
				case 2: sw_tmp = 0x03; break;
				case 3: sw_tmp = 0x00; break;
				default: break;
			}
			dataBuffer[17] = sw_tmp;

			checksumm = GenerateChecksumCRC16(dataBuffer, 12, 26);
			startval = 26;
			dataBuffer[startval] = (byte) (checksumm & 0xFF);
			startval++;
			dataBuffer[startval] = (byte) ((checksumm >> 8) & 0xFF);
		}

		// Byte 61 holds the time mode and is set to 0 for every image this writer produces.
		dataBuffer[61] = 0;						// Zeitmodus 24h

		// addemptySwitchingTimes returns the same array it was given, so dataBufferx and
		// dataBuffer refer to one buffer. The records written through dataBuffer are therefore
		// covered by the CRC computed over dataBufferx.
		byte[] dataBufferx = addemptySwitchingTimes(dataBuffer);

		// These record fields are reset after each record is written. An entry that matches no
		// branch below is written with zeros in every field except the channel byte.
		int swt_typ = 0, prio = 0;
		long impuls = 0, startTime = 0, endTime = 0, startDate = 0, endDate = 0;
		int d_type_start = 0;
		int d_type_end = 0;

		// Easter of the current year anchors the Easter-relative day numbers (d_type 1).
		Time easter = Defines.easterDate(new Date().getYear() + 1900);
		// Records are 8 bytes each from offset 64, so 56 of them fit before 512.
		startval = 64;
		// Records come out grouped by channel. An entry on several channels produces one record
		// per channel.
		for (int kanalIndex = 0; kanalIndex < CkgData.channelCount(); kanalIndex++)
		{
			for (int i = 0; i < data.data.size() && i < dataBufferx.length; i++)
			{
				ard = data.data.get(i);
				if (ard.kanal[kanalIndex] != 0)
				{
					int dayOfYear;
					switch (ard.typ)
					{
						case 0:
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
							if (ard.funktion != 17)
							{
								// An astro record uses swt_typ 3 for on and 6 for off, with
								// d_type_start 4. startDate carries the weekday mask, and the time
								// carries the same +90 minute bias as the other layouts.
								if (ard.funktion == 22)	// Astrofunktion
								{
									if (ard.einAus == 1) swt_typ = 3;
									else swt_typ = 6;
									prio = 0;
									d_type_start = 4;
									d_type_end = 7;
									long tmp = (ard.schaltzeit / 1000 / 60) >> 0;
									tmp = (tmp * ard.astroOffsetSign + 90);
									startTime = tmp;
									startDate = getWeekdays(data, i);
								}
								// A weekly normal time uses swt_typ 5 or 4, with d_type_start 3
								// marking startDate as a weekday mask.
								if (ard.funktion == 23)
								{
									if (ard.einAus == 1) swt_typ = 5;
									else swt_typ = 4;
									prio = 0;
									d_type_start = 3;
									d_type_end = 7;
									startTime = ard.schaltzeit / 1000 / 60;
									startDate = getWeekdays(data, i);
								}
								// Priority comes from typ through the table below. A priority
								// above 7 puts its bit 3 into the second header byte.
								if (ard.funktion == 24 || ard.funktion == 14 || ard.funktion == 15)
								{
									if (ard.einAus == 1) swt_typ = 11;
									else swt_typ = 8;
									switch (ard.typ)
									{
										case 0: prio = 0; break;
										case 3: prio = 1; break;
										case 4: prio = 2; break;
										case 5: prio = 3; break;
										case 6: prio = 4; break;
										case 7: prio = 5; break;
										case 8: prio = 6; break;
										case 9: prio = 7; break;
										case 10: prio = 8; break;
										case 11: prio = 8; break;
										case 12: prio = 10; break;
										default: break;
									}
									d_type_start = 3;
									d_type_end = 7;
									startTime = ard.schaltzeit / 1000 / 60;
									startDate = getWeekdays(data, i);
								}
								// An impulse record (swt_typ 9, d_type_end 5) stores the pulse
								// length in seconds in place of the end time and date.
								if (ard.funktion == 16)	// Impulsfunktion
								{
									d_type_start = 3;
									d_type_end = 5;
									startDate = getWeekdays(data, i);
									startTime = (ard.schaltzeit / 1000 / 60);
									switch (ard.typ)
									{
										case 0: prio = 0; break;
										case 3: prio = 1; break;
										case 4: prio = 2; break;
										case 5: prio = 3; break;
										case 6: prio = 4; break;
										case 7: prio = 5; break;
										case 8: prio = 6; break;
										case 9: prio = 7; break;
										case 10: prio = 8; break;
										case 11: prio = 8; break;
										case 12: prio = 10; break;
										default: break;
									}
									swt_typ = 9;
									impuls = (ard.impulslaenge / 1000);
								}
								// Functions 18..21 map to swt_typ 12..15.
								// readBuffer_SC18xxeasy_nfc reverses this by adding 6.
								if ((ard.funktion == 18) || (ard.funktion == 19) || (ard.funktion == 20) || (ard.funktion == 21))
								{
									d_type_start = 3;
									d_type_end = 7;
									startDate = getWeekdays(data, i);
									startTime = (ard.schaltzeit / 1000 / 60);
									switch (ard.typ) {
										case 0: prio = 0; break;
										case 3: prio = 1; break;
										case 4: prio = 2; break;
										case 5: prio = 3; break;
										case 6: prio = 4; break;
										case 7: prio = 5; break;
										case 8: prio = 6; break;
										case 9: prio = 7; break;
										case 10: prio = 8; break;
										case 11: prio = 8; break;
										case 12: prio = 10; break;
										default: break;
									}
									switch (ard.funktion)
									{
										case 18: swt_typ = 12; break;
										case 19: swt_typ = 13; break;
										case 20: swt_typ = 14; break;
										case 21: swt_typ = 15; break;
										default: break;
									}
								}
							}
							else	// Kalenderfunktion
							{
								// A calendar record (swt_typ 7) stores start and end day numbers.
								// The d_type values say whether they are counted from Easter (1)
								// or from the start of the year (0).
								swt_typ = 7;
								switch (ard.typ)
								{
									case 3: prio = 1; break;
									case 4: prio = 2; break;
									case 5: prio = 3; break;
									case 6: prio = 4; break;
									case 7: prio = 5; break;
									case 8: prio = 6; break;
									case 9: prio = 7; break;
									case 10: prio = 8; break;
									case 11: prio = 8; break;
									case 12: prio = 10; break;
									default: break;
								}
								startTime = (ard.schaltzeit / 1000 / 60);
								endTime = (ard.schaltstop / 1000 / 60);
								dayOfYear = Defines.dayOfYear(ard.startdatum);
								if (ard.oster != 0) {
									// Adding 366 to the distance from Easter keeps dates before
									// Easter positive. For example, a date ten days before Easter
									// is stored as 356, and readers subtract 366 before shifting
									// from Easter.
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
									d_type_start = 1;
								}
								else {
									// In a non-leap year Defines.addLeapYear adjusts the day
									// number before it is made zero-based, so one day index serves
									// both kinds of year.
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
									d_type_start = 0;
								}
								startDate = dayOfYear;
								dayOfYear = Defines.dayOfYear(ard.stopdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
									d_type_end = 1;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
									d_type_end = 0;
								}
								endDate = dayOfYear;
							}
							break;
						// A date-range record uses swt_typ 25 for on and 24 for off, and always
						// priority 12.
						case 1:
							if (ard.funktion == 14 || ard.funktion == 15)	// an oder aus
							{
								if (ard.einAus == 1) swt_typ = 25;	// An Datum
								else swt_typ = 24;					// Aus Datum
								dayOfYear = Defines.dayOfYear(ard.startdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
									d_type_start = 1;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
									d_type_start = 0;
								}
								startDate = dayOfYear;

								dayOfYear = Defines.dayOfYear(ard.stopdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
									d_type_end = 1;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
									d_type_end = 0;
								}
								endDate = dayOfYear;
								startTime = ard.schaltzeit / 1000 / 60;
								endTime = ard.schaltstop / 1000 / 60;
							}

							// Priority 12 is binary 1100: the header keeps 100 in bits 5..7, and
							// the second byte gets prio >> 3 = 1 in bit 0.
							prio = 12;
							break;
						// A one-date record takes swt_typ 19 or 16 for on/off, 17 for an impulse,
						// and 20..23 for functions 18..21. It always has priority 11.
						case 2:
							if (ard.funktion == 14 || ard.funktion == 15)
							{
								dayOfYear = Defines.dayOfYear(ard.startdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
								}
								startDate = dayOfYear;
								startTime = ard.schaltzeit / 1000 / 60;
								d_type_end = 7;
								if (ard.einAus == 1) swt_typ = 19;
								else swt_typ = 16;
							}
							else if (ard.funktion == 16)
							{
								dayOfYear = Defines.dayOfYear(ard.startdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
								}
								startDate = dayOfYear;
								startTime = ard.schaltzeit / 1000 / 60;
								impuls = ard.impulslaenge / 1000;
								d_type_end = 5;
								swt_typ = 17;
							}
							if ((ard.funktion == 18) || (ard.funktion == 19) || (ard.funktion == 20) || (ard.funktion == 21))
							{
								switch (ard.funktion)
								{
									case 18: swt_typ = 20; break;
									case 19: swt_typ = 21; break;
									case 20: swt_typ = 22; break;
									case 21: swt_typ = 23; break;
									default: break;
								}
								startTime = ard.schaltzeit / 1000 / 60;
								dayOfYear = Defines.dayOfYear(ard.startdatum);
								if (ard.oster != 0) {
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
								}
								else {
									if (!Defines.schaltjahr(ard.startdatum.getYear() + 1900)) {
										dayOfYear = Defines.addLeapYear(dayOfYear);
									}
									dayOfYear--;
								}
								startDate = dayOfYear;
								d_type_end = 7;
							}
							// For typ 2, d_type_start follows the Easter flag; d_type_end was set
							// in each branch above.
							prio = 11;
							if (ard.oster == 1)
								d_type_start = 1;
							else
								d_type_start = 0;
							break;
						default:
							break;
					}
					// nun Werte aufschreiben
					byte HeaderbyteBdg;
					// 5 bit Record Typ, 3 bit Prio
					HeaderbyteBdg = (byte) (swt_typ | prio << 5);
					// Header byte 0 holds swt_typ in bits 0..4 and the low 3 priority bits in bits
					// 5..7. The byte cast drops everything above.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Kanal, Prio-Bit 3
					HeaderbyteBdg = (byte) ((0 << 1) | (kanalIndex << 1) | (prio >> 3));
					// Byte 1 holds the channel in bits 1..2, which the reader extracts with (b >>
					// 1) & 3, and priority bit 3 in bit 0.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Startzeit bit 0-7 Minuten
					HeaderbyteBdg = (byte) (startTime & 0xFF);
					// Bytes 2 and 3 hold the 11-bit start minute. The byte cast keeps only the low
					// 8 bits here.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Startzeit bit 8-10
					// Datum Bit 0-4
					HeaderbyteBdg = (byte) ((startTime >> 8) | startDate << 3);
					// Byte 3 combines start-time bits 8..10 with start-date bits 0..4. For
					// example, 07:30 (450 = 0x1C2) on Monday to Friday (mask 31) gives 0x01 | 31
					// << 3 = 0xF9.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Datum Bit 5-9
					HeaderbyteBdg = (byte) ((startDate >> 5 | d_type_start << 5));
					// Byte 4 holds start-date bits 5..9 and d_type_start in bits 5..7. For mask 31
					// and d_type_start 3 this gives 0x60.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Stopzeit bit 0-7
					HeaderbyteBdg = (byte) ((impuls != 0) ? impuls & 0xFF : endTime & 0xFF);
					// When impuls is non-zero, bytes 5..7 hold the pulse seconds and d_type_end
					// instead of end time and end date.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Stopzeit bit 8-a
					// Stopdatum bit 0-4
					HeaderbyteBdg = (byte) ((impuls != 0) ? (impuls >> 8) : (endTime >> 8 | endDate << 3));
					// Byte 6 holds end-time bits 8..10 and end-date bits 0..4, or the high bits of
					// the pulse length.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Stopdatum bit 5-9
					HeaderbyteBdg = (byte) ((impuls != 0) ? d_type_end << 5 : (endDate >> 5 | d_type_end << 5));
					// Byte 7 holds end-date bits 5..9 and d_type_end in bits 5..7.
					dataBuffer[startval] = HeaderbyteBdg;
					startval += 1;
					// Alle auf Null setzen
					swt_typ = 0; prio = 0; impuls = 0; startTime = 0; endTime = 0; startDate = 0; endDate = 0;
					// Resetting here keeps one entry's impulse or end date from leaking into the
					// next record.
					d_type_start = 0; d_type_end = 0;
				}
			}
		}

		// Checksumme setzen
		checksumm = GenerateChecksumCRC16(dataBufferx, 64, 512);
		// The CRC over 64..511 is stored little-endian at 62/63.
		startval = 62;
		dataBufferx[startval++] = (byte) (checksumm & 0xFF);
		dataBufferx[startval] = (byte) ((checksumm >> 8) & 0xFF);

		return 0;
	}

	/**
	 * Splits a 7-bit weekday mask into flags, Monday first. For example, mask 0x41 gives Monday
	 * and Sunday.
	 */
	private int[] getUsedWdays(int wday_mask) {
		int Wdays[] = { (wday_mask >> 0) & 1,     	// Mo
						(wday_mask >> 1) & 1,     	// Di
						(wday_mask >> 2) & 1,     	// Mi
						(wday_mask >> 3) & 1,     	// Do
						(wday_mask >> 4) & 1,     	// Fr
						(wday_mask >> 5) & 1,	   	// Sa
						(wday_mask >> 6) & 1};     	// So

		return Wdays;
	}

	/**
	 * Returns the result recorded by the constructor.
	 */
	public int GetLastError() {
		return lastError;
	}

	/**
	 * Decodes the packed layout. Settings are read from bytes 48..57, the table version from byte
	 * 4 and the language version from byte 5. Each 8-byte record from 64 to 511 becomes an entry,
	 * and it is kept only when its channel index is below CkgData.channelCount().
	 */
	private int readBuffer_SC18xxeasy_nfc(CldDataArray data, byte[] dataBuffer) {
		int ConfigWord = CkgData.getConfigword();
		CldDataEntries te;

		data.fileDate = new Date();

		data.data = new ArrayList<CldDataEntries>();
		data.zyklusPuls = new long[4];
		data.zyklusPause = new long[4];
		data.zyklusAktiv = new int[4];

		for (int impulsbyte = 0; impulsbyte < 4; impulsbyte++)
		{
			data.zyklusPuls[impulsbyte] = 0L;
			data.zyklusPause[impulsbyte] = 0L;
			data.zyklusAktiv[impulsbyte] = 0;
		}

		final Date firstJan = new Date();
		firstJan.setYear(112);
		firstJan.setDate(1);
		firstJan.setMonth(0);
		firstJan.setHours(0);
		firstJan.setMinutes(0);
		firstJan.setSeconds(0);

		data.options_location_breitengrad_NS = 0;
		data.options_location_laengengrad_EW = 0;

		int startval = 48;
		// Byte 48 selects postcode mode (0) or coordinate mode (1). Any other value leaves the
		// location fields as they were.
		data.options_loc_land_koordinats_gps = dataBuffer[startval];	// GPS Daten
		startval = 53;								// Land
		if (data.options_loc_land_koordinats_gps == 0)
		{
			data.options_location_land = dataBuffer[startval];
		}
		else if (data.options_loc_land_koordinats_gps == 1)
		{
			data.options_location_breitengrad = dataBuffer[startval];
		}

		startval = 54;
		if (data.options_loc_land_koordinats_gps == 0)
		{
			// The signed byte 54 becomes the high half of the value and the unsigned byte 55 the
			// low half.
			int loc_land_plz_tmp = dataBuffer[startval];
			startval++;
			loc_land_plz_tmp = loc_land_plz_tmp << 8 | (dataBuffer[startval] & 0xFF);
			data.options_location_plz_treffer = loc_land_plz_tmp;
			if (data.options_location_breitengrad < 0)
			{
				data.options_location_breitengrad_NS = 1;
			}
		}
		else if (data.options_loc_land_koordinats_gps == 1)
		{
			int Laengengrad_tmp = dataBuffer[startval];
			startval++;
			Laengengrad_tmp = Laengengrad_tmp << 8 | (dataBuffer[startval] & 0xFF);
			data.options_location_laengengrad = Laengengrad_tmp;
			if (data.options_location_laengengrad < 0)
			{
				data.options_location_laengengrad_EW = 1;
			}
		}
		startval = 56;								// Zeitzone
		// The raw time zone byte is stored in the offset field.
		data.options_location_zeitzone_offset = dataBuffer[startval];
		startval = 4;								// Programm Version
		data.options_PLZTABVER = dataBuffer[startval];

		startval = 57;								// Schalter
		data.options_sw = dataBuffer[startval];

		// Inverse of the mapping in writeBuffer_SC18xxeasy_nfc.
		switch (data.options_sw)
		{
			case 0: data.options_sw = 3; break;
			case 1: data.options_sw = 0; break;
			case 2: data.options_sw = 1; break;
			case 3: data.options_sw = 2; break;
			default: break;
		}
		data.options_LANGUAGEVER = dataBuffer[5];
		startval = 49;								// Sprache
		// The language is resolved from the version byte 5 and the raw byte 49 through
		// MainActivity.checkIfLanguageExistsInClock.
		data.options_location_language = MainActivity.checkIfLanguageExistsInClock(MainActivity.getContext(), data.options_LANGUAGEVER, dataBuffer[startval]);

		// Schaltzeiten: je 8 Byte ab Adresse 64
		for (startval = 64; startval < 512; startval++)
		{
			// The seven increments inside the body plus the loop's own increment advance startval
			// by exactly 8 per record. The last record, at 504, ends at byte 511.
			te = new CldDataEntries();
			int kanal = startval + 1;
			te.kanal = new int[CkgData.channelCount()];
			// The channel comes from bits 1..2 of the second record byte. An out-of-range index
			// leaves kanal all zero, so the entry is dropped at the end.
			if (((dataBuffer[kanal] >> 1) & 0x03) < CkgData.channelCount())
			{
				te.kanal[(dataBuffer[kanal] >> 1) & 0x03] = 1;
			}
			te.startdatum = null;
			te.stopdatum = null;
			te.astroOffsetSign = 1;
			te.impulslaenge = 1000;
			int HeaderbyteBdg = dataBuffer[startval];
			// The header is a sign-extended byte, but masking with 0xE0 and 0x1F yields the
			// unsigned fields.
			int prio = (HeaderbyteBdg & 0xE0) >> 5;	// Prio
			int swt_typ = HeaderbyteBdg & 0x1F;			// Typ
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			int dummyA = (HeaderbyteBdg & 0x80) >> 7;
			int dummyB = (HeaderbyteBdg & 0x78) >> 3;
			int prioFull = prio | (HeaderbyteBdg & 1) << 3;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			int startTime = HeaderbyteBdg & 0xFF;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			startTime |= (HeaderbyteBdg & 0x07) << 8;
			int startDate = (HeaderbyteBdg & 0xF8) >> 3;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			int d_type_start = (HeaderbyteBdg & 0xE0) >> 5;
			startDate |= (HeaderbyteBdg & 0x1F) << 5;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			// Bytes 5..6 are decoded both as a 12-bit pulse length and as an 11-bit end time. The
			// record type decides which one is used.
			int impuls = HeaderbyteBdg & 0xFF;
			int endTime = HeaderbyteBdg & 0xFF;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			impuls |= (HeaderbyteBdg & 0x0F) << 8;
			endTime |= (HeaderbyteBdg & 0x07) << 8;
			int endDate = (HeaderbyteBdg & 0xF8) >> 3;
			startval++;
			HeaderbyteBdg = dataBuffer[startval];
			endDate |= (HeaderbyteBdg & 0x1F) << 5;
			int d_type_end = (HeaderbyteBdg & 0xE0) >> 5;
			int[] Wdays;
			// d_type_start selects how startDate is read: 0 as a day offset from firstJan, 3 as a
			// weekday mask and 4 as an astro weekday mask. Easter records (1) and other values
			// fill in no fields.
			switch (d_type_start)
			{
				case 0:		// Anfang od. Ende Datum
					switch (swt_typ)
					{
						case 9:
							te.schaltzeit = startTime * 1000 * 60;
							// Day offsets count from firstJan. For example, startDate 31 yields
							// the date 31 days after it.
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 16;
							te.einAus = 1;
							te.typ = 0;
							te.impulslaenge = impuls * 1000;
							break;
						case 16:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 14;
							te.einAus = 0;
							te.typ = 2;
							break;
						case 17:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 16;
							te.einAus = 1;
							te.typ = 2;
							te.impulslaenge = impuls * 1000;
							break;
						case 19:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 14;
							te.einAus = 1;
							te.typ = 2;
							break;
						case 20:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 18;
							te.einAus = 1;
							te.typ = 2;
							break;
						case 21:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 19;
							te.einAus = 1;
							te.typ = 2;
							break;
						case 22:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 20;
							te.einAus = 1;
							te.typ = 2;
							break;
						case 23:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 21;
							te.einAus = 1;
							te.typ = 2;
							break;
						case 24:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.schaltstop = endTime * 1000 * 60;
							te.stopdatum = new Date(firstJan.getTime() + endDate * 86400000L);
							te.funktion = 14;
							te.einAus = 0;
							te.typ = 1;
							break;
						case 25:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.schaltstop = endTime * 1000 * 60;
							te.stopdatum = new Date(firstJan.getTime() + endDate * 86400000L);
							te.funktion = 14;
							te.einAus = 1;
							te.typ = 1;
							break;
						default:
							break;
					}
					break;
				case 1:		// Ostertag
					break;
				case 3:		// Wochentage
					te.funktion = 14;
					Wdays = getUsedWdays(startDate);
					te.mo = Wdays[0];     	// Mo
					te.di = Wdays[1];     	// Di
					te.mi = Wdays[2];     	// Mi
					te.don = Wdays[3];     	// Do
					te.fr = Wdays[4];     	// Fr
					te.sa = Wdays[5];	   	// Sa
					te.so = Wdays[6];     	// So
					switch (swt_typ)
					{
						case 4:
							te.schaltzeit = startTime * 1000 * 60;
							te.funktion = 23;
							te.einAus = 0;
							break;
						case 5:
							te.schaltzeit = startTime * 1000 * 60;
							te.funktion = 23;
							te.einAus = 1;
							break;
						case 8:
							te.schaltzeit = startTime * 1000 * 60;
							// The function for these types depends on the config word: 7213 gives
							// 24, and otherwise 14 stays from above.
							if (ConfigWord == 7201)
								te.funktion = 14;
							if (ConfigWord == 7213)
								te.funktion = 24;
							te.einAus = 0;
							break;
						case 9:
							te.schaltzeit = startTime * 1000 * 60;
							te.startdatum = new Date(firstJan.getTime() + startDate * 86400000L);
							te.funktion = 16;
							te.einAus = 1;
							te.typ = 0;
							te.impulslaenge = impuls * 1000;
							break;
						case 11:
							te.schaltzeit = startTime * 1000 * 60;
							if (ConfigWord == 7201)
								te.funktion = 14;
							if (ConfigWord == 7213)
								te.funktion = 24;
							te.einAus = 1;
							break;
						case 12:	// Zyklus 1..4, as the writer maps functions 18..21
						case 13:
						case 14:
						case 15:
							te.schaltzeit = startTime * 1000 * 60;
							te.funktion = swt_typ + 6;
							te.einAus = 1;
							break;
						default:
							break;
					}
					break;
				case 4:		// Astro
					te.funktion = 22;
					te.schaltzeit = startTime * 1000 * 60;
					// 5,400,000 ms is the 90-minute bias. For example, startTime 60 gives
					// -1,800,000, which becomes sign -1 and 30 minutes.
					te.schaltzeit -= 5400000L;	// Offset +1:30
					if (te.schaltzeit < 0) {
						te.astroOffsetSign = -1;
						te.schaltzeit = -te.schaltzeit;
					}
					Wdays = getUsedWdays(startDate);
					te.mo = Wdays[0];     	// Mo
					te.di = Wdays[1];     	// Di
					te.mi = Wdays[2];     	// Mi
					te.don = Wdays[3];     	// Do
					te.fr = Wdays[4];     	// Fr
					te.sa = Wdays[5];	   	// Sa
					te.so = Wdays[6];     	// So
					// swt_typ 3 means on and 6 means off. Other types keep einAus at its default.
					if (swt_typ == 3) {
						te.einAus = 1;
						break;
					}
					if (swt_typ == 6) {
						te.einAus = 0;
					}
					break;
				default:
					break;
			}

			if (te.startdatum == null)
			{
				te.startdatum = new Date(firstJan.getTime());
			}
			if (te.stopdatum == null)
			{
				te.stopdatum = new Date(firstJan.getTime());
			}
			// A record that decodes no weekday is treated as active every day and flagged
			// taeglich.
			if (te.mo == 0 && te.di == 0 && te.mi == 0 && te.don == 0
					&& te.fr == 0 && te.sa == 0 && te.so == 0)
			{
				te.so = te.sa = te.fr = te.don = te.mi = te.di = te.mo = 1;
				te.taeglich = 1;
			}
			// Add data to list
			for (int b = 0; b < te.kanal.length; b++)
				if (te.kanal[b] != 0)
				{
					data.data.add(te);
					break;
				}
		}

		return 0;
	}

	/**
	 * Decodes the legacy layout. Checksum blocks are verified first, then the four channel names
	 * at 1520 and the cycle settings at 1648 are read. Finally 5-byte records are decoded from
	 * offset 2, or 491 when CkgData.blockBit() is set. This is the exact inverse of writeBuffer.
	 */
	private int readBuffer(CldDataArray data, byte[] dataBuffer)
	{
		CldDataEntries te;
		// Konfigurationswort
		int version = 0;
		// The config word sits little-endian in bytes 0 and 1 and is not covered by any checksum.
		version |= (dataBuffer[0] & 0xFF) << 0;
		version += (dataBuffer[1] & 0xFF) << 8;
		int checksumcldStart = 2;

		// Each block runs from the previous block's end plus two up to, but not including, the
		// next checksum address. Its unsigned byte sum must equal the little-endian 16-bit value
		// stored at that address.
		for (int n = 0; n < Defines.yearWeek.checksumAddresses.length; n++)
		{
			int checksumcldEnd = Defines.yearWeek.checksumAddresses[n];
			int checksumReal = 0;
			for (int v = checksumcldStart; v < checksumcldEnd; v++)
				checksumReal += dataBuffer[v] & 0xFF;
			int checksumFile = (dataBuffer[checksumcldEnd] & 0xFF) | ((dataBuffer[checksumcldEnd + 1] & 0xFF) << 8);
			// A mismatch shows a toast and returns -1 before data is changed.
			if (checksumFile != checksumReal) {
				Toast mytoast = Toast.makeText(MainActivity.context, MainActivity.getResource().getString(R.string.CHECKSUM_ERROR), Toast.LENGTH_SHORT);
				mytoast.show();
				return -1;
			}
			checksumcldStart = checksumcldEnd + 2;
		}
		data.fileDate = new Date();

		data.data = new ArrayList<CldDataEntries>();
		data.zyklusPuls = new long[4];
		data.zyklusPause = new long[4];
		data.zyklusAktiv = new int[4];

		for (int impulsbyte = 0; impulsbyte < 4; impulsbyte++)
		{
			data.zyklusPuls[impulsbyte] = 0L;
			data.zyklusPause[impulsbyte] = 0L;
			data.zyklusAktiv[impulsbyte] = 0;
		}
		data.channelDescriptor = new String[4];
		// Each of the four name fields is 32 bytes: 21 characters followed by 11 padding bytes,
		// filling 1520..1647. Bytes equal to 127 are skipped.
		int startval = 1520;										// Kanaltexte

		for (int i = 0; i < 4; i++)
		{
			data.channelDescriptor[i] = "";
			for (int c = 0; c < 21; c++)
				if (dataBuffer[startval] != 127)
				{
					// Each other byte is mapped through Defines.dupser.channelDescriptorCharMap.
					data.channelDescriptor[i] = data.channelDescriptor[i] + Defines.dupser.channelDescriptorCharMap[dataBuffer[startval] & 0xFF];
					startval++;
				}
				else startval++;
			for (int n = 0; n < 11; n++)
				startval++;
		}

		// Bits 4..7 of byte 1648 enable the cycle on channels 0..3 in turn.
		startval = 1648;											// Aktivierung
		if ((dataBuffer[startval] & 0x10) != 0)
			data.zyklusAktiv[0] = 1;
		if ((dataBuffer[startval] & 0x20) != 0)
			data.zyklusAktiv[1] = 1;
		if ((dataBuffer[startval] & 0x40) != 0)
			data.zyklusAktiv[2] = 1;
		if ((dataBuffer[startval] & 0x80) != 0)
			data.zyklusAktiv[3] = 1;

		startval++;
		// Four pulse/pause pairs follow in 1649..1664, each a 16-bit little-endian seconds value
		// converted to milliseconds.
		for (int i = 0; i < 4; i++)
		{
			data.zyklusPuls[i] = dataBuffer[startval++] & 0xFF;
			data.zyklusPuls[i] |= (dataBuffer[startval++] & 0xFF) << 8;
			data.zyklusPuls[i] *= 1000;		// von sec nach MSec
			data.zyklusPause[i] = dataBuffer[startval++] & 0xFF;
			data.zyklusPause[i] |= (dataBuffer[startval++] & 0xFF) << 8;
			data.zyklusPause[i] *= 1000;		// von sec nach MSec
		}

		int dateStart = 0;
		// Setting the day to 1 first keeps the later setMonth from rolling into the following
		// month when today's day number is larger than the target month's length.
		Date tmpDate = new Date();
		tmpDate.setDate(1);
		tmpDate.setHours(0);
		tmpDate.setMinutes(0);
		tmpDate.setSeconds(0);

		// firstJan is the zero point for every non-Easter day number in this layout.
		final Date firstJan = new Date();
		firstJan.setYear(112);
		firstJan.setDate(1);
		firstJan.setMonth(0);
		firstJan.setHours(0);
		firstJan.setMinutes(0);
		firstJan.setSeconds(0);

		final Time easter = Defines.easterDate(new Date().getYear() + 1900);

		// The start offset must match the one writeBuffer used for the same CkgData.blockBit()
		// value.
		if (CkgData.blockBit())
			startval = 491;
		else
			startval = 2;

		// The 0x0F filler written by writeBuffer at a record start ends the decoding.
		for (; (startval < dataBuffer.length) && ((dataBuffer[startval] & 0xFF) != 15); startval++)
		{
			te = new CldDataEntries();
			te.startdatum = null;
			te.stopdatum = null;
			te.astroOffsetSign = 1;
			te.impulslaenge = 1000;

			boolean csFound = false;
			// Records never start on a checksum pair. A start that lands on one is moved two bytes
			// forward, matching the writer's skip.
			for (int n = 0; n < Defines.yearWeek.checksumAddresses.length; n++)
			{
				if (startval == Defines.yearWeek.checksumAddresses[n])
				{
					startval += 2;							// Checksummen ueberspringen
					csFound = true;
					break;
				}
			}

			// Filler right after a checksum pair also ends the data.
			if (csFound && (dataBuffer[startval] & 0xFF) == 15)
				return 0;

			// The stored type is the header's low nibble, mapped back as 1..10 to 3..12, 11 and 12
			// to 2, and 13 to 1. This reverses writeBuffer, where typ 5 is stored as 3.
			te.typ = dataBuffer[startval] & 0x0F;
			switch (te.typ)
			{
				case 0:
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
					te.typ = (te.typ + 3 - 1);
					break;
				case 11:
				case 12:
					te.typ = 2;
					break;
				case 13:
					te.typ = 1;
					break;
				default:
					break;
			}
			te.kanal = new int[CkgData.channelCount()];

			// The channel is taken from header bits 4..5; an index at or above channelCount is
			// ignored.
			if (((dataBuffer[startval] >> 4) & 0x03) < CkgData.channelCount())
				te.kanal[((dataBuffer[startval] >> 4) & 3)] = 1;

			// Header bit 6 is the one-time flag.
			te.einmal = ((dataBuffer[startval] & 0x40) != 0) ? 1 : 0;
			int dateEnd;
			switch (te.typ)
			{
				case 0:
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
					// A record is a calendar record when header bit 7 is set and bit 3 of its
					// third byte is clear. The writer sets that bit for functions 22 and 23 to
					// keep them apart.
					if (((dataBuffer[startval] & 0x80) != 0) && ((dataBuffer[startval + 2] & 0x08) == 0))
					{
						te.funktion = 17;	// Kalenderfunktion
						startval++;
						dateStart = (dataBuffer[startval] & 0xFF) << 0;
						startval++;
						dateStart += (dataBuffer[startval] & 0x03) << 8;
						dateEnd = (dataBuffer[startval] & 0xF0) >> 4;
						startval++;
						dateEnd += (dataBuffer[startval] & 0x3F) << 4;
						te.oster = ((dataBuffer[startval] & 0x80) != 0) ? 1 : 0;
						// Both 10-bit day numbers are taken from bytes 1..3, and bit 7 of byte 3
						// is the Easter flag. For example, 0x90, 0xA1, 0x19 give a start of 400
						// and an end of 410.
						if (te.oster != 0)
						{
							dateStart -= 366;
							Time tm = Defines.shiftDate(easter, dateStart);
							te.startdatum = new Date(tm.toMillis(true));
							dateEnd -= 366;
							tm = Defines.shiftDate(easter, dateEnd);
							te.stopdatum = new Date(tm.toMillis(true));
						}
						else
						{
							Log.d("TM nicht Ostern", String.format("%d", dateStart));
							// A day number counts days after firstJan.
							te.startdatum = new Date(firstJan.getTime() + dateStart * 86400000L);
							te.stopdatum = new Date(firstJan.getTime() + dateEnd * 86400000L);
						}
						startval++;
						break;
					}
					// On clock type 1, bit 3 of the third byte marks a timed record: header bit 7
					// clear gives 22 and set gives 23. Without the bit the function is 24.
					// getFunction may still override it for impulses and cycles.
					if (CkgData.clockType() == 1)
					{
						if ((dataBuffer[startval + 2] & 0x08) != 0)
						{
							if ((dataBuffer[startval] & 0x80) == 0)
								te.funktion = 22;
							else
								te.funktion = 23;
						}
						else
						{
							te.funktion = 24;
						}
					}
					startval++;
					// The time is 11 bits of minutes from the second byte and the low 3 bits of
					// the third.
					te.schaltzeit = (dataBuffer[startval] & 0xFF) << 0;
					startval++;
					te.schaltzeit += (dataBuffer[startval] & 0x07) << 8;

					te.schaltzeit *= 60000L;	// Millisekunden

					if (te.funktion == 22)
					{
						// Removes the 90-minute bias the writer added and moves the sign into
						// astroOffsetSign.
						te.schaltzeit -= 5400000L;	// Offset +1:30
						if (te.schaltzeit < 0) {
							te.astroOffsetSign = -1;
							te.schaltzeit = -te.schaltzeit;
						}
					}
					// Monday to Thursday are bits 4..7 of the third byte; Friday to Sunday are
					// bits 0..2 of the fourth.
					if ((dataBuffer[startval] & 0x10) != 0) te.mo = 1;
					if ((dataBuffer[startval] & 0x20) != 0) te.di = 1;
					if ((dataBuffer[startval] & 0x40) != 0) te.mi = 1;
					if ((dataBuffer[startval] & 0x80) != 0) te.don = 1;
					startval++;
					if ((dataBuffer[startval] & 0x01) != 0) te.fr = 1;
					if ((dataBuffer[startval] & 0x02) != 0) te.sa = 1;
					if ((dataBuffer[startval] & 0x04) != 0) te.so = 1;
					// All seven bits set also marks the entry as daily.
					if ((dataBuffer[startval - 1] & 0xF0) == 0xF0 && (dataBuffer[startval] & 0x07) == 0x07)
						te.taeglich = 1;
					// getFunction reads the high nibble of the fourth byte and all of the fifth.
					getFunction(te, dataBuffer, startval);
					startval++;
					break;

				// Same date layout as a calendar record; on or off comes from bit 3 of the fifth
				// byte.
				case 1:
					te.funktion = 14;
					startval++;
					dateStart = (dataBuffer[startval] & 0xFF) << 0;
					startval++;
					dateStart += (dataBuffer[startval] & 0x03) << 8;
					dateEnd = (dataBuffer[startval] & 0xF0) >> 4;
					startval++;
					dateEnd += (dataBuffer[startval] & 0x3F) << 4;
					te.oster = ((dataBuffer[startval] & 0x80) != 0) ? 1 : 0;
					if (te.oster != 0)
					{
						dateStart -= 366;
						Time tm = Defines.shiftDate(easter, dateStart);
						te.startdatum = new Date(tm.toMillis(true));
						dateEnd -= 366;
						tm = Defines.shiftDate(easter, dateEnd);
						te.stopdatum = new Date(tm.toMillis(true));
					}
					else
					{
						te.startdatum = new Date(firstJan.getTime() + dateStart * 86400000L);
						te.stopdatum = new Date(firstJan.getTime() + dateEnd * 86400000L);
					}
					startval++;
					// Bit 3 of the fifth byte matches the te.einAus << 3 that writeBuffer ORs into
					// 0xF4.
					te.einAus = ((dataBuffer[startval] & 0x08) != 0) ? 1 : 0;
					break;

				case 2: // oder auch Bedingung/Wochentag
				{
					int wr = 0;
					// Stored type 12 marks a weekday-in-month record; type 11 marks a fixed day
					// number.
					if ((dataBuffer[startval] & 0x0F) == 0x0C)
					{
						te.wochentag = 1;
					}
					else
					{
						te.wochentag = 0;
					}
					if (te.wochentag == 0)
					{
						// A fixed day is 9 bits. Header bit 7 is bit 8, the high nibble of the
						// third byte gives bits 0..3, and the low nibble of the fourth byte gives
						// bits 4..7. For example, 300 = 0x12C.
						dateStart = ((dataBuffer[startval] & 0x80) << 1);
					}
					else
					{
						wr = ((dataBuffer[startval] & 0x80) != 0) ? 1 : 0;
					}
					startval++;
					te.schaltzeit = (dataBuffer[startval] & 0xFF) << 0;
					startval++;
					te.schaltzeit += (dataBuffer[startval] & 0x07) << 8;

					te.schaltzeit *= 60000L;	// Millisekunden
					if (te.wochentag == 0)
					{
						dateStart += (dataBuffer[startval] & 0xF0) >> 4;
						startval++;
						dateStart += (dataBuffer[startval] & 0x0F) << 4;
						te.startdatum = new Date(firstJan.getTime() + dateStart * 86400000L);
					}
					else
					{
						// Three weekday bits are gathered from header bit 7, bit 3 of the third
						// byte and bit 3 of the fourth.
						wr += ((dataBuffer[startval] & 0x08) != 0) ? 2 : 0;
						tmpDate.setMonth(((dataBuffer[startval] & 0xF0) >> 4) - 1);
						startval++;
						wr += ((dataBuffer[startval] & 0x08) != 0) ? 4 : 0;
						int weekday = dataBuffer[startval] & 0x07;
						// The month is stored one-based in the third byte's high nibble. The
						// fourth byte's low 3 bits go to Defines.xterWochentag together with wr.
						te.startdatum = Defines.xterWochentag(tmpDate.getYear(), tmpDate.getMonth() + 1, weekday, wr);
					}
					getFunction(te, dataBuffer, startval);
					startval++;
					break;
				}
				default:
					break;
			}
			// Dates not set by the record default to firstJan.
			if (te.startdatum == null)
				te.startdatum = new Date(firstJan.getTime());
			if (te.stopdatum == null)
				te.stopdatum = new Date(firstJan.getTime());

			if (te.mo == 0 && te.di == 0 && te.mi == 0 && te.don == 0 && te.fr == 0 && te.sa == 0 && te.so == 0)
			{
				te.so = te.sa = te.fr = te.don = te.mi = te.di = te.mo = 1;
				te.taeglich = 1;
			}
			// Add data to list
			for (int b = 0; b < te.kanal.length; b++)
			{
				if (te.kanal[b] != 0)
				{
					data.data.add(te);
					break;
				}
			}
		}
		return 0;
	}

	/**
	 * Encodes the legacy layout. The config word goes at 0..1, 5-byte records are grouped by
	 * channel from offset 2 or 491, channel names at 1520 and cycles at 1648, followed by 16-bit
	 * byte sums after each block.
	 */
	private int writeBuffer(CldDataArray data, byte[] dataBuffer)
	{
		CldDataEntries te;

		// An empty list is rejected before the buffer is touched.
		if (data.data.size() == 0)
			return (R.string.cld_empty);

		// 0x0F marks free space, and readBuffer stops on it at a record start. The buffer must
		// therefore hold at least 1667 bytes.
		Arrays.fill(dataBuffer, 0, 1667, (byte) 0x0F);

		int startval = 0;
		// The config word is stored low byte first, outside every checksum.
		dataBuffer[startval + 0] = (byte) (CkgData.getConfigword() >> 0);
		dataBuffer[startval + 1] = (byte) (CkgData.getConfigword() >> 8);

		// Each name field is 21 characters mapped by Defines.dupser.getSign, followed by 11
		// padding bytes of 127. A null name becomes all 127.
		startval = 1520;									// Kanaltexte
		for (int i = 0; i < 4; i++)
		{
			for (int c = 0; c < 21; c++)
			{
				if (data.channelDescriptor[i] != null && c < data.channelDescriptor[i].length())
					dataBuffer[startval++] = Defines.dupser.getSign(data.channelDescriptor[i].charAt(c));
				else
					dataBuffer[startval++] = (byte) 127;
			}
			for (int c = 0; c < 11; c++)
			{
				dataBuffer[startval++] = (byte) 127;
			}
		}

		startval = 1648;										// Aktivierung
		// Bits 4..7 carry the per-channel cycle flags that readBuffer checks.
		dataBuffer[startval + 0] = (byte) 0;
		if (data.zyklusAktiv[0] != 0) dataBuffer[startval + 0] |= 0x10;		// Kanal a
		if (data.zyklusAktiv[1] != 0) dataBuffer[startval + 0] |= 0x20;		// Kanal b
		if (data.zyklusAktiv[2] != 0) dataBuffer[startval + 0] |= 0x40;		// Kanal c
		if (data.zyklusAktiv[3] != 0) dataBuffer[startval + 0] |= (byte) 0x80;		// Kanal d
		// For a CldDataAstro whose withExtra() is true, the whole byte is replaced with 1, which
		// also drops the cycle bits.
		if (data instanceof CldDataAstro && ((CldDataAstro) data).withExtra())
			dataBuffer[startval + 0] = (byte) 1;
		startval++;
		// Milliseconds are truncated to seconds and stored as 16-bit little-endian pairs in
		// 1649..1664.
		for (int i = 0; i < 4; i++)
		{
			dataBuffer[startval + 0] = (byte) ((data.zyklusPuls[i] / 1000) >> 0);
			dataBuffer[startval + 1] = (byte) ((data.zyklusPuls[i] / 1000) >> 8);
			dataBuffer[startval + 2] = (byte) ((data.zyklusPause[i] / 1000) >> 0);
			dataBuffer[startval + 3] = (byte) ((data.zyklusPause[i] / 1000) >> 8);
			startval += 4;
		}

		int dayOfYear = 0;
		Time easter = Defines.easterDate(new Date().getYear() + 1900);
		// Must match the start offset in readBuffer for the same CkgData.blockBit() value.
		if (CkgData.blockBit())
			startval = 491;
		else
			startval = 2;
		// Records are grouped by channel, so an entry on several channels is written once per
		// channel.
		for (int kanalIndex = 0; kanalIndex < CkgData.channelCount(); kanalIndex++)
		{
			for (int i = 0; i < data.data.size() && i < dataBuffer.length; i++)
			{
				te = data.data.get(i);
				if (te.kanal[kanalIndex] != 0)
				{
					int typ = 0;
					// The five record bytes are zeroed first because the code below builds them
					// with OR.
					Arrays.fill(dataBuffer, startval, startval + 5, (byte) 0);
					switch (te.typ)
					{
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
							// typ 3..12 maps to stored type 1..10 and then falls through into the
							// typ 0 code. typ 0 keeps stored type 0.
							typ = te.typ - 3 + 1;	// Relais/Lampe
						case 0:
							// The header holds the stored type, the channel in bits 4..5, the
							// one-time flag in bit 6, and bit 7 for function 23.
							if (te.funktion != 17)
							{
								dataBuffer[startval] = (byte) typ;
								dataBuffer[startval] |= (byte) (kanalIndex << 4);
								dataBuffer[startval] |= (byte) (te.einmal << 6);
								if (te.funktion == 23)
									dataBuffer[startval] |= (byte) 0x80;

								startval++;
								if (te.funktion == 22)
								{
									// The signed offset plus 90 minutes must stay within 0..2047
									// for the 11-bit field. For example, +45 is stored as 135.
									long tmp = (te.schaltzeit / 1000 / 60) >> 0;
									tmp = (tmp * te.astroOffsetSign + 90);
									dataBuffer[startval] = (byte) (tmp);
									startval++;
									dataBuffer[startval] = (byte) (((tmp >> 8) & 0x07));
								}
								else
								{
									dataBuffer[startval] = (byte) ((te.schaltzeit / 1000 / 60) >> 0);			// 8 BIT
									startval++;
									dataBuffer[startval] = (byte) (((te.schaltzeit / 1000 / 60) >> 8) & 0x07);	// 3 BIT
								}
								// Bit 3 marks functions 22 and 23. readBuffer relies on it to tell
								// timed records from calendar records.
								if ((te.funktion == 22) || (te.funktion == 23))
									dataBuffer[startval] |= (byte) 0x08;
								// Weekday bits here match the ones readBuffer decodes: Monday to
								// Thursday in this byte, Friday to Sunday in the next.
								if (te.mo != 0)
									dataBuffer[startval] |= (byte) 0x10;		// Mo
								if (te.di != 0)
									dataBuffer[startval] |= (byte) 0x20;		// Di
								if (te.mi != 0)
									dataBuffer[startval] |= (byte) 0x40;		// Mi
								if (te.don != 0)
									dataBuffer[startval] |= (byte) 0x80;		// Do
								startval++;
								if (te.fr != 0)
									dataBuffer[startval] |= (byte) 0x01;		// Fr
								if (te.sa != 0)
									dataBuffer[startval] |= (byte) 0x02;		// Sa
								if (te.so != 0)
									dataBuffer[startval] |= (byte) 0x04;		// So

								// fillFunction writes the function code into the high nibble of
								// this byte and into the fifth byte.
								fillFunction(te, dataBuffer, startval);
								startval++;
							}
							else
							{
								// A calendar record sets header bit 7 but never bit 3 of the third
								// byte, which is how readBuffer recognises it.
								dataBuffer[startval] = (byte) typ;
								dataBuffer[startval] |= (byte) (kanalIndex << 4);
								dataBuffer[startval] |= (byte) (te.einmal << 6);
								dataBuffer[startval] |= (byte) 0x80;
								startval++;
								// Day numbers are built as in writeBuffer_SC18xxeasy_nfc, with 366
								// added to Easter offsets.
								dayOfYear = Defines.dayOfYear(te.startdatum);
								if (te.oster != 0)
								{
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
								}
								else
								{
									if (!Defines.schaltjahr(te.startdatum.getYear() + 1900))
										dayOfYear = Defines.addLeapYear(dayOfYear);
									dayOfYear--;
								}

								// Start-day bits 0..7 go into the second byte and bits 8..9 into
								// the third. For example, 400 = 0x190 gives 0x90 and 0x01.
								dataBuffer[startval] = (byte) ((dayOfYear >> 0));
								startval++;
								dataBuffer[startval] = (byte) ((dayOfYear >> 8));

								dayOfYear = Defines.dayOfYear(te.stopdatum);
								if (te.oster != 0)
								{
									dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
								}
								else
								{
									if (!Defines.schaltjahr(te.stopdatum.getYear() + 1900))
										dayOfYear = Defines.addLeapYear(dayOfYear);
									dayOfYear--;
								}

								// End-day bits 0..3 fill the high nibble of the third byte and
								// bits 4..9 the fourth. For example, 410 = 0x19A gives 0xA1 and
								// 0x19.
								dataBuffer[startval] |= (byte) ((dayOfYear >> 0) << 4);
								startval++;
								dataBuffer[startval] = (byte) ((dayOfYear >> 4) << 0);
								dataBuffer[startval] |= (byte) ((te.oster << 7));
								startval++;
								// The fifth byte of a calendar record is fixed at 0xF0.
								dataBuffer[startval] = (byte) 0xF0;
							}
							break;
						case 1:
							// Stored type 13 is the date-range type. The fifth byte 0xF4 carries
							// on or off in bit 3.
							dataBuffer[startval] = 13;
							dataBuffer[startval] |= (byte) (kanalIndex << 4);
							dataBuffer[startval] |= (byte) (te.einmal << 6);
							startval++;
							dayOfYear = Defines.dayOfYear(te.startdatum);
							if (te.oster != 0)
							{
								dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
							}
							else
							{
								if (!Defines.schaltjahr(te.startdatum.getYear() + 1900))
									dayOfYear = Defines.addLeapYear(dayOfYear);
								dayOfYear--;
							}
							dataBuffer[startval] = (byte) ((dayOfYear >> 0));
							startval++;
							dataBuffer[startval] = (byte) ((dayOfYear >> 8));

							dayOfYear = Defines.dayOfYear(te.stopdatum);
							if (te.oster != 0)
							{
								dayOfYear = dayOfYear - (easter.yearDay + 1) + 366;
							}
							else
							{
								if (!Defines.schaltjahr(te.stopdatum.getYear() + 1900))
									dayOfYear = Defines.addLeapYear(dayOfYear);
								dayOfYear--;
							}
							dataBuffer[startval] |= (byte) ((dayOfYear >> 0) << 4);
							startval++;

							dataBuffer[startval] = (byte) ((dayOfYear >> 4) << 0);
							dataBuffer[startval] |= (byte) ((te.oster << 7));
							startval++;
							// Matches the bit readBuffer reads back into einAus.
							dataBuffer[startval] = (byte) 0xF4;
							dataBuffer[startval] |= (byte) (te.einAus << 3);
							break;

						case 2:
							// Stored type 11 holds a fixed day and 12 a weekday in a month.
							if (te.wochentag == 0)
							{
								dataBuffer[startval] = 11;
							}
							else
							{
								dataBuffer[startval] = 12;
							}
							dataBuffer[startval] |= (byte) (kanalIndex << 4);
							dataBuffer[startval] |= (byte) (te.einmal << 6);
							if (te.wochentag == 0)
							{
								dayOfYear = Defines.dayOfYear(te.startdatum);
								if (!Defines.schaltjahr(te.startdatum.getYear() + 1900))
									dayOfYear = Defines.addLeapYear(dayOfYear);
								dayOfYear--;
								// Bit 8 of the day number goes into header bit 7, which readBuffer
								// reads back as dateStart bit 8.
								dataBuffer[startval] |= (byte) (((dayOfYear >> 8) << 7));
							}
							else
							{
								// The Monday-based weekday is split over three bits: bit 0 in the
								// header, bit 1 in the third byte and bit 2 in the fourth.
								dataBuffer[startval] |= (byte) ((Defines.weekDayMondayZero(te.startdatum) & 1) << 7);
							}
							startval++;
							dataBuffer[startval] = (byte) ((te.schaltzeit / 1000 / 60) >> 0);			// 8 BIT
							startval++;
							dataBuffer[startval] = (byte) (((te.schaltzeit / 1000 / 60) >> 8) & 0x07);	// 3 BIT

							if (te.wochentag != 0)
								dataBuffer[startval] |= (byte) (((Defines.weekDayMondayZero(te.startdatum) & 2) >> 1) << 3);

							if (te.wochentag == 0)
							{
								// Day bits 0..3 go into the high nibble of the third byte; bits
								// 4..7 go into the low nibble of the fourth.
								dataBuffer[startval] |= (byte) ((dayOfYear >> 0) << 4);
								startval++;
								dataBuffer[startval] = (byte) (((dayOfYear & 0xFF) >> 4) << 0);
							}
							else
							{
								// The month is stored one-based in the high nibble.
								dataBuffer[startval] |= (byte) ((te.startdatum.getMonth() + 1) << 4);
								startval++;
								dataBuffer[startval] = (byte) Defines.xterWochentag(te.startdatum);
								dataBuffer[startval] |= (byte) (((Defines.weekDayMondayZero(te.startdatum) & 4) >> 2) << 3);
							}
							fillFunction(te, dataBuffer, startval);
							startval++;
							break;
						default:
							break;
					}

					// Moves to the next record and steps past a checksum pair when the next
					// position is a checksum address, mirroring the skip in readBuffer.
					startval++;
					for (int r = 0; r < Defines.yearWeek.checksumAddresses.length; r++)
					{
						if (startval == Defines.yearWeek.checksumAddresses[r])
						{
							startval += 2;
							break;
						}
					}
				}
			}
		}
		int checksumm = 0;
		// The first block is the byte sum of 2..231, stored at 232/233.
		for (startval = 2; startval < 232; startval++)
		{
			checksumm += dataBuffer[startval] & 0xFF;
		}

		// Holds only when assertions are enabled. It ties this layout to the first checksum
		// address that readBuffer uses.
		assert startval == Defines.yearWeek.checksumAddresses[0];
		dataBuffer[startval++] = (byte) (checksumm >> 0);
		dataBuffer[startval++] = (byte) (checksumm >> 8);

		// Five more 255-byte blocks each get their sum in the two bytes that follow. The first
		// covers 234..488 with its sum at 489/490, and the last covers 1262..1516 with its sum at
		// 1517/1518.
		for (int v = 0; v < 5; v++)
		{
			checksumm = 0;
			for (int x = 0; x < 255; x++)
				checksumm += dataBuffer[startval + x] & 0xFF;
			startval += 255;
			dataBuffer[startval++] = (byte) (checksumm >> 0);
			dataBuffer[startval++] = (byte) (checksumm >> 8);
		}
		// Byte sum of the activation and cycle bytes 1648..1664, stored at 1665/1666.
		startval = 1648;
		checksumm = 0;
		for (int x = 0; x < 17; x++)
			checksumm += (dataBuffer[startval + x] & 0xFF);
		startval += 17;
		dataBuffer[startval++] = (byte) (checksumm >> 0);
		dataBuffer[startval++] = (byte) (checksumm >> 8);

		// A CldData of the subtype matching the clock type is built over the finished buffer.
		CldData cld = null;
		switch (CkgData.clockType())
		{
			case 1:	cld = new CldDataAstro		(dataBuffer, 0);				break;
			case 2: cld = new CldData			(dataBuffer, 0);				break;
			case 3:	cld = new CldData			(dataBuffer, 0);				break;
			case 4:	cld = new CldData			(dataBuffer, 0);				break;
			case 5:	cld = new CldDataDaemmerung	(dataBuffer, 0);				break;
			default: break;
		}

		if (cld != null && GetLastError() != 0)
			return R.string.CHECKSUM_ERROR;
		else
			return 0;
	}

	/**
	 * Encodes the function into the high nibble of the byte at startval and into the byte after
	 * it. getFunction reverses this.
	 */
	private void fillFunction(CldDataEntries te, byte[] dataBuffer, int startval)
	{
		switch (te.funktion)
		{
			case 14:
			case 15:
			case 22:
			case 23:
			case 24:
				// On/off functions write 0xF4 with on or off in bit 3. The 0xF high nibble is what
				// getFunction checks to rule out an impulse.
				dataBuffer[startval + 1] = (byte) 4;
				dataBuffer[startval + 1] |= (byte) (te.einAus << 3);
				dataBuffer[startval + 1] |= (byte) 0xF0;
				break;

			case 16:
				// The pulse length in seconds is split: bits 0..3 go into the high nibble here and
				// the rest into the next byte. For example, 20 s gives nibble 4 and a next byte of
				// 1. It reads back as an impulse only below 3840 s.
				dataBuffer[startval + 0] |= (byte) (((te.impulslaenge / 1000) >> 0) << 4);
				dataBuffer[startval + 1] = (byte) ((te.impulslaenge / 1000) >> 4);
				break;

			case 18:
				// Cycle functions 18..21 become 0xF8..0xFB.
				dataBuffer[startval + 1] = (byte) 0xF8;
				break;

			case 19:
				dataBuffer[startval + 1] = (byte) 0xF9;
				break;

			case 20:
				dataBuffer[startval + 1] = (byte) 0xFA;
				break;

			case 21:
				dataBuffer[startval + 1] = (byte) 0xFB;
				break;

			default:
				break;
		}
	}

	/**
	 * Decodes the function written by fillFunction from the high nibble at startval and the byte
	 * at startval + 1.
	 */
	private void getFunction(CldDataEntries te, byte[] dataBuffer, int startval)
	{
		// Any high nibble other than 0xF in the second byte means the pair holds a pulse length in
		// seconds.
		if (((dataBuffer[startval + 1] & 0xF0) != 0xF0))
		{
			te.funktion = 16;																			// Normale Impulslaenge
			te.impulslaenge = (dataBuffer[startval] & 0xF0) >> 4;
			te.impulslaenge += (dataBuffer[startval + 1] & 0xFF) << 4;
			te.impulslaenge *= 1000;													// Millisekunden
		}
		else
		{
			// 248..251 are the cycle codes 0xF8..0xFB.
			switch (dataBuffer[startval + 1] & 0xFF)
			{
				case 248:
					te.funktion = 18;
					break;
				case 249:
					te.funktion = 19;
					break;
				case 250:
					te.funktion = 20;
					break;
				case 251:
					te.funktion = 21;
					break;

				default:
					// The on/off flag is bit 3. On clock type 1 the function chosen by readBuffer
					// is kept; other types get 14 for on and 15 for off.
					te.einAus = (dataBuffer[startval + 1] & 0x08) != 0 ? 1 : 0;
					if (CkgData.clockType() != 1)
					{
						if (te.einAus == 0)
							te.funktion = 15;
						else
							te.funktion = 14;
					}
					break;
			}
		}
	}

	/**
	 * Reads the settings at 672..689 into the static state of CldDataDaemmerung, verifies their
	 * byte sum at 690/691, and then lets CldDataDaemmerung.get_SWT_Format decode 9-byte records
	 * from 32.
	 */
	private int readBufferDaemmerung(CldDataArray data, byte[] dataBuffer) {
		data.fileDate = new Date();
		data.data = new ArrayList<CldDataEntries>();
		data.zyklusPuls = new long[4];
		data.zyklusPause = new long[4];
		data.zyklusAktiv = new int[4];
		data.channelDescriptor = new String[4];
		// Bit 5 of byte 672 is the flag passed to setASW.
		int startval = 672;
		if ((dataBuffer[startval] & 0x20) != 0)
			CldDataDaemmerung.setASW(1);
		else
			CldDataDaemmerung.setASW(0);
		int val = dataBuffer[680] & 0xFF;
		// << binds tighter than &, so the signed high byte is shifted first and then masked to
		// 0xFF00, which strips the sign extension.
		CldDataDaemmerung.setLuxSchwelleMorgensVal(val | dataBuffer[681] << 8 & 0xFF00);
		val = dataBuffer[682] & 0xFF;
		CldDataDaemmerung.setLuxSchwelleAbendsVal(val | dataBuffer[683] << 8 & 0xFF00);
		CldDataDaemmerung.setLuxHysterese(dataBuffer[684] & 0xFF);
		val = dataBuffer[685] & 0xFF;
		// Both delays are stored as 16-bit seconds and converted to milliseconds here.
		CldDataDaemmerung.setLuxVerzoegerung((val | dataBuffer[686] << 8 & 0xFF00) * 1000);
		val = dataBuffer[687] & 0xFF;
		CldDataDaemmerung.setExtEingangTimer((val | dataBuffer[688] << 8 & 0xFF00) * 1000);
		// Bit 2 of byte 689 selects input mode 0, bit 1 selects 2, and neither selects 1. This
		// mirrors writeBufferDaemmerung.
		if ((dataBuffer[689] & 0x04) != 0)
			CldDataDaemmerung.setExtEingang(0);
		else if ((dataBuffer[689] & 0x02) != 0)
			CldDataDaemmerung.setExtEingang(2);
		else
			CldDataDaemmerung.setExtEingang(1);
		// Bit 0 set gives input type 0; clear gives 1.
		if ((dataBuffer[689] & 0x01) != 0)
			CldDataDaemmerung.setExtEingangTyp(0);
		else
			CldDataDaemmerung.setExtEingangTyp(1);

		// The settings are already applied to CldDataDaemmerung before this check, even when it
		// fails.
		int checksum = 0;
		for (int k = startval; k < 690; k++)
			checksum += dataBuffer[k] & 0xFF;
		int checksumBuffer = dataBuffer[690] & 0xFF;
		checksumBuffer += dataBuffer[691] << 8 & 0xFF00;
		// On a mismatch -1 is returned and data.data stays empty.
		if (checksum == checksumBuffer)
		{
			// Schaltzeiten: je 9 Byte
			for (startval = 32; startval < 572; startval += 9)
			{
				// Up to 60 records fit between 32 and 571. Decoding stops at the first record for
				// which get_SWT_Format returns 0.
				CldDataEntries entry = new CldDataEntries();
				// Requires data to be a CldDataDaemmerung; the constructor only routes such
				// objects here.
				int success = ((CldDataDaemmerung) data).get_SWT_Format(dataBuffer, startval, entry);
				if (success == 0)
					break;
				data.data.add(entry);
			}
			return 0;
		}
		return -1;
	}

	/**
	 * Encodes the Daemmerung layout: config word at 0..1, settings at 672..689 with their sum at
	 * 690/691, and up to 60 records of 9 bytes from 32 with their sum at 572/573.
	 */
	private int writeBufferDaemmerung(CldDataArray data, byte[] dataBuffer) {
		// The whole buffer is filled here, not just a fixed prefix. The settings area is zeroed
		// right after.
		Arrays.fill(dataBuffer, (byte) 0x0F);

		int val = 0;
		// Clears 672..692 so the OR operations below start from zero.
		for (int i = 0; i < 21; i++)
		{
			dataBuffer[672 + i] = 0;
		}
		dataBuffer[0] = (byte) (CkgData.getConfigword() >> 0);
		dataBuffer[1] = (byte) (CkgData.getConfigword() >> 8);

		int startval = 672;
		dataBuffer[startval] = (byte) 0x43;	// 0100 0011
		// Bit 4 is set when any entry has typ 2 or 3..12.
		boolean extraDa = false;
		for (CldDataEntries elem : data.data)
		{
			if (elem.typ == 2 || (elem.typ >= 3 && elem.typ <= 12))
			{
				extraDa = true;
				break;
			}
		}
		if (extraDa) dataBuffer[startval] |= 0x10;
		if (CldDataDaemmerung.getASW() != 0) dataBuffer[startval] |= 0x20;
		// Values are stored little-endian through Defines.lobyte/hibyte, and delays are stored in
		// whole seconds.
		dataBuffer[680] = Defines.lobyte(CldDataDaemmerung.getLuxSchwelleMorgensVal());
		dataBuffer[681] = Defines.hibyte(CldDataDaemmerung.getLuxSchwelleMorgensVal());
		dataBuffer[682] = Defines.lobyte(CldDataDaemmerung.getLuxSchwelleAbendsVal());
		dataBuffer[683] = Defines.hibyte(CldDataDaemmerung.getLuxSchwelleAbendsVal());
		dataBuffer[684] = Defines.lobyte(CldDataDaemmerung.getLuxHysterese());
		dataBuffer[685] = Defines.lobyte((int) (CldDataDaemmerung.getLuxVerzoegerung() / 1000));
		dataBuffer[686] = Defines.hibyte((int) (CldDataDaemmerung.getLuxVerzoegerung() / 1000));
		dataBuffer[687] = Defines.lobyte((int) (CldDataDaemmerung.getExtEingangTimer() / 1000));
		dataBuffer[688] = Defines.hibyte((int) (CldDataDaemmerung.getExtEingangTimer() / 1000));
		dataBuffer[689] = 0;
		if (CldDataDaemmerung.getExtEingang() == 0) dataBuffer[689] |= 0x04;
		if (CldDataDaemmerung.getExtEingang() == 2) dataBuffer[689] |= 0x02;
		if (CldDataDaemmerung.getExtEingangTyp() == 0) dataBuffer[689] |= 0x01;

		// The sum covers 672..689. Only its low 16 bits are kept in 690/691.
		for (int k = startval; k < 690; k++)
			val += dataBuffer[k] & 0xFF;
		dataBuffer[690] = Defines.lobyte(val);
		dataBuffer[691] = Defines.hibyte(val);

		// Stops after 60 records or at the end of the list. Entries beyond 60 are not written.
		int c = 0;
		for (startval = 32; startval < 572 && c < data.data.size(); )
		{
			((CldDataDaemmerung) data).set_SWT_Format(dataBuffer, startval, data.data.get(c++));
			startval += 9;
		}
		// The record checksum covers all of 32..571, including the unused filler slots.
		val = 0;
		for (int k = 32; k < 572; k++)
			val += dataBuffer[k] & 0xFF;
		dataBuffer[572] = Defines.lobyte(val);
		dataBuffer[573] = Defines.hibyte(val);

		return 0;
	}

	/**
	 * CRC-16 with polynomial 0x1021, initial value 0xFFFF, most significant bit first, with no
	 * reflection or final XOR, over bytes from start up to but not including end. An empty range
	 * returns 0xFFFF.
	 */
	public static int GenerateChecksumCRC16(byte[] bytes, int start, int end) {
		// CRC-16 (Polynom 0x1021, Startwert 0xFFFF)
		final int POLY = 0x1021;
		int Crc = 0xffff;
		int i, j;

		for (i = start; i < end; i++)
		{
			// A negative byte sign-extends, but that only sets bits above 15. Those bits move
			// further up with each shift and are masked off at the end, so the low 16 bits match
			// an unsigned calculation.
			Crc ^= (bytes[i] << 8);
			j = 8;
			do
			{
				if ((Crc & 0x8000) != 0)
					Crc = (Crc << 1) ^ POLY;
				else
					Crc = Crc << 1;
			} while (--j > 0);
		}

		return (Crc & 0xFFFF);
	}

	/**
	 * Marks all 56 slots of 8 bytes between 64 and 511 as 0xFF and returns the same array.
	 */
	private byte[] addemptySwitchingTimes(byte[] dataBuffer)
	{
		for (int i = 64; i < 512; i += 8)
		{
			dataBuffer[i + 0] = (byte) 0xFF;
			dataBuffer[i + 1] = (byte) 0xFF;
			dataBuffer[i + 2] = (byte) 0xFF;
			dataBuffer[i + 3] = (byte) 0xFF;
			dataBuffer[i + 4] = (byte) 0xFF;
			dataBuffer[i + 5] = (byte) 0xFF;
			dataBuffer[i + 6] = (byte) 0xFF;
			dataBuffer[i + 7] = (byte) 0xFF;
		}
		return dataBuffer;
	}

	/**
	 * Builds the weekday mask for entry i, with Monday in bit 0 through Sunday in bit 6, as the
	 * inverse of getUsedWdays. For example, Monday to Friday gives 31.
	 */
	private long getWeekdays(CldDataArray data, int i)
	{
		long wd = 0;
		if (data.data.get(i).mo != 0) wd |= 1;			// Mo
		if (data.data.get(i).di != 0) wd |= 2;			// Di
		if (data.data.get(i).mi != 0) wd |= 4;			// Mi
		if (data.data.get(i).don != 0) wd |= 8;			// Do
		if (data.data.get(i).fr != 0) wd |= 16;		// Fr
		if (data.data.get(i).sa != 0) wd |= 32;			// Sa
		if (data.data.get(i).so != 0) wd |= 64;			// So
		return wd;
	}
}
