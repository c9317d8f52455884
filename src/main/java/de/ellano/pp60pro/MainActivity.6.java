package de.ellano.pp60pro;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.location.LocationListener;
import android.net.Uri;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import de.ellano.pp60pro.clocks.CldData;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends Activity implements LocationListener {

	public static Boolean[] cB_Checked;
	private static CldData cld;
	public static Context context;
	public static Boolean[] options_Checked;
	private static String[][] optionslistChild;
	private static String[] optionslistGroup;
	public static Resources res;
	static TextView tv_Password_procentage;
	static TextView tv_Progress_procentage;
	static Tag tag = null;
	private static Boolean SCXX_nfc = false;
	private static ProgressDialog nfcdialog = null;
	static ProgressBar  pgbar = null;
	static ProgressBar passwordBar = null;
	private static boolean GPSfaild = true;
    NfcV nfcV;
    sendDatatoNFCTask sendNFCdata;
    private Integer SCXX_easy_configWord;
    Boolean cancel_Restart;
	
	private static void getSavedCheckboxes() {
		
		int[] options_txt = cld.getOptions();
		
		// Bit n of options_txt[9] drives options_Checked[n] and bit n of options_txt[10] drives
		// cB_Checked[n], for n = 0..3. For example, 5 (binary 0101) gives true, false, true,
		// false. Higher bits are ignored, and both arrays need at least four slots.
		int options_CheckBoxes = options_txt[9];
		
		int sw_CheckBoxes = options_txt[10];
		
		int options0 = (options_CheckBoxes >> 0) & 1;
		int options1 = (options_CheckBoxes >> 1) & 1;
		int options2 = (options_CheckBoxes >> 2) & 1;
		int options3 = (options_CheckBoxes >> 3) & 1;
		 
		if(options0 == 0)
			options_Checked[0] = false;
		else
			options_Checked[0] = true;
		
		if(options1 == 0)
			options_Checked[1] = false;
		else
			options_Checked[1] = true;
		
		if(options2 == 0)
			options_Checked[2] = false;
		else
			options_Checked[2] = true;
		
		if(options3 == 0)
			options_Checked[3] = false;
		else
			options_Checked[3] = true;
		
		options0 = (sw_CheckBoxes >> 0) & 1;
		options1 = (sw_CheckBoxes >> 1) & 1;
		options2 = (sw_CheckBoxes >> 2) & 1;
		options3 = (sw_CheckBoxes >> 3) & 1;
		
		if(options0 == 0)
			cB_Checked[0] = false;
		else
			cB_Checked[0] = true;
		
		if(options1 == 0)
			cB_Checked[1] = false;
		else
			cB_Checked[1] = true;
		
		if(options2 == 0)
			cB_Checked[2] = false;
		else
			cB_Checked[2] = true;
		
		if(options3 == 0)
			cB_Checked[3] = false;
		else
			cB_Checked[3] = true;
	}
	
	public void setGPSfaild(boolean gPSfaild) {
		GPSfaild = gPSfaild;
	}

	public static boolean getGPSfaild() {
		return GPSfaild;
	}
	
	/**
	 * Shows the error state in the shared dialog, then schedules another write attempt. A code
	 * other than the three handled ones leaves the description at the layout's own text.
	 */
	public void CreateFailureDialog(String FehlerCode) {		
		nfcdialog.setContentView(R.layout.custom_dialog);
		
		nfcdialog.setMax(100);
		nfcdialog.setCanceledOnTouchOutside(false);
		
		nfcdialog.getWindow().setGravity(Gravity.BOTTOM);
		
		pgbar = (ProgressBar) nfcdialog.findViewById(R.id.progressBar);

		pgbar.setMax(100);
		pgbar.setProgress(0);
		
		pgbar = (ProgressBar) nfcdialog.findViewById(R.id.progressBar);
		pgbar.setMax(100);
		pgbar.setProgress(0);
		
		passwordBar = (ProgressBar) nfcdialog.findViewById(R.id.progressBarPassword);
		passwordBar.setVisibility(View.INVISIBLE);
		tv_Password_procentage = (TextView) nfcdialog.findViewById(R.id.tV_Password_procentage);
		tv_Password_procentage.setVisibility(View.GONE);
		tv_Progress_procentage = (TextView) nfcdialog.findViewById(R.id.tv_Progress_procentage);
		ImageButton nfcdialogbutton = (ImageButton)nfcdialog.findViewById(R.id.imageButton);
		ImageView ImageSuccessfull = (ImageView)nfcdialog.findViewById(R.id.ImageResult);
		ImageSuccessfull.setVisibility(View.VISIBLE);
		ImageSuccessfull.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phonelink_erase_black_18dp));
		
		
		final TextView nfcdialog_text_header = (TextView)nfcdialog.findViewById(R.id.textView_write_NFC);
		final TextView nfcdialog_text = (TextView)nfcdialog.findViewById(R.id.textView_NFC_Description);
		
		
		if(FehlerCode.equals("PW")) {
			nfcdialog_text.setText(context.getResources().getString(R.string.pw_set));
		} else
		if(FehlerCode.equals("Senden Fehler")) {
			nfcdialog_text.setText(context.getResources().getString(R.string.write) + " " + context.getResources().getString(R.string.failure));
		} else
		if(FehlerCode.equals("Falscher Uhrentyp")) {
			nfcdialog_text.setText(context.getResources().getString(R.string.cld_invalid));
		}
		 
		nfcdialog_text.setTypeface(null, Typeface.BOLD);
		nfcdialog_text_header.setText(context.getResources().getString(R.string.Write_NFC_Header));
		nfcdialogbutton.setOnClickListener(new OnClickListener() {

			// cancel_Restart is set before the task is cancelled, so a restart already waiting in
			// restartAsyncTaskWrite does nothing when it fires.
			public void onClick(View v) {
				nfcdialog.dismiss();
				
				cancel_Restart = true;
				sendNFCdata.cancel(true);
				if (tag != null) {
					NfcV nfcV = NfcV.get(tag);
					if (nfcV != null) {
						try {
							// Errors from close are swallowed because the dialog is already gone
							// and nothing else depends on the tag.
							nfcV.close();
						} catch (Exception e) {
						}
					}
				}
			}
		});
		
		setTextViewAnimation(500, nfcdialog_text);
		
		restartAsyncTaskWrite();
	}
	
	// Restarts the NFC write task after a short pause unless the user cancelled
	private void restartAsyncTaskWrite() {
		// The Handler binds to the calling thread's looper. The restart therefore runs on that
		// thread, not on the sleeping worker.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			
		    @Override
		    public void run() {
		        try {
		            // An interrupted sleep falls through and posts the restart early.
		            Thread.sleep(4000);
		        } catch (Exception e) {
		        }

		        handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	
		            	if (cancel_Restart != true) {
			            	// An AsyncTask instance can run only once. Every branch therefore
			            	// builds a fresh sendDatatoNFCTask, and a running one is cancelled
			            	// first.
			            	if(sendNFCdata.getStatus() == AsyncTask.Status.PENDING) {
			            		sendNFCdata = new sendDatatoNFCTask();
								sendNFCdata.execute();				
							} else
			        		if(sendNFCdata.getStatus() == AsyncTask.Status.RUNNING) {
			        			sendNFCdata.cancel(true);
			        			sendNFCdata = new sendDatatoNFCTask();
								sendNFCdata.execute();  
			        		}
			        		else if (sendNFCdata.getStatus() == AsyncTask.Status.FINISHED) {
			        			sendNFCdata = new sendDatatoNFCTask();
								sendNFCdata.execute();
			        		}
		            	}
		            }
		             
		        });
		    }
		}).start();
	}
	
	public static void setTextViewAnimation(int duration, TextView textview) {
		// Fades from invisible to opaque, then back, forever. With duration 500 each fade takes
		// 500 ms and one blink takes 1000 ms.
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(duration);
		animation.setStartOffset(0);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		textview.startAnimation(animation);
	}
	
	/**
	 * Static, so it works only through the static nfcdialog and context fields, which must already
	 * be set.
	 */
	public static void CreateSuccessDialog() {
		nfcdialog.setContentView(R.layout.custom_dialog);
		
		nfcdialog.setMax(100);
		nfcdialog.setCanceledOnTouchOutside(false);
		
		nfcdialog.getWindow().setGravity(Gravity.BOTTOM);
		
		pgbar = (ProgressBar) nfcdialog.findViewById(R.id.progressBar);
		pgbar.setMax(100);
		pgbar.setProgress(100);
		
		passwordBar = (ProgressBar) nfcdialog.findViewById(R.id.progressBarPassword);
		passwordBar.setVisibility(View.INVISIBLE);
		tv_Password_procentage = (TextView) nfcdialog.findViewById(R.id.tV_Password_procentage);
		tv_Password_procentage.setVisibility(View.GONE);
		tv_Progress_procentage = (TextView) nfcdialog.findViewById(R.id.tv_Progress_procentage);
		tv_Progress_procentage.setText("100%");
		
		ImageButton nfcdialogbutton = (ImageButton)nfcdialog.findViewById(R.id.imageButton);
		ImageView ImageSuccessfull = (ImageView)nfcdialog.findViewById(R.id.ImageResult);
		final TextView nfcdialog_text_header = (TextView)nfcdialog.findViewById(R.id.textView_write_NFC);
		final TextView nfcdialog_text = (TextView)nfcdialog.findViewById(R.id.textView_NFC_Description);
		nfcdialog_text_header.setText(context.getResources().getString(R.string.Write_NFC_Header));
		nfcdialog_text.setText(context.getResources().getString(R.string.write) + " " + context.getResources().getString(R.string.successfull));
		ImageSuccessfull.setVisibility(View.VISIBLE);
		ImageSuccessfull.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phonelink_ring_black_18dp_done));
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext()).setSound(Uri.parse("android.resource://de.ellano.pp60easypro/raw/beep"));
		// Id 0 replaces any earlier notification with this id instead of stacking a new one.
		notificationManager.notify(0, mBuilder.build());
		
		
		nfcdialogbutton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				nfcdialog.dismiss();

			}
		});
		
	}
	
	private void prepareListData() {
		
		int[] options_txt = cld.getOptions();
		int PLZTab_Version = cld.getPLZTabVer();

		// One group per list row. The fourth group appears only when SCXX_nfc is set, and
		// optionslistChild is sized to match.
		int number = 3;
		
		if (SCXX_nfc)
			number = 4;
		
        String[] tempSTR;
        String tempstr;
        
		optionslistGroup = new String[number];
  
        optionslistChild = new String[number][2];	
        
        optionslistGroup[0] = getString(R.string.location);
        optionslistGroup[1] = getString(R.string.sw_regel);
        optionslistGroup[2] = getString(R.string.send_time_date);
        
        if (SCXX_nfc)
        	optionslistGroup[3] = getString(R.string.Swicthingtime_language_Optionslist);

        if ((SCXX_easy_configWord.equals(7213) || SCXX_easy_configWord.equals(524))) {
	        if (options_txt[0] == 2)
				getKoordinates();
	        
			if ((options_txt[0] == 1)) {
				// A negative value with its hemisphere flag at 1 is stored again as a positive
				// number. For example, options_txt[4] = -8 with options_txt[8] = 1 calls
				// saveKoordinates(5, 12, 8, 1).
				if (options_txt[8] == 1 && options_txt[4] < 0)
					cld.saveKoordinates(5, 12, options_txt[4]*-1, 1);
				
				if (options_txt[7] == 1 && options_txt[3] < 0)
					cld.saveKoordinates(4, 12, options_txt[3]*-1, 1);
				}        
			}
        
        // Read again so the list below shows the values after getKoordinates or saveKoordinates
        // may have changed them.
        options_txt = cld.getOptions();
      
        // Any value other than 0, 1 or 2 leaves group 0 as the two-element row of nulls allocated
        // above.
        switch(options_txt[0]) {
        	case 0:  
        		optionslistChild[0] = new String[3];
               	tempSTR = res.getStringArray(R.array.standortermittlung_array);

                // Each stored index is checked against its array length, so an out-of-range value
                // shows CHECKSUM_ERROR instead of throwing.
                if (options_txt[0] < tempSTR.length)
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + tempSTR[options_txt[0]];
				else
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + getString(R.string.CHECKSUM_ERROR);
				
				//Prüfen ob die Tabellenversion zum Array der Länder und der zu den Ländern passenden PLZ Bereichen
				int ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_options", "array", getContext().getPackageName());

                tempSTR = res.getStringArray(ArrayName);       
                
                if (options_txt[1] < tempSTR.length)
                	optionslistChild[0][1] = getString(R.string.location_land) + " " + tempSTR[options_txt[1]];
				else
					optionslistChild[0][1] = getString(R.string.location_land) + " " +  getString(R.string.CHECKSUM_ERROR);
                
               		
               	// For example, version 3 and country index 2 give the array name "VER3_GPS_plz2".
               	int PLZname = context.getResources().getIdentifier("VER" + PLZTab_Version + "_GPS_plz"+options_txt[1], "array", context.getPackageName());
               	tempSTR = res.getStringArray(PLZname);   
               	
               	if (options_txt[2] < tempSTR.length)
               		optionslistChild[0][2] = getString(R.string.location_plz) + " " + tempSTR[options_txt[2]];
				else
					optionslistChild[0][2] = getString(R.string.location_plz) + " " + getString(R.string.CHECKSUM_ERROR);
                   
                break;
		
        	case 1:
                optionslistChild[0] = new String[4];
                tempSTR = res.getStringArray(R.array.standortermittlung_array);
                
                if (options_txt[0] < tempSTR.length)
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + tempSTR[options_txt[0]];
				else
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + getString(R.string.CHECKSUM_ERROR);
                
                tempSTR = res.getStringArray(R.array.orientation_NS);
                 
                if (options_txt[7] < tempSTR.length)
					optionslistChild[0][1] = getString(R.string.location_breitengrad) + " " +  Math.abs(options_txt[3]) + "\u00b0 " + tempSTR[options_txt[7]];
				else
					optionslistChild[0][1] = getString(R.string.location_breitengrad) + " " + getString(R.string.CHECKSUM_ERROR);
                
                tempSTR = res.getStringArray(R.array.orientation_EW);
                
                if (options_txt[8] < tempSTR.length)
                	optionslistChild[0][2] = getString(R.string.location_laengengrad) + " " + Math.abs(options_txt[4]) + "\u00b0 " + tempSTR[options_txt[8]];
                else
                	optionslistChild[0][2] = getString(R.string.location_laengengrad) + " " + getString(R.string.CHECKSUM_ERROR);
                   
                tempSTR = res.getStringArray(R.array.GMT_List);
                
                // options_txt[11] holds only the sign of the offset: 0 means plus and any other
                // value means minus.
                if (options_txt[11] == 0)
					tempstr = res.getString(R.string.plus);
				else
					tempstr = res.getString(R.string.minus);
                
                if (options_txt[5] < tempSTR.length)
                	optionslistChild[0][3] = getString(R.string.location_zeitzone) + " " + tempstr + tempSTR[options_txt[5]] + "h";
                else 
                	optionslistChild[0][3] = getString(R.string.location_zeitzone) + " " + getString(R.string.CHECKSUM_ERROR);
                
                break;
                
        	case 2:
                optionslistChild[0] = new String[2];
        		
                tempSTR = res.getStringArray(R.array.standortermittlung_array);
                
                if (options_txt[0] < tempSTR.length)
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + tempSTR[options_txt[0]];
				else
					optionslistChild[0][0] = getString(R.string.location_getter_txt) + " " + getString(R.string.CHECKSUM_ERROR);
                
                tempSTR = res.getStringArray(R.array.GMT_List);

                if (options_txt[11] == 0)
					tempstr = res.getString(R.string.plus);
				else
					tempstr = res.getString(R.string.minus);
                
                if (options_txt[5] < tempSTR.length)
                	optionslistChild[0][1] = getString(R.string.location_zeitzone) + " " + tempstr + tempSTR[options_txt[5]] + "h";
                else 
                	optionslistChild[0][1] = getString(R.string.location_zeitzone) + " " + getString(R.string.CHECKSUM_ERROR);

                break;
                
        }
        
        optionslistChild[1] = new String[1];
		if (getSC1813easy_nfc())
			tempSTR = res.getStringArray(R.array.SW_Regel_Array1813);
		else
			tempSTR = res.getStringArray(R.array.SW_Regel_Array);

      if (options_txt[6] < tempSTR.length)
			optionslistChild[1][0] = getString(R.string.sw_regel_getter) + " " + tempSTR[options_txt[6]];
		else
			optionslistChild[1][0] = getString(R.string.sw_regel_getter) + " " + getString(R.string.CHECKSUM_ERROR);

        
        optionslistChild[2] = new String[1];
       	optionslistChild[2][0] = getString(R.string.send_time_date_info) + " " + getString(R.string.send_time_date_txt); 		
        
        if (SCXX_nfc) {
        	optionslistChild[3] = new String[1];
        	tempSTR = getUhrenSprachenArray();
        	
        	// The clock language index lives in options_txt[13], and this row exists only when
        	// SCXX_nfc is set.
        	if (options_txt[13] < tempSTR.length)
    			optionslistChild[3][0] = tempSTR[options_txt[13]];
        	else
        		optionslistChild[3][0] = getString(R.string.CHECKSUM_ERROR);
		}
	}
	
	private void setOptionsDefault(){
		// Slot 0 is reset first, and the country default below is stored in slot 1.
		cld.setOptionsDefault(0, 12, 0);

		// Uses the locale's country code, not its language, for example "AT" or "CH".
		String systemSprache = getResources().getConfiguration().locale.getCountry();
		int PLZTab_Version = cld.getPLZTabVer();
		
		//Prüfen ob die Tabellenversion zum Array der Länder und der zu den Ländern passenden PLZ Bereichen
		int ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_kuerzel", "array", getContext().getPackageName());

		List<String> list = Arrays.asList(getResources().getStringArray(ArrayName));
        // indexOf returns -1 when the code is not in the country list for this table version.
        int Sprachnummer = list.indexOf(systemSprache);

        // "GB" is forced to 24 even when the list contains it, and any code not found falls back
        // to 5.
        if (systemSprache.equals("GB"))
        	Sprachnummer = 24;
        if (Sprachnummer < 0)
        	Sprachnummer = 5;
        
        cld.setOptionsDefault(1, 12, Sprachnummer);
        
        
        if(getSC18xxeasy_nfc()) {
        	String[][] UhrenSprachen = get3DArrayUhresprachen(getApplicationContext());
        	// Column 1 of UhrenSprachen holds the code that is matched, and column 2 holds the
        	// number that is stored.
        	Sprachnummer = getUhrenSprachenXML(getApplicationContext()).indexOf(systemSprache);
        	
        	// Bei Österreich auf Deutsch setzen
        	if(systemSprache.equals("AT")) {
        		// The loop does not stop at the first hit, so the last entry containing "DE" wins.
        		for(int elem = 0; elem < UhrenSprachen.length; elem++)
        	        if (UhrenSprachen[elem][1].contains("DE"))
        	        	Sprachnummer = Integer.parseInt(UhrenSprachen[elem][2]);
        	}
        	// Bei Schweiz auf Deutsch setzen
        	else
        		if(systemSprache.equals("CH")) {
            	for(int elem = 0; elem < UhrenSprachen.length; elem++)
    	        	if (UhrenSprachen[elem][1].contains("DE"))
    	        		Sprachnummer = Integer.parseInt(UhrenSprachen[elem][2]);
            	}
        		
        	
        	// If neither the lookup nor the AT/CH mapping found a language, the entry containing
        	// "GB" is used. Without such an entry, -1 is stored.
        	if(Sprachnummer < 0)
        		for(int elem = 0; elem < UhrenSprachen.length; elem++)
            		if (UhrenSprachen[elem][1].contains("GB"))
            			Sprachnummer = Integer.parseInt(UhrenSprachen[elem][2]);
        	
        	cld.setUhrensprache(Sprachnummer);
        }
	}
}
