package de.ellano.pp60pro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends Activity implements LocationListener{

     
    private static CldData cld;
    
    private Intent i;
    
    public static Context context;
    public static Resources res;
    
    int latitude;
    int longitude;
    String manufacturer;
    String buildConfig;
    
    LinearLayout.LayoutParams optionslist_params;
    float dpHeight;
    
    ImageButton optionslist_hide;
    RelativeLayout optionslist_weight;


    Map hashMapPLZtoKoordinaten; // Map  -> (PLZ,PLZCoordinates.class);
	
	/**
	 * Builds resource names from the table version and the country index options_text[1]. For
	 * example, version 16 and country 3 give "VER16_GPS_plz3". The five arrays are parallel, and
	 * each must be at least as long as the PLZ array. A name that is not found resolves to 0, and
	 * reading it throws.
	 */
	private void createPLZMap(){
		int[] options_text = cld.getOptions();
		int PLZTabVersion = cld.getPLZTabVer();
			/* Notnagel um die Version 1 mit Version 16 technisch gleich zu behandeln. */
		if (PLZTabVersion == 1) PLZTabVersion = 16; 		
		
        int PLZname = context.getResources().getIdentifier("VER" + PLZTabVersion + "_GPS_plz" + options_text[1], "array", context.getPackageName());
        int PLZlongitude = context.getResources().getIdentifier("VER" + PLZTabVersion + "_GPS_longitude" + options_text[1], 
                    "array", context.getPackageName());
        int PLZlatitude = context.getResources().getIdentifier("VER" + PLZTabVersion + "_GPS_latitude" + options_text[1], 
                    "array", context.getPackageName());
        int PLZGMT = context.getResources().getIdentifier("VER" + PLZTabVersion + "_GPS_gmt" + options_text[1], 
                    "array", context.getPackageName());
        int PLZTreffer = context.getResources().getIdentifier("VER" + PLZTabVersion + "_GPS_treffer" + options_text[1], 
                    "array", context.getPackageName());
        
		String[] PLZ = res.getStringArray(PLZname);
        int[] plz_longitude = res.getIntArray(PLZlongitude);
        int[] plz_latitude = res.getIntArray(PLZlatitude);
        int[] plz_GMT = res.getIntArray(PLZGMT);
        int[] plz_Treffer = res.getIntArray(PLZTreffer);

        for (int i=0; i<PLZ.length;i++){
	        PLZCoordinates PLZi = new PLZCoordinates(PLZ[i],plz_longitude[i],plz_latitude[i],plz_GMT[i],plz_Treffer[i]);
	        // A duplicate PLZ replaces the earlier entry. This method only adds entries, so
	        // entries from previously loaded countries stay in the map.
	        hashMapPLZtoKoordinaten.put(PLZ[i], PLZi); 					// Map füllen
        }
	}
 
    /*PLZ zu Koordinaten suchen anhand der PLZ-Map*/ 
    private void PLZtoKoordinates(String PLZ, Boolean ToastAktivInaktiv){

    	PLZCoordinates koordinaten;

    	// An unknown PLZ gives null. The NullPointerException that follows is caught below, so cld
    	// keeps its old coordinates.
    	koordinaten = (PLZCoordinates)hashMapPLZtoKoordinaten.get(PLZ);
    	
        String[] tempSTR_NS = res.getStringArray(R.array.orientation_NS);
        String[] tempSTR_EW = res.getStringArray(R.array.orientation_EW);              
        String STR_PlusMinus = res.getString(R.string.plus);                     // "+"
        
		int orientation_NS = 0;
	    int orientation_EW = 0;
		
		try{
	        // The sign only picks the hemisphere label; the toast shows the absolute value.
	        if (koordinaten.getLongitude() < 0) orientation_EW = 1; 
	        if (koordinaten.getLatitude() < 0)  orientation_NS = 1; 
	    
	        // The displayed zone is GMT/2.0, so 2 shows "+1.0". Values above 25 get a minus sign
	        // but the same halved value, so 26 shows "-13.0".
	        if (koordinaten.getGMT() > 25) STR_PlusMinus = res.getString(R.string.minus);    // "-"
	
	        if(ToastAktivInaktiv){
		        Toast.makeText(getBaseContext(), getString(R.string.PLZ_Koordinaten_Toast) + "  " 
		        			+ PLZ + "\n"
		        			+ res.getString(R.string.location_breitengrad) + " " 
		        			+ Math.abs(koordinaten.getLatitude()) + "° " + tempSTR_NS[orientation_NS] + "\n" 
		        			+ res.getString(R.string.location_laengengrad) + " " 
		        			+ Math.abs(koordinaten.getLongitude()) + "° " + tempSTR_EW[orientation_EW] + "\n"
		        			+ res.getString(R.string.location_zeitzone) + " " 
		        			+ STR_PlusMinus + (koordinaten.getGMT()/2.0),
		        			Toast.LENGTH_SHORT).show();
	        }
	        
	        cld.setKoordinaten(koordinaten.getLongitude(),koordinaten.getLatitude(),koordinaten.getGMT(),koordinaten.getTreffer());

		}
		catch(Exception e){
			Log.e("Nullpointer",e.toString());
		}
    }
    
    /* Koordinaten zu PLZ suchen über String*/
    public void KoordinatestoPLZ(int laengengrad, int breitengrad, int Treffer){
        
        // 255 in the first slot means nothing was found.
        int[] foundPLZ = {255,255};
        
        // Unlike createPLZMap, the table version is used exactly as returned here.
        int PLZTabVersion = cld.getPLZTabVer();
        
        String PLZ[] = null;
        int[] plz_longitude;
        int[] plz_latitude;
        int[] plz_Treffer;
        
        
        String[] tempSTR_NS = res.getStringArray(R.array.orientation_NS);
        String[] tempSTR_EW = res.getStringArray(R.array.orientation_EW);
        
        int PLZname;
        int PLZlongitude;
        int PLZlatitude;
        int PLZGMT;
        int PLZTreffer;
        
        int ArrayName;
        String[] Country;  
        
        int PLZ_Schleife;

        int PLZTab_Version = cld.getPLZTabVer();
        
		// Kategorien auslesen der Tabelle
        ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_options", "array", getContext().getPackageName());
        Country = res.getStringArray(ArrayName);
        
        // If Treffer is 0 or negative, the search is skipped and the defaults below are set.
        if (Treffer>0) {  //wenn Wert für Treffer gesetzt ist -> sollte so sein
		
	        // Expects one set of GPS arrays for every entry in the country options.
	        for (int Land=0;Land<Country.length;Land++){                                    //Schleife Länder 
	        
	                    /* GPS-Werte laden */
	                    PLZname = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_plz" + Land, "array", context.getPackageName());
	                    PLZlongitude = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_longitude" + Land, "array", context.getPackageName());
	                    PLZlatitude = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_latitude" + Land, "array", context.getPackageName());
	                    PLZGMT = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_gmt" + Land, "array", context.getPackageName());
	                    PLZTreffer = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_treffer" + Land, "array", context.getPackageName());
	                    
	                    PLZ = res.getStringArray(PLZname);
	                    plz_longitude = res.getIntArray(PLZlongitude);
	                    plz_latitude = res.getIntArray(PLZlatitude);
	                    res.getIntArray(PLZGMT);
	                    plz_Treffer = res.getIntArray(PLZTreffer);
	                
	            
			        for (PLZ_Schleife=0;PLZ_Schleife < plz_longitude.length; PLZ_Schleife++) {
			        //Schleife über ALLE PLZ'en 
			                
			            if(laengengrad == Math.abs(plz_longitude[PLZ_Schleife])) { //Vergleicht die akt. Daten 
			                if(breitengrad == Math.abs(plz_latitude[PLZ_Schleife])) {
			                	if (Treffer == plz_Treffer[PLZ_Schleife]){		//und zusätzlich über den Treffergrad !
			                		foundPLZ[0] = Land;
			                		foundPLZ[1] = PLZ_Schleife;
			                		
			                		// Setting Land to the end and breaking ends both loops, so the
			                		// first match wins.
			                		Land = Country.length;
			                		break;
			                	}
			                }
			            }
			        }
	        }                                                                                          //Schleife Länder 
        }
        
        
        if(foundPLZ[0] == 255) {
        	
			// Keine PLZ gefunden => Default setzen. 
			// Kuerzel mit Systemsprache vergleichen, bei nicht gefunden 4 nehmen
            String systemSprache = getResources().getConfiguration().locale.getCountry();
            
		    // Kategorien auslesen der Tabelle
		    ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_kuerzel", "array", getContext().getPackageName());
		    List<String> list = Arrays.asList(getResources().getStringArray(ArrayName)); 

		    int Sprachnummer = list.indexOf(systemSprache);

		    // This is checked before the not-found test, so "GB" always gives 7 even when it is
		    // missing from the list.
		    if (systemSprache.equals("GB")) Sprachnummer = 7;  	// EN, weil GB nicht gefunden wird
		    // Any other country code not in the list gives 4.
		    if (Sprachnummer < 0) Sprachnummer = 4;				// Kuerzel nicht gefunden

		    cld.setSystemSprache(Sprachnummer);

		    
		    // Default-Koordinaten setzen
        	cld.setKoordinatenalsDefault(1);
		   
        }else{
        	
            int orientation_NS = 0;
            int orientation_EW = 0;
        	
            if (laengengrad < 0) orientation_NS = 1; 
            if (breitengrad < 0) orientation_EW = 1; 
        	
            Toast.makeText(getBaseContext(),
                         res.getString(R.string.location_breitengrad) + " " + breitengrad + "° " + tempSTR_NS[orientation_NS] + "\n"  
                         + res.getString(R.string.location_laengengrad) + " " + laengengrad + "° " + tempSTR_EW[orientation_EW] + "\n"  
                         + "=> " + res.getString(R.string.location_land) + " " + Country[foundPLZ[0]] + "\n" 
                         + "=> " + res.getString(R.string.location_plz) + " " + PLZ[foundPLZ[1]],  
                         Toast.LENGTH_LONG).show(); 
        	
            cld.setPLZ_Land(foundPLZ[0], foundPLZ[1]);

        }
        
    }

    /**
     * Does nothing when option 0 equals 1.
     */
    public void refreshPLZKoordinates(Boolean ToastJaNein){
        
	    int iPLZ;
	    int PLZTabVersion = cld.getPLZTabVer();
	    
    	iPLZ = cld.getPLZ();
    	 
        int[] options_txt;
        options_txt = cld.getOptions();
            
        if (options_txt[0] != 1){
        
        	// iPLZ == 0, also wurde nicht manuell ausgewählt und 
        	// options_Treffer also der Treffer gesetzt ? -> dann, finde erste PLZ die zum Treffer passt.
        	
    		if (options_txt[12] != 0 && iPLZ == 0){
            	
                int PLZTreffer = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_treffer" + options_txt[1], 
                			 "array", context.getPackageName());
                
                int plz_Treffer[] = res.getIntArray(PLZTreffer);
                
                for (int counter =0; counter < plz_Treffer.length; counter ++){
                	if (options_txt[12] == plz_Treffer[counter]) {
                		iPLZ = counter;
                		break;
                	}
                }
            }
    		
    		// PLZ-Liste des Landes laden
	        int PLZname = context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_plz" + options_txt[1], "array", context.getPackageName());
	            
	        String[] sPLZ = res.getStringArray(PLZname);
        
            // iPLZ must be a valid index into the country's PLZ list.
            String PLZtoConvert = sPLZ[iPLZ];
      
            /* setze aktuelle PLZ-Nummer (iPLZ) und übergebe die Koordinaten an cld*/    
            cld.setPLZ(iPLZ);
            
            // The PLZ index is stored first. The coordinates then go to cld only if the PLZ is
            // found in the map.
            PLZtoKoordinates(PLZtoConvert,ToastJaNein); 
            
            cld.getOptions();
        
        }
    }
    
    /*System Zeit und Datum holen*/ 
    public static int[] getSystemTime(){
    
        Date date=new Date();    
        Calendar calendar = GregorianCalendar.getInstance();   
        calendar.setTime(date);
        
        int hours   = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        int milliseconds = calendar.get(Calendar.MILLISECOND);
        int year    = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so January becomes 1.
        int month   = calendar.get(Calendar.MONTH) + 1;
        int day     = calendar.get(Calendar.DAY_OF_MONTH);
        
        // Layout: year, month, day, hour, minute, second, millisecond. The same array is passed to
        // cld and returned.
        int time_date[] = {0,0,0,0,0,0,0};
        
        time_date[0] = year;
        time_date[1] = month;
        time_date[2] = day;
        time_date[3] = hours;
        time_date[4] = minutes;
        time_date[5] = seconds;
        time_date[6] = milliseconds; 
        
        cld.setSysTime(time_date);	
    
        return time_date;
    }

    protected LocationManager locationManager;
    public void getKoordinates() {

    	// Wenn GPS aus dann separate Fehlermeldung
    	
	    locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
	    
	    // getting GPS status
	    boolean gps_enabled = false;
	    boolean network_enabled = false;
	    
	    try {
	    	// If the check throws, the provider counts as disabled.
	    	gps_enabled = locationManager.
	        isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch (Exception ex) {}
	    
	    try {
	    	network_enabled = locationManager.
	        isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch (Exception ex) {}
	    
	    // This branch opens the location settings and marks GPS as failed. gps_enabled is always
	    // false here, so the GPS-off toast always appears.
	    if (!gps_enabled && !network_enabled){
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent);
	        if (!gps_enabled) Toast.makeText(getBaseContext(),getString(R.string.GPS_isoff), Toast.LENGTH_SHORT).show();
			Toast.makeText(getBaseContext(), R.string.StandortFehler, Toast.LENGTH_LONG).show();
			setcB_OptionsChecked(false,0);
			setGPSfaild(true);
	    }else{

	    	// Register the listener with the Location Manager to receive location updates
	    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);

	    	Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	Location locationNET = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    	// The network fix takes precedence. The last GPS fix is used only when there is no
	    	// network fix. Both requestLocationUpdates calls report to the empty
	    	// onLocationChanged, so only these last known fixes are stored.
	    	if (locationNET != null) {
	    		latitude = (int) (locationNET.getLatitude());
	    		longitude = (int) (locationNET.getLongitude());
	
	    		// The coordinates are stored as 0..255 values. Negative degrees wrap around, so
	    		// -33 becomes 223. The (int) cast truncates toward zero, so -33.9 becomes -33
	    		// first.
	    		if (latitude < 0) latitude = latitude + 256;
	    		if (longitude < 0) longitude = longitude + 256;
	
	    		// The latitude and longitude fields must be set before this call, because the
	    		// toast prints them.
	    		setGPSToast();          	
	
	    		cld.setOptionsDefault(1, 12,latitude);
	    		cld.setOptionsDefault(2, 12,longitude);

	    		setGPSfaild(false);

	    		// Get the GMT time
	    		Calendar calendar = new GregorianCalendar();
	    		TimeZone timeZone = calendar.getTimeZone();
	    		// getRawOffset ignores daylight saving. Integer division drops half hours, so
	    		// +5:30 (19800000 ms) becomes 5 hours and then 10 steps.
	    		int offset = ((timeZone.getRawOffset()) / 3600 / 1000);
	    		offset = offset *2;                         // *2 wg. Steps der PP60

	    		cld.setOptionsDefault(3, 12,offset);

	    		// The geocoder toast only appears for the build and manufacturer matched here. An
	    		// IOException leaves addresses null and skips the toast.
	    		if(buildConfig.contains("Beta") && manufacturer.contains("OnePlus")){

	    			List<Address> addresses = null;
					Geocoder geocoder = new Geocoder(this, Locale.getDefault());

					try {
						addresses = geocoder.getFromLocation(locationNET.getLatitude(),locationNET.getLongitude(), 1);
					} catch(IOException e) {
						e.printStackTrace();
					}

					if(addresses != null && !addresses.isEmpty()) {
	
						String address = addresses.get(0).getAddressLine(0);
						String city = addresses.get(0).getLocality();
						String country = addresses.get(0).getCountryName();
						String postalcode = addresses.get(0).getPostalCode();

					    Toast.makeText(getBaseContext(),"Address: " + address + "\n City: " + city + "\n Country: " + country + "\n Postalcode: " + postalcode,Toast.LENGTH_LONG).show();  
					};
	    		};
	    	}else{
	    		if (locationGPS != null) {
    				latitude = (int) (locationGPS.getLatitude());
    				longitude = (int) (locationGPS.getLongitude());

	    			if (latitude < 0) latitude = latitude + 256;
	    			if (longitude < 0) longitude = longitude + 256;

	    			setGPSToast();

	    			cld.setOptionsDefault(1, 12,latitude);
	    			cld.setOptionsDefault(2, 12,longitude);

    				setGPSfaild(false);

	    			// Get the GMT time
	    			Calendar calendar = new GregorianCalendar();
	    			TimeZone timeZone = calendar.getTimeZone();
	    			int offset = ((timeZone.getRawOffset()) / 3600 / 1000);
	    			offset = offset *2 ;                        // *2 weil PP in 0,5 Schritten rechnet

	    			cld.setOptionsDefault(3, 12,offset);

    				if(buildConfig.contains("Beta") && manufacturer.contains("OnePlus")) {


    					List<Address> addresses = null;
						Geocoder geocoder = new Geocoder(this, Locale.getDefault());

						try {
							addresses = geocoder.getFromLocation(locationGPS.getLatitude(),locationGPS.getLongitude(), 1);
						} catch(IOException e) {
							e.printStackTrace();
						}

						if(addresses != null && !addresses.isEmpty()) {
		
							String address = addresses.get(0).getAddressLine(0);
							String city = addresses.get(0).getLocality();
							String country = addresses.get(0).getCountryName();
							String postalcode = addresses.get(0).getPostalCode();

						    Toast.makeText(getBaseContext(),"Address: " + address + "\n City: " + city + "\n Country: " + country + "\n Postalcode: " + postalcode,Toast.LENGTH_LONG).show();
    					}
	    			}
	    		}else{
	    			//kein gps zurueckmelden
	    			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	    			startActivity(intent);
	    			if (!gps_enabled) Toast.makeText(getBaseContext(),getString(R.string.GPS_isoff), Toast.LENGTH_SHORT).show();
	    			Toast.makeText(getBaseContext(), R.string.StandortFehler, Toast.LENGTH_LONG).show();
	    			setcB_OptionsChecked(false,0);
	    			setGPSfaild(true);
	    		}
	    	}
	    }
    }

    private void setGPSToast() {
    	int[] options_text = cld.getOptions();
        String[] tempSTR_NS = res.getStringArray(R.array.orientation_NS);
        String[] tempSTR_EW = res.getStringArray(R.array.orientation_EW);
        
	    String msg = getString(R.string.neuerBreitengrad) + " " + latitude + "° " + tempSTR_NS[options_text[7]] + "\n" +
	    getString(R.string.neuerLaengengrad) + " " + longitude + "° " + tempSTR_EW[options_text[8]];
	    Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
    }
    
    @Override
    public void onLocationChanged(Location location) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	/*CRC*/
	public static int GenerateChecksumCRC16(byte pData[], int start_byte, int end_byte){
			    int byte_index;
			    int crc_new = 0xffff;                   // Startwert
			    for (byte_index = start_byte; byte_index < end_byte; byte_index++)
			    {
		        // A negative byte sign-extends, but only the bits above bit 15 differ from the
		        // unsigned value. Those bits are only shifted further up and are cut off by the
		        // final mask.
		        crc_new ^= pData[byte_index] << 8;
		        int bit_loop = 8;
		        // The do-while runs 8 times, once per bit, because bit_loop goes from 8 down to 1.
		        do
			        {
			            if ((crc_new & 0x8000) != 0){
			               crc_new = crc_new << 1 ^ 0x1021;
			            	}
			            else{
							crc_new = crc_new << 1;
				        }
		    	    }
		        while (--bit_loop > 0);
			    }
   
	    return crc_new & 0xffff;
	}
	
	/**
	 * Sets the options list weight from the screen height in dp. The clock name is compared after
	 * removing spaces, and there are three groups of names with their own thresholds.
	 */
	private void setLayoutOptions(){
	
		if (!CkgData.getClockName().replace(" ","").equals("SC18.14easy//170414easy") && 
				!CkgData.getClockName().replace(" ","").equals("SC18.24easy//170424easy")){
			
			if (!CkgData.getClockName().replace(" ","").equals("SC18.10easy//170410easy") && 
					!CkgData.getClockName().replace(" ","").equals("SC18.20easy//170420easy")){
    
	    			// A height strictly between 534 and 535 matches none of the four tests, so the
	    			// weight stays as it was. Only this group leaves the toggle rotation
	    			// untouched.
	    			if (dpHeight <= 534) {		// Bei wenig Höhe
	    						
	    						optionslist_params.weight = 1.8f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
	    
	    			if (dpHeight >= 535 && dpHeight <= 639) {		// Bei normal Höhe
	    						
	    						optionslist_params.weight = 1.2f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
	
	    			if (dpHeight >= 640 && dpHeight <= 899) {		// Bei normal Höhe
	    						
	    						optionslist_params.weight = 1.2f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
					
					if (dpHeight >= 900) {						// Bei viel Höhe
	    						
					    		optionslist_params.weight = 3.5f;
					    		optionslist_weight.setLayoutParams(optionslist_params);
					};
	    	}else{
	    		
	    			// Exactly 550 passes both of the first two tests, so the later one sets 1.2.
	    			if (dpHeight <= 550) {		
	    						
	    						optionslist_params.weight = 1.8f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
	    
	    			if (dpHeight >= 550 && dpHeight <= 639) {		 
	    						
	    						optionslist_params.weight = 1.2f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
	
	    			if (dpHeight >= 640 && dpHeight <= 899) {		 
	    						
	    						optionslist_params.weight = 1.2f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
					
					if (dpHeight >= 900) {						// Bei viel Höhe
	    						
					    		optionslist_params.weight = 3.5f;
					    		optionslist_weight.setLayoutParams(optionslist_params);
					};
					
			    	optionslist_hide.setRotation(0);
	    	}
		}else{
			if (dpHeight <= 550) {		
				
						optionslist_params.weight = 1.8f;
						optionslist_weight.setLayoutParams(optionslist_params);
			};

			if (dpHeight >= 550 && dpHeight <= 639) {		 
				
						optionslist_params.weight = 1.2f;
						optionslist_weight.setLayoutParams(optionslist_params);
			};

			if (dpHeight >= 640 && dpHeight <= 899) {		 
				
						optionslist_params.weight = 1.7f;
						optionslist_weight.setLayoutParams(optionslist_params);
			};
			
			if (dpHeight >= 900) {						// Bei viel Höhe
				
		    		optionslist_params.weight = 3.5f;
		    		optionslist_weight.setLayoutParams(optionslist_params);
			};
			
	    	optionslist_hide.setRotation(0);
		}
	}
	
	/**
	 * The small weight collapses the list, and rotating by 180 flips the toggle icon.
	 * setLayoutOptions turns it back to 0 except for the first group of clocks.
	 */
	private void setLayoutOptions_hide(){
		optionslist_params.weight = 0.18f;
		optionslist_weight.setLayoutParams(optionslist_params);
		optionslist_hide.setRotation(180);
	}

}
