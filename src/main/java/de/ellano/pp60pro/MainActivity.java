package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;
import java.util.Set;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import de.ellano.pp60pro.clocks.CldDatakey;
import de.ellano.pp60pro.utilities.InputCheck;
import de.ellano.pp60pro.utilities.MFC_IO;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import android.text.format.Time;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;
import de.ellano.pp60pro.clocks.CldIO;
import de.ellano.pp60pro.services.NetworkService;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.util.TypedValue;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import de.ellano.pp60pro.utilities.CopyArray;
import android.app.NotificationManager;
import android.graphics.Typeface;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.List;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import android.annotation.TargetApi;
import android.os.SystemClock;
import de.ellano.pp60pro.utilities.Defines;
import java.util.ArrayList;

public class MainActivity extends Activity implements LocationListener{

	private boolean fileIsDirty;
	public static File fileInUse = null;
	private static ExpandableListView itemList;
	private static String[][] optionslistChild;
	private static String[] optionslistGroup;
	/**
	 * Four switching checkbox flags. getSavedCheckboxes fills them from bits 0 to 3 of
	 * options[10], and setcB_Checked stores a change in cld with saveCheckboxes(14, …). In
	 * SC18_easy mode childMenu opens a group's picker only while that group's flag is on.
	 */
	public static Boolean[] cB_Checked;
	/**
	 * Four option checkbox flags, taken from bits 0 to 3 of options[9]. setcB_OptionsChecked
	 * stores a change with saveCheckboxes(15, …), and getKoordinates clears flag 0 when no
	 * location can be found.
	 */
	public static Boolean[] options_Checked;
	private static boolean autoWrite = false;	// Send automatically once the connection is established
	/**
	 * Display names of the clock languages, built by createUhrenSprachenArray on the SCXX_nfc path
	 * and shown in the language group of the options list.
	 */
	public static String[] UhrenSprachenArray = null;
	/**
	 * Application context, set in onCreate. Static helpers such as CreateSuccessDialog and the
	 * language lookups use it, so an instance must have been created before they run.
	 */
	public static Context context;
	/**
	 * Folder for saved projects: the app's external files folder, which saveFile switches to its
	 * easy subfolder for easy-line projects. checkIfFileNameExists searches this folder.
	 */
	private static File extFileDir;
	public static Resources res;
	/**
	 * The project being edited. It is static so that static getters and checkbox setters can reach
	 * it; openFile, newProject and receiveData each replace it with a new object.
	 */
	private static CldData cld;
	static TextView nfcdialog_text;
	static TextView tv_Progress_procentage = null;
	static TextView tv_Password_procentage = null;
	/**
	 * Starts true. getKoordinates sets it to false after a location is stored and to true when
	 * none can be found.
	 */
	private static boolean GPSfaild = true;
	private Button buttonSend;
	private Button buttonSendold;
	private Button buttonAddElement;
	private Button buttonHome;
	private Button buttonPreferences;
	private CheckBox nachziehenCB;
	/**
	 * Tag from the latest NFC discovery in onNewIntent. The write task polls this field, and a
	 * pass does nothing while it is null.
	 */
	static Tag tag = null;
	/**
	 * Set by showTimePickerDialog and read by its OK button: isImpulse marks the
	 * minutes-and-seconds mode, isOffset an astro offset that carries a sign.
	 */
	private boolean isImpulse;
	private boolean isOffset;
	private RelativeLayout SC18_easy_Layout;
	RelativeLayout optionslist_weight;
	ImageButton optionslist_hide;
	LinearLayout.LayoutParams optionslist_params;
	private LinearLayout addNewItemHere;
	private AlertDialog alert;
	/**
	 * Ticked state of each channel in the open channel dialog, read by its OK button.
	 */
	private boolean[] checkedChannels;
	/**
	 * Weekday number for each position of the day dialog. It is shorter than seven when astro days
	 * are hidden.
	 */
	private int[] dayNumbers;
	DisplayMetrics displayMetrics;
	float dpHeight;
	private Intent startIntent;
	private MyExpandableListAdapter itemListAdapter;
	int latitude;
	int longitude;
	protected LocationManager locationManager;
	private NfcAdapter mAdapter;
	/**
	 * Day states as they were when the day dialog opened; OK compares them with selection.
	 */
	private boolean[] oldSelection;
	private OptionsExpendableListAdapter optionsexpListAdapter;
	private ExpandableListView optionsexpListView;
	/**
	 * Index chosen in the single-choice dialogs, read by their OK buttons.
	 */
	int select;
	private int selected;
	/**
	 * Editable day states shown in the day dialog.
	 */
	private boolean[] selection;
	/**
	 * Current NFC write task. Each new run replaces it with a new instance.
	 */
	sendDatatoNFCTask sendNFCdata;
	private TextView textInfo;
	private TextView titleView;
	private String uriString;
	private int collapse = -1;
	/**
	 * Index of the one expanded group, or -1 when none is open. The date dialog also uses it as
	 * the entry being edited.
	 */
	private int lastOpenedGroup = -1;
	private static Boolean SCXX_nfc = false;
	private static Boolean SC18_easy = false;
	private static Boolean isNewProject = false;
	/**
	 * Dialog shared by the write task and the success and failure views; each view is swapped in
	 * with setContentView.
	 */
	private static ProgressDialog nfcdialog = null;
	/**
	 * Config word of the current clock from CkgData; prepareListData compares it.
	 */
	private Integer SCXX_easy_configWord = null;
	private final String instructionClockString = "SC08.1";		// Clock name for which instructions are shown instead of sending directly
	static ProgressBar pgbar = null;
	static ProgressBar passwordBar = null;
	/**
	 * System information from the last tag contact, or null. A non-null value starts the password
	 * and write steps.
	 */
	private byte[] GetSystemInfoAnswer;
	private byte[] NFC_read_Data;
	private byte[] PresentPasswordCommandAnswer = null;
	private byte[] WritePasswordCommandAnswer = null;
	/**
	 * Password number and the four password bytes presented to the tag. doInBackground fills the
	 * bytes from the table for the current clock.
	 */
	private byte PasswordNumber = (byte) 0x01;                  // Password number
	private byte[] PasswordData = new byte[4];                  // Password
	/**
	 * Buffer of 512 bytes that sendData encodes cld into on the NFC paths; both NFC writers read
	 * it.
	 */
	byte[] data = null;
	private boolean bDataRead_KoordinatestoPLZ = false;
	/**
	 * onNewIntent reassigns this from getApplication() and stores each discovered tag in it. Every
	 * NFC command call receives it.
	 */
	DataDevice dataDevice = (DataDevice)this.getApplication();
	private int optionsgroup2 = 2;
	private int optionscollapse = -1;
	// Maps postal codes to coordinates
	Map<String, PLZCoordinates> hashMapPLZtoKoordinaten = new HashMap<>();
	/**
	 * Values of the config block built at the end of writeSC1813.
	 */
	private int cmd_WS = 500;
	private int cmd_app = 0;
	private int cmd_sc = 0;
	NfcV nfcV;
	/**
	 * True while the options list is hidden by its toggle button.
	 */
	Boolean b_optionslist_hideUnhide = false;
	String manufacturer = android.os.Build.MANUFACTURER;
	// Set from the version name for the SC18.13 easy only; getKoordinates reads it for every easy clock.
	String buildConfig = "";
	/**
	 * Whether the device has an NFC adapter, set in onPause and onResume. When it is false, the
	 * write task shows a toast and stops before its first pass.
	 */
	Boolean b_NFC_available = false;
	/**
	 * Set when the failure view is closed; restartAsyncTaskWrite then starts no new task.
	 */
	Boolean cancel_Restart = false;
	/**
	 * Day dialog, kept in a field after it is created.
	 */
	private AlertDialog dialog;

