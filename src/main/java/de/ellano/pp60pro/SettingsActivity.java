/*
 * Shows a project's settings as an expandable list. The list has project file actions (sort, save
 * as, email, zip, rename, creator, description), then per-channel cycle (zyklus) settings,
 * twilight settings or channel names. onCreate reads the launching intent's extras into fields,
 * prepareListData turns them into the listGroup/listChild row texts, and updateExpanablesList
 * hands those arrays to MyExpandableListAdapter. Each row tap opens a dialog that edits a field
 * and then rebuilds the arrays or patches one row. finish() returns the edited values as the
 * activity result, and onPause calls it unless an email chooser was started. Save as and rename
 * also store the new file path in shared preferences.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.utilities.Defines;
import de.ellano.pp60pro.utilities.InputCheck;
import de.ellano.pp60pro.utilities.ZipFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;

public class SettingsActivity extends Activity{

	/**
	 * Picks which field a single-choice dialog reads its preselected index from (getDefaultValue)
	 * and writes the chosen label back to (updateLux).
	 */
	enum Multichooser{
		morning,
		evening,
		hyster,
		warning,
		typ,
		activeInactive
	}

	/**
	 * Option codes for standartInputDialog and showRenameDialogAndRename. They start at 4 so they
	 * never equal a channel index 0..3, which standartInputDialog handles in its final branch as a
	 * channel-name edit.
	 */
	private final static int CREATOR = 4;
	private final static int DESCRIPTION = 5;
	private final static int ZIP_FILE = 6;
	private final static int SAVE_AS = 7;
	private final static int RENAME = 8;

	/**
	 * Read from the DAEMERUNG extra. It decides whether group 1 holds twilight rows and whether
	 * the channel-name group is left out.
	 */
	private boolean twilightActive;

	private ExpandableListView expListView;
	private TextView titleView;

	private Intent intent;
	private Bundle intentMessage;

	private Button backBtn;

	/**
	 * Both durations are milliseconds, read back through an android.text.format.Time set in UTC.
	 * For example, 90000 shows as 01:30.
	 */
	private long timer;
	private long delayTime;
	/**
	 * Per-channel cycle data, indexed by channel position: pulse and pause in milliseconds, and 1
	 * in zyklusActiveArray when that channel's cycle is switched on.
	 */
	private long[] zyklusPulse;
	private long[] zyklusPause;
	private int[] zyklusActiveArray; 

	private String[] einAus;
	private String fileName;
	private String filePath;
	private String creator	= "";
	private String description = "";
	private String[] channelNames = new String[4];
	private String[] listGroup;
	private String[][] listChild;

	/**
	 * Index tapped in the open single-choice dialog. OK stays disabled until a tap sets it, so it
	 * always belongs to the current dialog. selectedFile holds one checked flag per file in the
	 * zip chooser.
	 */
	int selected;
	boolean []selectedFile;
	/**
	 * Labels for activeInactive values 0, 1 and 2, in that order. updateLux maps a chosen label
	 * back to its number.
	 */
	private String []InActive;

	/**
	 * Number of channel-name rows. prepareListData indexes channelNames and the kanal array up to
	 * this count.
	 */
	private int channelCount;

	private final TextView[] channelNamesTV = new TextView[4];

	private MyExpandableListAdapter expListAdapter;

	private Resources res;

	private int channelNameGroup = 2;/**  zeigt welcher Gruppenindex für die Kanalnamen verwendet wird*/
	private int expandedGroup = -1;
	private boolean zyklusActive;
	/**
	 * Per-channel views, stored by setZyklusLayoutOptionsAndListeners. togglePulsePause and the
	 * checkbox listener use them, so a channel's row views must be bound before it can be toggled.
	 */
	private final CheckBox[] zyklusCB 		= new CheckBox[4];
	private final LinearLayout[] pulseAndPause 	= new LinearLayout[4];

	/**
	 * Kept as fields so the OK listener reads the pickers of the dialog that was opened last.
	 */
	private TimePicker tpHourMin,tpSec;

	/**
	 * Lux labels filled by fillLuxAndOtherArrays. They are parsed back to int in updateLux and
	 * searched by getDefaultValue.
	 */
	private String[] lux;

	/**
	 * Hysteresis choices in percent, in steps of 5 from 0 to 50.
	 */
	private String []hyster = {"0","5","10","15","20","25","30","35","40","45","50"};

	private Context context;
	/**
	 * Folder holding the project files. It is used for rename, save as, the zip file list and the
	 * path written to shared preferences.
	 */
	private File extenDir;
	/**
	 * Shared by multiChooserInput and showFileChooserDialog. Their item listeners reach the OK
	 * button through this field, so it must point at the dialog that is currently open.
	 */
	private AlertDialog alert;
	private boolean isSort = false;
	/**
	 * True while the email chooser is in front, so onPause does not finish this activity.
	 */
	private boolean isEmail;
	/**
	 * Twilight values. -1 means unset and shows an empty value in the row. morning and evening
	 * hold lux numbers, hysteresis a percent, and ausschaltwarnung 0 for off or 1 for on.
	 */
	private int ausschaltwarnung 	= -1;
	private int morning 		= -1;
	private int evening 		= -1;
	private int hysteresis 		= -1;
	private int activeInactive;
	private int externTyp;
	public static AssetManager assetManager;
	private InputMethodManager inputManager;


	static final int settingsRequestCode = 1234;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature must be requested before setContentView adds content, and the custom
		// title layout can only be set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.settings_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_layout);
		inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		context = this.getApplicationContext();
		assetManager = this.getAssets();
		intent = getIntent();
		intentMessage = intent.getExtras();

		// On API level 10 and below, the files folder path is built by hand in
		// getExFileDirForAPI10. Newer levels use getExternalFilesDir(null). Easy-Line projects
		// live in an easy subfolder of either. The launching intent must carry the easyPro_Line
		// extra.
		if (Build.VERSION.SDK_INT <= 10) {
			if(intentMessage.get("easyPro_Line").equals("Easy-Line")){
				extenDir = new File(getExFileDirForAPI10()+"/easy");
			}else{
				extenDir = getExFileDirForAPI10();
			}
		}else{
			if(intentMessage.get("easyPro_Line").equals("Easy-Line")){
				extenDir = new File(this.getExternalFilesDir(null)+"/easy");
			}else{
				extenDir = this.getExternalFilesDir(null);
			}
		}

		res = getResources();
		expListView = (ExpandableListView) findViewById(R.id.settingsExpandableListView);
		titleView = (TextView) findViewById(R.id.title_left_text);
		titleView.setText(this.getString(R.string.app_name));
		backBtn = (Button)findViewById(R.id.btnBack);
		// Back hides the soft keyboard and finishes, and finish() puts the edited values into the
		// result.
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				finish();
			}
		});


		//recive intent values
		getIntentValues(getIntent());

		// Before the rows are built: it also turns a missing (-1) input or type into 0.
		if(twilightActive)
			fillLuxAndOtherArrays();

		// The row arrays must exist before the adapter gets them in updateExpanablesList and is
		// attached to the list.
		prepareListData();

		expListAdapter = new MyExpandableListAdapter(res,this);
		updateExpanablesList();

		expListView.setAdapter(expListAdapter);

		expListView.setOnChildClickListener(new OnChildClickListener() 
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition,int childPosition, long id) 
			{
				// Three groups means the cycle layout (project, zyklus, channel names). With two
				// groups, group 1 is either twilight or channel names, decided by twilightActive.
				if(expListAdapter.getGroupCount() == 3){
					switch (groupPosition) {
					case 0:
						showFileOptions(childPosition);				
						break;
					case 1:
						if(zyklusActive)
							showZyklusSettingsDialogs(childPosition);
						break;
					case 2:
						showChannelRenameDialogs(childPosition);
						break;
					default:
						break;
					}
				}else{
					switch (groupPosition) {
					case 0:
						showFileOptions(childPosition);				
						break;
					case 1:
						if(!twilightActive)
							showChannelRenameDialogs(childPosition);
						else
							showTwilightDialogs(childPosition);
						break;

					default:
						break;
					}
				}
				// Returning false leaves the list's default child-click handling in place.
				return false;
			}
		});

		expListView.setOnGroupClickListener(new OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				handleCollapseAndExpandGroups(groupPosition);
				// Returning true stops the list's own expand and collapse, so
				// handleCollapseAndExpandGroups alone decides which group is open.
				return true;
			}
		});
	}

	/**
	 * Builds 320 lux labels: 1..100 (100 entries), 110..1000 in steps of 10 (90), 1100..10000 in
	 * steps of 100 (90) and 11000..50000 in steps of 1000 (40). It also loads the on/off and
	 * inactive/active labels.
	 */
	private void fillLuxAndOtherArrays(){
		int i,j;
		lux = new String[320];

		j=0;
		for(i=1;i<=100;i++)
			lux[j++] = Integer.toString(i);
		for(i=110;i<=1000;i+=10)
			lux[j++] = Integer.toString(i);
		for(i=1100;i<=10000;i+=100)
			lux[j++] = Integer.toString(i);
		for(i=11000;i<=50000;i+=1000)
			lux[j++] = Integer.toString(i);

		j=0;

		j++;
		einAus = new String[2];
		einAus[0] = this.getString(R.string.off);
		einAus[1] = this.getString(R.string.on);
		InActive = new String[3]; 
		InActive[0] = this.getString(R.string.inActive);
		InActive[1] = this.getString(R.string.activeButton);
		InActive[2] = this.getString(R.string.activeSwitch);

		if(activeInactive == -1)
			activeInactive = 0;
		if(externTyp == -1)
			externTyp = 0;
	}

	/**
	 * Child positions follow the rows from setTwilightChilds. When getConfigword() returns 321,
	 * rows 4 and 5 are active/inactive and type, row 6 is the timer or the warning, and row 7 is
	 * the warning. Otherwise row 4 is the warning.
	 */
	private void showTwilightDialogs(int childPosition){
		switch (childPosition) {
		case 0:
			multiChooserInput(getString(R.string.morning), lux,Multichooser.morning);
			break;
		case 1:
			multiChooserInput(getString(R.string.evening), lux,Multichooser.evening);
			break;
		case 2:
			// false selects the delay picker (mm:ss). true, further down, selects the timer
			// (hh:mm:ss).
			timePickerDeammernng(false,getString(R.string.enterDelayTime));
			break;
		case 3:
			multiChooserInput(getString(R.string.hysteresis), hyster,Multichooser.hyster);
			break;
		case 4:
			if(CkgData.getConfigword() == 321)
				multiChooserInput(getString(R.string.activeInactive), InActive,Multichooser.activeInactive);
			else
				multiChooserInput(getString(R.string.turnOffWarning), einAus,Multichooser.warning);
			break;
		case 5:
			if(CkgData.getConfigword() == 321)
				multiChooserInput(getString(R.string.externTyp),res.getStringArray(R.array.functionTyp), Multichooser.typ);
			break;
		case 6:
			if(externTyp != 0 && CkgData.getConfigword() == 321)
				timePickerDeammernng(true,getString(R.string.enterTimerTime));
			else
				multiChooserInput(getString(R.string.turnOffWarning), einAus,Multichooser.warning);
			break;
		case 7:
			multiChooserInput(getString(R.string.turnOffWarning), einAus,Multichooser.warning);
			break;
		default:
			break;
		}
	}

	/**
	 * The option passed on is the channel index itself, so the dialog's OK writes to channelNames
	 * at that index and patches the same row.
	 */
	private void showChannelRenameDialogs(int childPosition){

		switch (childPosition) {
		case 0:
			standartInputDialog(getString(R.string.channelA),channelNames[childPosition],childPosition);
			break;
		case 1:
			standartInputDialog(getString(R.string.channelB),channelNames[childPosition],childPosition);
			break;
		case 2:
			standartInputDialog(getString(R.string.channelC),channelNames[childPosition],childPosition);
			break;
		case 3:
			standartInputDialog(getString(R.string.channelD),channelNames[childPosition],childPosition);
			break;
		default:
			break;
		}

	}

	/**
	 * All four rows do the same thing for their own channel: they flip its cycle on or off.
	 */
	private void showZyklusSettingsDialogs(int childPosition){

		switch (childPosition) {
		case 0:
			togglePulsePause(childPosition);
			break;
		case 1:
			togglePulsePause(childPosition);
			break;
		case 2:
			togglePulsePause(childPosition);
			break;
		case 3:
			togglePulsePause(childPosition);
			break;
		default:
			break;
		}
	}

	/**
	 * Positions match the seven project rows built in prepareListData: sort, save as, email, zip,
	 * rename, creator, description.
	 */
	private void showFileOptions(int childPosition){
		switch (childPosition) {
		case 0:
			showYesNODialog(getString(R.string.sort),getString(R.string.chooseSort),"SORT");
			break;
		case 1:
			showRenameDialogAndRename(getString(R.string.save_as),SAVE_AS);
			break;
		case 2:
			showYesNODialog(getString(R.string.email),getString(R.string.chooseSendEmail),"EMAIL");
			break;
		case 3:
			standartInputDialog(getString(R.string.insertZIPName),null,ZIP_FILE);
			break;
		case 4:
			showRenameDialogAndRename(getString(R.string.rename),RENAME);
			break;
		case 5:
			standartInputDialog(getString(R.string.projectCreator),creator,CREATOR);
			break;
		case 6:
			standartInputDialog("Projekt Beschreibung",description,DESCRIPTION);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a single-choice list with the current value preselected through getDefaultValue (-1
	 * checks nothing). OK passes the chosen label to updateLux, which stores it and rebuilds the
	 * rows.
	 */
	private void multiChooserInput(final String title,final String []selectValues, final Multichooser chooser){
		int defaultValue = getDefaultValue(chooser);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);

		builder.setSingleChoiceItems(selectValues,defaultValue, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				selected = which;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				updateLux(selectValues[selected],chooser);
				alert.dismiss();
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{		
				alert.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
		// Dialog buttons exist only after show(). OK starts disabled, so it cannot be pressed
		// before an item is tapped and selected is set.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * For morning, evening and hysteresis, the stored number is searched in the label array and
	 * its index is returned, comparing numbers because the Integer unboxes. For example, morning
	 * 120 gives lux index 101, because indices 0..99 hold 1..100 and 110 sits at 100. A value not
	 * in the list, such as 105, gives -1. Warning, active/inactive and type values are returned
	 * directly as indices.
	 */
	private int getDefaultValue(Multichooser chooser){
		int defaultValue = -1;
		int index = 0;
		int compareValue = -1;
		String[] compareArray = null;
		boolean indexWasFound = false;
		if(chooser == Multichooser.morning){
			if(morning==-1){
				return morning;//-1
			}
			compareValue = morning;
			compareArray = lux;
		}else if(chooser == Multichooser.evening){
			if(evening == -1){
				return evening;
			}
			compareValue = evening;
			compareArray = lux;
		}else if( chooser == Multichooser.hyster){
			if(hysteresis==-1){
				return hysteresis;
			}
			compareValue = hysteresis;
			compareArray = hyster;
		}else if(chooser == Multichooser.warning){
			return ausschaltwarnung;
		}else if(chooser == Multichooser.activeInactive)
			return activeInactive;
		else
			return externTyp;

		for(index = 0; index<compareArray.length;index++)
			if(Integer.valueOf(compareArray[index])== compareValue){
				indexWasFound = true;
				break;
			}
		if(indexWasFound == true)
			defaultValue = index;

		return defaultValue;
	}

	/**
	 * Turns a chosen label back into the stored value. Lux and hysteresis labels are parsed as
	 * int. The warning is 1 only when the label equals the on string. Active/inactive is found by
	 * label. The type is 1 only for the timer-function label. The rows are rebuilt because the
	 * type can change how many twilight rows there are.
	 */
	private void updateLux(String value, Multichooser chooser){
		if(chooser == Multichooser.morning)
			morning 		= Integer.valueOf(value);
		else if(chooser == Multichooser.evening)
			evening 		= Integer.valueOf(value);
		else if( chooser == Multichooser.hyster)
			hysteresis 		= Integer.valueOf(value);
		else if(chooser == Multichooser.warning)
			ausschaltwarnung 	= value.compareTo(getString(R.string.on))==0?1:0;
		else if(chooser == Multichooser.activeInactive){
			if(value.equals(getString(R.string.inActive)))
				activeInactive = 0;
			else if(value.equals(getString(R.string.activeButton)))
				activeInactive = 1;
			else
				activeInactive = 2;
		}else
			if(value.equals(getString(R.string.timerFunktion)))
				externTyp = 1;
			else
				externTyp = 0;

		prepareListData();
		updateExpanablesList();
	}

	/**
	 * OK on SORT only sets isSort, which finish() reports. OK on EMAIL sends the project file at
	 * filePath. Cancel changes nothing.
	 */
	private void showYesNODialog(String title, String message, final String dialogChooser){

		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(dialogChooser.equals("SORT")){
					isSort = true;
					Toast.makeText(context, res.getString(R.string.sorted), Toast.LENGTH_SHORT).show();
				}else if(dialogChooser.equals("EMAIL")){
					sendViaEmail(filePath);				
					return;
				}	
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Group 0 is always the project options. With zyklus on, group 1 is zyklus and group 2 is
	 * channel names. Otherwise group 1 is twilight or channel names, and channelNameGroup is set
	 * to 1. In twilight mode there is no channel-name group.
	 */
	private void prepareListData()
	{
		int groupCount;
		if(zyklusActive)
			groupCount = 3;
		else{
			groupCount = 2;
			channelNameGroup = 1;
		}

		listGroup = new String[groupCount];
		// Each group's child array is replaced below with one of the right length.
		listChild = new String[groupCount][1];

		listGroup[0] = res.getString(R.string.project);

		if(zyklusActive)
			listGroup[1] = res.getString(R.string.zyklus);
		else if(twilightActive)
			listGroup[1] = res.getString(R.string.twilight);

		if(!twilightActive)
			listGroup[channelNameGroup] = res.getString(R.string.channelName);

		// Seven project rows. Row 6, the description, is filled by setDescriptionToList.
		listChild[0] = new String[7];
		listChild[0][0] = getString(R.string.sort);
		listChild[0][1] = getString(R.string.save_as);
		listChild[0][2] = getString(R.string.sendEmail);
		listChild[0][3] = getString(R.string.createZipFile);
		listChild[0][4] = getString(R.string.project_choose_name)+": "+fileName;
		listChild[0][5] = getString(R.string.projectCreator) +": " +creator;

		setDescriptionToList(description);

		if(zyklusActive)
		{
			listChild[1] = new String[4];
			for(int i =0;i<4;i++)
				listChild[1][i] = res.getStringArray(R.array.zyklus)[i];;
		} else if(twilightActive){
			setTwilightChilds();
		}

		if(!twilightActive)
		{
			// One row per channel up to channelCount, so channelNames needs at least that many
			// entries. A null name shows the label with an empty value.
			listChild[channelNameGroup] = new String[channelCount];
			for(int i =0;i<channelCount;i++)
				if(channelNames[i] == null)
					listChild[channelNameGroup][i] = res.getStringArray(R.array.kanal)[i]+": ";
				else
					listChild[channelNameGroup][i] = res.getStringArray(R.array.kanal)[i]+": "+channelNames[i];
		}

		// Empty strings replace null here so that dialogs and finish() get a string to work with.
		if(creator == null)
			creator ="";
		if(description == null)
			description ="";
	}

	/**
	 * Row count depends on the device mode. When getConfigword() is 321, there are 8 rows with the
	 * warning at 7 if externTyp is 1, else 7 rows with the warning at 6. In any other mode there
	 * are 5 rows with the warning at 4. The warning's label is always entry 7 of the twilight
	 * array, whatever its row.
	 */
	private void setTwilightChilds(){
		int warningRow = -1;

		if(CkgData.getConfigword() == 321){
			if(externTyp==1){
				listChild[1] = new String[8];
				warningRow = 7;
			}
			else{
				listChild[1] = new String[7];
				warningRow = 6;
			}
		}else{
			listChild[1] = new String[5];
			warningRow = 4;
		}

		if(morning == -1)
			listChild[1][0] = res.getStringArray(R.array.twilight)[0]+": ";
		else
			listChild[1][0] =  res.getStringArray(R.array.twilight)[0]+": "+morning+" Lux";

		if(evening == -1)
			listChild[1][1] = res.getStringArray(R.array.twilight)[1]+": ";
		else
			listChild[1][1] =  res.getStringArray(R.array.twilight)[1]+": "+evening+" Lux";

		// UTC keeps the milliseconds free of any time-zone shift. For example, delayTime 90000
		// shows as 01:30 mm:ss, and any hours are left out of this row.
		Time t = new Time("UTC");
		t.set(delayTime);
		String mSt  = this.twoDigits(t.minute);
		String sSt  = this.twoDigits(t.second);
		listChild[1][2] =  res.getStringArray(R.array.twilight)[2]+": "+mSt+":"+sSt+" mm:ss";

		if(hysteresis == -1)
			listChild[1][3] =  res.getStringArray(R.array.twilight)[3]+": ";
		else
			listChild[1][3] =  res.getStringArray(R.array.twilight)[3]+": "+hysteresis+" %";

		if(CkgData.getConfigword() == 321){

			// activeInactive and externTyp are used directly as array indices, so they must be in
			// range. fillLuxAndOtherArrays turns an unset -1 into 0 before this runs.
			listChild[1][4] =  res.getStringArray(R.array.twilight)[4]+": "+ res.getStringArray(R.array.InactiveActive)[activeInactive];
			listChild[1][5] =  res.getStringArray(R.array.twilight)[5]+": "+ res.getStringArray(R.array.functionTyp)[externTyp];
			if(externTyp==1){
				t.set(timer);
				String hSt  = this.twoDigits(t.hour);
				mSt  = this.twoDigits(t.minute);
				sSt  = this.twoDigits(t.second);
				// Timer row in hh:mm:ss. For example, 3723000 ms shows as 01:02:03.
				listChild[1][6] =  res.getStringArray(R.array.twilight)[6]+": "+hSt+":"+mSt+":"+sSt+" hh:mm:ss";
			}

			if(ausschaltwarnung == -1  )
				listChild[1][warningRow] =  res.getStringArray(R.array.twilight)[7]+": ";
			else
				listChild[1][warningRow] =  res.getStringArray(R.array.twilight)[7]+": "+ (ausschaltwarnung==1?this.getString(R.string.on):this.getString(R.string.off));

		}else{
			if(ausschaltwarnung == -1  )
				listChild[1][4] =  res.getStringArray(R.array.twilight)[7]+": ";
			else
				listChild[1][4] =  res.getStringArray(R.array.twilight)[7]+": "+ (ausschaltwarnung==1?this.getString(R.string.on):this.getString(R.string.off));
		}
	}

	/**
	 * Pads values below 10 with a leading zero, so 7 becomes "07" and 42 stays "42".
	 */
	private String twoDigits(int st){
		String valueS;
		if(st<10)
			valueS = "0"+st;
		else
			valueS = String.valueOf(st);
		return valueS;
	}

	/**
	 * Each extra falls back to a default when it is missing. Twilight extras are read only when
	 * DAEMERUNG is true. Delay and timer are raised to at least 1000 ms, so 500 becomes 1000. The
	 * keys must match the ones finish() writes and the caller reads, spelled exactly as they are.
	 */
	private void getIntentValues(Intent intent) {
		if(intent.hasExtra("PROJECT_FILENAME"))
			fileName = intent.getStringExtra("PROJECT_FILENAME");
		else
			fileName = new String("");

		if(intent.hasExtra("FILE_PATH"))
			filePath = intent.getStringExtra("FILE_PATH");
		else
			filePath = new String("");

		if(intent.hasExtra("CANNEL_COUNT"))
			channelCount = intent.getIntExtra("CANNEL_COUNT", 0);
		else
			channelCount = CkgData.channelCount();

		if(intent.hasExtra("FILE_CREATOR"))
			creator = intent.getStringExtra("FILE_CREATOR");
		else
			creator = new String("");

		if(intent.hasExtra("FILE_DESCRIPTION"))
			description = intent.getStringExtra("FILE_DESCRIPTION");
		else
			description = new String("");

		if(intent.hasExtra("CHANNEL_DESCRIPTOR"))
			channelNames = intent.getStringArrayExtra("CHANNEL_DESCRIPTOR");
		else
			channelNames = new String[CkgData.channelCount()];

		//Zyklus parameter
		if(intent.hasExtra("ZYKLUS_ACTIVE_ARRAY"))
			zyklusActiveArray = intent.getIntArrayExtra("ZYKLUS_ACTIVE_ARRAY");
		else
			zyklusActiveArray = null;

		if(intent.hasExtra("ZYKLUS_PULSE"))
			zyklusPulse = intent.getLongArrayExtra("ZYKLUS_PULSE");
		else
			zyklusPulse = null;

		if(intent.hasExtra("ZYKLUS_PAUSE"))
			zyklusPause = intent.getLongArrayExtra("ZYKLUS_PAUSE");
		else
			zyklusPause = null;

		// Without the extra, zyklusActive keeps its default of false and no cycle group is shown.
		if(intent.hasExtra("ZYKLUS_ACTIVE"))
			zyklusActive = intent.getBooleanExtra("ZYKLUS_ACTIVE", false);

		//Daemerung
		if(intent.hasExtra("DAEMERUNG"))
			twilightActive = intent.getBooleanExtra("DAEMERUNG",false);

		if(twilightActive){
			if(intent.hasExtra("MORNIG"))
				morning  = intent.getIntExtra("MORNIG",-1);
			if(intent.hasExtra("EVENING"))
				evening  = intent.getIntExtra("EVENING",-1);
			if(intent.hasExtra("DELAY_TIME")){
				delayTime = intent.getLongExtra("DELAY_TIME",1000);
				if(delayTime<1000)
					delayTime = 1000;
			} 
			if(intent.hasExtra("HYSTERESIS"))
				hysteresis = intent.getIntExtra("HYSTERESIS",-1);
			if(intent.hasExtra("ACTIVE_INACTIVE"))
				activeInactive = intent.getIntExtra("ACTIVE_INACTIVE",-1);
			if(intent.hasExtra("EXTERN_TYP"))
				externTyp = intent.getIntExtra("EXTERN_TYP",-1);
			if(intent.hasExtra("TIMER")){
				timer = intent.getLongExtra("TIMER",1000);
				if(timer<1000)
					timer = 1000;
			} 
			if(intent.hasExtra("ADVANCED_WARNING"))
				ausschaltwarnung  = intent.getIntExtra("ADVANCED_WARNING",-1);
		} 

	}

	/**
	 * The subject is the last path segment, so "/x/y/plan.cld" gives "plan.cld". isEmail is set
	 * before the chooser starts so the onPause it causes does not finish this activity.
	 */
	private void sendViaEmail(String filePath){

		String subject = filePath.substring(filePath.lastIndexOf('/')+1, filePath.length());
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","", null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Project file: "+subject);
		Uri uri = Uri.fromFile(new File(filePath));
		emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
		isEmail = true;
		startActivityForResult( Intent.createChooser(emailIntent, "Send email..."),0);
	}

	/**
	 * Prefills the name without its last four characters, so "plan.cld" shows as "plan". A null or
	 * shorter name is replaced by an empty one. OK is enabled only by the text watcher from
	 * addCheckContentListener, so even an untouched prefilled name has to be edited first.
	 */
	private void showRenameDialogAndRename(final String title,final int option){
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		InputFilter filter = InputCheck.getInputFilter();
		final EditText newProjectName = new EditText(this);
		String oldName="";
		if(fileName!=null && !fileName.isEmpty() && fileName.length()>=4)
			oldName = fileName.substring( 0 , fileName.length()-4 );
		else
			fileName = oldName;
		newProjectName.setText(oldName);
		newProjectName.setFilters(new InputFilter[]{filter});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setView(newProjectName);
		dialogBuilder.setTitle(title);
		dialogBuilder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String newFileName = newProjectName.getText().toString();
				((ViewGroup) newProjectName.getParent()).removeView(newProjectName);
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				// The extension is added only now, after the watcher has checked the typed text.
				newFileName = InputCheck.addCldIfNotPresent(newFileName);
				// Save as copies the current file and, through copy(), makes the copy the current
				// project. If the copy fails, a toast is shown and nothing else is updated. Rename
				// renames the file in place.
				if(option == SAVE_AS){
					try {
						File oldF = new File(extenDir, fileName);
						File newF = new File(extenDir, newFileName);
						copy(oldF,newF);
						makeToast(getString(R.string.saved_as)+" "+newFileName);						
					} catch (IOException e) {
						makeToast("Failed to copy file :(");
						return;
					}
				}else{
					renameFileAndHeadline(newFileName);
					makeToast(getString(R.string.newProjectName)+" "+newFileName);
				}

				// After either path, the new path goes to shared preferences and the rows are
				// rebuilt so the rename row shows the new name.
				sendNewNameToMainActivity();
				prepareListData();
				updateExpanablesList();
			}
		});
		dialogBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
			}
		});	
		final AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

		addCheckContentListener(newProjectName, alertDialog);

	}

	/**
	 * Keeps OK enabled only while the text is non-empty and InputCheck.checkIfFileNameExists
	 * returns 0 for it in extenDir.
	 */
	private void addCheckContentListener(final EditText newProjectName,final AlertDialog alertDialog) {

		newProjectName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
				if(s.length() == 0)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else if(InputCheck.checkIfFileNameExists(s.toString(),extenDir)!=0)
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});		
	}

	/**
	 * Renames the file inside extenDir and keeps filePath's folder while swapping the name, so
	 * "/a/b/old.cld" becomes "/a/b/new.cld".
	 */
	private void renameFileAndHeadline(String newFileName) {
		File from = new File(extenDir, fileName); 
		File to  = new File(extenDir, newFileName);
		from.renameTo(to);
		fileName = newFileName;
		filePath = filePath.substring(0, filePath.lastIndexOf("/")+1);
		filePath+=fileName;
	}

	/**
	 * The full new path, in the project's own folder (extenDir), is passed on through shared
	 * preferences, not through the activity result. commit() writes it before this method returns.
	 */
	private void sendNewNameToMainActivity() {
		SharedPreferences sp = this.getSharedPreferences("de.ellano.pp60easypro", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("NEW_FILE_NAME",extenDir+"/"+fileName);
		edit.commit();  
	}

	/**
	 * Copies the whole file through a FileChannel transfer. Afterwards fileName and filePath point
	 * to dst, so later actions and the result use the copy.
	 */
	public void copy(File src, File dst) throws IOException {
		FileInputStream inStream = new FileInputStream(src);
		FileOutputStream outStream = new FileOutputStream(dst);
		FileChannel inChannel = inStream.getChannel();
		FileChannel outChannel = outStream.getChannel();
		inChannel.transferTo(0, inChannel.size(), outChannel);
		inStream.close();
		outStream.close();

		fileName  = dst.getName();
		filePath = filePath.substring(0, filePath.lastIndexOf("/")+1);
		filePath+=fileName;
	}

	/**
	 * option is either a channel index 0..3 or one of the CREATOR, DESCRIPTION or ZIP_FILE codes.
	 * Creator, description and channel names go through Defines.removeUmlaute before they are
	 * stored. Creator and channel rows are patched in place rather than through prepareListData.
	 */
	private void standartInputDialog(String dialogTitle, String inputText, final int option){
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		final EditText input = new EditText(this);
		if(inputText != null)
			input.setText(inputText);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setView(input);
		alertDialog.setTitle(dialogTitle);
		alertDialog.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(option == CREATOR){ //for Creator
					creator = Defines.removeUmlaute(input.getText().toString());
					listChild[0][5] = getString(R.string.projectCreator)+ ": " +creator;
					Toast.makeText(SettingsActivity.this, getString(R.string.projectCreator)+ ": " +creator, Toast.LENGTH_SHORT).show();
				}else if(option == DESCRIPTION){//for Description
					description = Defines.removeUmlaute(input.getText().toString());
					setDescriptionToList(description);					
					Toast.makeText(SettingsActivity.this,getString(R.string.description)+ ": " + description, Toast.LENGTH_SHORT).show();
				}else if(option == ZIP_FILE){//for ZIP File
					// The typed text becomes the zip's base name. The file choice follows in a
					// second dialog.
					showFileSelctionForZip(input.getText().toString());
				}else if(option == SAVE_AS){

				}else{ //for Channel name
					channelNames[option] = Defines.removeUmlaute(input.getText().toString());
					listChild[channelNameGroup][option] = res.getStringArray(R.array.kanal)[option]+": "+channelNames[option];
					Toast.makeText(SettingsActivity.this,res.getStringArray(R.array.kanal)[option]+": "+channelNames[option], Toast.LENGTH_SHORT).show();
				}
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				updateExpanablesList();
			}
		});

		alertDialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = alertDialog.create();
		dialog.show();

		// An empty start text, such as the zip name that is always empty, leaves OK disabled until
		// something is typed.
		if( input.getText().length() == 0 )
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);


		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				if(s.length() == 0)
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				else
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);				

				Editable str = input.getText();
				// Every input except the description is cut to 20 characters. For example, 25
				// typed characters leave the first 20, with the cursor at the end. setText fires
				// this watcher again, but the length is then 20, so it stops.
				if(str.length() > 20 && option != DESCRIPTION){
					String strNew = str.subSequence(0, 20).toString();
					input.setText(strNew);
					input.setSelection(strNew.length());
				}
			}
		});	
	}

	/**
	 * Only the row text is shortened: more than 20 characters show as the first 20 plus "...". The
	 * description field keeps the full text.
	 */
	private void setDescriptionToList(String description){
		if(description!=null){				
			if(description.length()>20)
				listChild[0][6] = getString(R.string.description)+ ": " + description.substring(0, 20)+"...";
			else
				listChild[0][6] = getString(R.string.description)+ ": " + description;
		}else
			listChild[0][6] = getString(R.string.description)+ ": ";
	}

	/**
	 * Lists only .cld files in the project's folder (extenDir). Without storage, a toast is
	 * shown and no dialog opens.
	 */
	private void showFileSelctionForZip(final String zipName){
		if(StartupActivity_easy_pro.checkStorageAvailable()){
			FilenameFilter filter = new FilenameFilter() {

				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".cld");
				}
			};

			final String[] files =extenDir.list(filter);
			if(files.length==0){
				Toast t = Toast.makeText(SettingsActivity.this, res.getText(R.string.noFilesAvailable), Toast.LENGTH_SHORT);
				t.show();
			}else{
				showFileChooserDialog(files,zipName);
			}
		}else{
			Toast t = Toast.makeText(context, res.getText(R.string.cantAccessSorage), Toast.LENGTH_SHORT);
			t.show();
		}
	}

	/**
	 * selectedFile follows the checkboxes. OK is enabled only while
	 * InputCheck.allSelectionDismissed reports that something is still checked.
	 */
	private void showFileChooserDialog(final String files[],  final String zipName){

		selectedFile = new boolean[files.length];

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.chooseFile);
		builder.setMultiChoiceItems(files, null,
				new DialogInterface.OnMultiChoiceClickListener()
				{
					public void onClick(DialogInterface dialog, int which, boolean isChecked){
						selectedFile[which] = isChecked;
						if(InputCheck.allSelectionDismissed(selectedFile))
							alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						else
							alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				});

		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which) {
				// The zip entries and the zip itself are built from the folder that was listed
				// (extenDir), also for a project opened from elsewhere.
				String newfilePath = extenDir + "/";
				int fileCount = 0;
				for (boolean b : selectedFile)//first count how many files are selected
					if(b)
						fileCount++;
				String []zipFileName = new String[fileCount];
				int j = 0;
				for (int i = 0; i < selectedFile.length; i++)//fill the zipFiles Array with the selected files
					if(selectedFile[i])
						zipFileName[j++] = newfilePath+files[i];

				// The zip is written next to the listed files, named after the typed text, and
				// then sent by email.
				String zipNameWihtPath = newfilePath+zipName+".zip"; 

				ZipFiles zipfile = new ZipFiles(zipFileName, zipNameWihtPath);

				zipfile.zip();
				sendViaEmail(zipNameWihtPath);  
			}
		});
		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{//Hier wird keine Änderung vorgenommen
				dialog.dismiss();
			}
		});
		alert = builder.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Coming back from the email chooser clears the email flag. A confirmed sort stays and is
	 * reported in PROJECT_SORT.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		isEmail = false;
	}

	/**
	 * Any pause other than the email chooser finishes the activity, so leaving the screen always
	 * delivers the result.
	 */
	@Override
	public synchronized void onPause() {
		super.onPause();
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
		if(!isEmail)
			finish();
	}

	/**
	 * Packs all the edited values into the result. Twilight extras are added only when
	 * twilightActive. If this activity runs inside a parent activity, the result is set on the
	 * parent.
	 */
	@Override
	public void finish()
	{	
		Intent resultIntent = new Intent();
		resultIntent.putExtra("SETTINGS_ACTION", 0);
		resultIntent.putExtra("PROJECT_FILENAME", fileName);
		resultIntent.putExtra("FILE_PATH", filePath);
		resultIntent.putExtra("FILE_CREATOR", creator);
		resultIntent.putExtra("FILE_DESCRIPTION", description);
		resultIntent.putExtra("CHANNEL_DESCRIPTOR", channelNames);
		resultIntent.putExtra("ZYKLUS_ACTIVE_ARRAY", zyklusActiveArray);
		resultIntent.putExtra("ZYKLUS_PULSE", zyklusPulse);
		resultIntent.putExtra("ZYKLUS_PAUSE", zyklusPause);
		resultIntent.putExtra("PROJECT_SORT",isSort);

		if(twilightActive){
			resultIntent.putExtra("DAEMERUNG",true);
			resultIntent.putExtra("MORNIG",morning);
			resultIntent.putExtra("EVENING",evening);
			resultIntent.putExtra("DELAY_TIME",delayTime);
			resultIntent.putExtra("HYSTERESIS",hysteresis);
			resultIntent.putExtra("ACTIVE_INACTIVE",activeInactive);
			resultIntent.putExtra("EXTERN_TYP",externTyp);
			resultIntent.putExtra("TIMER",timer);
			resultIntent.putExtra("ADVANCED_WARNING",ausschaltwarnung);
		}

		if (getParent() == null) {
			setResult(Activity.RESULT_OK, resultIntent);
		} else {
			getParent().setResult(Activity.RESULT_OK, resultIntent);
		}

		super.finish();
	}

	/**
	 * Binds a channel's label and name views. The TextView is stored in channelNamesTV, and
	 * tapping it opens the same name dialog as the list row, which writes to channelNames at
	 * childPosition.
	 */
	public void setChannelName(TextView channelNameDescription,TextView channelName,final int childPosition){
		final String name = res.getStringArray(R.array.kanal)[childPosition];
		channelNameDescription.setText(name);
		channelNamesTV[childPosition] = channelName;
		channelNamesTV[childPosition].setText(channelNames[childPosition]);
		channelNamesTV[childPosition].setOnClickListener(new OnClickListener() 
		{ 
			@Override
			public void onClick(View v) {
				standartInputDialog(name,channelNames[childPosition],childPosition);
			}
		});
	}

	/**
	 * Binds one channel's cycle views. It stores the checkbox and the pulse/pause panel for
	 * togglePulsePause and shows the panel only when the channel's entry is 1. It needs
	 * zyklusActiveArray, zyklusPulse and zyklusPause to have an entry at position.
	 */
	public void setZyklusLayoutOptionsAndListeners(TextView zyklusName,CheckBox cb,LinearLayout pulsePause,RelativeLayout zyklusRL,final int position){
		final String zyklusN = res.getStringArray(R.array.zyklus)[position]; 

		pulseAndPause[position] = pulsePause;
		zyklusCB[position] = cb;

		zyklusName.setText(zyklusN);

		if(zyklusActiveArray[position] == 1){
			zyklusCB[position].setChecked(true);
			pulseAndPause[position].setVisibility(View.VISIBLE);
		}else{
			zyklusCB[position].setChecked(false);
			pulseAndPause[position].setVisibility(View.GONE);
		}

		final TextView pulses = (TextView) pulsePause.findViewById(R.id.zyklusPulseTime);
		final TextView pauses = (TextView) pulsePause.findViewById(R.id.zyklusPauseTime);
		LinearLayout plsLL = (LinearLayout) pulsePause.findViewById(R.id.zyklusPulseLL);
		LinearLayout paLL  = (LinearLayout) pulsePause.findViewById(R.id.zyklusPauseLL);

		// Each anonymous listener's init() stores the TextView and position it needs and returns
		// the listener itself.
		plsLL.setOnClickListener(new OnClickListener() {
			TextView pulse;
			int pos;
			public OnClickListener init(TextView pls,int position) {
				pulse = pls;
				pos = position;
				return this;
			}
			@Override
			public void onClick(View v) {
				timePicker(pulse,pos,true);								
			}
		}.init(pulses,position));

		paLL.setOnClickListener(new OnClickListener() {
			TextView pause;
			int pos;
			public OnClickListener init(TextView pause,int position) {
				this.pause = pause;
				this.pos = position;
				return this;
			}
			@Override
			public void onClick(View v) {
				timePicker(pause,pos,false);								
			}
		}.init(pauses,position));

		// A stored time of 0 leaves the layout's text alone. Other times show as ": HH:MM:SS" in
		// UTC, so 3723000 shows ": 01:02:03".
		if(zyklusPulse[position] != 0){
			Time time  = new Time("UTC");
			time.set(zyklusPulse[position]);
			String text = ": "+time.format("%H:%M:%S");
			pulses.setText(text);
		}
		if(zyklusPause[position] != 0){
			Time time  = new Time("UTC");
			time.set(zyklusPause[position]);
			String text = ": "+time.format("%H:%M:%S");			pauses.setText(text);
		}

		zyklusRL.setOnClickListener(new OnClickListener() {

			int pos;
			public OnClickListener init(int position) {
				this.pos = position;
				return this;
			}

			@Override
			public void onClick(View v) {
				togglePulsePause(pos);				
			}
		}.init(position));

		// The checkbox listener is attached after the initial setChecked above, so setting the
		// first state does not trigger it.
		addCheckBoxListener(position);
	}

	/**
	 * Keeps zyklusActiveArray and the panel's visibility in step with the checkbox when the user
	 * ticks it directly.
	 */
	private void addCheckBoxListener(int position){
		zyklusCB[position].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			int pos;
			public OnCheckedChangeListener init(int position) {
				this.pos = position;
				return this;
			}
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if(isChecked){
					zyklusActiveArray[pos] = 1;
					pulseAndPause[pos].setVisibility(View.VISIBLE);
				}else{
					zyklusActiveArray[pos] = 0;
					pulseAndPause[pos].setVisibility(View.GONE);
				}
			}
		}.init(position));
	}

	/**
	 * Flips the channel's cycle. setChecked also fires the checkbox listener, which writes the
	 * same values, so both paths agree.
	 */
	private void togglePulsePause(final int position){
		if(zyklusActiveArray[position] != 1){
			zyklusCB[position].setChecked(true);
			pulseAndPause[position].setVisibility(View.VISIBLE);
			zyklusActiveArray[position] = 1;		
		}else{
			zyklusCB[position].setChecked(false);
			pulseAndPause[position].setVisibility(View.GONE);
			zyklusActiveArray[position] = 0;
		}
	}

	/**
	 * Uses two TimePickers: the first gives hours and minutes, and the second has its hour column
	 * hidden so its minute column serves as seconds. The hour is held at 9 or below by the change
	 * listener. 0:00:00 is refused with a toast. Any other time updates the TextView and the pulse
	 * or pause array.
	 */
	private void timePicker(final TextView tv,final int position,final boolean isPulse) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View pulsePauseLL = inflater.inflate(R.layout.settings_pulse_pause_picker,null);
		tpHourMin = (TimePicker) pulsePauseLL.findViewById(R.id.tpHHMM);
		tpSec     = (TimePicker) pulsePauseLL.findViewById(R.id.tpSS);
		removeHourFromTimePicker(tpSec);
		tpHourMin.setIs24HourView(true);
		tpSec.setIs24HourView(true);
		// Existing values are preselected only when both pulse and pause are already set.
		setValueRangeAndCurrentValuesForTextInput(position,isPulse);

		builder.setView(pulsePauseLL);
		builder.setTitle(getString(R.string.choosePulseTime));
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{

				tpHourMin.clearFocus();
				tpSec.clearFocus();
				int h = tpHourMin.getCurrentHour();
				int m = tpHourMin.getCurrentMinute();
				int s = tpSec.getCurrentMinute();

				if(h==0 && m==0 && s<=0)
					Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.zyklusPulsPause), Toast.LENGTH_SHORT).show();
				else{
					setNewTimeInTextView(tv, h, m, s);
					setNewTimeToIntentVarialble(position,isPulse,h,m,s);
				}
			}
		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		tpHourMin.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				if(hourOfDay> 9)
					tpHourMin.setCurrentHour(9);
			}
		});		
	}

	/**
	 * The delay (isTimer false) hides the hour column and label and forces hour 0, so only mm:ss
	 * from delayTime is edited. The timer shows hh:mm:ss from timer. OK stores the value and
	 * rebuilds the rows.
	 */
	private void timePickerDeammernng(final boolean isTimer,String title) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View pulsePauseLL = inflater.inflate(R.layout.settings_pulse_pause_picker,null);
		tpHourMin = (TimePicker) pulsePauseLL.findViewById(R.id.tpHHMM);
		tpSec     = (TimePicker) pulsePauseLL.findViewById(R.id.tpSS);

		removeHourFromTimePicker(tpSec);

		Time timeT  = new Time("UTC");

		if(!isTimer){
			((TextView)pulsePauseLL.findViewById(R.id.hourTV)).setVisibility(View.GONE);
			timeT.set(delayTime);
			removeHourFromTimePicker(tpHourMin);
			tpHourMin.setCurrentHour(0);		
			tpHourMin.setCurrentMinute(timeT.minute);
			tpSec.setCurrentMinute(timeT.second);
		}else{
			timeT.set(timer);
			tpHourMin.setCurrentHour(timeT.hour);
			tpHourMin.setCurrentMinute(timeT.minute);
			tpSec.setCurrentMinute(timeT.second);
		}

		tpHourMin.setIs24HourView(true);
		tpSec.setIs24HourView(true);

		builder.setView(pulsePauseLL);
		builder.setTitle(title);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				tpHourMin.clearFocus();
				tpSec.clearFocus();
				int h = tpHourMin.getCurrentHour();
				int m = tpHourMin.getCurrentMinute();
				int s = tpSec.getCurrentMinute();

				if(h==0 && m==0 && s<=0)
					Toast.makeText(MainActivity.context, MainActivity.res.getString(R.string.zyklusPulsPause), Toast.LENGTH_SHORT).show();
				else{
					setNewTimeToVarialble(isTimer,h,m,s);
					prepareListData();
					updateExpanablesList();
				}
			}
		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

		tpHourMin.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

				if(hourOfDay> 9)
					tpHourMin.setCurrentHour(9);
			}
		});		
	}

	/**
	 * Searches the picker's own class, not its superclasses, for a declared field named
	 * mHourPicker or mHourSpinner and hides that view. If neither field is present, nothing is
	 * hidden. Reflection errors are only logged.
	 */
	private void removeHourFromTimePicker(TimePicker tp){
		try {
			Field []f = tp.getClass().getDeclaredFields();
			for (Field field : f) {
				if(field.getName().equals("mHourPicker") || field.getName().equals("mHourSpinner")){
					field.setAccessible(true);
					((View)field.get(tp)).setVisibility(View.GONE);
				}
			}
		} catch (SecurityException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
			Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
			Log.d("ERROR", e.getMessage());
		}

	}

	/**
	 * A new Time starts at the epoch, so in UTC toMillis gives h*3600000 + m*60000 + s*1000. For
	 * example, 0:01:30 gives 90000.
	 */
	private void setNewTimeToVarialble(boolean isTimer,int h,int m,int s){
		Time time  = new Time("UTC");
		time.hour   = h;
		time.minute = m;
		time.second = s;
		if(isTimer)
			timer = time.toMillis(false);
		else
			delayTime = time.toMillis(false);
	}

	/**
	 * Same conversion as setNewTimeToVarialble, stored in the pulse or pause array for that
	 * channel.
	 */
	private void setNewTimeToIntentVarialble(int position,boolean isPulse,int h,int m,int s){
		Time time  = new Time("UTC");
		time.hour   = h;
		time.minute = m;
		time.second = s;
		if(isPulse)
			zyklusPulse[position] = time.toMillis(false);
		else
			zyklusPause[position] = time.toMillis(false);

	}

	/**
	 * Builds the same ": HH:MM:SS" form used when the views are first bound. For example, 1, 5, 7
	 * gives ": 01:05:07".
	 */
	private void setNewTimeInTextView(final TextView tv,int h,int m,int s){

		StringBuilder newTime = new StringBuilder();
		newTime.append(": ");
		newTime.append(String.format("%02d", h));
		newTime.append(":");
		newTime.append(String.format("%02d", m));
		newTime.append(":");
		newTime.append(String.format("%02d", s));
		tv.setText(newTime);
	}

	private void setValueRangeAndCurrentValuesForTextInput(int position, boolean isPulse) {

		// If either duration is still 0, the pickers keep the values they were created with.
		if(zyklusPulse[position]>0 && zyklusPause[position]>0){
			Time t = new Time("UTC");
			if(isPulse)
				t.set(zyklusPulse[position]);
			else
				t.set(zyklusPause[position]);
			tpHourMin.setCurrentHour(t.hour);
			tpHourMin.setCurrentMinute(t.minute);
			tpSec.setCurrentMinute(t.second);
		}

	}

	/**
	 * Has to run after prepareListData or after any in-place change to listChild, or the list
	 * keeps showing the old rows.
	 */
	private void updateExpanablesList() {
		expListAdapter.setChildren(listChild);
		expListAdapter.setGroups(listGroup);
		expListAdapter.notifyDataSetChanged();
	}

	/**
	 * Works like an accordion: opening one group closes all the others, and tapping the open group
	 * closes it. expandedGroup holds the open group, or -1 if none is open.
	 */
	private void handleCollapseAndExpandGroups(int groupPosition) {
		if( groupPosition == expandedGroup){
			expListView.collapseGroup(expandedGroup);
			expandedGroup = -1;
		}else{
			int count = expListAdapter.getGroupCount();
			for (int i=0; i<count; i++){
				if (groupPosition != i){
					expListView.collapseGroup(i);
				} else{
					expListView.expandGroup(i);
					expandedGroup = groupPosition;
				}
			}
		}
	}

	private void makeToast(String txt){
		Toast.makeText(context,txt,Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds <external storage>/Android/data/<package name>/files by hand for API level 10 and
	 * below.
	 */
	private File getExFileDirForAPI10(){   
		Context context = getApplicationContext();
		String packageName = context.getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File fileDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
		return fileDir;
	}
}
