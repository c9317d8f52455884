/*
 * Reads clock descriptor files from the app's "ckg" asset folder and keeps the fields of the most
 * recently parsed file in static state that every method shares. open() decodes a fixed binary
 * layout: a 100-byte name, then 16-bit low-byte-first values XORed with 0xabcd. The list and
 * compare methods each list the folder and parse the files one by one, so the static fields
 * afterwards describe whichever file was parsed last, or the matched file when a compare method
 * returns early. setConfigwordSelected only works after getClockNames has filled the selection
 * list.
 */
package de.ellano.pp60pro.clocks;

import android.content.res.AssetManager;

import de.ellano.pp60pro.StartupActivity_easy_pro;
import de.ellano.pp60pro.utilities.Defines;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CkgData {

	
	private static String clockName = "";
	private static int  controlWord = 0;
	private static int  channelCount = 0;
	private static int  manufacturer = 0;
	private static int  internalEeprom = 0;
	private static int  clockType = 0;	
	private static int  review = 0;	
	/**
	 * Stays -1 until setCkgSelection is called.
	 */
	private static int ckgSelection = -1;
	
	/**
	 * Filled only by the exact control-word branches of getClockNames, in folder order, so an
	 * index passed to setConfigwordSelected refers to this order.
	 */
	private static ArrayList<String> clocknamesSelection = new ArrayList<String>();

	
	public static void setClockName(String name){
		clockName = name;
	}
	
	public static String getClockName(){
		return clockName;
	}
	
	/**
	 * Negative codes -1 to -6 pick files by substrings of the file name, with different sets for
	 * the "pro" and "easy" lines. Any other value keeps the files whose control word equals it.
	 * The result is null when nothing matches or the folder cannot be listed.
	 */
	public static String[] getClockNames(int confWord){

		 String[] list = null;
		 
		 String EasyOrPro_Line = Defines.get_easy_Pro();
		 
		 // Cleared on every call so that selection indices always refer to the latest list.
		 clocknamesSelection.clear();
		
		 ArrayList<String> clocknames = new ArrayList<String>();
		 	
        try { 
               list = StartupActivity_easy_pro.assetManager.list("ckg"); 
        } catch (IOException e) { 
               e.printStackTrace(); 
        } 

        if (list != null){
		   for(String string: list)
		   {
			   try {
					InputStream input = StartupActivity_easy_pro.assetManager.open("ckg/" + string);
					// This overwrites the static fields, so clockName and controlWord below belong
					// to this file.
					openCkg(input);
				   
					if(EasyOrPro_Line.equals("pro")){
						
						if(confWord == -1){
								// On the pro line, -1 keeps every file whose name lacks "easy".
								if(!string.contains("easy"))	 clocknames.add(clockName);
						}
						else if(confWord == -2){
							if(string.contains("G_SC") || string.contains("K_SC"))	 clocknames.add(clockName);
						}
						else if(confWord == -3){
							if(string.contains("A_SC")  || string.contains("C_SC") || string.contains("D_SC") || string.contains("J_SC") || string.contains("H_SC")) clocknames.add(clockName);
						}
						else if(confWord == -4){
							if(string.contains("B_SC")  || string.contains("E_SC") || string.contains("F_SC")) clocknames.add(clockName);
						}
						else if(confWord == -5){
							if(string.contains("I_SC")  || string.contains("K_SC")) clocknames.add(clockName);
						}
						else if(confWord == -6){
							if(string.contains("972414")  || string.contains("972424")) clocknames.add(clockName);
						}
						else{
							if(confWord == controlWord){
								clocknames.add(clockName);
								// The filename-filtered codes leave the selection list empty, so
								// setConfigwordSelected does nothing after such a call.
								clocknamesSelection.add(clockName);
							}							
						}
						
					}
					else if(EasyOrPro_Line.equals("easy")){

						// On the easy line, -2, -5 and -6 match no file, so those calls return
						// null.
						if(confWord == -1){
							if(string.contains("N_SC")  || string.contains("O_SC")   || string.contains("P_SC")  || string.contains("Q_SC")  || string.contains("R_SC") )	 clocknames.add(clockName);
						}
						else if(confWord == -2){
						}
						else if(confWord == -3){
							if(string.contains("O_SC")  || string.contains("Q_SC") )	 clocknames.add(clockName);
						}
						else if(confWord == -4){
							if(string.contains("N_SC")  || string.contains("P_SC") || string.contains("R_SC") ) clocknames.add(clockName);
						}
						else if(confWord == -5){
						}
						else if(confWord == -6){
						}
						else{
							if(confWord == controlWord){
								clocknames.add(clockName);
								clocknamesSelection.add(clockName);
							}							
						}

					}
					else{
							// Any other product-line value falls back to the control-word match
							// alone.
							if(confWord == controlWord){
								clocknames.add(clockName);
								clocknamesSelection.add(clockName);
							}						
					}		   
				} catch (IOException e) {
						e.printStackTrace();
						// A file that fails to open ends the scan, but the names collected so far
						// are still returned.
						break;
				}
		   }
        }

        // For example, two matches give a two-element array, while zero matches give null rather
        // than an empty array.
        if(!clocknames.isEmpty()){
        	list = new String[clocknames.size()];
           	for(int i= 0; i< list.length; i++){
        		list[i] = clocknames.get(i);
        	}
        }
        else list = null;


		// Trennzeichen " // " in Zeilenumbruch wandeln
		if(list != null){
			for(int i= 0; i< list.length; i++){
				list[i] = list[i].replace(" // " , "\n");
			}
		}


        
        return list;
	}
	
	public static void setConfigwordSelected(int which){
		// Indices at or beyond the size of the last selection list are ignored.
		if(which < clocknamesSelection.size()) compareClockNamesAndSet(clocknamesSelection.get(which));
	}

	public static boolean compareClockNamesAndSet(String clockname){
		
		 String[] list = null;
		 
		 // Spaces are removed on both sides before comparing, so "A B" and "AB" count as equal.
		 String compareClockname = clockname.replace(" " , "");
		 
		 String tempClockname;
		 
		 boolean clockNameFound = false;
		 
        try { 
               list = StartupActivity_easy_pro.assetManager.list("ckg"); 
        } catch (IOException e) { 
               e.printStackTrace(); 
        } 

        if (list != null){
		   for(String string: list)
		   {
			   try {
					InputStream input = StartupActivity_easy_pro.assetManager.open("ckg/" + string);
					openCkg(input);
					
					tempClockname = clockName.replace(" " , "");

				   
					if(tempClockname.equals(compareClockname))
					{
						clockNameFound = true;
						// This stores the caller's spelling with its spaces, while the other
						// static fields keep the values from the matched file.
						setClockName(clockname);
						
						return clockNameFound;
					}
					
					} catch (IOException e) {
						e.printStackTrace();
						return clockNameFound;
					}

		   }
        }
        
        return clockNameFound;
	
	}


	/**
	 * Returns true at the first file whose control word equals configword. Without a match, the
	 * static fields are left holding the last parsed file.
	 */
	public static boolean compareConfigwordsAndSet(int configword){
		 String[] list = null;
		 
		 boolean clockNameFound = false;
		 
       try { 
              list = StartupActivity_easy_pro.assetManager.list("ckg"); 
       } catch (IOException e) { 
              e.printStackTrace(); 
       } 

       if (list != null){
		   for(String string: list)
		   {
			   try {
					InputStream input = StartupActivity_easy_pro.assetManager.open("ckg/" + string);
					openCkg(input);
		
					if(controlWord == configword){
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return clockNameFound;
				}
					
		   }
       }
       
       return clockNameFound;

		
	}
	
	
	public static int getConfigword()
	{
		return controlWord;
	}
	

	public static  void setConfigword(int Config)
	{
		controlWord = Config;
	}
	
	
	
	public static void setClockType(int ClockType){
		clockType = ClockType;
	}
	
	public static void setChannelCount(int ChannelCount){
		channelCount = ChannelCount;
	}

	public static void setMaxSWT(int SWT){
	}
	
	public static int clockType(){
		return clockType;
	}

	public static int channelCount(){
		return channelCount;
	}

	public static void setCkgSelection(int sel){
		ckgSelection = sel;
	}
	
	public static int getCkgSelection(){
		return ckgSelection;
	}

	
	public static void openCkg(InputStream input)
	{
			if(input != null)
				open(input);
	}
	
	
	public static void openCkg(String ckg, AssetManager assetManager)
	{
		InputStream input = null;
		
		try {
				input = StartupActivity_easy_pro.assetManager.open(ckg);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if(input != null)
				open(input);
	}
	

	
	public static boolean internalEeprom(){
		
		// Any nonzero byte counts as having an internal EEPROM.
		if(internalEeprom == 0x00){
			return false;
		}
		else return true;
		
	}
	
	public static boolean blockBit(){
		
		// Tests bit 1 of the control word: 0x0003 gives true and 0x0001 gives false.
		if((controlWord & 0x0002) != 0){
			return true;
		}
		else return false;
		
	}
	
	private static void open(InputStream input) {

		try {
			// available() is taken as the whole file length, and the buffer is read in one call.
			int size = input.available();
			byte[] buffer = new byte[size];
			
			input.read(buffer);
			input.close();

	        // At least 110 bytes (indices 0 to 109) are needed. Shorter files leave every field
	        // from the previous parse unchanged.
	        if (buffer.length > 109) {


		        // Bytes 0 to 99 are decoded with the platform default charset, and trim() strips
		        // the padding.
		        String tmpString = new String(buffer, 0, 100);
				clockName = tmpString.trim();

				try {
					// 16-Bit-Werte (Low-Byte zuerst), mit 0xabcd verknuepft
	
					controlWord = (buffer[100] & 0xff) + (buffer[101] & 0xff)*256; 
					// Example: bytes 0x34 then 0x12 give 0x34 + 0x12*256 = 0x1234, and 0x1234 ^
					// 0xabcd = 0xb9f9.
					controlWord = controlWord ^ 0xabcd; 
	
					channelCount = (buffer[102] & 0xff) + (buffer[103] & 0xff)*256; 
					channelCount = channelCount ^ 0xabcd; 
	
					manufacturer = (buffer[104] & 0xff) + (buffer[105] & 0xff)*256; 
					manufacturer = manufacturer ^ 0xabcd; 

					// This is a single byte and is not XORed.
					internalEeprom= (buffer[106] & 0xff ); 
	
					clockType = (buffer[107] & 0xff ) + (buffer[108] & 0xff )*256; 
					clockType = clockType ^ 0xabcd; 

					// This byte is not masked with 0xff, so values above 127 are stored as
					// negative numbers.
					review = buffer[109]; 
				}
			     catch (NumberFormatException e) { 
			     	clockName = "";
					ckgSelection = -1;
			     } 
	        }
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