	// Handles connection state and device name messages of the serial connection
	private final Handler handlerBT = new Handler() {
    	// Only the serial path reacts to these messages. Easy-line projects send over NFC, so
    	// their messages are ignored.
    	@Override public void handleMessage(Message msg) {
    		if (!(SCXX_nfc || SC18_easy)) {
				switch (msg.what) {
				// msg.what 1 reports a new connection state in arg1, and msg.what 4 carries the
				// connected device's name.
				case 1:
					switch(msg.arg1) {
					// This state only relabels the button; autoWrite stays pending until the
					// connection succeeds or drops, or the device list is left without a choice.
					case 2:
						buttonSend.setText(res.getString(R.string.connecting));
						break;
					// States 0 and 1 end a pending automatic write, with a toast saying that no
					// paired device was reached.
					case 0:
					case 1:
						if (autoWrite) {
							autoWrite = false;
							Toast.makeText(getApplicationContext(), getString(R.string.CONNECTION_PAIR_NOT_FOUND), Toast.LENGTH_SHORT).show();
						}
						buttonSend.setText(getString(R.string.write));
						break;
					// State 3 is the one sendData requires for writing. On reaching it, a pending
					// write runs once; autoWrite is cleared first so that later state messages do
					// not repeat it.
					case 3:
						buttonSend.setText(getString(R.string.write));
						if (autoWrite) {
							autoWrite = false;
							try {
								// Blocks the thread this handler runs on for one second before the
								// data are sent.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Clocks whose name starts with instructionClockString get the
							// instruction dialog first, and its OK button sends.
							if(CkgData.getClockName().startsWith(instructionClockString)) {
								showInstructions();
							} else {
								sendData();
							}
						}
						break;
					}
					break;
				case 4:
					// The name is stored on the serial service with SetDeviceName.
					StartupActivity_easy_pro.GetSerialService().SetDeviceName(msg.getData().getString("device_name"));
					break;
				}
			}
    	}
    };

	/**
	 * Resets the static flag arrays for each new instance: option flags off, switching flags on.
	 * On the easy paths getSavedCheckboxes later overwrites both from the project.
	 */
	public MainActivity() {
		options_Checked = new Boolean[]{false, false, false, false};
		cB_Checked = new Boolean[]{true, true, true, true};
	}

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // The flags are static and outlive earlier instances, so they are cleared before the start
        // intent and the config word set them again.
        SCXX_nfc = false;
        SC18_easy = false;
        isNewProject = false;
        // From here on handlerBT receives the serial service's state and name messages; onDestroy
        // detaches it.
        StartupActivity_easy_pro.GetSerialService().set2ndHandler(handlerBT);
        res = getResources();
        context = getApplicationContext();
        fileIsDirty = false;

        extFileDir = getExternalFilesDir(null);

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
        // custom title bar to apply.
        setContentView(R.layout.activity_main);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        titleView = (TextView) findViewById(R.id.title_left_text);
        titleView.setText(getString(R.string.app_name));

        textInfo = (TextView) findViewById(R.id.textInfo);

        buttonSend = (Button) findViewById(R.id.ButtonSendNFC);
        // Every path uses the NFC-styled send button; the older one stays hidden.
        buttonSendold = (Button)findViewById(R.id.ButtonSend);
        buttonSendold.setVisibility(View.GONE);
        buttonSend.setVisibility(View.VISIBLE);
        buttonPreferences = (Button) findViewById(R.id.ButtonPreferences);
        buttonHome = (Button) findViewById(R.id.buttonHome);
        buttonAddElement = (Button) findViewById(R.id.btnAdd);
        itemList = (ExpandableListView) findViewById(R.id.expandableListView);
        addNewItemHere = (LinearLayout) findViewById(R.id.add_new_item_here_LL);

        // NFC Layout anpassen
        optionslist_weight = (RelativeLayout) findViewById(R.id.sc_easy_second_expand);
        optionslist_params = (LinearLayout.LayoutParams) optionslist_weight.getLayoutParams();
        displayMetrics = context.getResources().getDisplayMetrics();
        // Screen height in dp. For example, 1920 px at density 3 gives 640 dp. setLayoutOptions
        // picks the options panel weight from this value.
        dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        // Created once here. sendData and restartAsyncTaskWrite replace it after it has run,
        // because an AsyncTask instance executes only once.
        sendNFCdata = new sendDatatoNFCTask();

        // Get intent and its data
        startIntent = getIntent();
        uriString = startIntent.getDataString();

        // The adapter exists before cld is built below; updateExpandableList fills it once a
        // project is loaded.
        itemListAdapter = new MyExpandableListAdapter(getResource(), this);

        // PROJECT_ACTION: 0 = new project, 1 = load project file, 2 = read data
        if (startIntent.hasExtra("FILE_PATH") && startIntent.hasExtra("PROJECT_ACTION") &&
                startIntent.getIntExtra("PROJECT_ACTION", 0) == 1) {
            String filePath = startIntent.getStringExtra("FILE_PATH");
            // Opening a project file rebuilds cld from the file. openFile also makes the file's
            // clock current in CkgData, which the config word switch below reads.
            if(!openFile(new File(filePath))) {
                // finish() only schedules the close, so onCreate stops here.
                finish();
                cld = null;
                return;
            }
        }
        else {
            // Every other case lands here. This includes action 1 without FILE_PATH, which then
            // reaches the default branch and closes the activity.
            int message = startIntent.getIntExtra("PROJECT_ACTION", 0);
            switch(message) {
                case 0:
                    newProject();
                    break;
                case 2:
                    if(startIntent.hasExtra("READ_ACTION")) {
                        // This local array shadows the field data, which keeps the NFC send
                        // buffer.
                        byte[] data = startIntent.getByteArrayExtra("READ_ACTION");
                        // The EASY extra marks data read from an easy-line clock. The flags decide
                        // which folder receiveData uses for read.cld, and the config word switch
                        // below can still override them.
                        if(startIntent.hasExtra("EASY")) { // Easylinie
                            SCXX_nfc=true;
                            SC18_easy=false;
                        }
                        receiveData(data);
                    }
                    break;
                default:
                    Log.e(getString(R.string.app_name), "Unknown start code");
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
        // CkgData now holds the current clock, and its config word overrides the flags: 0x20C
        // selects SC18_easy, 0x1c21 and 0x1c2d select SCXX_nfc, and any other word keeps the
        // values set above.
        SCXX_easy_configWord = CkgData.getConfigword();
        switch (SCXX_easy_configWord){
            case 0x20C: // SC18 easy
                SC18_easy = true;
                SCXX_nfc = false;
                break;
            case 0x1c21: // NFC clocks
            case 0x1c2d:
                SC18_easy = false;
                SCXX_nfc = true;
                break;
        }

        // SC18_easy path: send over NFC, no manual adding of entries, and a second expandable list
        // for location and rule options.
        if (SC18_easy) {
            mAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcdialog = new ProgressDialog(this);
            // Output buffer that CldDatakey fills in sendData and the write task reads.
            data = new byte[512];
            SC18_easy_Layout = (RelativeLayout) findViewById(R.id.sc_easy_second_expand);
            SC18_easy_Layout.setVisibility(View.VISIBLE);
            optionslist_hide = (ImageButton)findViewById(R.id.iB_optionslist_hide);
            optionslist_hide.setVisibility(View.VISIBLE);
            // Sizes the options panel by screen height before it is shown.
            setLayoutOptions();
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); // Lese Build Version
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // versionName is kept in buildConfig; getKoordinates reads it to decide whether to
            // show the address toast.
            buildConfig = pInfo.versionName;
            TextView transfer = (TextView)findViewById(R.id.textView_SCeasy_Transfer);
            transfer.setText(getString(R.string.sc_easy_transfer_textview));
            transfer.setTextColor((getResources().getColor(R.color.black)));
            buttonAddElement.setVisibility(View.GONE);
            addNewItemHere.setVisibility(View.GONE);
            // Every free slot gets an entry. getFreeEntries(-1) counts unused slots and the loop
            // adds that many, so the list shows the whole table while the Add button stays hidden.
            // setOptionsDefault runs only when at least one slot was free.
            int anzahl = cld.getFreeEntries(-1);
            if (anzahl > 0) {
                while (anzahl > 0) {
                    cld.addEntry();
                    anzahl--;
                }
                // The table version must be set before setOptionsDefault, because
                // setOptionsDefault builds the country array name from it.
                if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                    int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                    cld.setPLZTabVersion(PLZTabVersion);
                }
                setOptionsDefault();
            }
            // Repeated for projects with no free slot, which skipped the block above.
            if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                cld.setPLZTabVersion(PLZTabVersion);
            }
            // createPLZMap loads the postal codes of the current country, and
            // refreshPLZKoordinates looks the code up in that map, so this call must come first.
            createPLZMap();
            // options[0] is the location mode. Mode 0 takes the location from a postal code, mode
            // 1 from typed coordinates and mode 2 from the device location, as
            // prepareOptionsDialog shows. Only mode 0 derives coordinates from the table here, and
            // it shows a toast.
            if (cld.getOptions()[0] == 0 ) { // Berechnen, sind die PLZ Koordinaten gesetzt?
                refreshPLZKoordinates(true);
            }
            // Unpacks the checkbox bits of options[9] and options[10] into the static arrays
            // before the list texts and the adapter are built.
            getSavedCheckboxes();
            optionsexpListView = (ExpandableListView)findViewById(R.id.expandableListView2);
            // Builds the group and child texts returned by getOptionsGroup and getOptionsChild
            // before the adapter is created and told to refresh.
            prepareListData();
            optionsexpListAdapter = new OptionsExpendableListAdapter(getResources(),this);
            optionsexpListAdapter.updateExpanablesList();
            optionsexpListView.setAdapter(optionsexpListAdapter);
            buttonSend.setText(getString(R.string.write));
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Refreshes the postal-code coordinates silently before encoding, so the data
                    // sent match the selected code.
                    int[] options_txt = cld.getOptions();
                    if (options_txt[0] == 0){
                        refreshPLZKoordinates(false);
                    }
                    sendData();
                }
            });
            // Keeps at most one options group open. The previous group is collapsed; tapping the
            // open group again leaves all groups closed and lastOpenedGroup at -1.
            optionsexpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
                @SuppressLint("NewApi")
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    parent.collapseGroup(lastOpenedGroup);
                    if (groupPosition != lastOpenedGroup) {
                        parent.expandGroup(groupPosition,true);
                        parent.setSelectionFromTop(groupPosition, 0);
                        lastOpenedGroup = groupPosition;
                    } else {
                        lastOpenedGroup = -1;
                    }
                    // Returning true marks the click as handled, so the list does not apply its
                    // own expand toggle on top.
                    return true;
                }
            });
            optionsexpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    // A child tap opens the matching option dialog through prepareOptionsDialog.
                    optionsChildMenu(groupPosition,childPosition);
                    return true;
                }
            });

        } else if (SCXX_nfc) { // NFC clocks
            // SCXX_nfc path: the same as SC18_easy but with a clock language group and no slot
            // filling. The Add button stays available here.
            data = new byte[512];
            nfcdialog = new ProgressDialog(this);
            SC18_easy_Layout = (RelativeLayout) findViewById(R.id.sc_easy_second_expand);
            SC18_easy_Layout.setVisibility(View.VISIBLE);
            TextView transfer = (TextView)findViewById(R.id.textView_SCeasy_Transfer);
            transfer.setText(getString(R.string.sc_easy_transfer_textview));
            transfer.setTextColor((getResources().getColor(R.color.black)));
            optionslist_hide = (ImageButton)findViewById(R.id.iB_optionslist_hide);
            optionslist_hide.setVisibility(View.VISIBLE);
            setLayoutOptions();
            // Older data sets carry language version 0. That value and a failing read both fall
            // back to the app's current version from resources, which createUhrenSprachenArray
            // needs.
            try {
                if ( cld.getLanguageVersion() == 0) { // bei alten Datensätzen Version der Uhrensprachen setzen
                    int Uhrensprachen_Version = Integer.parseInt(context.getResources().getString(R.string.Uhrensprach_Version));
                    cld.setLanguageVersion(Uhrensprachen_Version);
                }
            }catch( Exception e){
                e.printStackTrace();
                int Uhrensprachen_Version = Integer.parseInt(context.getResources().getString(R.string.Uhrensprach_Version));
                cld.setLanguageVersion(Uhrensprachen_Version);
            }
            // Builds UhrenSprachenArray from the version just set; prepareListData reads it for
            // the language group.
            createUhrenSprachenArray();
            try {
                if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                    int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                    cld.setPLZTabVersion(PLZTabVersion);
                }
            }catch (Exception e) {
                e.printStackTrace();
                int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                cld.setPLZTabVersion(PLZTabVersion);
            }
            // A new project gets option checkboxes 1 to 3 switched on, plus checkbox 0 for the two
            // clock names compared here. setOptionsDefault then picks country and language from
            // the system locale.
            if (isNewProject ) {
                if (CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy") || CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")) {
                    setcB_OptionsChecked(true,0);
                }
                setcB_OptionsChecked(true,1);
                setcB_OptionsChecked(true,2);
                setcB_OptionsChecked(true,3);
                setOptionsDefault();
            }
            getSavedCheckboxes();
            optionsexpListView = (ExpandableListView)findViewById(R.id.expandableListView2);
            prepareListData();
            optionsexpListAdapter = new OptionsExpendableListAdapter(getResources(),this);
            optionsexpListAdapter.updateExpanablesList();
            optionsexpListView.setAdapter(optionsexpListAdapter);
            // Loaded before the coordinate refresh below, which reads the map.
            createPLZMap();
            int[] options_txt = cld.getOptions();
            // Only these two clock names refresh postal-code coordinates at start. The first call
            // runs silently, the second shows the toast.
            if (CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy") || CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")) {
                if (options_txt[0] == 0) {
                    refreshPLZKoordinates(false);
                }
            }
            // Berechnen, sind die PLZ Koordinaten gesetzt?
            if (CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy") || CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")) {
                if (options_txt[0] == 0) {
                    refreshPLZKoordinates(true);
                }
            }
            optionsexpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
                @SuppressLint("NewApi")
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    parent.collapseGroup(lastOpenedGroup);
                    if (groupPosition != lastOpenedGroup) {
                        parent.expandGroup(groupPosition,true);
                        parent.setSelectionFromTop(groupPosition, 0);
                        lastOpenedGroup = groupPosition;
                    } else lastOpenedGroup = -1;
                    return true;
                }
            });
            optionsexpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    optionsChildMenu(groupPosition,childPosition);
                    return true;
                }
            });
            buttonSend.setText(getString(R.string.write));
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Same send flow as the SC18_easy button: refresh the postal-code coordinates
                    // in mode 0, then call sendData.
                    int[] options_txt = cld.getOptions();
                    if (options_txt[0] == 0){
                        refreshPLZKoordinates(false);
                    }
                    sendData();
                }
            });

        }else { // Pro-Linie
                // Serial path: the button label is the same for every service state.
                switch (StartupActivity_easy_pro.GetSerialService().getState()) {
                    case 3:
                        buttonSend.setText(getString(R.string.write));
                        break;
                    default:
                        buttonSend.setText(getString(R.string.write));
                        break;
                }
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The first tap without an adapter only fetches the default adapter and, if it
                    // is off, asks the user to enable it with request code 2. Nothing is sent on
                    // that tap.
                    if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter() == null) {
                            StartupActivity_easy_pro.GetSerialService().SetBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
                            if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter() != null) {
                                if (!StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().isEnabled()) {
                                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableIntent, 2); // request: enable Bluetooth
                                }
                            }
                    } else if (StartupActivity_easy_pro.GetSerialService().getState() == 0) {
                            // State 0: connect to the first bonded device that has the fixed name,
                            // or let the user pick one in DeviceListActivity with request code 1.
                            if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().isEnabled()) {
                                boolean foundPP60 = false;

                                Set<BluetoothDevice> devs = StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().getBondedDevices();
                                for (BluetoothDevice bluetoothDevice : devs) {
                                    Log.d("Bonded devices: names", String.valueOf(bluetoothDevice.getName()));	// the name can be unknown (null)
                                    if ("PP60".equals(bluetoothDevice.getName())) {
                                        try {
                                            Log.d("Bonded devices", "PP60 found");
                                            StartupActivity_easy_pro.GetSerialService().connect(bluetoothDevice);
                                            foundPP60 = true;
                                        } catch (Exception e) {
                                            // A device whose connect call throws is skipped, and
                                            // the search continues over the remaining bonded
                                            // devices.
                                            continue;
                                        }
                                        break;
                                    }
                                }
                                if (!foundPP60) {
                                    Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                    startActivityForResult(serverIntent, 1); // request: connect device
                                }
                                // Set on both routes. handlerBT sends once state 3 is reached, and
                                // onActivityResult clears the flag if the device list returns
                                // without a choice.
                                autoWrite = true;

                            } else {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2); // request: enable Bluetooth
                            }
                    } else  {
                            // Any other state goes to sendData, which itself refuses to write
                            // unless the service is in state 3.
                            if(CkgData.getClockName().startsWith(instructionClockString)){
                                showInstructions();
                            }else {
                                sendData();
                            }
                    }
                }
            });
        }
        // Toggles the options list between shown and collapsed; the flag remembers which layout
        // weight applies.
        if (SC18_easy || SCXX_nfc) {
            optionslist_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!b_optionslist_hideUnhide) {
                        b_optionslist_hideUnhide = true;
                        optionsexpListView.setVisibility(View.INVISIBLE);
                        setLayoutOptions_hide();
                    } else {
                        b_optionslist_hideUnhide = false;
                        optionsexpListView.setVisibility(View.VISIBLE);
                        setLayoutOptions();
                    }
                }
            });
        }
        textInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The same counters as the Add button's check: slots the clock holds, and those in use.
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                intent.putExtra("CLOCK_NAME", CkgData.getClockName());
                intent.putExtra("PROJECT_FILENAME", cld.getProjectName());
                intent.putExtra("DATA_COUNT", cld.getTotalStorage());
                intent.putExtra("DATA_COUNT_USED", cld.getTotalStorage() - cld.getFreeEntries(-1));
                startActivity(intent);
            }
        });
        buttonPreferences.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Settings receives the whole project state as extras. Its result comes back to
                // onActivityResult under settingsRequestCode and is merged there.
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("CLOCK_NAME", CkgData.getClockName());
                intent.putExtra("PROJECT_FILENAME", cld.getProjectName());
                intent.putExtra("FILE_PATH", cld.getFilePath());
                intent.putExtra("CANNEL_COUNT", CkgData.channelCount());
                intent.putExtra("FILE_CREATOR", cld.getProjectCreator());
                intent.putExtra("FILE_DESCRIPTION", cld.getProjectDescription());
                intent.putExtra("CHANNEL_DESCRIPTOR", cld.getChannelDescriptors());
                intent.putExtra("ZYKLUS_ACTIVE_ARRAY", cld.getActiveZyklus());
                intent.putExtra("ZYKLUS_ACTIVE", cld.getIsZyklusActive());
                intent.putExtra("ZYKLUS_PULSE", cld.getZyklusPulse());
                intent.putExtra("ZYKLUS_PAUSE", cld.getZyklusPause());
                // Twilight values are static on CldDataDaemmerung, so they are read from the class
                // rather than from cld.
                if (cld instanceof CldDataDaemmerung) {
                    intent.putExtra("DAEMERUNG", true);
                    intent.putExtra("MORNIG", CldDataDaemmerung.getLuxSchwelleMorgensVal());
                    intent.putExtra("EVENING", CldDataDaemmerung.getLuxSchwelleAbendsVal());
                    intent.putExtra("DELAY_TIME", CldDataDaemmerung.getLuxVerzoegerung());
                    intent.putExtra("HYSTERESIS", CldDataDaemmerung.getLuxHysterese());
                    intent.putExtra("ACTIVE_INACTIVE", CldDataDaemmerung.getExtEingang());
                    intent.putExtra("TIMER", CldDataDaemmerung.getExtEingangTimer());
                    intent.putExtra("EXTERN_TYP", CldDataDaemmerung.getExtEingangTyp());
                    intent.putExtra("ADVANCED_WARNING", CldDataDaemmerung.getASW());

                }
		        // Settings gets the line label, easy or pro, from the same flags that chose the
		        // send path.
		        String easyProLine = "Pro-Line";
		        if ( SCXX_nfc || SC18_easy) {
		        	easyProLine = "Easy-Line";
		        } 
		        intent.putExtra("easyPro_Line",easyProLine);
                startActivityForResult(intent, SettingsActivity.settingsRequestCode);
            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // RESULT_OK is set for the caller. A negative request code makes
                // startActivityForResult behave like startActivity, so no result returns here.
                Intent intent = new Intent(MainActivity.this, StartupActivityLine.class);

                setResult(Activity.RESULT_OK);
                startActivityForResult(intent, -1);
            }
        });

        itemList.setCacheColorHint(Color.WHITE);
        itemList.setAdapter(itemListAdapter);

        if (cld != null)
            itemListAdapter.updateExpandableList();

        itemList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            childMenu(groupPosition, childPosition);
            return true;
        }
        });
        itemList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @SuppressLint("NewApi")
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        	// In SC18_easy mode childMenu reads only the group, so a group tap goes straight to
        	// that group's time picker. The other modes use the one-open-group accordion.
        	cld.groupMenue(groupPosition);
                if (SC18_easy) {
            	childMenu(groupPosition, 1);
                } else {
                    parent.collapseGroup(lastOpenedGroup);
                    if (groupPosition != lastOpenedGroup) {
                        parent.expandGroup(groupPosition,true);
                        parent.setSelectionFromTop(groupPosition, 0);
                        lastOpenedGroup = groupPosition;
                    } else {
                        lastOpenedGroup = -1;
                    }
                }
                return true;
            }
        });
        
        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        	private int checked;
        	@Override
        	public boolean onItemLongClick (final AdapterView<?> adapterView, final View itemView, final int position, long id) {
        		// The long-click position is a flat list index. It is turned into the group index
        		// that groupMenue and the actions below use.
        		long packedPosition = itemList.getExpandableListPosition(position);
        		final int pos = ExpandableListView.getPackedPositionGroup(packedPosition);
        		 
        		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(60);
                
                // checked stays -1 until an item is tapped, and the OK button stays disabled until
                // then, so OK never runs with -1.
                checked = -1;
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(res.getString(R.string.chooseOption));
                builder.setSingleChoiceItems(cld.groupMenue(pos), -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	checked = id;
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                });
                builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (checked) {
                                                    case 0:

                                                        // removeEntry gets no index; groupMenue(pos) was
                                                        // called on the same cld while this dialog was
                                                        // built.
                                                        cld.removeEntry();
                                                        // The count is taken before the list refreshes, so a
                                                        // count of 1 means the last entry was just removed
                                                        // and the add hint comes back.
                                                        if (itemListAdapter.getGroupCount() == 1)
                                                            addNewItemHere.setVisibility(View.VISIBLE);

                                                        itemListAdapter.updateExpandableList();

                                                        break;

                                                    case 1:

                                                        // After duplicating, every group except the last is
                                                        // collapsed, and the group after pos is opened and
                                                        // scrolled to the top.
                                                        cld.duplicateEntry();

                                                        itemListAdapter.updateExpandableList();
                                                        if(itemListAdapter.getGroupCount() > 1) {
                                                            for (int i = 0; i < itemListAdapter.getGroupCount()-1; i++) {
                                                                itemList.collapseGroup(i);
                                                            }
                                                        }
                                                        itemList.expandGroup(pos+1);
                                                        lastOpenedGroup = pos+1;
                                                        itemList.setSelectionFromTop(pos+1, 0);
                                                        break;
                                                }
                                            }
                                        }
                );
                builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });


        		AlertDialog alert = builder.create();
        		alert.show();
        		// getButton returns a button only after show(), so OK must be disabled after that
        		// call.
        		alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		return true;
        	}
        });

        buttonAddElement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // getFreeEntries(-1) counts the free slots of the whole project; when none are
                // left, a toast replaces the add.
                int anzahl = cld.getFreeEntries(-1);
                if( anzahl > 0 ) {

                    cld.addEntry();
                    if(!(cld instanceof CldDataAstro)) 
                    	showChannelChooser(itemListAdapter.getGroupCount(), true);
                    itemListAdapter.updateExpandableList();
                    if(itemListAdapter.getGroupCount() > 0)
                        addNewItemHere.setVisibility(View.GONE);
                    // Collapses the group that was last before and opens the new last one, which
                    // becomes lastOpenedGroup.
                    if(itemListAdapter.getGroupCount() > 1)
                        itemList.collapseGroup(itemListAdapter.getGroupCount()-2);
                    itemList.expandGroup(itemListAdapter.getGroupCount()-1);
                    lastOpenedGroup = itemListAdapter.getGroupCount()-1;
                    itemList.setSelectionFromTop(itemListAdapter.getGroupCount()-1, 0);

                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.maxSchalt), Toast.LENGTH_SHORT).show();
                }
            }
        });

	    // Hides the empty-list hint once a project with entries is loaded.
	    if (itemListAdapter.getGroupCount() != 0 && cld != null)
	    	addNewItemHere.setVisibility(View.GONE);
    }


    /**
     * Shows a multi-choice dialog of channels for one entry and stores the ticked channels with
     * setChannelOnOrOff when the free-slot budget allows it. add tells whether the entry was just
     * created.
     */
    private void showChannelChooser(final int group, final boolean add) {

        final int[] activeChannels = new int[CkgData.channelCount()];

        final int channels = CkgData.channelCount();
        // A clock with one channel has nothing to choose.
        if (channels == 1)
            return;

        // getActiveChannels(group) holds 1 for each active channel; it is copied into
        // activeChannels.
        for (int i = 0; i < CkgData.channelCount(); i++) {
            activeChannels[i] = cld.getActiveChannels(group)[i];
        }

        boolean channelUsed = false;
        checkedChannels = new boolean[channels];
        for (int i = 0; i < activeChannels.length; i++) {
            if (activeChannels[i] == 1) {
                checkedChannels[i] = true;
                channelUsed = true;
            } else {
                checkedChannels[i] = false;
            }
        }
        // An entry with no active channel starts with the first channel ticked, so the dialog
        // opens with a valid selection.
        if (!channelUsed) {
            checkedChannels[0] = true;
        }
        // Prep list of channel names
        CharSequence[] channelNames = new CharSequence[channels];
        CharSequence[] channelDescriptions = cld.getChannelDescriptors();
        if (channelDescriptions != null) {
            for (int i = 0; i < channels; i++) {
                // Each label is the channel name from R.array.kanal. When the user has set a
                // descriptor for that channel, the descriptor follows on a second line.
                if (channelDescriptions[i] == null || channelDescriptions[i].equals("")) {
                    channelNames[i] = res.getStringArray(R.array.kanal)[i];
                } else {
                    String str = res.getStringArray(R.array.kanal)[i];
                    str += "\n";
                    str += channelDescriptions[i];
                    channelNames[i] = str;
                }
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.chooseChannel));
        builder.setMultiChoiceItems(channelNames, checkedChannels, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which,
                                boolean isChecked) {
                if (isChecked)
                    checkedChannels[which] = true;
                else
                    checkedChannels[which] = false;

                boolean ferien = false;
                boolean astro = false;
                // Clock types 1 and 2 add checks. For an existing entry (add false),
                // ferienBelegtKanal tests the ticked channels; type 1 also casts cld to
                // CldDataAstro for its night check.
                if (CkgData.clockType() == 1 || CkgData.clockType() == 2) {
                    if (!add)
                        ferien = cld.ferienBelegtKanal(checkedChannels);
                    if (CkgData.clockType() == 1) {
                        if (isChecked) {
                            // The tapped channel is checked first, so its toast appears. The loop
                            // then tests the other ticked channels until one fails, without
                            // further toasts.
                            astro = ((CldDataAstro) cld).checkAstroNachtChannelChooserDialog(which);
                        } else {
                            astro = false;
                        }
                        if (astro) {
                            Toast.makeText(context, res.getString(R.string.astroNachtAktiv), Toast.LENGTH_SHORT).show();
                        }
                        for (int i = 0; i < CkgData.channelCount(); i++) {
                            if (!astro) {
                                if (checkedChannels[i]) {
                                    astro = ((CldDataAstro) cld).checkAstroNachtChannelChooserDialog(i);
                                }
                            }
                        }
                    }
                }
                // OK is enabled only while at least one channel is ticked and neither check blocks
                // the choice.
                if (!InputCheck.allSelectionDismissed(checkedChannels) && !ferien && !astro)
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Each ticked channel uses one free slot. With getFreeEntries(group) = 2 and three
                // channels ticked, the count drops to -1, so nothing is stored and the toast
                // shows. A count of exactly 0 still stores.
                int anzahl = cld.getFreeEntries(group);
                for (boolean elem : checkedChannels) {
                    if (elem)
                        anzahl--;
                }
                if (anzahl >= 0) {
                    for (int i = 0; i < channels; i++) {
                        int onOrOff = (checkedChannels[i] ? 1 : 0);
                        cld.setChannelOnOrOff(group, i, onOrOff);
                    }
                    itemListAdapter.updateExpandableList();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.maxSchalt), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Reads a content URI's display name from the provider's first row and turns it into a name
     * that does not collide with a file in extFileDir. Without a display-name column the result is
     * null.
     */
    private static String getContentName(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        cursor.moveToFirst();

        String fileName = null;

        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (nameIndex >= 0) {
            fileName = checkIfFileNameExists(cursor.getString(nameIndex));
        }
        return fileName;
    }

    public static Resources getResource() {
        return res;
    }

    /*
     * Returns the given file name, or a numbered one if a file of that name
     * already exists, to prevent file overwriting
     */
    private static String checkIfFileNameExists(String fileName) {


        // InputCheck.checkIfFileNameExists returns 0 when the name is free, otherwise a number to
        // append. With 2, plan.cld becomes plan(2).cld, and a name without the .cld suffix gets
        // the suffix added too.
        int number = InputCheck.checkIfFileNameExists(fileName, extFileDir);
        if (number == 0) {
            return fileName;
        }
        // we know that file with number exists and the parameter var "fileName" is not valid
        // generate a valid filename
        if (fileName.regionMatches(fileName.length() - 4, ".cld", 0, 4)) {
            fileName = fileName.substring(0, fileName.length() - 4);
        }
        fileName += "(" + number + ").cld";
        return fileName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled device list returns without data, so autoWrite is cleared before the
        // null-data return below; otherwise handlerBT would still send on a later connection.
        if (requestCode == 1 && resultCode != Activity.RESULT_OK) autoWrite = false; // no device chosen
        if (data == null) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    // Get the device MAC address
                    String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    // Get the BluetoothDevice object
                    StartupActivity_easy_pro.GetSerialService().SetBluetoothDevice(StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().getRemoteDevice(address));
                    // Attempt to connect to the device
                    StartupActivity_easy_pro.GetSerialService().connect(StartupActivity_easy_pro.GetSerialService().GetBluetoothDevice());

                }

                // After the connect attempt, the button label and icon follow the service state: a
                // gray icon for state 0, the active icon for any other state.
                switch (StartupActivity_easy_pro.GetSerialService().getState()) {
                    case 0:
                        buttonSend.setText(getString(R.string.writeDataKey));
                        buttonSend.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null,
                                res.getDrawable(R.drawable.device_access_bluetooth_gray), null);
                        break;
                    default:
                        buttonSend.setText(getString(R.string.writeDataKey));
                        buttonSend.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null,
                                res.getDrawable(R.drawable.stat_sys_data_bluetooth), null);
                        break;
                }
                break;
            case SettingsActivity.settingsRequestCode:
                if (data == null || !data.hasExtra("SETTINGS_ACTION")) {
                    break;
                }
                // A new FILE_PATH from settings reopens that file first, so the setters below
                // apply to the reloaded project.
                String filePath = cld.getFilePath();
                if (data.hasExtra("FILE_PATH")) {
                    filePath = data.getStringExtra("FILE_PATH");
                    openFile(new File(filePath));
                    cld.setFilePath(filePath);
                }
                if (data.hasExtra("FILE_CREATOR")) {
                    cld.setProjectCreator(data.getStringExtra("FILE_CREATOR"));
                }
                if (data.hasExtra("FILE_DESCRIPTION")) {
                    cld.setProjectDescription(data.getStringExtra("FILE_DESCRIPTION"));
                }
                if (data.hasExtra("CHANNEL_DESCRIPTOR")) {
                    cld.setChannelDescriptor(data.getStringArrayExtra("CHANNEL_DESCRIPTOR"));
                }
                if (data.hasExtra("ZYKLUS_ACTIVE_ARRAY")) {
                    // Cycles still used by entries stay active. Each requested flag is ORed with
                    // getZyklusBenutzt: used 1 with requested 0 gives 1, and because that differs
                    // from the request, a toast names the cycle.
                    int[] ben = cld.getZyklusBenutzt();
                    int[] neu = data.getIntArrayExtra("ZYKLUS_ACTIVE_ARRAY");
                    for (int i = 0; i < neu.length; i++) {
                        int blocked = neu[i];
                        neu[i] = ben[i] | neu[i];
                        if (blocked != neu[i]) {
                            Toast.makeText(getApplicationContext(), res.getStringArray(R.array.zyklus)[i] + ". " + getString(R.string.zyklusVerwendet), Toast.LENGTH_LONG).show();
                        }
                    }
                    cld.setActiveZyklus(neu);
                }
                if (data.hasExtra("ZYKLUS_PULSE")) {
                    cld.setZyklusPulse(data.getLongArrayExtra("ZYKLUS_PULSE"));
                }
                if (data.hasExtra("ZYKLUS_PAUSE")) {
                    cld.setZyklusPause(data.getLongArrayExtra("ZYKLUS_PAUSE"));
                }
                if (data.hasExtra("PROJECT_SORT")) {
                    if (data.getBooleanExtra("PROJECT_SORT", false)) {
                        cld.sort();
                    }
                }

                // Twilight values come back only when settings marked the project as a twilight
                // clock.
                boolean daemerung = false;
                if (data.hasExtra("DAEMERUNG")) {
                    daemerung = data.getBooleanExtra("DAEMERUNG", false);
                }
                if (daemerung) {
                    if (data.hasExtra("MORNIG")) {
                        CldDataDaemmerung.setLuxSchwelleMorgensVal(data.getIntExtra("MORNIG", -1));
                    }
                    if (data.hasExtra("EVENING")) {
                        CldDataDaemmerung.setLuxSchwelleAbendsVal(data.getIntExtra("EVENING", -1));
                    }
                    if (data.hasExtra("DELAY_TIME")) {
                        CldDataDaemmerung.setLuxVerzoegerung(data.getLongExtra("DELAY_TIME", 0));
                    }
                    if (data.hasExtra("HYSTERESIS")) {
                        CldDataDaemmerung.setLuxHysterese(data.getIntExtra("HYSTERESIS", -1));
                    }
                    if (data.hasExtra("ACTIVE_INACTIVE")) {
                        CldDataDaemmerung.setExtEingang(data.getIntExtra("ACTIVE_INACTIVE", -1));
                    }
                    if (data.hasExtra("EXTERN_TYP")) {
                        CldDataDaemmerung.setExtEingangTyp(data.getIntExtra("EXTERN_TYP", -1));
                    }
                    if (data.hasExtra("TIMER")) {
                        CldDataDaemmerung.setExtEingangTimer(data.getLongExtra("TIMER", -1));
                    }
                    if (data.hasExtra("ADVANCED_WARNING")) {
                        CldDataDaemmerung.setASW(data.getIntExtra("ADVANCED_WARNING", -1));
                    }
                }
                // saveFile reads PROJECT_FILENAME from getIntent(), so after this call the file
                // name comes from the settings result. A result without that extra leads to
                // nothing being written.
                setIntent(data);
                saveFile();
                // The project is reopened from filePath, so cld, the title text and the list show
                // what is on disk.
                openFile(new File(filePath));
                itemListAdapter.updateExpandableList();

                break;
        }
    }

    /**
     * Encodes cld and sends it. The NFC paths start the write task; the serial path writes the
     * bytes at once when the service is in state 3 and toasts the result.
     */
    private void sendData() {
        if (SC18_easy || SCXX_nfc) {

            // Channels are expanded before encoding on both paths; the serial path sorts back
            // afterwards for display.
            cld.expandChannels();
            int result;
            if (SC18_easy) {
                // getSystemTime also stores the current time in cld, so the encoded data carry it;
                // the returned array is not needed here.
                getSystemTime();
            }
            // CldDatakey encodes cld into the field data from offset 0. GetLastError returns 0
            // when the encoding succeeded, and only then is the task started.
            CldDatakey k = new CldDatakey(cld, data, 0);
            result = k.GetLastError();
            if (result == 0) {

                // An AsyncTask instance runs only once. A pending task is started; a running one
                // is cancelled and replaced; a finished one is replaced.
                if (sendNFCdata.getStatus() == AsyncTask.Status.PENDING) {
                    sendNFCdata.execute();
                } else if (sendNFCdata.getStatus() == AsyncTask.Status.RUNNING) {
                    sendNFCdata.cancel(true);
                    sendNFCdata = new sendDatatoNFCTask();
                    sendNFCdata.execute();
                } else if (sendNFCdata.getStatus() == AsyncTask.Status.FINISHED) {
                    /* Start new Task in Async Task */
                    sendNFCdata = new sendDatatoNFCTask();
                    sendNFCdata.execute();
                }
            }

            itemListAdapter.updateExpandableList();
        }
        /*
         * Without a serial service in the connected state there is no device to write to
         */
        else if (StartupActivity_easy_pro.GetSerialService() == null ||
                StartupActivity_easy_pro.GetSerialService().getState() != 3) {
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connected),
                    Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else {
            // sortForDupser orders the entries for the encoder, and sort() restores the order
            // shown to the user after the write.
            cld.expandChannels();
            cld.sortForDupser();
            // The serial path encodes into its own buffer, separate from the NFC field data.
            byte[] data = new byte[1667];
            int result;
            CldDatakey k = new CldDatakey(cld, data, 0);
            result = k.GetLastError();
            if (result == 0) {
                result = StartupActivity_easy_pro.GetSerialService().writeHex(data);
            }
            cld.sort();
            itemListAdapter.updateExpandableList();
            Toast.makeText(getApplicationContext(), getString(R.string.write) + " " + getString(result), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds cld from bytes read from a clock. The clock in CkgData must already be set, because
     * its type picks the subclass. The result is named read.cld.
     */
    private void receiveData(byte[] data) {

        // Find out what kind of clock we are dealing with!
        switch (CkgData.clockType()) {
            default:
                break;
            case 2:
            case 3:
            case 4:
                cld = new CldData(data, 0);
                break;
            case 1:
                cld = new CldDataAstro(data, 0);
                break;
            case 5:
                cld = new CldDataDaemmerung(data, 0);
                break;
        }
        // 0x20c is the config word that selects SC18_easy. Its data keep the order they were read
        // in; all others are sorted and shown.
        if (CkgData.getConfigword() != 0x20c) {
            cld.sort();
            itemListAdapter.updateExpandableList();
        }

        // saveFile takes the file name from the intent, so a later save writes read.cld. For
        // easy-line data it goes to the easy subfolder, matching the path set below.
        getIntent().putExtra("PROJECT_FILENAME", "read.cld");
        setTextInfo("read.cld");

        // create a file name for the newly received data
        if (SCXX_nfc || SC18_easy)
            cld.setFilePath(getExternalFilesDir(null) + "/easy" + "/" + "read.cld");
        else
            cld.setFilePath(getExternalFilesDir(null) + "/" + "read.cld");

        cld.setProjectName("read.cld");
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        saveFile();
        this.fileIsDirty = false;
        final NfcManager nfcManager = (NfcManager) MainActivity.context.getSystemService(Context.NFC_SERVICE);
        final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // b_NFC_available records whether the device has an NFC adapter; the write task's
        // onPreExecute reads it.
        if (nfcAdapter != null) {
            final NfcAdapter nfctmp = NfcAdapter.getDefaultAdapter(this);
            nfctmp.disableForegroundDispatch(this);
            b_NFC_available = true;
        } else if (nfcAdapter == null) {
            b_NFC_available = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        final NfcManager nfcManager = (NfcManager) MainActivity.context.getSystemService(Context.NFC_SERVICE);
        final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter != null) {
            final NfcAdapter nfcTmp = NfcAdapter.getDefaultAdapter(this);

            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcTmp.enableForegroundDispatch(this, contentIntent, null, null);

            b_NFC_available = true;
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates that getKoordinates registered and detaches handlerBT from
        // the shared serial service.
        if (locationManager != null) locationManager.removeUpdates(this);
        StartupActivity_easy_pro.GetSerialService().remove2ndHandler();

    }

    /**
     * Prepares a mail with the project name as subject and the project file attached, offered
     * through a chooser.
     */
    private void sendViaEmail() {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, (cld.getProjectName()));
        intent.putExtra(Intent.EXTRA_TEXT, "Project file: " + cld.getProjectName());
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(cld.getFilePath())));
        startActivityForResult(Intent.createChooser(intent, "Send email..."), 0);
    }

    public void setTextInfo(String fileName) {
        textInfo.setText(getString(R.string.infoTextTyp) + ": " + CkgData.getClockName() + "\n" + getString(R.string.infoTextFilename) + ": " + fileName);
    }


    /**
     * Creates an empty project for the clock named in CLOCK_NAME and writes it once under
     * PROJECT_FILENAME. The clock is set in CkgData first, because clockType and the config word
     * below depend on it.
     */
    public void newProject() {

        String clockName = startIntent.getStringExtra("CLOCK_NAME");
        // Multi-line clock names are stored with " // " in place of the newline. Once spaces are
        // removed, that is the form the clock-name checks in this class compare.
        clockName = clockName.replace("\n", " // ");
        String fileName = startIntent.getStringExtra("PROJECT_FILENAME");
        CkgData.compareClockNamesAndSet(clockName);
        switch (CkgData.clockType()) {
            default:
                break;
            case 2:
            case 3:
            case 4:
                cld = new CldData();
                break;
            case 1:
                cld = new CldDataAstro();
                break;
            case 5:
                cld = new CldDataDaemmerung();
                break;
        }
        cld.setProjectName(fileName);
        setTextInfo(cld.getProjectName());
        SCXX_easy_configWord = CkgData.getConfigword();
        SCXX_nfc = false;
        SC18_easy = false;
        // Same config word rule as in onCreate, so the saved file lands in the matching folder.
        switch (SCXX_easy_configWord) {
            default:
                SC18_easy = false;
                SCXX_nfc = false;
                break;
            case 0x20c: // SC18 easy
                SC18_easy = true;
                SCXX_nfc = false;
                break;
            case 0x1c21:
            case 0x1c2d:
                SC18_easy = false;
                SCXX_nfc = true;
                break;
        }
        this.isNewProject = true;
        // saveFile writes the new project right away and then reloads it through openFile.
        saveFile();
    }

    /**
     * Shows the instruction dialog for clocks whose name starts with instructionClockString; its
     * only button sends the data.
     */
    private void showInstructions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View instrView = inflater.inflate(R.layout.instruction_dialog, null);
        builder.setView(instrView);
        builder.setTitle(CkgData.getClockName() + " " + getString(R.string.instructions));
        builder.setNeutralButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                sendData();
                dlg.dismiss();
            }
        });

        builder.create().show();

    }


    /*
     * Opens a file and creates the project for this file
     */
    public boolean openFile(File file) {
        boolean ret = false;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] data;
            // From API 11 on, the buffer size comes from the file's channel; older versions read
            // into a fixed buffer of 50000 bytes. A single read call fills it.
            if (Build.VERSION.SDK_INT > 10) {
                FileChannel fc = fis.getChannel();
                data = new byte[(int) fc.size()];
            } else {
                data = new byte[50000];
            }

            fis.read(data);
            fis.close();
            MFC_IO mfcio = new MFC_IO(data);
            // The file starts with the clock name, which CkgData must recognise and make the
            // current clock. Otherwise a toast reports an old file and false is returned.
            String clockname = mfcio.readString();
            if (clockname == null || clockname == "" || !CkgData.compareClockNamesAndSet(clockname)) {
                Toast.makeText(getApplicationContext(), getString(R.string.cld_old), Toast.LENGTH_SHORT).show();
                return ret;
            }

            switch (CkgData.clockType()) {
                default:
                    break;
                case 2:
                case 3:
                case 4:
                    cld = new CldData(mfcio);
                    break;
                case 1:
                    cld = new CldDataAstro(mfcio);
                    break;
                case 5:
                    cld = new CldDataDaemmerung(mfcio);
                    break;

            }
            // Name and path follow the file just read, and PROJECT_FILENAME in startIntent is
            // updated. The next saveFile therefore writes to the same name, as long as getIntent()
            // still returns startIntent.
            cld.setProjectName(file.getName());
            cld.setFilePath(file.getPath());
            startIntent.putExtra("PROJECT_FILENAME", file.getName());
            setTextInfo(cld.getProjectName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return true;
    }
	/*
	 * Methode wird ausgeführt um die cld in Datei zu speichern
	 */
	public void saveFile() {
		OutputStream os = null;
		String easy_or_pro = "pro";
		
		try {
			
			// Nothing is written unless the current intent carries a PROJECT_FILENAME extra.
			if((getIntent() != null) && (getIntent().getStringExtra("PROJECT_FILENAME") != null))
					{
					String fileName = getIntent().getStringExtra("PROJECT_FILENAME");
					// Easy-line projects live in an easy subfolder, created on demand; extFileDir
					// stays pointed there for later calls.
					if (SCXX_nfc || SC18_easy) {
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
							
							// Example: a longitude stored as -8 with the west flag set to 1 is
							// also saved as 8 through saveKoordinates(5, 12, 8, 1). The latitude
							// uses slot 4 with the south flag options[7].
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
					// After writing, the project is reloaded from the file, so cld is a new object
					// built from what was saved. The file is then passed to NetworkService
					// together with the line label.
					cldIO.saveFile(cld, os);
					os.close();
					cld.setFilePath(file.getPath());
					openFile(file);
					NetworkService.uploadcurrentCLD(getApplicationContext(), file,easy_or_pro);
			
					}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write leaves the stream open, so it is closed here.
				if (os != null) try { os.close(); } catch (IOException e2) { }
			}
	}
	/*
	 * Kinder Menü für jeden Kanal / Reiter / Zeile legt fest welche eingaben erforderlich sind
	 * welche Dialoge geöffnet werden müssen
	 */
	public void childMenu(int group, int child) {
		long time;
		String dialogTitle=null;
		// The first element is a tag naming the kind of dialog; the rest are the choices shown.
		String selection[]=cld.childMenue(group, child);
		// For SCXX_nfc entries tagged PERMANENT_EASY, children 5 and 6 become plain time pickers.
		// selection is dropped and a title is set, which makes showTimePickerDialog use hours and
		// minutes.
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
			
			// SC18_easy groups 0 and 3 edit an astro offset and groups 1 and 2 a time, each only
			// while its checkbox flag is on. The value always comes from child 4 of the group.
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
			// -1 means there is nothing to edit.
			if (time != -1) {
				showTimePickerDialog(time, dialogTitle, group);
			}
			
		} else { // ======================= Hier beginnt der Ablauf für den PP60 ===================================================
			if (selection != null) {
				if (selection[0].equals("WEEKDAYS")) {
					selection = removeFirstElement(selection);
					showDayChooserDialog(group, child, selection);
				} else if (selection[0].equals("WEEKDAYSSINGLE") && child == 5) {
					// The single-day chooser edits the start day for child 5 (startStop 1) and the
					// stop day for any other child (startStop 2).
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
					// These tags only set the title. cld.timePicker and cld.datePicker below
					// decide whether a picker opens, and they return -1 when this child has no
					// time or date.
					dialogTitle = getString(R.string.chooseTime);
				}else if (selection[0].equals("ASTRO_OFFSET")){
					dialogTitle = getString(R.string.chooseAstroOffset);
				}else if (selection[0].equals(getString(R.string.chooseStartDate) )){
					dialogTitle = getString(R.string.chooseStartDate);
				}else if (selection[0].equals(getString(R.string.chooseStopDate) )){
					dialogTitle = getString(R.string.chooseStopDate);
				}
			}
			// With no title set, showTimePickerDialog treats the value as an impulse length in
			// minutes and seconds. A child can open both a time and a date picker.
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
				
		// The child's headline text from prepareListData becomes the dialog title; the OK handlers
		// compare it to tell which setting was edited.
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
		// time is read as milliseconds in UTC, so hour, minute and second come back without the
		// local zone offset.
		timeT = new Time("UTC");
		timeT.set(time);
		isImpulse = false;
		isOffset = false;
		// A title means a clock time in hours and minutes, with the seconds picker hidden. No
		// title means an impulse length, shown as minutes and seconds.
		if (dialogTitle != null) {
			tpSec.setVisibility(View.GONE);
			tpHourMin.setIs24HourView(true);
			tpHourMin.setCurrentHour(timeT.hour);
			tpHourMin.setCurrentMinute(timeT.minute);
			
			tpHourMinTV.setText(R.string.timeHour);
			tpHourMinTV2.setText(R.string.timeMin);
			if(dialogTitle.equals(getString(R.string.chooseAstroOffset))) {
				tpHourMin.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						boolean outOfRange=false;
						// Astro offsets are limited to 1:30. An hour above 1 is set back to 1, and
						// 1:45 becomes 1:30, each time with a toast.
						if (hourOfDay > 1){
							outOfRange = true;
							tpHourMin.setCurrentHour(1);
						}
						if ((hourOfDay == 1) && (minute > 30)){
							outOfRange = true;
							tpHourMin.setCurrentMinute(30);
						}
						if (outOfRange){
							Toast.makeText(getApplicationContext()  	
								,getString(R.string.astroOffsetBereich), Toast.LENGTH_SHORT) //Toast-Meldung
									.show(); 
						}
					}
				});
				
				astroPlus.setVisibility(View.VISIBLE);
				astroMinus.setVisibility(View.VISIBLE);
				// The sign radio starts from the stored offset sign: 1 checks plus, anything else
				// checks minus.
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
			

			// Both pickers lose their hour column, so each shows only its minute column: tpSec
			// holds seconds and tpHourMin minutes. An impulse of 90 seconds shows as 1 and 30.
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
				// Clearing focus commits any value still being typed into a picker before it is
				// read.
				tpSec.clearFocus();
				if(isImpulse == false){
					// The third argument is true only for an astro offset with plus checked.
					cld.setFromChildMenu(tpHourMin.getCurrentHour().intValue(), tpHourMin.getCurrentMinute().intValue(), isOffset && astroPlus.isChecked());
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
	 * Hides a TimePicker's hour column in two ways: through the private field that holds it under
	 * either of two names, then through the first view nested three levels down. Failures are
	 * logged and leave the picker unchanged.
	 */
	private void removeHourFromTimePicker(TimePicker tp) {
		try {
	        Field f[] = tp.getClass().getDeclaredFields();
	        for (Field field : f) {
	            if (field.getName().equals("mHourPicker") || field.getName().equals("mHourSpinner")) {
	                field.setAccessible(true);
	                Object hourPicker = field.get(tp);
	                ((View) hourPicker).setVisibility(View.GONE);
	            }       
	        }
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
	        Log.d("ERROR", e.getMessage());
		}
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
		// Unlike the time dialog, this one reads the date in the local time zone.
		Time date = new Time();

		date.set(time);
		
		// The layout with the nachziehen checkbox is used when the last function was 2 and the
		// expanded group's type is 1, or is 3 to 12 with function 17. lastOpenedGroup stands for
		// the entry being edited.
		if ((cld.getLastFunktion() == 2) && ((cld.getType(lastOpenedGroup) == 1) || ((cld.getType(lastOpenedGroup) >= 3) && (cld.getType(lastOpenedGroup) <= 12) && (cld.getFunktion(lastOpenedGroup) == 17)))){
			dateView = factory.inflate(R.layout.date_picker_start_date, null);
			nachziehenCB = (CheckBox) dateView.findViewById(R.id.nachziehenCB);
		}else {
			dateView = factory.inflate(R.layout.date_picker, null);
			nachziehenCB = null;
		}

		
		final DatePicker datePicker = (DatePicker) dateView.findViewById(R.id.datePicker);
		
		// Only day and month are chosen, so the year column is hidden: first through the private
		// field, then through the third child of the nested layout.
		try {
	        Field f[] = datePicker.getClass().getDeclaredFields();
	        for (Field field : f) {
	            if (field.getName().equals("mYearPicker") || field.getName().equals("mYearSpinner")) {
	                field.setAccessible(true);
	                Object yearPicker = field.get(datePicker);
	                ((View) yearPicker).setVisibility(View.GONE);
	            }       
	        }
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalAccessException e) {
	        Log.d("ERROR", e.getMessage());
		}
		try {
	        ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);		     
		} catch (SecurityException e) {
	        Log.d("ERROR", e.getMessage());
		} catch (IllegalArgumentException e) {
	        Log.d("ERROR", e.getMessage());
		}
		// Time and DatePicker both count months from 0, so the month passes through unchanged.
		datePicker.updateDate(date.year, date.month, date.monthDay);


		builder = new AlertDialog.Builder(this);
		
		builder.setView(dateView);
		builder.setTitle(dialogTitle);
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				datePicker.clearFocus ();
				// The stored year is always the current one, whatever the picker held; only month
				// and day come from the picker.
				Time year = new Time();
				year.setToNow();
				cld.setFromChildMenu(year.year, datePicker.getMonth(), datePicker.getDayOfMonth());

				// A ticked checkbox lets cld move the stop date along. The reference is cleared so
				// the next dialog starts without it.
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
		// Preselects 0 for a one-time entry, 1 for Easter or weekday entries, and 2 otherwise.
		if (selection != null){	
			int oldSelection;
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
			
			// Astro functions: the preselection starts at the list index of the current function
			// text. When getEinAus is 0 it moves: one back for the night-on text, to the astro-off
			// text for astro-on, and one forward for anything else.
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
		
			// Other clocks preselect the first entry whose text equals the current function.
			int i;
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
		// Chooses the dialog for an options child from its group, its child position and the
		// current location mode; the choices come from cld.optionsChildMenue.
		if (selection != null) {
			int oldSelection=0;
			
			int iChooseOneDialog = 0;
			
			int maxValue = 0;
			Boolean NS_EW=true;
			String auswahl = null;
			
			// The options used here: [0] location mode, [1] country, [2] postal code index, [3]
			// latitude, [4] longitude, [5] time zone, [6] switching rule, [7] and [8] the south
			// and west flags, [11] time-zone sign, [13] clock language.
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
						// Child 1 is the country in mode 0, a latitude picker up to 89 in mode 1,
						// and in mode 2 a fresh device location instead of a dialog.
						case 1:
							if(options_txt[0]==0){

								oldSelection=options_txt[1];
								
							}else if(options_txt[0]==1){
								// Maske für Breitengrade

								iChooseOneDialog = 1;
								maxValue =89;
								auswahl = "Breitengrad";
								oldSelection = options_txt[3];
								NS_EW=true;
								
							}else{
								iChooseOneDialog = 2;
							}
							break;
						// Child 2 is the postal code picker in mode 0, bounded by the last index
						// of the country's code list, or a longitude picker up to 180 in mode 1.
						case 2:
							if(options_txt[0]==0){
								// Auswahlfenster für die PLZ
								
								oldSelection=options_txt[2];
								int PLZTabVersion = cld.getPLZTabVer();
								// Code lists are resources named after table version and country
								// index; version 3 with country 2 gives VER3_GPS_plz2, and
								// getIdentifier finds the id by that name.
								int PLZname =  context.getResources().getIdentifier("VER"+PLZTabVersion+"_GPS_plz"+options_txt[1], "array" , context.getPackageName());
								
								
								iChooseOneDialog = 1;
								maxValue =res.getStringArray(PLZname).length-1;
								auswahl = "PLZ";
								
							}else if(options_txt[0]==1){
								// Maske für Längengrade

								iChooseOneDialog = 1;
								maxValue =180;
								auswahl = "Längengrad";
								oldSelection = options_txt[4];
								NS_EW=false;
								
							}
							else{
								iChooseOneDialog = 2;
							}
						break;
					// Child 3 picks the time zone from GMT_List, up to index 24.
					case 3:
						iChooseOneDialog = 1;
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


			// 0 shows a plain single choice, 1 a number picker, 2 fetches the device location and
			// refreshes the list, 3 opens the clock language dialog.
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

	
	/**
	 * Builds, in code, a number picker with two radio buttons for latitude, longitude, postal code
	 * or time zone, as auswahl selects. OK passes the value and the radio choice to
	 * setFromChildMenu; for a postal code it also stores that code's coordinates.
	 */
	private void showChooseLocation(String auswahl, int oldSelection,
			String headLine, int maxValue, Boolean NS_EW) {

		RelativeLayout linearLayout = new RelativeLayout(this);
		final NumberPicker aNumberPicker = new NumberPicker(this);
		RadioGroup rGroup = new RadioGroup(this);
		final RadioButton rButtonNord = new RadioButton(this);
		final RadioButton rButtonSued = new RadioButton(this);
		int[] options_text = cld.getOptions();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
		RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rGroupParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margins of 30 and 20 dp are converted to pixels for the current density, e.g. 60 and 40
		// px at density 2.
		int MarginLeft = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, res.getDisplayMetrics());
		int MarginTop = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
		rGroupParam.setMargins(MarginLeft, MarginTop, 0, 0);
		rGroup.addView(rButtonNord);
		rGroup.addView(rButtonSued);

		linearLayout.setLayoutParams(params);
		linearLayout.addView(aNumberPicker, numPickerParams);
		linearLayout.addView(rGroup, rGroupParam);

		// A NumberPicker clamps its value to its range, so the maximum is set before any value.
		aNumberPicker.setMaxValue(maxValue);

		// Latitude and longitude share this branch. NS_EW alone picks north/south from
		// options[7] or east/west from options[8].
		if (auswahl.equals("Breitengrad") || auswahl.equals("L\u00e4ngengrad")) {
			if (NS_EW) {
				rButtonNord.setText(R.string.nord);
				rButtonSued.setText(R.string.sued);
				if (options_text[7] == 0) {
					rButtonNord.setChecked(true);
				} else {
					rButtonSued.setChecked(true);
				}
			} else {
				rButtonNord.setText(R.string.ost);
				rButtonSued.setText(R.string.west);
				if (options_text[8] == 0) {
					rButtonNord.setChecked(true);
				} else {
					rButtonSued.setChecked(true);
				}
			}
			// Stored degrees may be negative. The picker shows the amount and the radio button
			// carries the direction, so -33 shows as 33.
			aNumberPicker.setValue(Math.abs(oldSelection));
			aNumberPicker.setMinValue(0);
		} else if (auswahl.equals("PLZ")) {
			rButtonNord.setVisibility(View.GONE);
			rButtonSued.setVisibility(View.GONE);
			int PLZTab_Version = cld.getPLZTabVer();
			// The postal code picker shows the country's code list and holds an index into it.
			int PLZname = context.getResources().getIdentifier("VER" + PLZTab_Version + "_GPS_plz" + options_text[1], "array", context.getPackageName()); //$NON-NLS-1$

			String displayedValues[] = res.getStringArray(PLZname);
			aNumberPicker.setDisplayedValues(displayedValues);
			aNumberPicker.setMinValue(0);
			aNumberPicker.setValue(oldSelection);
		} else {
			rButtonNord.setText(R.string.plus);
			rButtonSued.setText(R.string.minus);
			// For the time zone, the radio pair becomes plus and minus, preset from options[11].
			if (options_text[11] == 0) {
				rButtonNord.setChecked(true);
			} else {
				rButtonSued.setChecked(true);
			}
			String displayedValues[] = res.getStringArray(R.array.GMT_List);
			aNumberPicker.setDisplayedValues(displayedValues);
			aNumberPicker.setValue(oldSelection);
			aNumberPicker.setMinValue(0);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(headLine);
		alertDialogBuilder.setView(linearLayout);

		alertDialogBuilder.setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						aNumberPicker.clearFocus(); //damit in der textview der gewählte Wert aktualisiert wird
						int suedEinstellung;
						// The first radio button (north, east or plus) stores 0, the second stores
						// 1.
						if (rButtonNord.isChecked()) {
							suedEinstellung = 0;
						} else
							suedEinstellung = 1;

						cld.setFromChildMenu(aNumberPicker.getValue(),
								suedEinstellung);
						itemListAdapter.updateExpandableList();
						if (MainActivity.getSC18xxeasy_nfc() || MainActivity.getSC1813easy_nfc()) {
							prepareListData();
							optionsexpListAdapter.updateExpanablesList();
						}
						// In postal-code mode, choosing a code here also stores its table
						// coordinates with a toast. The country index is the one read when the
						// dialog opened.
						if (cld.getOptions()[0] == 0 && headLine.contains(res.getString(R.string.location_plz))) {
							int PLZTab_Version = cld.getPLZTabVer();
							int PLZname = context.getResources().getIdentifier("VER" + PLZTab_Version + "_GPS_plz" + options_text[1], "array", context.getPackageName()); //$NON-NLS-1$

							String sPLZ[] = res.getStringArray(PLZname);
							MainActivity.this.PLZtoKoordinates(sPLZ[aNumberPicker.getValue()], true);
						}
					}

				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void prepareSchalttypDialog(int group, String[] list, String headLine) {
		if (list != null) {
			// Preselects the current switching type, or stops early at the holiday entry if that
			// comes first.
			String schalttyp = getSchalttypString(group);
			int oldSelection = 0;
			for (String element : list) {
				if (element.equals(schalttyp) || element.equals(getString(R.string.ferien))) {
					break;
				} else {
					oldSelection++;
				}
			}
			showChooseOneDialog(list, oldSelection, headLine);
		}
	}


	/**
	 * Drops the tag at index 0; a list with one element or none gives null.
	 */
	private String[] removeFirstElement(String[] list) {

		String[] copyArray = null;

		if (list.length > 1) {

			copyArray = new String[list.length - 1];

			for (int i = 0; i < copyArray.length; i++) {

				copyArray[i] = list[i + 1];

			}

		}
		return copyArray;
	}

	/**
	 * Single choice for options and entry fields. OK passes the chosen index to setFromChildMenu;
	 * in the easy modes it also runs the location follow-ups and rebuilds the options list.
	 */
	private void showChooseOneDialog(String[] list, int oldSelection, String headLine) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(headLine);
		// select starts at the current choice, so OK without a tap stores it unchanged.
		select = oldSelection;

		builder.setSingleChoiceItems(list, oldSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				select = which;
				// alert is the field assigned below; the listener reaches the dialog through it.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cld.setFromChildMenu(select);
				itemListAdapter.updateExpandableList();

				// Easy-line follow-ups: a location-mode choice of mode 2 fetches the device
				// location. In mode 0 a country headline resets the postal code index to 0, and
				// country or postal-code headlines rebuild the code map and refresh coordinates
				// without a toast.
				if (MainActivity.getSC18xxeasy_nfc() || MainActivity.getSC1813easy_nfc()) {
					String gps_chosen = res.getString(R.string.location_getter_txt);
					String country_chosen = res.getString(R.string.location_land);
					int[] options_txt = cld.getOptions();
					if ((options_txt[0] == 2) && headLine.contains(gps_chosen))
						getKoordinates();
					if (options_txt[0] == 0) {
						// Resetting to 0 keeps the index inside the new country's code list.
						if (headLine.contains(country_chosen)) cld.setPLZ(0);
						if (headLine.contains(res.getString(R.string.location_land_plz)) || headLine.contains(res.getString(R.string.location_land))) {
							createPLZMap();
							refreshPLZKoordinates(false);
						}
					}

					prepareListData();
					optionsexpListAdapter.updateExpanablesList();
				}
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	/**
	 * Single choice of the clock language. OK stays disabled until an item is tapped, so select
	 * holds a tap from this dialog whenever setUhrensprache runs.
	 */
	private void showChooseUhrenspracheDialog(String[] list, int oldSelection, String headLine) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(headLine);

		builder.setSingleChoiceItems(list, oldSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				select = which;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cld.setUhrensprache(select);
				prepareListData();
				optionsexpListAdapter.updateExpanablesList();
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Maps function codes to display texts. Codes 14 to 21 index funktionJahrSP by code minus 14,
	 * so 17 gives entry 3. Codes 22, 23 and 24 give entries 0, 2 and 4 of funktionAstro. Any other
	 * code returns null.
	 */
	private String getFunktion(int group) {
		int funktion = cld.getFunktion(group);
		String currentFunktion = null;
		switch (funktion) {
			case 14:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[0];
				break;
			case 15:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[1];
				break;
			case 16:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[2];
				break;
			case 17:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[3];
				break;
			case 18:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[4];
				break;
			case 19:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[5];
				break;
			case 20:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[6];
				break;
			case 21:
				currentFunktion = res.getStringArray(R.array.funktionJahrSP)[7];
				break;
			case 22:
				currentFunktion = res.getStringArray(R.array.funktionAstro)[0];
				break;
			case 23:
				currentFunktion = res.getStringArray(R.array.funktionAstro)[2];
				break;
			case 24:
				currentFunktion = res.getStringArray(R.array.funktionAstro)[4];
				break;
		}
		return currentFunktion;
	}

	/**
	 * Switching types 0 to 12 return the typJahrSP entry with the same index; other values return
	 * null.
	 */
	private String getSchalttypString(int group) {
		int typ = cld.getSchalttyp(group);
		String currentTyp = null;
		switch (typ) {
			case 0:
				currentTyp = res.getStringArray(R.array.typJahrSP)[0];
				break;
			case 1:
				currentTyp = res.getStringArray(R.array.typJahrSP)[1];
				break;
			case 2:
				currentTyp = res.getStringArray(R.array.typJahrSP)[2];
				break;
			case 3:
				currentTyp = res.getStringArray(R.array.typJahrSP)[3];
				break;
			case 4:
				currentTyp = res.getStringArray(R.array.typJahrSP)[4];
				break;
			case 5:
				currentTyp = res.getStringArray(R.array.typJahrSP)[5];
				break;
			case 6:
				currentTyp = res.getStringArray(R.array.typJahrSP)[6];
				break;
			case 7:
				currentTyp = res.getStringArray(R.array.typJahrSP)[7];
				break;
			case 8:
				currentTyp = res.getStringArray(R.array.typJahrSP)[8];
				break;
			case 9:
				currentTyp = res.getStringArray(R.array.typJahrSP)[9];
				break;
			case 10:
				currentTyp = res.getStringArray(R.array.typJahrSP)[10];
				break;
			case 11:
				currentTyp = res.getStringArray(R.array.typJahrSP)[11];
				break;
			case 12:
				currentTyp = res.getStringArray(R.array.typJahrSP)[12];
				break;
		}
		return currentTyp;
	}

	/**
	 * Multi-choice of weekdays for one entry; only changed days are passed on.
	 */
	private void showDayChooserDialog(int group, int child, String[] list) {

		// selection is the editable copy shown in the dialog, and oldSelection is the state before
		// it; OK compares the two.
		selection = cld.getSelectedDays(group);
		oldSelection = CopyArray.copyBooleanArray(selection);
		// Prüfen ob Astronomische Zeiten aktiviert sind
		if (cld instanceof CldDataAstro) {
			// Astro projects hide the days blocked by the night check, and selection, oldSelection
			// and dayNumbers shrink to match. Other projects keep all seven days, with dayNumbers
			// 0 to 6.
			boolean[] astroChecker = checkAstroTage();
			list = removeDayFromList(list, astroChecker);
			updateSelection(astroChecker);
		} else {
			dayNumbers = new int[7];
			for (int i = 0; i < 7; i++){
				dayNumbers[i] = i;
			}
		}

		if (list != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.chooseWeekdays));

			builder.setMultiChoiceItems(list, selection, new OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						selection[which] = true;
					} else {
						selection[which] = false;
					}
					// OK stays disabled while no day is ticked.
					if (InputCheck.allSelectionDismissed(selection)) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});

			builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only changed days are sent. Each position whose state differs calls
					// setFromChildMenu with its number from dayNumbers; with positions 1 and 4
					// changed and dayNumbers [0,2,3,4,5,6], the calls pass 2 and 5.
					int ct = -1, count = selection.length;
					while (++ct < count) {
						if (oldSelection[ct] != selection[ct]) {
							cld.setFromChildMenu(dayNumbers[ct]);
						}
					}
					itemListAdapter.updateExpandableList();
					dialog.dismiss();
				}

			});

			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Keeps only the entries of selection that belong to allowed days, in order: allowed
	 * [true,false,true,…] turns [a,b,c,…] into [a,c,…]. Both selection and oldSelection are
	 * replaced with this compacted copy.
	 */
	private void updateSelection(boolean[] astroChecker) {

		boolean[] selectionAktuell = CopyArray.copyBooleanArray(selection);
		boolean[] tmpSelection = new boolean[selectionAktuell.length];

		int count = 0;
		for (int i = 0; i < selectionAktuell.length; i++) {
			if (astroChecker[i] == true) {
				tmpSelection[count] = selectionAktuell[i];
				count++;
			}
		}

		selectionAktuell = new boolean[count];
		for (int i = 0; i < count; i++) {
			selectionAktuell[i] = tmpSelection[i];
		}
		selection = CopyArray.copyBooleanArray(selectionAktuell);
		oldSelection = CopyArray.copyBooleanArray(selectionAktuell);

	}

	/**
	 * Builds the shortened day list and dayNumbers together. Each allowed day i adds list[i] and
	 * i, so position k in the dialog maps back to weekday dayNumbers[k].
	 */
	private String[] removeDayFromList(String[] list, boolean[] astroChecker) {

		// count starts at -1 and ends at the last filled index, so adding one gives the number of
		// allowed days.
		int count = -1;
		int[] tmpNumber = new int[7];
		String[] tmpList = new String[7];
		for (int i = 0; i < 7; i++) {
			if (astroChecker[i] == true) {
				count++;
				tmpList[count] = list[i];
				tmpNumber[count] = i;
			}
		}
		count++;

		String[] neueListe = new String[count];
		dayNumbers = new int[count];
		for (int i = 0; i < count; i++) {
			neueListe[i] = tmpList[i];
			dayNumbers[i] = tmpNumber[i];
		}
		return neueListe;
	}

	/**
	 * true marks a day that may be chosen, that is, one the astro night check does not block.
	 */
	private boolean[] checkAstroTage() {
		boolean[] astroChecker = new boolean[7];

		for (int i = 0; i < 7; i++) {
			if (((CldDataAstro) cld).checkAstroNachtDayChooserDialog(i)) {
				astroChecker[i] = false;
			} else {
				astroChecker[i] = true;
			}
		}
		return astroChecker;
	}

	/**
	 * Single choice of one weekday for the start (1) or the stop (2) of the weekly program. The
	 * list passed in is not used; the dialog shows weekDaysLong.
	 */
	private void showSingleDayChooserDialog(int group, int child, String[] list, int startStop) {

		selected = cld.getWochenprogramm(group, startStop);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.chooseWeekdays));

		builder.setSingleChoiceItems(R.array.weekDaysLong, selected, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected = which;

			}
		});

		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				cld.setFromChildMenu(selected);

				itemListAdapter.updateExpandableList();
				dialog.dismiss();
			}

		});

		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		String action = intent.getAction();

		mAdapter = NfcAdapter.getDefaultAdapter(this);

		// Foreground dispatch from onResume delivers tags here. The tag goes to the static field
		// that the write task polls and to DataDevice for the NFC helpers.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			tag = null;
			tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			dataDevice = (DataDevice) getApplication();
			dataDevice.setCurrentTag(tag);
		}
	}
	
	/**
	 * Static access to the current project; null until a project has been created, opened or
	 * received.
	 */
	public static CldData getCld()	{
		return cld;
	}

	public static ExpandableListView getItemList() {
		return itemList;
	}
	
	public static String[] getOptionsGroup() {
		return optionslistGroup;
	}

	public static String[][] getOptionsChild() {
		return optionslistChild;
	}

	/**
	 * getSC1813easy_nfc returns SC18_easy, and getSC18xxeasy_nfc returns SCXX_nfc.
	 */
	public static Boolean getSC1813easy_nfc() {
		return SC18_easy;
	}

	public static Boolean getSC18xxeasy_nfc() {
		return SCXX_nfc;
	}

	public static Boolean getcB_Checked(int Position) {
		return cB_Checked[Position];
	}

	/**
	 * Updates the flag and has cld store it with saveCheckboxes(14, Position); cld must exist.
	 */
	public static void setcB_Checked(Boolean bool, int Position) {
		cB_Checked[Position] = bool;
		cld.saveCheckboxes(14, Position);
	}

	public static Boolean getcB_OptionsChecked(int Position) {
		return options_Checked[Position];
	}

	/**
	 * Same for the option flags, stored through saveCheckboxes(15, Position).
	 */
	public static void setcB_OptionsChecked(Boolean bool, int Position) {
		options_Checked[Position] = bool;
		cld.saveCheckboxes(15, Position);
	}

	public static Boolean[] getcB_Options() {
		return options_Checked;
	}
	
	/**
	 * Unpacks bits 0 to 3: options[9] fills options_Checked and options[10] fills cB_Checked. For
	 * example, options[9] = 5 (binary 0101) gives true, false, true, false.
	 */
	private static void getSavedCheckboxes() {
		
		int[] options_txt = cld.getOptions();
		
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
	 * Turns the shared NFC dialog into an error view whose text depends on FehlerCode, makes the
	 * text blink, and schedules a new write attempt after four seconds. The close button stops
	 * that retry and closes the tag.
	 */
	public void CreateFailureDialog(String FehlerCode) {		
		nfcdialog.setContentView(R.layout.custom_dialog);
		
		nfcdialog.setMax(100);
		nfcdialog.setCanceledOnTouchOutside(false);
		
		nfcdialog.getWindow().setGravity(Gravity.BOTTOM);
		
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
		// This local shadows the static nfcdialog_text field.
		final TextView nfcdialog_text = (TextView)nfcdialog.findViewById(R.id.textView_NFC_Description);
		
		
		// The known codes are PW, Senden Fehler and Falscher Uhrentyp, as passed by onPostExecute.
		// Any other code keeps the layout's text.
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
		nfcdialogbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nfcdialog.dismiss();
				
				// cancel_Restart makes the pending restart in restartAsyncTaskWrite do nothing.
				cancel_Restart = true;
				sendNFCdata.cancel(true);
				if (tag != null) {
					NfcV nfcV = NfcV.get(tag);
					if (nfcV != null) {
						try {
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
		// The handler binds to the calling thread, here the main thread. The background thread
		// sleeps four seconds and then posts to it, so the new task is created and started on the
		// main thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			
		    @Override
		    public void run() {
		        try {
		            Thread.sleep(4000);
		        } catch (Exception e) {
		        }

		        handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	
		            	// Every status ends with a new task, because an AsyncTask instance can be
		            	// executed only once.
		            	if (!cancel_Restart) {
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
	
	/**
	 * Fades the view in over duration ms and back out again, repeating forever; 500 gives one
	 * blink per second.
	 */
	public static void setTextViewAnimation(int duration, TextView textview) {
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(duration);
		animation.setStartOffset(0);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		textview.startAnimation(animation);
	}
	
	/**
	 * Shows the success state in the shared NFC dialog and posts a notification with a sound. It
	 * is static, so it relies on the static context set in onCreate.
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
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context.getApplicationContext()).setSmallIcon(R.drawable.ic_phonelink_ring_black_18dp).setSound(Uri.parse("android.resource://de.ellano.pp60pro/raw/beep"));
		// Notification id 0 is reused, so each success replaces the previous notification.
		notificationManager.notify(0, mBuilder.build());
		
		
		nfcdialogbutton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				nfcdialog.dismiss();

			}
		});
		
	}
	
	/**
	 * Rebuilds the texts of the options list from cld's options: the group titles and one array of
	 * child texts per group. A value outside its resource array shows the CHECKSUM_ERROR text
	 * instead.
	 */
	private void prepareListData() {
		
		int[] options_txt = cld.getOptions();
		int PLZTab_Version = cld.getPLZTabVer();

		// Three groups (location, switching rule, time and date); SCXX_nfc adds a fourth for the
		// clock language.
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

        // For config words 7213 (0x1C2D) and 524 (0x20C): mode 2 fetches the device location, and
        // mode 1 also stores negative coordinates as their amount, as saveFile does.
        if ((SCXX_easy_configWord.equals(7213) || SCXX_easy_configWord.equals(524))) {
	        if (options_txt[0] == 2)
				getKoordinates();
	        
			if ((options_txt[0] == 1)) {
				if (options_txt[8] == 1 && options_txt[4] < 0)
					cld.saveKoordinates(5, 12, options_txt[4]*-1, 1);
				
				if (options_txt[7] == 1 && options_txt[3] < 0)
					cld.saveKoordinates(4, 12, options_txt[3]*-1, 1);
				}        
			}
        
        // Read again, because the calls above may have changed the options.
        options_txt = cld.getOptions();
      
        // The location group's children depend on the mode: 0 shows mode, country and postal code;
        // 1 shows mode, latitude, longitude and time zone; 2 shows mode and time zone.
        switch(options_txt[0]) {
        	case 0:  
        		optionslistChild[0] = new String[3];
               	tempSTR = res.getStringArray(R.array.standortermittlung_array);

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
                 
                // Degrees are shown as amounts with the direction word from the flag: -33 with
                // flag 1 shows 33° and the second entry of orientation_NS.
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
                
                // The time-zone text is the sign from options[11], then the GMT_List entry, then
                // h.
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
		// SC18_easy has its own list of switching-rule texts.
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
        	
        	if (options_txt[13] < tempSTR.length)
    			optionslistChild[3][0] = tempSTR[options_txt[13]];
        	else
        		optionslistChild[3][0] = getString(R.string.CHECKSUM_ERROR);
		}
	}
	
	/**
	 * Fills defaults through cld.setOptionsDefault. The call with first argument 0 passes 0, and
	 * the one with first argument 1 passes a country index from the locale. SCXX_nfc projects also
	 * get a clock language.
	 */
	private void setOptionsDefault(){
		cld.setOptionsDefault(0, 12, 0);

		String systemSprache = getResources().getConfiguration().locale.getCountry();
		int PLZTab_Version = cld.getPLZTabVer();
		
		//Prüfen ob die Tabellenversion zum Array der Länder und der zu den Ländern passenden PLZ Bereichen
		int ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_kuerzel", "array", getContext().getPackageName());

		List<String> list = Arrays.asList(getResources().getStringArray(ArrayName));
        // The country index is the position of the locale's country code in the code list of this
        // table version. GB is forced to 24, and a missing code falls back to 5.
        int Sprachnummer = list.indexOf(systemSprache);

        if (systemSprache.equals("GB"))
        	Sprachnummer = 24;
        if (Sprachnummer < 0)
        	Sprachnummer = 5;
        
        cld.setOptionsDefault(1, 12, Sprachnummer);
        
        
        if(getSC18xxeasy_nfc()) {
        	// Clock language: the locale's country is looked up among the second fields of the
        	// language entries. AT and CH take the number in the third field of an entry whose
        	// second field contains DE, and the last such entry wins. With no match, the GB entry
        	// is taken the same way.
        	String[][] UhrenSprachen = get2DArrayUhrensprachen(getApplicationContext());
        	Sprachnummer = getUhrenSprachenXML(getApplicationContext()).indexOf(systemSprache);
        	
        	// Bei Österreich auf Deutsch setzen
        	if(systemSprache.equals("AT")) {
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
        		
        	
        	if(Sprachnummer < 0)
        		for(int elem = 0; elem < UhrenSprachen.length; elem++)
            		if (UhrenSprachen[elem][1].contains("GB"))
            			Sprachnummer = Integer.parseInt(UhrenSprachen[elem][2]);
        	
        	cld.setUhrensprache(Sprachnummer);
        }
	}
	
	/**
	 * Loads the current country's code, longitude, latitude, time-zone and Treffer arrays, which
	 * must have matching lengths. Each code is mapped to a PLZCoordinates built from the same
	 * index.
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
	        hashMapPLZtoKoordinaten.put(PLZ[i], PLZi); 					// Map füllen
        }
	}
 
    /*PLZ zu Koordinaten suchen anhand der PLZ-Map*/ 
    private void PLZtoKoordinates(String PLZ, Boolean ToastAktivInaktiv){

    	PLZCoordinates koordinaten;

    	// An unknown code gives null. The calls below then throw and the catch logs it, leaving
    	// cld unchanged.
    	koordinaten = hashMapPLZtoKoordinaten.get(PLZ);
    	
        String[] tempSTR_NS = res.getStringArray(R.array.orientation_NS);
        String[] tempSTR_EW = res.getStringArray(R.array.orientation_EW);              
        String STR_PlusMinus = res.getString(R.string.plus);                     // "+"
        
		int orientation_NS = 0;
	    int orientation_EW = 0;
		
		try{
	        // A negative longitude selects west (index 1 of orientation_EW), and a negative
	        // latitude selects south.
	        if (koordinaten.getLongitude() < 0) orientation_EW = 1; 
	        if (koordinaten.getLatitude() < 0)  orientation_NS = 1; 
	    
	        // Time zones count in half hours, and values above 25 are shown with a minus sign. The
	        // toast divides by 2, so 2 shows as 1.0.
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
	        
	        // The table values go to cld unchanged, signs included.
	        cld.setKoordinaten(koordinaten.getLongitude(),koordinaten.getLatitude(),koordinaten.getGMT(),koordinaten.getTreffer());

		}
		catch(Exception e){
			Log.e("Nullpointer",e.toString());
		}
    }
    
    /* Koordinaten zu PLZ suchen über String*/
    public void KoordinatestoPLZ(int laengengrad, int breitengrad, int Treffer){
        
        // 255 marks "not found" for both the country and the code index.
        int[] foundPLZ = {255,255};
        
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
        
        // Without a Treffer value no search runs, and the defaults below apply.
        if (Treffer>0) {  //wenn Wert für Treffer gesetzt ist -> sollte so sein
		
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
	                
	            
			        // A match needs equal absolute longitude and latitude plus the exact Treffer
			        // value. The first match in country order, then code order, wins.
			        for (PLZ_Schleife=0;PLZ_Schleife < plz_longitude.length; PLZ_Schleife++) {
			        //Schleife über ALLE PLZ'en 
			                
			            if(laengengrad == Math.abs(plz_longitude[PLZ_Schleife])) { //Vergleicht die akt. Daten 
			                if(breitengrad == Math.abs(plz_latitude[PLZ_Schleife])) {
			                	if (Treffer == plz_Treffer[PLZ_Schleife]){		//und zusätzlich über den Treffergrad !
			                		foundPLZ[0] = Land;
			                		foundPLZ[1] = PLZ_Schleife;
			                		
			                		// Setting Land past the end and breaking leaves both loops at
			                		// once.
			                		Land = Country.length;
			                		break;
			                	}
			                }
			            }
			        }
	        }                                                                                          //Schleife Länder 
        }
        
        
        // With no match, the locale picks the system language index (7 for GB, 4 when unknown) and
        // cld falls back to default coordinates.
        if(foundPLZ[0] == 255) {
        	
			// Keine PLZ gefunden => Default setzen. 
			// Kuerzel mit Systemsprache vergleichen, bei nicht gefunden 4 nehmen
            String systemSprache = getResources().getConfiguration().locale.getCountry();
            
		    // Kategorien auslesen der Tabelle
		    ArrayName = getContext().getResources().getIdentifier("VER"+PLZTab_Version+"_country_kuerzel", "array", getContext().getPackageName());
		    List<String> list = Arrays.asList(getResources().getStringArray(ArrayName)); 

		    int Sprachnummer = list.indexOf(systemSprache);

		    if (systemSprache.equals("GB")) Sprachnummer = 7;  	// EN, weil GB nicht gefunden wird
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
        	
            // Stores the country index and the code index within that country.
            cld.setPLZ_Land(foundPLZ[0], foundPLZ[1]);

        }
        
    }

    /**
     * Looks up the coordinates of the selected postal code and stores them in cld. Mode 1 is
     * skipped, because its coordinates are typed in.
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
            	
                // With no code chosen (index 0) but a Treffer value in options[12], the first code
                // with that Treffer is used. For example, 7 with the Treffer list [3, 7, 7] gives
                // index 1.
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
        
            // The index is stored back with setPLZ, so the options list shows the code that was
            // used.
            String PLZtoConvert = sPLZ[iPLZ];
      
            /* setze aktuelle PLZ-Nummer (iPLZ) und übergebe die Koordinaten an cld*/    
            cld.setPLZ(iPLZ);
            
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
        // Calendar counts months from 0, so adding 1 gives months 1 to 12 in the array.
        int month   = calendar.get(Calendar.MONTH) + 1;
        int day     = calendar.get(Calendar.DAY_OF_MONTH);
        
        // The array order is year, month, day, hour, minute, second, millisecond. The NFC writers
        // send the year minus 2000 as a single byte.
        int time_date[] = {0,0,0,0,0,0,0};
        
        time_date[0] = year;
        time_date[1] = month;
        time_date[2] = day;
        time_date[3] = hours;
        time_date[4] = minutes;
        time_date[5] = seconds;
        time_date[6] = milliseconds; 
        
        // The time is also stored in cld, so the next encoding carries it.
        cld.setSysTime(time_date);	
    
        return time_date;
    }
    /**
     * Fills latitude, longitude and time zone of cld from the last known network or GPS fix. With
     * both providers off, or with no fix at all, it opens the location settings, clears option
     * checkbox 0 and marks GPS as failed.
     */
    public void getKoordinates() {

    	// Wenn GPS aus dann separate Fehlermeldung
    	
	    locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
	    
	    // getting GPS status
	    boolean gps_enabled = false;
	    boolean network_enabled = false;
	    
	    // A provider query that throws counts as disabled.
	    try {
	    	gps_enabled = locationManager.
	        isProviderEnabled(LocationManager.GPS_PROVIDER);
	    } catch (Exception ex) {}
	    
	    try {
	    	network_enabled = locationManager.
	        isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	    } catch (Exception ex) {}
	    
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
	    	// onLocationChanged is empty, so fixes from these registrations are never read
	    	// directly. Only getLastKnownLocation supplies values, and onDestroy removes the
	    	// registration.
	    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);

	    	Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    	Location locationNET = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    	// A network fix wins over a GPS fix when both exist.
	    	if (locationNET != null) {
	    		latitude = (int) (locationNET.getLatitude());
	    		longitude = (int) (locationNET.getLongitude());
	
	    		// South and west go to setOptionsDefault as 256 plus the degrees, which it stores
	    		// with the S/W flag, so -33 becomes 289. The (int) cast truncates toward zero, so
	    		// -33.9 becomes -33 first.
	    		if (latitude < 0) latitude = 256 - latitude;
	    		if (longitude < 0) longitude = 256 - longitude;
	
	    		cld.setOptionsDefault(1, 12,latitude);
	    		cld.setOptionsDefault(2, 12,longitude);

	    		// After the values are stored, because the toast prints them with their flags.
	    		setGPSToast();          	

	    		setGPSfaild(false);

	    		// Get the GMT time
	    		Calendar calendar = new GregorianCalendar();
	    		TimeZone timeZone = calendar.getTimeZone();
	    		// getRawOffset ignores daylight saving. The clock counts in half hours, so +5:30
	    		// (19800000 ms) gives 11 steps.
	    		int offset = ((timeZone.getRawOffset()) / 1800 / 1000);

	    		cld.setOptionsDefault(3, 12,offset);

	    		// Only beta builds on devices whose manufacturer string matches also show a toast
	    		// with the reverse-geocoded address.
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
	    		// With no network fix, the GPS fix is used in the same way.
	    		if (locationGPS != null) {
    				latitude = (int) (locationGPS.getLatitude());
    				longitude = (int) (locationGPS.getLongitude());

	    			if (latitude < 0) latitude = 256 - latitude;
	    			if (longitude < 0) longitude = 256 - longitude;

	    			cld.setOptionsDefault(1, 12,latitude);
	    			cld.setOptionsDefault(2, 12,longitude);

	    			setGPSToast();

    				setGPSfaild(false);

	    			// Get the GMT time
	    			Calendar calendar = new GregorianCalendar();
	    			TimeZone timeZone = calendar.getTimeZone();
	    			int offset = ((timeZone.getRawOffset()) / 1800 / 1000); // PP rechnet in 0,5 Schritten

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

    /**
     * Reads the stored degrees and direction flags, so it must run after the new location has been
     * set.
     */
    private void setGPSToast() {
    	int[] options_text = cld.getOptions();
        String[] tempSTR_NS = res.getStringArray(R.array.orientation_NS);
        String[] tempSTR_EW = res.getStringArray(R.array.orientation_EW);
        
	    String msg = getString(R.string.neuerBreitengrad) + " " + options_text[3] + "° " + tempSTR_NS[options_text[7]] + "\n" +
	    getString(R.string.neuerLaengengrad) + " " + options_text[4] + "° " + tempSTR_EW[options_text[8]];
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
		        // A negative byte is sign-extended, which only sets bits above 15. Left shifts
		        // push those bits further up and the final mask drops them, so the result equals
		        // the unsigned computation.
		        crc_new ^= pData[byte_index] << 8;
		        // The do-while runs eight shift steps, one for each bit of the byte.
		        int bit_loop = 8;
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
	 * Sets the options panel weight from the screen height in dp, with three variants depending on
	 * the clock name; taller screens give the panel a larger share. At 700 dp the weight is 1.2,
	 * or 1.7 for the two names tested first.
	 */
	private void setLayoutOptions(){
	
		if (!CkgData.getClockName().replace(" ","").equals("SC18.14easy//170414easy") && 
				!CkgData.getClockName().replace(" ","").equals("SC18.24easy//170424easy")){
			
			if (!CkgData.getClockName().replace(" ","").equals("SC18.10easy//170410easy") && 
					!CkgData.getClockName().replace(" ","").equals("SC18.20easy//170420easy")){
    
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
	    		
	    			if (dpHeight <= 550) {		
	    						
	    						optionslist_params.weight = 1.8f;
	    						optionslist_weight.setLayoutParams(optionslist_params);
					};
	    
	    			// At exactly 550 dp both this test and the one above match, so 1.2, set last,
	    			// stays.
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
	
	private void setLayoutOptions_hide(){
		// A small weight leaves only the toggle visible, and the arrow turns to point the other
		// way.
		optionslist_params.weight = 0.18f;
		optionslist_weight.setLayoutParams(optionslist_params);
		optionslist_hide.setRotation(180);
	}


	public static Context getContext()
	{
		return context;
	}

	public static Resources getRes()
	{
		return res;
	}

	/**
	 * Each language entry is a comma-separated string whose first field is the display name. Only
	 * those names are kept, so an entry name,code,3 contributes name.
	 */
	private void createUhrenSprachenArray()
	{
		int Uhrensprachen_Version = cld.getLanguageVersion();
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprachen_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		String UhrenSprachen[][] = new String[ASW_Language.length][3];

		for(int elem = 0; elem<ASW_Language.length; elem++)
		{
			String[] temp = ASW_Language[elem].split(",");
			for(int splitted_elem = 0; splitted_elem<temp.length;splitted_elem++)
			{
				UhrenSprachen[elem][splitted_elem] = temp[splitted_elem];
			}
		}
		UhrenSprachenArray=new String[UhrenSprachen.length];
		for(int elem = 0; elem < UhrenSprachen.length; elem++)
		{
			UhrenSprachenArray[elem] = UhrenSprachen[elem][0];
		}

	}
	public static String[] getUhrenSprachenArray()
	{
		return UhrenSprachenArray;
	}
	/**
	 * Returns the second fields of the language entries in order, so an index into this list is
	 * also an index into the entry list.
	 */
	public static ArrayList<String> getUhrenSprachenXML(Context context)
	{
		String[][] Uhrensprachen = get2DArrayUhrensprachen(context);
		ArrayList<String> Language_List = new ArrayList<String>();
		for (int elem = 0; elem < Uhrensprachen.length; elem++)
		{

			Language_List.add(Uhrensprachen[elem][1]);
		}
		return Language_List;
	}

	/**
	 * Splits every language entry of cld's language version into up to three fields: name, code
	 * and number.
	 */
	public static String[][] get2DArrayUhrensprachen(Context context){
		int Uhrensprachen_Version = cld.getLanguageVersion();
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprachen_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		String UhrenSprachen[][] = new String[ASW_Language.length][3];

		for(int elem = 0; elem<ASW_Language.length; elem++)
		{
			String[] temp = ASW_Language[elem].split(",");
			for(int splitted_elem = 0; splitted_elem<temp.length;splitted_elem++)
			{
				UhrenSprachen[elem][splitted_elem] = temp[splitted_elem];
			}
		}
		return UhrenSprachen;
	}


	/**
	 * Returns UserSprache if any entry of the given language version has that number in its third
	 * field, else 3. For example, 5 with numbers 1, 2, 5 gives 5, while 5 with numbers 1, 2 gives
	 * 3.
	 */
	public static int checkIfLanguageExistsInClock(Context context,int Uhrensprache_Version,int UserSprache)
	{
		Integer Sprachnummer = 3;
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprache_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		String UhrenSprachen[][] = new String[ASW_Language.length][3];

		for(int elem = 0; elem<ASW_Language.length; elem++)
		{
			String[] temp = ASW_Language[elem].split(",");
			for(int splitted_elem = 0; splitted_elem<temp.length;splitted_elem++)
			{
				UhrenSprachen[elem][splitted_elem] = temp[splitted_elem];
			}
		}

		for(int elem = 0;elem<UhrenSprachen.length;elem++)
		{
			if (Integer.parseInt(UhrenSprachen[elem][2])==UserSprache)
			{
				Sprachnummer = UserSprache;
			}

		}

		return Sprachnummer;

	}



	/**
	 * Writes the encoded project to the clock's NFC-V memory off the main thread. Each pass of
	 * doInBackground waits for a tag from onNewIntent, asks it for system information, presents
	 * the password for the clock, and then runs writeSC1813 or writeSC18XX. The flags below record
	 * the outcome, which onPostExecute turns into a view.
	 */
	private class sendDatatoNFCTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Deadline set in onPreExecute, 20000 ms ahead on the SystemClock thread-time clock.
		 */
		private Long		threadTimeout;
		private Boolean		connected				= false;
		private Boolean		write_successfull		= false;
		private Boolean		canceled				= false;
		private Boolean		connection_lost			= false;

		/**
		 * Status byte of the last block command: 0 means success, and 1 is retried.
		 */
		byte[] response							= { 0x01 };
		private Boolean read_successfull		= false;
		private Boolean pw_setUnset				= false;
		private Boolean bthreadTimeout			= false;
		int[] TimeDate = null;

		/**
		 * Set once the clock's header has been read and accepted; while it stays false,
		 * onPostExecute reports a wrong clock type.
		 */
		Boolean cldValid = false;
		@Override
		protected void onPreExecute()
		{
			// If NFC is present but off, the user is sent to the NFC settings and the task still
			// runs, waiting for a tag. If there is no NFC at all, canceled stops the loop before
			// its first pass.
			if (b_NFC_available)
			{
				NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());
				if (!nfc.isEnabled())
				{
					Toast.makeText(getApplicationContext(), "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
					startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
				}
			}
			else if (!b_NFC_available)
			{
				Toast.makeText(getApplicationContext(), "No NFC found", Toast.LENGTH_LONG).show();
				canceled = true;
			}
			connected = false;
			// The shared dialog is rebuilt for each run, with progress 0 and the write message.
			nfcdialog.show();
			nfcdialog.setContentView(R.layout.custom_dialog);
			nfcdialog.setMax(100);
			nfcdialog.setCanceledOnTouchOutside(false);
			nfcdialog.getWindow().setGravity(Gravity.BOTTOM);
			pgbar = (ProgressBar)nfcdialog.findViewById(R.id.progressBar);
			pgbar.setMax(100);
			pgbar.setProgress(0);
			passwordBar						= (ProgressBar)nfcdialog.findViewById(R.id.progressBarPassword);
			passwordBar.setVisibility(View.INVISIBLE);
			tv_Password_procentage = (TextView)nfcdialog.findViewById(R.id.tV_Password_procentage);
			tv_Password_procentage.setVisibility(View.GONE);
			tv_Progress_procentage = (TextView)nfcdialog.findViewById(R.id.tv_Progress_procentage);
			ImageButton nfcdialogbutton = (ImageButton)nfcdialog.findViewById(R.id.imageButton);
			ImageView ImageSuccessfull = (ImageView)nfcdialog.findViewById(R.id.ImageResult);
			ImageSuccessfull.setVisibility(View.VISIBLE);
			ImageSuccessfull.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_phonelink_ring_black_18dp));
			TextView nfcdialog_text = (TextView)nfcdialog.findViewById(R.id.textView_NFC_Description);
			TextView nfcdialog_text_header = (TextView)nfcdialog.findViewById(R.id.textView_write_NFC);
			nfcdialog_text.setText(getResources().getString(R.string.Write_NFC_msg));
			nfcdialog_text_header.setText(getResources().getString(R.string.Write_NFC_Header));
			nfcdialogbutton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// The close button cancels the task, and canceled stops the loop at its next
					// check.
					nfcdialog.dismiss();
					cancel(true);
					canceled	= true;
				}
			});
			threadTimeout						= 20000 + SystemClock.currentThreadTimeMillis(); //timeout in millisekunden in denen der background thread nach nfc sucht
			GetSystemInfoAnswer					= null; //Geräteinfo

		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Loops until the user cancels, a write succeeds, the tag is lost or the deadline
				// passes.
				while(!canceled && !write_successfull && !connection_lost && !bthreadTimeout)
				{
					if(tag != null)
					{
						// Each pass reconnects, asks for system information and closes again; the
						// finally block closes in every case.
						NfcV nfcV = NfcV.get(tag);
						if (nfcV != null) {
							try {
								nfcV.connect();
								GetSystemInfoAnswer = NFCCommands.SendGetSystemInfoCommandCustom(tag, dataDevice);
								connected = true;
							} catch (Exception e) {
								Log.e("TagWriting", e.toString());
								try {
									nfcV.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								}
							} finally {
								try {
									nfcV.close();
								} catch (Exception e) {
								}
							}
						}

					}
					// GetSystemInfoAnswer stays null until a tag answers, so until then a pass
					// only resets the progress text.
					if(GetSystemInfoAnswer != null)
					{
						long cpt=0;
						String Clockname = null;
						String[] PasswordBlock_total ={"00","00","00","00"}; //hex

						// The password table depends on the clock: SC18_easy is checked first,
						// then each clock name in turn.
						if(getSC1813easy_nfc())
						{
							PasswordBlock_total =  Defines.nfc_EEPROM_PASSWORDS.SC1813;
							Clockname="SC18.13easy//170413easy";
						}
						else if(CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy"))
						{
							PasswordBlock_total =  Defines.nfc_EEPROM_PASSWORDS.SC1810;
							Clockname="SC18.10easy//170410easy";
						}
						else if(CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy"))
						{
							PasswordBlock_total =  Defines.nfc_EEPROM_PASSWORDS.SC1820;
							Clockname="SC18.20easy//170420easy";

						}
						else if(CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy"))
						{
							PasswordBlock_total =  Defines.nfc_EEPROM_PASSWORDS.SC1814;
							Clockname="SC18.14easy//170414easy";
						}
						else if(CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy"))
						{
							PasswordBlock_total =  Defines.nfc_EEPROM_PASSWORDS.SC1824;
							// The 24 clock uses its own password table, but Clockname is set to
							// the 14 name; both names lead to writeSC18XX.
							Clockname="SC18.14easy//170414easy";
						}

						String valueBlock1 = PasswordBlock_total[0];
						String valueBlock2 = PasswordBlock_total[1];
						String valueBlock3 = PasswordBlock_total[2];
						String valueBlock4 = PasswordBlock_total[3];

						// The four hex strings become two byte pairs, which fill PasswordData in
						// order.
						byte[] valueBlockWrite = Helper.ConvertStringToHexBytes(valueBlock1 + valueBlock2);
						PasswordData[0] = valueBlockWrite[0]; //valueBlock 1
						PasswordData[1] = valueBlockWrite[1]; //valueBlock 2
						valueBlockWrite = Helper.ConvertStringToHexBytes(valueBlock3 + valueBlock4);
						PasswordData[2] = valueBlockWrite[0]; //valueBlock 3
						PasswordData[3] = valueBlockWrite[1]; //valueBlock 4
						PresentPasswordCommandAnswer = null;
						// Up to eleven attempts while the answer is missing or carries status 1.
						while( (PresentPasswordCommandAnswer == null || ( PresentPasswordCommandAnswer[0] == (byte)0x01) ) && cpt<= 10 )
						{
							PresentPasswordCommandAnswer = NFCCommands.SendPresentPasswordCommand(tag, PasswordNumber, PasswordData, dataDevice);
							cpt++;
						}
						// busy wait of 50 ms thread time
						long App_ms = SystemClock.currentThreadTimeMillis();
						while(50+App_ms > SystemClock.currentThreadTimeMillis());

						cpt = 0;
						// A nonzero status means the password was not accepted. In that case the
						// config word in block 0x1B must be 524 (0x20C) for writeSC1813 to run;
						// any other word ends the loop as a lost connection.
						if(PresentPasswordCommandAnswer[0] != (byte) 0x00)
						{
							byte[] startAddress = new byte[]{0x00,0x1B};
							byte[] temp = null;
							byte[] Config_SWVer_PLZTabVer = new byte[4];
							int incrementAddressStart0 = startAddress[0];
							int incrementAddressStart1 = startAddress[1];

							while(temp == null || (temp[0] == (byte) 0x01 && cpt<=2 ))
							{
								temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
								cpt++;
							}
							if (temp[0] != (byte) 0x00)
							{
								connected   = false;
								connection_lost = true;
							}
							for(int j = 1; j <= 4; j++)
							{
								if(temp[0] == (byte) 0x00)
									Config_SWVer_PLZTabVer[j-1] = temp[j];
								else
									Config_SWVer_PLZTabVer[j-1] = (byte) 0xFF;
							}
							// Block bytes 0 and 1 form the config word, low byte first: 0x0C
							// followed by 0x02 gives 0x020C, which is 524.
							int ConfigWord_read = (Config_SWVer_PLZTabVer[1]<<8);
							ConfigWord_read |=Config_SWVer_PLZTabVer[0];

							if(ConfigWord_read != 524) {
								write_successfull=false;
								connected   = false;
								connection_lost = true;
								break;
							}
							cldValid = true;

							writeSC1813();
						}
						else
						{
							// When the password was accepted, the writer is chosen by clock name.
							if (Clockname.equals("SC18.13easy//170413easy")){
								writeSC1813();
							}
							else if (Clockname.equals("SC18.10easy//170410easy") ||
									Clockname.equals("SC18.20easy//170420easy") ||
									Clockname.equals("SC18.14easy//170414easy") ||
									Clockname.equals("SC18.24easy//170424easy")){
								writeSC18XX();
							}
						}
					}
					else
					{
						publishProgress(0);
					}
					// The timeout counts only while this task is running and no write has
					// succeeded.
					if((sendNFCdata.getStatus() == Status.RUNNING) && threadTimeout < SystemClock.currentThreadTimeMillis() && !write_successfull )
					{
						bthreadTimeout = true;
					}

				}
				// A lost connection is reported through canceled, which onPostExecute reads
				// together with the other flags.
				if(connection_lost)
				{
					canceled = true;
				}
				return null;
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			return null;
		}
		/**
		 * The bars are set directly and the percentage text on the main thread. A value of 50 sets
		 * the primary bar to 45, the secondary bar to 50 and the text to 50%.
		 */
		private void publishProgress(final int i)
		{
			if(i > 5)
				pgbar.setProgress(i-5);
			pgbar.setSecondaryProgress(i);
			MainActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(i <= 100)
					{
						tv_Progress_procentage.setText( i +"%");
					}
				}
			});
		}
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// After cancel(true) from the close button, AsyncTask calls onCancelled instead of
			// this method, so canceled here comes from doInBackground or onPreExecute. Outcomes:
			// success shows the success view; a lost connection with a valid clock and no password
			// shows a send error; a set password gives PW; a wrong or unread clock gives the type
			// error.
			String FehlerCode="";
			if(!canceled)
			{

				if(nfcdialog.isShowing() && connected)
				{
					if(write_successfull)
					{
						CreateSuccessDialog();
					}
					else
					{
						FehlerCode = "Senden Fehler";

						CreateFailureDialog(FehlerCode);
					}
					connected = false;
				}
				else
				{
					FehlerCode = "Senden Fehler";
					CreateFailureDialog(FehlerCode);
				}
			}
			else if(canceled && connection_lost && (!pw_setUnset && cldValid))
			{
				FehlerCode = "Senden Fehler";
				CreateFailureDialog(FehlerCode);
			}
			else if(pw_setUnset)
			{
				FehlerCode = "PW";
				CreateFailureDialog(FehlerCode);
			}
			else if(!cldValid)
			{
				FehlerCode = "Falscher Uhrentyp";
				CreateFailureDialog(FehlerCode);
			}
			else
			{
				nfcdialog.dismiss();
			}
			sendNFCdata.cancel(true);
		}

        /**
         * Reads blocks 0x10, 0x1B and 0x20, then writes in order: data bytes from 68 on starting
         * at block 0x11, the location block when the tag's table version differs, the time at
         * block 0x15, and finally a config block at 0x10. Each write step runs only if the
         * previous ones succeeded.
         */
        protected void writeSC1813()
        {
            long cpt = 0;

            publishProgress(0);
            byte[] startAddress1 =
            { 0, 0x10 };
            byte[] FinalResponse = new byte[4];
            byte[] temp = null;

            // each read is retried while the tag answers with an error, up to three times
            int incrementAddressStart0 = startAddress1[0];
            int incrementAddressStart1 = startAddress1[1];
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            // A failed read still fills the result with 0xFF bytes; the flags set here stop the
            // writes below.
            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    FinalResponse[j - 1] = temp[j];
                }
                else
                    FinalResponse[j - 1] = (byte) -1;
            }
            // "delay" for ~ 50ms before reading the next block
            long App_ms = SystemClock.currentThreadTimeMillis();
            while (App_ms + 50 > SystemClock.currentThreadTimeMillis());

            startAddress1 = new byte[] { (byte) 0, (byte) 0x1B };
            byte[] Config_SWVer_PLZTabVer = new byte[4];
            temp = null;

            incrementAddressStart0 = startAddress1[0];
            incrementAddressStart1 = startAddress1[1];
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    Config_SWVer_PLZTabVer[j - 1] = temp[j];
                }
                else
                    Config_SWVer_PLZTabVer[j - 1] = (byte) -1;
            }

            // "delay" for ~ 50ms before reading the next block
            App_ms = SystemClock.currentThreadTimeMillis();
            while (App_ms + 50 > SystemClock.currentThreadTimeMillis());

            // read 4 Bytes to check if PW protection activated

            startAddress1 = new byte[] { (byte) 0, (byte) 0x20 };
            byte[] Read_PW_Protect = new byte[4];
            temp = null;

            incrementAddressStart0 = startAddress1[0];
            incrementAddressStart1 = startAddress1[1];
            do
            {
                temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, dataDevice);

                cpt++;
            }
            while ((temp == null || (temp[0] == 1 && cpt <= 2)));
            cpt = 0;

            if (temp[0] != 0) // read-command not successfull
            {
                connected = false;
                connection_lost = true;
            }

            for (int j = 1; j <= 4; j++)
            {
                if (temp[0] == 0)
                {
                    Read_PW_Protect[j - 1] = temp[j];
                }
                else
                    Read_PW_Protect[j - 1] = (byte) -1;
            }
            // "delay" for ~ 50ms before reading the next block
            App_ms = SystemClock.currentThreadTimeMillis();
            while (App_ms + 50 > SystemClock.currentThreadTimeMillis());

            // A first byte of 1 in block 0x20 means password protection, which onPostExecute
            // reports as PW.
            if (Read_PW_Protect[0] == 1) // PW protected
            {
                pw_setUnset = true;
                write_successfull = false;
                connected = false;
                connection_lost = true;
            }

            cldValid = true;
            // Writing continues only when the first two bytes of block 0x10 are equal. The final
            // config write stores byte 1 plus one, so right after a successful run they differ and
            // a repeated run returns here.
            if (FinalResponse[0] != FinalResponse[1] || pw_setUnset || connection_lost)
            {
                return;
            }

            // Outside SC18_easy the whole buffer is written, rounded up to whole blocks; SC18_easy
            // writes 107 bytes, rounded up to 108. Bytes past the end of data are 0xFF.
            int NBByteToWrite = data.length;
            if (!SC18_easy)
            {
                while (NBByteToWrite % 4 != 0)
                {
                    // pad to a multiple of the 4-byte block size
                    NBByteToWrite++;
                }
            }
            else if (SC18_easy)
            {
                // Set size to 107 for SC18 writing (easy write)
                NBByteToWrite = 107;
                while (NBByteToWrite % 4 != 0)
                {
                    NBByteToWrite++;
                }
            }
            final byte[] fullByteArrayToWrite = new byte[NBByteToWrite];
            for (int j = 0; j < NBByteToWrite; j++)
            {
                if (j < data.length)
                {
                    fullByteArrayToWrite[j] = data[j];
                }
                else
                    fullByteArrayToWrite[j] = (byte) -1;
            }

            startAddress1 = new byte[] { 0, (byte) 0x11 };
            int intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
            byte[] bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

            // Byte i goes to block 0x11 + (i - 68) / 4: i = 68 writes block 0x11, and i = 104
            // writes block 0x1A, the last one for 108 bytes. Bytes before 68 are not written here.
            for (int i = 68; i < NBByteToWrite; i += 4)
            {
                incrementAddressStart0 = bytAddress[0];
                incrementAddressStart1 = bytAddress[1];
                intAddress2Write++;
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                response[0] = 1;
                do {
                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { fullByteArrayToWrite[i], fullByteArrayToWrite[i + 1], fullByteArrayToWrite[i + 2], fullByteArrayToWrite[i + 3] }, dataDevice);

                    cpt++;
                }
                while ((response[0] == 1 && cpt <= 2));
                cpt = 0;

                // The divisor is NBByteToWrite / 100. It is 1 for 108 bytes, so i itself is shown,
                // and 5 for 512 bytes.
                publishProgress(i / (NBByteToWrite / 100));
                if (response[0] != 0) // write-command not successfull
                {
                    write_successfull = false;
                    connected = false;
                    connection_lost = true;
                    break;
                }
                write_successfull = true;
                connected = true;
            }
            final int PLZ_version = Integer.parseInt(getString(R.string.PLZTabVer));

            // The location block is written only when the tag's table version (byte 3 of block
            // 0x1B) differs from the app's. It overwrites blocks 0x11 and 0x12 with values from
            // the options.
            if (Config_SWVer_PLZTabVer[3] != Byte.parseByte(String.valueOf(PLZ_version)) && !connection_lost && write_successfull)
            {
                // write location, GMT offset and sw option from the CLD, followed by a CRC16 checksum
                if (SC18_easy)
                {
                    startAddress1 = new byte[] { 0, (byte) 0x11 };
                }

                intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

                int[] options_txt = cld.getOptions();

                int sw = 0;
                // Switching rule options 0, 1, 2 and 3 become 1, 2, 3 and 0 on the clock.
                switch (options_txt[6])
                {
                    case 0:
                        sw = 1;
                        break;
                    case 1:
                        sw = 2;
                        break;
                    case 2:
                        sw = 3;
                        break;
                    case 3:
                        sw = 0;
                        break;
                }
                int temp_laengengrad = options_txt[4];
                int temp_breitengrad = options_txt[3];
                int temp_gmt = options_txt[5];

                if (options_txt[8] == 1)
                {
                    temp_laengengrad = temp_laengengrad * -1;
                }
                if (options_txt[7] == 1)
                {
                    temp_breitengrad = temp_breitengrad * -1;
                }
                if (options_txt[11] == 1)
                {
                    temp_gmt = temp_gmt * -1;
                }

                // Layout: 1, latitude, longitude low and high byte, time zone, rule, then the CRC
                // low and high byte. A longitude of 8 west becomes -8, stored as 0xF8 0xFF.
                byte[] ByteArray =
                { 1, (byte) temp_breitengrad,
                        (byte) (temp_laengengrad & 0x000000FF),
                        (byte) ((temp_laengengrad >> 8) & 0x000000FF),
                        (byte) temp_gmt,
                        (byte) sw };

                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);

                byte[] ByteArrayToWrite =
                { ByteArray[0], ByteArray[1],
                        ByteArray[2], ByteArray[3], ByteArray[4], ByteArray[5],
                        (byte) (checksumm & 0x000000FF),
                        (byte) ((checksumm >> 8) & 0x000000FF) };

                for (int i = 0; i < 8; i += 4)
                {
                    incrementAddressStart0 = bytAddress[0];
                    incrementAddressStart1 = bytAddress[1];
                    intAddress2Write++;
                    bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                    response[0] = 1;
                    do {
                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3] }, dataDevice);

                        cpt++;
                    }
                    while ((response[0] == 1 && cpt <= 2));
                    cpt = 0;

                    if (response[0] != 0) // write-command not successfull
                    {
                        write_successfull = false;
                        connected = false;
                        connection_lost = true;
                        break;
                    }
                    write_successfull = true;
                    connected = true;
                }
            }

            // NOW Writing current Time&Date:

            if (!connection_lost && write_successfull)
            // write time/date only if the previous writes succeeded
            {
                // In both modes the time goes to blocks 0x15 and 0x16.
                startAddress1 = new byte[] { 0, (byte) 0x15 };

                intAddress2Write = Helper.Convert2bytesHexaFormatToInt(startAddress1);
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);

                // Time bytes: hour, minute, second, year minus 2000, month, day, then the CRC low
                // and high byte, spread over blocks 0x15 and 0x16.
                TimeDate = getSystemTime();

                byte[] ByteArray =
                { (byte) TimeDate[3], (byte) TimeDate[4], (byte) TimeDate[5], (byte) (TimeDate[0] - 2000), (byte) TimeDate[1], (byte) TimeDate[2] };

                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);

                byte[] ByteArrayToWrite =
                { (byte) TimeDate[3], (byte) TimeDate[4], (byte) TimeDate[5], (byte) (TimeDate[0] - 2000), (byte) TimeDate[1], (byte) TimeDate[2], (byte) (checksumm & 0x000000FF), (byte) ((checksumm >> 8) & 0x000000FF) };
                for (int i = 0; i < ByteArrayToWrite.length; i += 4)
                {
                    incrementAddressStart0 = bytAddress[0];
                    incrementAddressStart1 = bytAddress[1];
                    intAddress2Write++;
                    bytAddress = Helper.ConvertIntTo2bytesHexaFormat(intAddress2Write);
                    response[0] = 1;
                    do {
                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3] }, dataDevice);

                        cpt++;
                    }
                    while ((response[0] == 1 && cpt <= 2));
                    cpt = 0;

                    if (response[0] != 0) // write-command not successfull
                    {
                        write_successfull = false;
                        connected = false;
                        connection_lost = true;
                        break;
                    }
                    write_successfull = true;
                    connected = true;
                }
            }

            if (!connection_lost && write_successfull)
            // write config only if the previous writes succeeded
            {
                startAddress1 = new byte[] { 0, (byte) 0x10 };
                bytAddress = Helper.ConvertIntTo2bytesHexaFormat(Helper.Convert2bytesHexaFormatToInt(startAddress1));
                incrementAddressStart0 = bytAddress[0];
                incrementAddressStart1 = bytAddress[1];

                // map the option value to the WS bits, lowest bit is always set
                cmd_WS = 0;
                // The bits of options[9] are reordered: bit 0 becomes 0x4, bit 1 becomes 0x8, bit
                // 2 becomes 0x2, and then 1 is added. For example, 5 gives 4 + 2 + 1 = 7. Values
                // above 7 give just 1.
                switch (cld.getOptions()[9])
                {
                    case 1:
                        cmd_WS = 4;
                        break;
                    case 2:
                        cmd_WS = 8;
                        break;
                    case 3:
                        cmd_WS = 12;
                        break;
                    case 4:
                        cmd_WS = 2;
                        break;
                    case 5:
                        cmd_WS = 6;
                        break;
                    case 6:
                        cmd_WS = 10;
                        break;
                    case 7:
                        cmd_WS = 14;
                        break;

                }
                cmd_WS = cmd_WS + 1;
                // Byte 0 keeps the value read from block 0x10, and byte 1 becomes the value read
                // plus one.
                cmd_app = FinalResponse[1] + 1;
                cmd_sc = FinalResponse[0];

                byte[] ByteArrayToWrite =
                { (byte) cmd_sc, (byte) cmd_app, (byte) (cmd_WS & 0x000000FF), (byte) ((cmd_WS >> 7) & 0x000000FF) };

                response[0] = 1;
                do
                {
                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[] { (byte) incrementAddressStart0, (byte) incrementAddressStart1 }, new byte[] { ByteArrayToWrite[0], ByteArrayToWrite[1], ByteArrayToWrite[2], ByteArrayToWrite[3] }, dataDevice);

                    cpt++;
                }
                while ((response[0] == 1 && cpt <= 2));
                cpt = 0;

                if (response[0] != 0) // write-command not successfull
                {
                    write_successfull = false;
                    connected = false;
                    connection_lost = true;
                }
                else
                {
                    write_successfull = true;
                    connected = true;
                }

            }
        }

        /**
         * Reads the first header blocks and checks the PIN and the command counters. It then
         * writes the language block, the data from byte 64 on, a block at 0x03 with location,
         * rule, language and time, and finally the command acknowledgement at block 0x02. A failed
         * block is retried after 100 ms, up to ten times in a row.
         */
        protected void writeSC18XX() {
            long cpt = 0;

            int NBByteToWrite = 0;
            publishProgress(0);
            // Pad the data with 0xFF up to a full block of 4 bytes
            NBByteToWrite = data.length;
            while (NBByteToWrite % 4 != 0) {
                NBByteToWrite++;
            }
            byte[] fullByteArrayToWrite = new byte[NBByteToWrite];

            for (int i = 0; i < NBByteToWrite; i++) {
                if (i < data.length)
                    fullByteArrayToWrite[i] = data[i];
                else
                    fullByteArrayToWrite[i] = (byte) 0xFF;
            }

            // Helper turns the start address 0 and a count of 16 blocks into tag address bytes,
            // using the tag data held in dataDevice.
            String sStartAddr = String.valueOf(0);

            // format hex start address
            sStartAddr = Helper.castHexKeyboard(sStartAddr);
            sStartAddr = Helper.FormatStringAddressStart(sStartAddr, dataDevice);
            byte[] bytStartAddr = Helper.ConvertStringToHexBytes(sStartAddr);

            // format hex number of block choosen
            String sNbOfBlock = String.valueOf(16);

            byte[] bytNbBlk = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(Helper.FormatStringNbBlockInteger(sNbOfBlock,
                    sStartAddr, dataDevice)));

            // bytNbBlk[1] is the low byte of the block count. With 16 blocks this reads 64 bytes,
            // and three spare bytes follow.
            int NbBytesToRead = bytNbBlk[1] * 4;
            byte[] Read_EEPROM = new byte[NbBytesToRead + 3];
            int incrementAddressStart0 = 0;
            int incrementAddressStart1 = 0;

            int error_counter = 0;

            for (int i = 0; i <= bytNbBlk[1] * 4 - 4; i += 4) {
                // increment sector first address
                byte[] temp = null;
                // With a start address of 0 0 and offsets below 256, the first address byte stays
                // 0 and the second is the block number i / 4.
                incrementAddressStart0 = bytStartAddr[0] + i / 256;
                incrementAddressStart1 = bytStartAddr[1] + i / 4 - (incrementAddressStart0 * 255);
                // A status byte of 1 is retried. With cpt starting at 0, a block gets at most
                // three attempts per pass; a failed pass reads the same block again below.
                while (temp == null || (temp[0] == 1 && cpt <= 2)) {
                    temp = NFCCommands.SendReadSingleBlockCommand(tag,
                            new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
                    cpt++;
                }
                cpt = 0;

                if (temp[0] == 0) {
                    read_successfull = true;
                    connected = true;
                    error_counter = 0;
                    if (i == 0) {
                        for (int j = 1; j <= 4; j++) {
                            if (temp[0] == 0) {
                                Read_EEPROM[j - 1] = temp[j];
                            } else {
                                Read_EEPROM[j - 1] = (byte) 0xFF;
                            }
                        }

                    } else {
                        for (int j = 1; j <= 4; j++) {
                            if (temp[0] == 0) {
                                Read_EEPROM[i + j - 1] = temp[j];
                            } else {
                                Read_EEPROM[j - 1] = (byte) 0xFF;
                            }
                        }
                    }
                } else {
                    read_successfull = false;
                    connected = false;
                    connection_lost = true;
                    error_counter++;
                    waitms(100);

                    // retry 10 times
                    if (error_counter >= 10)
                        break;
                    // Stepping back by 4 repeats the same block in the next pass.
                    i -= 4;

                }

            }

            // wait 50 ms
            long App_ms = SystemClock.currentThreadTimeMillis();
            while (50 + App_ms > SystemClock.currentThreadTimeMillis()) {
            }

            // The header values come from fixed byte offsets of the bytes read. The table version
            // is the high nibble of byte 4, the PIN flag is bit 0 of byte 6, and the two command
            // counters are bytes 8 and 9.
            int current_eeprom_pointer = (Read_EEPROM[1] << 8) | Read_EEPROM[0];
            int Word_Count = Read_EEPROM[3];
            int PLZTabVer = ((Read_EEPROM[4]) >> 4);
            int Uhrensprache_Version = Read_EEPROM[5];
            int PIN_Code = (Read_EEPROM[6] & 0x01);
            int Uhrensprache = Read_EEPROM[49];
            int cmd_request_no = Read_EEPROM[8];
            int cmd_no = Read_EEPROM[9];
            int laengengrad_decrease_increase = Read_EEPROM[57];

            cldValid = true;

            // Check PIN_code is active
            if (PIN_Code == 1) {
                // An active PIN stops the write, and onPostExecute reports it as PW.
                pw_setUnset = true;
                write_successfull = false;

                connected = false;
                connection_lost = true;
            } else {
                // Check if data already written
                if (cmd_request_no == cmd_no) {
                    // send completed
                    int command = 1;

                    // clock language and bytes 61..63 of the data
                    byte[] EEPROM_Blk_In_Arry = {(byte) Uhrensprache, fullByteArrayToWrite[61],
                            fullByteArrayToWrite[62], fullByteArrayToWrite[63]};

                    // Block 0x0F gets the language read from header byte 49 in place of data byte
                    // 60, followed by data bytes 61 to 63.
                    byte[] address = new byte[2];
                    address[0] = (byte) 0x00;
                    address[1] = (byte) 0x0F;
                    int convToInt = Helper.Convert2bytesHexaFormatToInt(address); // convert start address page/block to integer
                    byte[] PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                    error_counter = 0;
                    for (int i = 0; i < EEPROM_Blk_In_Arry.length; i += 4) { // write multiple data
                        incrementAddressStart0 = PtrBlockConvert[0];
                        incrementAddressStart1 = PtrBlockConvert[1];
                        convToInt++;
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                        response[0] = 1;
                        while (response[0] == 1 && (cpt <= 2)) {
                            response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                    new byte[]{EEPROM_Blk_In_Arry[i], EEPROM_Blk_In_Arry[i + 1], EEPROM_Blk_In_Arry[i + 2], EEPROM_Blk_In_Arry[i + 3]}, dataDevice);
                            cpt++;
                        }
                        cpt = 0;
                        if (response[0] == 0) {
                            write_successfull = true;

                            connected = true;
                            error_counter = 0;
                        } else {

                            write_successfull = false;
                            connected = false;
                            connection_lost = true;
                            error_counter++;
                            waitms(100);

                            // retry 10 times
                            if (error_counter >= 10)
                                break;
                            i -= 4;
                            convToInt--;
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                        }

                    }

                    if (write_successfull && connected) {
                        address = new byte[2];
                        address[0] = (byte) (0x00);
                        address[1] = (byte) (0x10);
                        convToInt = Helper.Convert2bytesHexaFormatToInt(address); // convert start address page/block to integer
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                        error_counter = 0;

                        // Data from byte 64 on go to block 0x10 and onward, one block per four
                        // bytes: byte 64 lands in block 0x10, and byte 508 of a 512-byte buffer in
                        // block 0x7F.
                        for (int i = 64; i < NBByteToWrite; i += 4) { // write multiple data
                            incrementAddressStart0 = PtrBlockConvert[0];
                            incrementAddressStart1 = PtrBlockConvert[1];
                            convToInt++;
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            response[0] = 1;
                            while (response[0] == 1 && (cpt <= 2)) {
                                response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                        new byte[]{fullByteArrayToWrite[i], fullByteArrayToWrite[i + 1], fullByteArrayToWrite[i + 2], fullByteArrayToWrite[i + 3]}, dataDevice);
                                cpt++;
                            }
                            cpt = 0;
                            // NBByteToWrite must be at least 100, since a smaller size makes the
                            // divisor zero. With 400 bytes the divisor is 4, so i = 200 reports
                            // 50.
                            publishProgress(i / (NBByteToWrite / 100));
                            if (response[0] == 0) {
                                write_successfull = true;

                                connected = true;
                                error_counter = 0;
                            } else {

                                write_successfull = false;
                                connected = false;
                                connection_lost = true;
                                error_counter++;
                                waitms(100);

                                if (error_counter >= 10)
                                    break;
                                i -= 4;
                                convToInt--;
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                            }

                        }
                    }

                    int options_txt[] = cld.getOptions();
                    // options[9] holds the option checkbox bits, which become command flags.
                    int checkboxen = options_txt[9];
                    int Sprachnummer = 3;

                    if (write_successfull && connected) {
                        // Clock names other than the four handled here write no block at 0x03, but
                        // the acknowledgement still follows.
                        if (!CkgData.getClockName().replace(" ", "").equals("SC18.14easy//170414easy")
                                && !CkgData.getClockName().replace(" ", "").equals("SC18.24easy//170424easy")) {
                            if (CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy")
                                    || CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy")) {
                                // Checkbox bits map to command flags on top of the initial 1: bit
                                // 1 gives 0x08, bit 2 gives 0x02, bit 3 gives 0x10. For example,
                                // checkboxen 10 (binary 1010) gives 0x19.
                                int sw = 0;

                                if ((((checkboxen >> 1) & 0x01)) == 1)
                                    command |= 0x08;
                                if ((((checkboxen >> 2) & 0x01)) == 1)
                                    command |= 0x02;
                                if ((((checkboxen >> 3) & 0x01)) == 1)
                                    command |= 0x10;
                                switch (options_txt[6]) {
                                    case 0:
                                        sw = 1;
                                        break;
                                    case 1:
                                        sw = 2;
                                        break;
                                    case 2:
                                        sw = 3;
                                        break;
                                    case 3:
                                        sw = 0;
                                        break;
                                    default:
                                        break;
                                }

                                int Uhrensprach_Version = Integer.parseInt(MainActivity.this.getString(R.string.Uhrensprach_Version));
                                // Write data: Clock Language
                                int Sprachnummer1;
                                // A matching language version sends the chosen language. Otherwise
                                // checkIfLanguageExistsInClock falls back to 3 when the clock's
                                // version lacks that number.
                                if (Uhrensprache_Version == Byte.parseByte(String.valueOf(Uhrensprach_Version)))
                                    Sprachnummer1 = options_txt[13];
                                else
                                    Sprachnummer1 = checkIfLanguageExistsInClock(MainActivity.context, Uhrensprache_Version, options_txt[13]);

                                // Write current systemtime to clock
                                int[] sysTime = getSystemTime();

                                // put system time and clock language into the array and write them to eeprom
                                byte[] ByteArray = new byte[]{fullByteArrayToWrite[12], fullByteArrayToWrite[13], fullByteArrayToWrite[14],
                                        fullByteArrayToWrite[15], fullByteArrayToWrite[16]
                                        , (byte) sw, (byte) Sprachnummer1, (byte) 0x00
                                        , (byte) sysTime[3], (byte) sysTime[4], (byte) sysTime[5],
                                        (byte) (sysTime[0] - 2000), (byte) sysTime[1], (byte) sysTime[2]};

                                // From block 0x03 on, 14 bytes are written (data bytes 12 to 16,
                                // rule, language, 0, hour, minute, second, year minus 2000, month,
                                // day) plus the CRC, four blocks in all.
                                int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);
                                byte[] ByteArrayToWrite = new byte[]{ByteArray[0], ByteArray[1], ByteArray[2],
                                        ByteArray[3], ByteArray[4], ByteArray[5], ByteArray[6], ByteArray[7],
                                        ByteArray[8], ByteArray[9], ByteArray[10], ByteArray[11], ByteArray[12],
                                        ByteArray[13], (byte) (checksumm & 0xFF), (byte) ((checksumm >> 8) & 0xFF)};

                                byte[] address2 = new byte[2];
                                address2[0] = (byte) 0x00;
                                address2[1] = (byte) 0x03;
                                convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                error_counter = 0;
                                for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                                    incrementAddressStart0 = PtrBlockConvert[0];
                                    incrementAddressStart1 = PtrBlockConvert[1];
                                    convToInt++;
                                    PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                    response[0] = 1;
                                    while ((response[0] == 1) && (cpt <= 2)) {
                                        response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                                new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                        cpt++;
                                    }
                                    cpt = 0;
                                    if (response[0] == 0) {
                                        write_successfull = true;

                                        connected = true;
                                        error_counter = 0;
                                    } else {

                                        write_successfull = false;
                                        connected = false;
                                        connection_lost = true;
                                        error_counter++;
                                        waitms(100);

                                        if (error_counter >= 10)
                                            break;
                                        i -= 4;
                                        convToInt--;
                                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                                    }

                                }
                            }
                        } else {
                            int sw = 0;

                            // These two clocks also map checkbox bit 0 to 0x04.
                            if ((checkboxen & 0x01) == 1)
                                command |= 0x04;
                            if ((((checkboxen >> 1) & 0x01)) == 1)
                                command |= 0x08;
                            if ((((checkboxen >> 2) & 0x01)) == 1)
                                command |= 0x02;
                            if ((((checkboxen >> 3) & 0x01)) == 1)
                                command |= 0x10;
                            switch (options_txt[6]) {
                                case 0:
                                    sw = 1;
                                    break;
                                case 1:
                                    sw = 2;
                                    break;
                                case 2:
                                    sw = 3;
                                    break;
                                case 3:
                                    sw = 0;
                                    break;
                                default:
                                    break;
                            }

                            int PLZ_version = Integer.parseInt(MainActivity.this.getString(R.string.PLZTabVer));
                            byte[] PLZKoordinaten_Array;
                            // use the coordinates from the options if the clock has another postcode table version
                            if (PLZTabVer != Byte.parseByte(String.valueOf(PLZ_version)) && options_txt[0] != 0) {
                                // When the clock holds a different table version, the coordinates
                                // come from the options, with the direction flags turned into
                                // signs, instead of from data bytes 12 to 16.
                                int temp_laengengrad = options_txt[4];
                                int temp_breitengrad = options_txt[3];
                                int temp_gmt = options_txt[5];
                                int temp_Land_Koor_GPS = options_txt[0];
                                if (temp_Land_Koor_GPS == 0)
                                    temp_Land_Koor_GPS = 1;
                                if (options_txt[8] == 1)
                                    temp_laengengrad *= -1;
                                if (options_txt[7] == 1)
                                    temp_breitengrad *= -1;
                                if (options_txt[11] == 1)
                                    temp_gmt *= -1;
                                PLZKoordinaten_Array = new byte[]{(byte) temp_Land_Koor_GPS, (byte) temp_breitengrad,
                                        (byte) (temp_laengengrad & 0xFF), (byte) ((temp_laengengrad >> 8) & 0xFF),
                                        (byte) temp_gmt};
                            } else {
                                PLZKoordinaten_Array = new byte[]{fullByteArrayToWrite[12], fullByteArrayToWrite[13],
                                        fullByteArrayToWrite[14], fullByteArrayToWrite[15], fullByteArrayToWrite[16]};
                            }

                            // Sprachnummer stays 3 unless the clock's language version matches the
                            // app's.
                            int Uhrensprach_Version = Integer.parseInt(MainActivity.this.getString(R.string.Uhrensprach_Version));
                            // Write data: Clock Language
                            if (Uhrensprache_Version == Byte.parseByte(String.valueOf(Uhrensprach_Version)))
                                Sprachnummer = options_txt[13];

                            // Write current systemtime to clock
                            int[] sysTime = getSystemTime();

                            // put system time and clock language into the array and write them to eeprom
                            byte[] ByteArray = new byte[]{PLZKoordinaten_Array[0], PLZKoordinaten_Array[1],
                                    PLZKoordinaten_Array[2], PLZKoordinaten_Array[3], PLZKoordinaten_Array[4]
                                    , (byte) sw, (byte) Sprachnummer, (byte) 0x00
                                    , (byte) sysTime[3], (byte) sysTime[4], (byte) sysTime[5],
                                    (byte) (sysTime[0] - 2000), (byte) sysTime[1], (byte) sysTime[2]};

                            int checksumm = GenerateChecksumCRC16(ByteArray, 0, ByteArray.length);
                            byte[] ByteArrayToWrite = new byte[]{ByteArray[0], ByteArray[1], ByteArray[2],
                                    ByteArray[3], ByteArray[4], ByteArray[5], ByteArray[6], ByteArray[7],
                                    ByteArray[8], ByteArray[9], ByteArray[10], ByteArray[11], ByteArray[12],
                                    ByteArray[13], (byte) (checksumm & 0xFF), (byte) ((checksumm >> 8) & 0xFF)};

                            byte[] address2 = new byte[2];
                            address2[0] = (byte) 0x00;
                            address2[1] = (byte) 0x03;
                            convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            error_counter = 0;
                            for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                                incrementAddressStart0 = PtrBlockConvert[0];
                                incrementAddressStart1 = PtrBlockConvert[1];
                                convToInt++;
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                                response[0] = 1;
                                while ((response[0] == 1) && (cpt <= 2)) {
                                    response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                            new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                    cpt++;
                                }
                                cpt = 0;
                                if (response[0] == 0) {
                                    write_successfull = true;

                                    connected = true;
                                    error_counter = 0;
                                } else {

                                    write_successfull = false;
                                    connected = false;
                                    connection_lost = true;
                                    error_counter++;
                                    waitms(100);

                                    if (error_counter >= 10)
                                        break;
                                    i -= 4;
                                    convToInt--;
                                    PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                                }

                            }
                        }

                    }

                    if (write_successfull && connected) {
                        // acknowledge the command request
                        byte[] ByteArrayToWrite = new byte[]{(byte) cmd_request_no, (byte) (cmd_no + 1), (byte) (command & 0xFF), (byte) ((command >> 8) & 0xFF)};

                        // Block 0x02 acknowledges the request: the request number, the command
                        // number plus one, and the command flags, low byte first.
                        byte[] address2 = new byte[2];
                        address2[0] = (byte) 0x00;
                        address2[1] = (byte) 0x02;
                        convToInt = Helper.Convert2bytesHexaFormatToInt(address2); // convert start address page/block to integer
                        PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                        error_counter = 0;
                        for (int i = 0; i < ByteArrayToWrite.length; i += 4) { // write multiple data

                            incrementAddressStart0 = PtrBlockConvert[0];
                            incrementAddressStart1 = PtrBlockConvert[1];
                            convToInt++;
                            PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);

                            response[0] = 1;
                            while ((response[0] == 1) && (cpt <= 2)) {
                                response = NFCCommands.SendWriteSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1},
                                        new byte[]{ByteArrayToWrite[i], ByteArrayToWrite[i + 1], ByteArrayToWrite[i + 2], ByteArrayToWrite[i + 3]}, dataDevice);
                                cpt++;
                            }

                            cpt = 0;
                            if (response[0] == 0) {
                                write_successfull = true;

                                connected = true;
                                error_counter = 0;
                            } else {

                                write_successfull = false;
                                connected = false;
                                connection_lost = true;
                                error_counter++;
                                // After ten failures in a row this loop returns from the method at
                                // once, while the earlier loops only break.
                                waitms(100);

                                if (error_counter >= 10)
                                    return;
                                i -= 4;
                                convToInt--;
                                PtrBlockConvert = Helper.ConvertIntTo2bytesHexaFormat(convToInt);
                            }

                        }
                    }
                    return;
                }
                // Unequal command counters end the write as a lost connection. The acknowledgement
                // above leaves them unequal, so a repeated run right after a success stops here.
                write_successfull = false;
                connected = false;
                connection_lost = true;
            }
        }

        /**
         * Spins until mS milliseconds of this thread's running time have passed. The spinning
         * itself counts, so the method returns after about mS of busy waiting.
         */
        protected void waitms(int mS) {
            long App_ms = SystemClock.currentThreadTimeMillis();

            while (mS + App_ms > SystemClock.currentThreadTimeMillis()) {

            }

        }
	}
}
