package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.clocks.CldIO;
import de.ellano.pp60pro.services.NetworkService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class MainActivity extends Activity implements LocationListener{
	public static Context context;
	public static Resources res;
	private static File extFileDir;
	private static CldData cld;
	private static Boolean SCXX_nfc=false;
	private static Boolean SC18_easy=false;
	
	private Intent i;
	
	private static String[][] optionslistChild;

	private boolean isOffset;
	private boolean isImpulse;
	private CheckBox nachziehenCB;
	private int lastOpenedGroup;
	private AlertDialog dialog;
	private OptionsExpendableListAdapter optionsexpListAdapter;
	private MyExpandableListAdapter itemListAdapter;
	private boolean[] oldSelection;
	private boolean[] selection;
	/*
	 * Methode wird ausgeführt um die cld in Datei zu speichern
	 */
	public void saveFile() {
		OutputStream os;
		String easy_or_pro = "pro";
		
		try {
			
			// Without a PROJECT_FILENAME extra nothing is written and nothing is uploaded.
			if((getIntent() != null) && (getIntent().getStringExtra("PROJECT_FILENAME") != null))
					{
					String fileName = getIntent().getStringExtra("PROJECT_FILENAME");
					if (SCXX_nfc || SC18_easy) {
						// extFileDir is static, so once an easy device is in use the "easy"
						// subfolder stays the target for every later save.
						extFileDir = new File(getExternalFilesDir(null) + "/easy");
						extFileDir.mkdirs();
						easy_or_pro = "easy";
						}
					
					File file = new File(extFileDir, fileName );
					os = new FileOutputStream(file);
					CldIO cldIO = new CldIO();
					if(SC18_easy && cld != null) {
						/* Alles was nur am der SC18 erforderlich ist */
						try {
							// negative Koordinaten werden zusätzlich als Betrag gespeichert
							int[] options_txt = cld.getOptions();
							
							// Flag 8 set with a negative longitude in slot 4 stores the magnitude
							// as well, so -13 goes in as 13. Flag 7 with latitude in slot 3 is
							// handled the same way below.
							if(options_txt[8]==1 && options_txt[4]<0){

								// Westlänge
								cld.saveKoordinates(5, 12, options_txt[4]*-1,1);
							}
							if(options_txt[7]==1 && options_txt[3]<0){

								// Südbreite
								cld.saveKoordinates(4, 12, options_txt[3]*-1,1);
							}

						}catch (Throwable e) {
							e.printStackTrace();
						}
					}
					cldIO.saveFile(cld, os);
					os.close();
					// The stream is closed before the path is recorded, the file is reopened and
					// the upload starts, so the file is complete by then.
					cld.setFilePath(file.getPath());
					openFile(file);
					NetworkService.uploadcurrentCLD(getApplicationContext(), file,easy_or_pro);
			
					}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
	/*
	 * Kinder Menü für jeden Kanal / Reiter / Zeile legt fest welche eingaben erforderlich sind
	 * welche Dialoge geöffnet werden müssen
	 */
	public void childMenu(int group, int child) {
		long time;
		String dialogTitle=null;
		String selection[]=cld.childMenue(group, child);
		// For PERMANENT_EASY, children 5 and 6 skip the selection dialogs. A title is set so the
		// time picker shows hours and minutes instead of an impulse length.
		if (SCXX_nfc  && selection[0].equals("PERMANENT_EASY")){
			if (child == 5){
				selection = null;
				dialogTitle = getString(R.string.chooseTime);
				}
			if (child == 6){
				selection = null;
				dialogTitle = getString(R.string.chooseTime);
				}
			}
		
		/* Alles was nur am der SC18 erforderlich ist */
		if (SC18_easy) {
			
			// On the SC18, child 4 is always the time entry. Groups 0 and 3 open it as an astro
			// offset and groups 1 and 2 as a clock time, but only when the group's checkbox is
			// ticked. -1 means no dialog.
			if (group == 0 || group == 3) {
				if( getcB_Checked(group)){
					time = cld.timePicker(group, 4);
					dialogTitle = getString(R.string.chooseAstroOffset);
				}else{
					time = -1 ;
				}
			}else if (group == 1 || group == 2) {

				if( getcB_Checked(group)){
					time = cld.timePicker(group, 4);
					dialogTitle = getString(R.string.chooseTime);
				}else{
					time = -1 ;
				}
			}else{
				time = -1 ;
			}
			if (time != -1) {
				showTimePickerDialog(time, dialogTitle, group);
			}
			
		} else { // ======================= Hier beginnt der Ablauf für den PP60 ===================================================
			if (selection != null) {
				if (selection[0].equals("WEEKDAYS")) {
					selection = removeFirstElement(selection);
					showDayChooserDialog(group, child, selection);
				} else if (selection[0].equals("WEEKDAYSSINGLE")) {
					selection = removeFirstElement(selection);
					showSingleDayChooserDialog(group, child, selection, 1);
				} else if (selection[0].equals("WEEKDAYSSINGLE")){
					selection = removeFirstElement(selection);
					showSingleDayChooserDialog(group, child, selection, 2) ;
				} else if (selection[0].equals("YES_NO")) {
					showChannelChooser(group,false);
				} else if (selection[0].equals("FUNKTIONS")) {
					selection = removeFirstElement(selection);
					prepareFunktionsDialog(group,selection,getString(R.string.chooseFunktion));
				}else if (selection[0].equals("SPECIAL_FUNKTIONS")) {
					selection = removeFirstElement(selection);
					prepareSpecialFunktionDialog(group,selection,getString(R.string.chooseSpecialFunktion));
				}else if (selection[0].equals("TYP")) {
					selection = removeFirstElement(selection);
					prepareSchalttypDialog(group,selection,getString(R.string.chooseTyp));
				}else if (selection[0].equals("START_STOP_DATE")) {
					dialogTitle = getString(R.string.chooseTime);
				}else if (selection[0].equals("ASTRO_OFFSET")){
					dialogTitle = getString(R.string.chooseAstroOffset);
				}else if (selection[0].equals(getString(R.string.chooseStartDate) )){
					dialogTitle = getString(R.string.chooseStartDate);
				}else if (selection[0].equals(getString(R.string.chooseStopDate) )){
					dialogTitle = getString(R.string.chooseStopDate);
				}
			}
			// One row can open both a time and a date dialog. cld returns -1 for whichever one the
			// row does not use.
			time = cld.timePicker(group, child);
			if (time != -1) {
				showTimePickerDialog(time, dialogTitle, group);
			}
			time = cld.datePicker(group, child);
			if (time != -1)
				showDatePickerDialog(time, dialogTitle);
		}
	}
	
	
	/**
	* Alles zur Options List View
	*/
	private void optionsChildMenu(int groupPosition,int childPosition){
				
		String[] selection = cld.optionsChildMenue(groupPosition, childPosition);
		String headLine = optionslistChild[groupPosition][childPosition];
		prepareOptionsDialog(groupPosition,childPosition,selection,headLine);
	}
	
	
	
	/*
	 * TimePicker Dialog, zeigt ein Fenster um eine Uhrzeit auszuwählen
	 */
	private void showTimePickerDialog(long time, String dialogTitle, final int group) {
		Time timeT;
		AlertDialog.Builder builder;
		LayoutInflater factory = LayoutInflater.from(this);
		final View dateView = factory.inflate(R.layout.time_picker, null);
		
		final TimePicker tpSec = (TimePicker) dateView.findViewById(R.id.timePicker_Sec);
		final TimePicker tpHourMin = (TimePicker) dateView.findViewById(R.id.timePicker);
		TextView tpHourMinTV = (TextView) dateView.findViewById(R.id.timePicker_TV);
		TextView tpHourMinTV2 = (TextView) dateView.findViewById(R.id.timePicker_TV_2);
		TextView tpSecTV = (TextView) dateView.findViewById(R.id.timePicker_Sec_TV);
		final RadioButton astroPlus = (RadioButton) dateView.findViewById(R.id.radioButtonPlus);
		final RadioButton astroMinus = (RadioButton) dateView.findViewById(R.id.radioButtonMinus);
		// UTC keeps the stored milliseconds free of any local offset. For example, 90000 reads as
		// minute 1, second 30 for an impulse.
		timeT = new Time("UTC");
		timeT.set(time);
		isImpulse = false;
		isOffset = false;
		if (dialogTitle != null) {
			tpSec.setVisibility(View.GONE);
			tpHourMin.setIs24HourView(true);
			tpHourMin.setCurrentHour(timeT.hour);
			tpHourMin.setCurrentMinute(timeT.minute);
			
			tpHourMinTV.setText(R.string.timeHour);
			tpHourMinTV2.setText(R.string.timeMin);
			if(dialogTitle == getString(R.string.chooseAstroOffset)) {
				// Keeps the offset between 0:00 and 1:30, so 2:10 becomes 1:10 and 1:45 becomes
				// 1:30.
				tpHourMin.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						boolean noe=false;
						if (hourOfDay > 1){
							noe = true;
							tpHourMin.setCurrentHour(1);
						}
						if ((hourOfDay == 1) && (minute > 30)){
							noe = true;
							tpHourMin.setCurrentMinute(30);
						}
						if (noe){
							Toast.makeText(getApplicationContext()  	
								,getString(R.string.astroOffsetBereich), Toast.LENGTH_SHORT) //Toast-Meldung
									.show(); 
						}
					}
				});
				
				astroPlus.setVisibility(View.VISIBLE);
				astroMinus.setVisibility(View.VISIBLE);
				if(cld.getAstroOffsetSign(group) == 1) {
					astroPlus.setChecked(true);
				}else {
					astroMinus.setChecked(true);  
				}
				isOffset = true;
			
			}
		} 
		else {
			tpSec.setIs24HourView(true);
			tpHourMin.setIs24HourView(true);
			

			removeHourFromTimePicker(tpSec);
			removeHourFromTimePicker(tpHourMin);
			tpSec.setCurrentMinute(timeT.second);
			tpHourMin.setCurrentMinute(timeT.minute);
			
			tpSecTV.setText(R.string.timeSec);
			tpHourMinTV.setText(R.string.timeMin);
			tpHourMinTV2.setVisibility(View.GONE);
			dialogTitle = getString(R.string.setImpulseLength);
			
			isImpulse = true;
		}

		
		builder = new AlertDialog.Builder(this); // create new builder

		builder.setView(dateView);
		builder.setTitle(dialogTitle);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { // user
																		// clicked
																		// okay
				
				tpHourMin.clearFocus();
				tpSec.clearFocus();
				if(isImpulse == false){
					// The third argument is true only for an offset dialog with plus selected.
					// Impulse values are passed as (minutes, seconds).
					cld.setFromChildMenu(tpHourMin.getCurrentHour().intValue(), tpHourMin.getCurrentMinute().intValue(), ((!isOffset)?false:(astroPlus.isChecked())?true:false));
				}else{
					cld.setFromChildMenu(tpHourMin.getCurrentMinute().intValue(),tpSec.getCurrentMinute().intValue(), false);	
				}
				itemListAdapter.updateExpandableList();
			}
		}).setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { // user
																		// clicked
																		// cancel
				dialog.dismiss();
			}
		});
		builder.create().show(); // create the dialog
	}
	/**
	 * The hour column field has a different name across picker implementations, so whichever one
	 * exists is hidden. Only the listed exception types are caught here.
	 */
	private void removeHourFromTimePicker(TimePicker tp) {
		try {
	        Field f[] = tp.getClass().getDeclaredFields();
	        for (Field field : f) {
	            if (field.getName().equals("mHourPicker") || field.getName().equals("mHourSpinner")) {
	                field.setAccessible(true);
	                Object dayPicker = new Object();
	                dayPicker = field.get(tp);
	                ((View) dayPicker).setVisibility(View.GONE);
	            }       
	        }
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
	        Log.d("ERROR", e.getMessage());
		}
		// This also hides the first view two levels down inside the picker layout.
		try {
	        ((ViewGroup) ((ViewGroup) tp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		}
	}


	/*
	 * DatePicker Dialog, öffnet wenn Zeile ausgewählt werden die ein Datum benötigt
	 * */
	private void showDatePickerDialog(long time, String dialogTitle) {
		AlertDialog.Builder builder;
		LayoutInflater factory = LayoutInflater.from(this);
		final View dateView;
		Time date = new Time();

		date.set(time);
		
		// The start-date layout with its nachziehen checkbox is used only when the last function
		// is 2 and the type is 1, or the type is 3 to 12 with function 17.
		if ((cld.getLastFunktion() == 2) && ((cld.getType(lastOpenedGroup) == 1) || ((cld.getType(lastOpenedGroup) >= 3) && (cld.getType(lastOpenedGroup) <= 12) && (cld.getFunktion(lastOpenedGroup) == 17)))){
			dateView = factory.inflate(R.layout.date_picker_start_date, null);
			nachziehenCB = (CheckBox) dateView.findViewById(R.id.nachziehenCB);
		}else {
			dateView = factory.inflate(R.layout.date_picker, null);
		}

		
		final DatePicker datePicker = (DatePicker) dateView.findViewById(R.id.datePicker);
		
		try {
	        Field f[] = datePicker.getClass().getDeclaredFields();
	        for (Field field : f) {
	            if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
	                field.setAccessible(true);
	                Object dayPicker = new Object();
	                dayPicker = field.get(datePicker);
	                ((View) dayPicker).setVisibility(View.GONE);
	            }       
	        }
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
	        Log.d("ERROR", e.getMessage());
		}
		// The third view two levels down is hidden along with the year field.
		try {
	        ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);		     
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		}
		datePicker.updateDate(date.year, date.month, date.monthDay);


		builder = new AlertDialog.Builder(this);
		
		builder.setView(dateView);
		builder.setTitle(dialogTitle);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				datePicker.clearFocus ();
				Time year = new Time();
				year.setToNow();
				// The year always comes from the current date, because the year column is hidden.
				cld.setFromChildMenu(year.year, datePicker.getMonth(), datePicker.getDayOfMonth());

				// The checkbox reference is cleared only after it has been applied.
				if(nachziehenCB != null && nachziehenCB.isChecked()) {
					cld.updateStopdatumIfNecessary();
					nachziehenCB = null;
				}
				
				itemListAdapter.updateExpandableList();
			}
		}).setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();

	}

	/*
	 *Dialog für die Auswahl der Sonderfunktion
	 */
	private void prepareSpecialFunktionDialog(int group, String[] selection,
			String headLine) {
		if (selection != null){	
			int oldSelection;
			// Index 0 means once, index 1 means Easter or weekday, and index 2 covers everything
			// else.
			if (cld.getEinmal(group) == 1) {
				oldSelection = 0;
			} else if (cld.getOster(group) == 1 || cld.getWochentag(group) ==1) {
				oldSelection = 1;
			} else{
				oldSelection = 2;
			}
						
			showChooseOneDialog(selection, oldSelection, headLine);
		}
		
	}
	/*
	 *Dialog für die Auswahl der Funktion
	 */
	private void prepareFunktionsDialog(int group, String[] selection,
			String headLine) {
		if(selection != null){	
			int oldSelection = 0;
			String funktion = getFunktion(group);
			
			// For astro clocks the matched index is shifted when EinAus is 0. nightOn moves one
			// back, astroOn moves to astroOff's index, and any other function moves one forward.
			if (cld instanceof CldDataAstro) {
				for(int i = 0; i < selection.length; i++) {
					if(funktion.equals(selection[i])) {
						oldSelection = i;
						break;
					}
				}
			if(cld.getEinAus(group) == 0) {
				if (funktion.equals(getString(R.string.nightOn)) ) {
					oldSelection--;
				}
				else if(funktion.equals(getString(R.string.astroOn)) ) {
					for(int i = 0; i < selection.length; i++) {
						if(getString(R.string.astroOff).equals(selection[i])) {
							oldSelection = i;
							break;
						}
					}
				}else {
					oldSelection++;
				}
			}
			
		}else {
		
			int i;
			// If nothing matches, the index ends up equal to selection.length.
			for (i = 0 ; i < selection.length ; i++) {
				if(selection[i].equals(funktion)) {
					break;
				}
				oldSelection = oldSelection + 1;
			}

		}
			showChooseOneDialog(selection, oldSelection, headLine);
		}
	}
	/*
	 *Dialog für Optionen Menü 
	 */
	private void prepareOptionsDialog(int group, int child, String[] selection,
			String headLine) {
		if (selection != null) {
			int oldSelection=0;
			
			// 0 opens a choose-one list, 1 a location picker bounded by maxValue, 2 re-reads the
			// coordinates and refreshes the list with no dialog, and 3 the clock language list.
			int iChooseOneDialog = 0;
			
			int maxValue = 0;
			Boolean NS_EW=true;
			String auswahl = null;
			
			int[] options_txt = cld.getOptions();
			
			switch (group) {
				case 0:
					// options[0] = Anlagenart
					// options[2] = PLZ                   
					// options[3] = Sued/Nord Koordinate           
					// options[4] = West/Ost Koordinate            
					// options[5] = GMT Zeitzone                   
					
					switch (child) {
						case 0:
							// options[0] = Anlagenart
							oldSelection=options_txt[0];
							
							break;
						case 1:
							if(options_txt[0]==0){

								oldSelection=options_txt[1];
								
							}else if(options_txt[0]==1){
								// Maske für Breitengrade

								iChooseOneDialog = 1;
								// Latitude runs from 0 to 89, with NS_EW set to true.
								maxValue =89;
								auswahl = "Breitengrad";
								oldSelection = options_txt[3];
								NS_EW=true;
								
							}else{
								iChooseOneDialog = 2;
							}
							break;
						case 2:
							if(options_txt[0]==0){
								// Auswahlfenster für die PLZ
								
								oldSelection=options_txt[2];
								int PLZTabVersion = cld.getPLZTabVer();
								// The resource name is built from the table version and the value
								// in slot 1, so version 3 with slot value 5 gives "VER3_GPS_plz5".
								// That array must exist.
								int PLZname =  context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_plz"+options_txt[1], "array" , context.getPackageName());
								
								
								iChooseOneDialog = 1;
								// maxValue is the last index of the postcode array.
								maxValue =res.getStringArray(PLZname).length-1;
								auswahl = "PLZ";
								
							}else if(options_txt[0]==1){
								// Maske für Längengrade

								iChooseOneDialog = 1;
								// Longitude runs from 0 to 180, with NS_EW set to false.
								maxValue =180;
								auswahl = "Längengrad";
								oldSelection = options_txt[4];
								NS_EW=false;
								
							}
							else{
								iChooseOneDialog = 2;
							}
						break;
					case 3:
						iChooseOneDialog = 1;
						// The GMT zone is chosen from 0 to 24.
						maxValue = 24;
						auswahl = "GMT";
						oldSelection = options_txt[5];							
							
					
						break;
					}
					

					break;
				case 1:
					
					oldSelection = options_txt[6];
					
					break;
				case 2:

					iChooseOneDialog = 0;
					break;
				case 3:
					
					// Uhrensprache
					oldSelection = options_txt[13];
					iChooseOneDialog  = 3;
					break;
			}


			switch (iChooseOneDialog) {
				case 0:
					showChooseOneDialog(selection, oldSelection, headLine);
					break;
				case 1:
					showChooseLocation(auswahl, oldSelection, headLine, maxValue,NS_EW);
					break;
				case 2:
					getKoordinates();
					prepareListData();
					optionsexpListAdapter.updateExpanablesList();
					break;
				case 3:
					showChooseUhrenspracheDialog(selection, oldSelection, headLine);
					break;
			}
		}
	}
	
}
