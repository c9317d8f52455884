package de.ellano.pp60pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.LocationListener;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;

import java.io.File;
import java.util.Set;

public class MainActivity extends Activity implements LocationListener {

    public static Context context;
    public static Resources res;

    private MyExpandableListAdapter itemListAdapter;

    private static File extFileDir;
    private boolean fileIsDirty;

    private static ExpandableListView itemList;
    private static CldData cld;
    private Intent i;
    private AlertDialog alert;
    private static ProgressDialog nfcdialog;
    private RelativeLayout SC18_easy_Layout;
    private LinearLayout addNewItemHere;
    private Button buttonSend;
    private Button buttonSendold;
    private Button buttonPreferences;
    private Button buttonHome;
    private Button buttonAddElement;
    private TextView textInfo;
    private TextView titleView;
    private AlertDialog dialog;
    private NfcAdapter mAdapter;
    private OptionsExpendableListAdapter optionsexpListAdapter;
    private ExpandableListView optionsexpListView;
    private static boolean autoWrite = false;
    private String uriString;
    private static Boolean SCXX_nfc = false;
    private static Boolean SC18_easy = false;
    private static Boolean isNewProject = false;
    private int lastOpenedGroup;
    private Integer SCXX_easy_configWord;
    byte[] data;
    DisplayMetrics displayMetrics;
    float dpHeight;
    LinearLayout.LayoutParams optionslist_params;
    sendDatatoNFCTask sendNFCdata;
    RelativeLayout optionslist_weight;
    ImageButton optionslist_hide;
    Boolean b_optionslist_hideUnhide;
    String buildConfig;
    private final Handler handlerBT;

    @SuppressWarnings("unused")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // These flags are static and outlive earlier instances of this activity. Resetting them
        // here keeps a previous easy or NFC session from switching this one into the wrong mode.
        SCXX_nfc = false;
        SC18_easy = false;
        StartupActivity_easy_pro.GetSerialService().set2ndHandler(handlerBT);
        res = getResources();
        // The application context is kept in the static field, so the static does not hold on to
        // this activity.
        context = getApplicationContext();
        fileIsDirty = false;

        extFileDir = getExternalFilesDir(null);

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        // This must come after requestWindowFeature and before setFeatureInt. The window features
        // have to be requested before the content is set.
        setContentView(R.layout.activity_main);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
        titleView = (TextView) findViewById(R.id.title_left_text);
        titleView.setText(getString(R.string.app_name));

        textInfo = (TextView) findViewById(R.id.textInfo);

        buttonSend = (Button) findViewById(R.id.ButtonSendNFC);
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
        // Screen height in dp, for example 1920 px at density 3.0 gives 640 dp.
        dpHeight = displayMetrics.heightPixels / displayMetrics.density;

        sendNFCdata = new sendDatatoNFCTask();

        // Get intent and its data
        i = getIntent();
        uriString = i.getDataString();

        itemListAdapter = new MyExpandableListAdapter(getResource(), this);

        // PROJECT_ACTION: 0 = new project, 1 = load project file, 2 = read data
        if (i.hasExtra("FILE_PATH") && i.hasExtra("PROJECT_ACTION") &&
                i.getIntExtra("PROJECT_ACTION", 0) == 1) {
            String filePath = i.getStringExtra("FILE_PATH");
            if(!openFile(new File(filePath))) {
                // finish() only schedules the close. The rest of onCreate still runs, with cld set
                // to null.
                finish();
                cld = null;
            }
        }
        else {
            // Without a PROJECT_ACTION extra this is 0, so a new project is created.
            int message = i.getIntExtra("PROJECT_ACTION", 0);
            switch(message) {
                case 0:
                    newProject();
                    break;
                case 2:
                    // Code 2 without READ_ACTION loads nothing and leaves the activity open.
                    if(i.hasExtra("READ_ACTION")) {
                        byte[] data = i.getByteArrayExtra("READ_ACTION");
                        // The EASY extra marks NFC clocks. The config word below can still change
                        // the mode.
                        if(i.hasExtra("EASY")) { // Easylinie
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
        // The config word of the loaded clock decides the mode, so this must run after the project
        // is opened, created or read. It overrides the EASY extra handled above. For any other
        // word the flags keep the values already set.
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

        if (SC18_easy) {
            mAdapter = NfcAdapter.getDefaultAdapter(this);
            nfcdialog = new ProgressDialog(this);
            data = new byte[512];
            SC18_easy_Layout = (RelativeLayout) findViewById(R.id.sc_easy_second_expand);
            SC18_easy_Layout.setVisibility(View.VISIBLE);
            optionslist_hide = (ImageButton)findViewById(R.id.iB_optionslist_hide);
            optionslist_hide.setVisibility(View.VISIBLE);
            setLayoutOptions();
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); // Lese Build Version
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            buildConfig = pInfo.versionName;
            TextView transfer = (TextView)findViewById(R.id.textView_SCeasy_Transfer);
            transfer.setText(getString(R.string.sc_easy_transfer_textview));
            transfer.setTextColor((getResources().getColor(R.color.black)));
            buttonAddElement.setVisibility(View.GONE);
            addNewItemHere.setVisibility(View.GONE);
            // In SC18 easy mode the add button is hidden. All free slots are filled up front, so
            // the list always shows the full set of entries. Defaults are applied only when slots
            // were added.
            int anzahl = cld.getFreeEntries(-1);
            if (anzahl > 0) {
                while (anzahl > 0) {
                    cld.addEntry();
                    anzahl--;
                }
                if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                    int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                    cld.setPLZTabVersion(PLZTabVersion);
                }
                setOptionsDefault();
            }
            if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                cld.setPLZTabVersion(PLZTabVersion);
            }
            createPLZMap();
            if (cld.getOptions()[0] == 0 ) { // Berechnen, sind die PLZ Koordinaten gesetzt?
                refreshPLZKoordinates(true);
            }
            getSavedCheckboxes();
            optionsexpListView = (ExpandableListView)findViewById(R.id.expandableListView2);
            prepareListData();
            optionsexpListAdapter = new OptionsExpendableListAdapter(getResources(),this);
            optionsexpListAdapter.updateExpanablesList();
            optionsexpListView.setAdapter(optionsexpListAdapter);
            buttonSend.setText(getString(R.string.write));
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // If the postcode coordinates are still unset (options[0] == 0), they are
                    // calculated before every write, so the sent data carries them.
                    int[] options_txt = cld.getOptions();
                    if (options_txt[0] == 0){
                        refreshPLZKoordinates(false);
                    }
                    sendData();
                }
            });
            optionsexpListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
                @SuppressLint("NewApi")
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    // Accordion behaviour: at most one group is open, and -1 means none. Clicking
                    // the open group closes it. Returning true consumes the click so the default
                    // toggle does not undo this.
                    parent.collapseGroup(lastOpenedGroup);
                    if (groupPosition != lastOpenedGroup) {
                        parent.expandGroup(groupPosition,true);
                        parent.setSelectionFromTop(groupPosition, 0);
                        lastOpenedGroup = groupPosition;
                    } else {
                        lastOpenedGroup = -1;
                    }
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

        } else if (SCXX_nfc) { // NFC clocks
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
            try {
                // A language version of 0, or a failure while reading it, is treated as an older
                // dataset, and the version from the resources is set.
                if ( cld.getLanguageVersion() == 0) { // bei alten Datensätzen Version der Uhrensprachen setzen
                    int Uhrensprachen_Version = Integer.parseInt(context.getResources().getString(R.string.Uhrensprach_Version));
                    cld.setLanguageVersion(Uhrensprachen_Version);
                }
            }catch( Exception e){
                e.printStackTrace();
                int Uhrensprachen_Version = Integer.parseInt(context.getResources().getString(R.string.Uhrensprach_Version));
                cld.setLanguageVersion(Uhrensprachen_Version);
            }
            createUhrenSprachenArray();
            try {
                // Same handling for the postcode table version: 0 or a read failure sets the
                // version from the resources.
                if(cld.getPLZTabVer() == 0) { // bei alten Datensätzen Version der PLZ_Tabelle setzen
                    int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                    cld.setPLZTabVersion(PLZTabVersion);
                }
            }catch (Exception e) {
                e.printStackTrace();
                int PLZTabVersion = Integer.parseInt(context.getResources().getString(R.string.PLZTabVer));
                cld.setPLZTabVersion(PLZTabVersion);
            }
            if (isNewProject ) {
                // Spaces are removed before comparing, so the model names match however the clock
                // name is spaced. Option 0 is preset only for these two models. Options 1 to 3 are
                // preset for every new project.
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
            createPLZMap();
            int[] options_txt = cld.getOptions();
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
                    // Same accordion rule as the SC18 easy list. lastOpenedGroup is the same field
                    // for both lists.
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
            optionslist_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click toggles the options list between hidden and shown, and switches
                    // the layout to match.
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
            buttonSend.setText(getString(R.string.write));
            buttonSend.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Same check as in SC18 easy mode: postcode coordinates are filled in before
                    // each write.
                    int[] options_txt = cld.getOptions();
                    if (options_txt[0] == 0){
                        refreshPLZKoordinates(false);
                    }
                    sendData();
                }
            });

        }else { // Pro-Linie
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
                    // There are three steps per click. Without an adapter, it is fetched and
                    // enabling is requested. In state 0, a connection is tried. In any other state
                    // the data is sent.
                    if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter() == null) {
                            StartupActivity_easy_pro.GetSerialService().SetBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
                            if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter() != null) {
                                if (!StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().isEnabled()) {
                                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    startActivityForResult(enableIntent, 2); // request: enable Bluetooth
                                }
                            }
                    } else if (StartupActivity_easy_pro.GetSerialService().getState() == 0) {
                            if (StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().isEnabled()) {
                                boolean foundPP60 = false;

                                Set<BluetoothDevice> devs = StartupActivity_easy_pro.GetSerialService().GetBluetoothAdapter().getBondedDevices();
                                for (BluetoothDevice bluetoothDevice : devs) {
                                    Log.d("Bonded devices: names", bluetoothDevice.getName());
                                    // Only a bonded device named exactly "PP60" is used. If
                                    // connect throws, the loop moves on to the next device. After
                                    // the first connect that returns it stops.
                                    if (bluetoothDevice.getName().equals("PP60")) {
                                        try {
                                            Log.d("Bonded devices", "PP60 found");
                                            StartupActivity_easy_pro.GetSerialService().connect(bluetoothDevice);
                                            foundPP60 = true;
                                        } catch (Exception e) {
                                            continue;
                                        }
                                        break;
                                    }
                                }
                                // No usable bonded PP60 was found, so the user picks a device from
                                // the list. The result comes back with request code 1.
                                if (!foundPP60) {
                                    Intent serverIntent = new Intent(MainActivity.this, DeviceListActivity.class);
                                    startActivityForResult(serverIntent, 1); // request: connect device
                                }
                                // This is set on every connect attempt, whether the device was
                                // bonded or will be picked from the list.
                                autoWrite = true;

                            } else {
                                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableIntent, 2); // request: enable Bluetooth
                            }
                    } else  {
                            // SC08.1 models show instructions rather than writing directly.
                            if(CkgData.getClockName().startsWith("SC08.1")){
                                showInstructions();
                            }else {
                                sendData();
                            }
                    }
                }
            });
        }
        buttonPreferences.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                intent.putExtra("CLOCK_NAME", CkgData.getClockName());
                intent.putExtra("PROJECT_FILENAME", cld.getProjectName());
                intent.putExtra("FILE_PATH", cld.getFilePath());
                // The extra keys are matched by exact spelling, including "CANNEL_COUNT", "MORNIG"
                // and "DAEMERUNG". The receiving screen must use the same strings.
                intent.putExtra("CANNEL_COUNT", CkgData.channelCount());
                intent.putExtra("FILE_CREATOR", cld.getProjectCreator());
                intent.putExtra("FILE_DESCRIPTION", cld.getProjectDescription());
                intent.putExtra("CHANNEL_DESCRIPTOR", cld.getChannelDescriptors());
                intent.putExtra("ZYKLUS_ACTIVE_ARRAY", cld.getActiveZyklus());
                intent.putExtra("ZYKLUS_ACTIVE", cld.getIsZyklusActive());
                intent.putExtra("ZYKLUS_PULSE", cld.getZyklusPulse());
                intent.putExtra("ZYKLUS_PAUSE", cld.getZyklusPause());
                // The twilight values are only added for this data type, so the settings screen
                // has to treat them as optional.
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
		        String easyProLine = "Pro-Line";
		        // Both easy modes, SC18 easy and the NFC clocks, count as the Easy line.
		        if ( SCXX_nfc || SC18_easy) {
		        	easyProLine = "Easy-Line";
		        } 
		        intent.putExtra("easyPro_Line",easyProLine);
                startActivityForResult(intent, 1234); // request: preferences
            }
        });

        buttonHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(MainActivity.this, StartupActivityLine.class);

                setResult(Activity.RESULT_OK);
                // A negative request code makes startActivityForResult behave like startActivity,
                // so no result comes back. This activity is not finished here.
                startActivityForResult(intent, -1);
            }
        });

        // A white cache hint matches the list background while it scrolls.
        itemList.setCacheColorHint(Color.WHITE);
        itemList.setAdapter(itemListAdapter);

        // cld is null after a failed file open, so the list is only filled when data is loaded.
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
        	cld.groupMenue(groupPosition);
                if (SC18_easy) {
            	childMenu(groupPosition, 1);
                } else {
                    // Same accordion rule as the options list. In SC18 easy mode the click opens
                    // the menu of child 1 instead of expanding the group.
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
        		// The flat position also covers child rows, so it is converted to a group index. A
        		// long press on a child therefore acts on its group.
        		long packedPosition = itemList.getExpandableListPosition(position);
        		final int pos = ExpandableListView.getPackedPositionGroup(packedPosition);
        		 
        		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(60);
                
                // Reset on every long press, so a choice from an earlier dialog cannot carry over.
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

                                                        cld.removeEntry();
                                                        // The adapter still counts the removed entry here,
                                                        // because the list is updated below. A count of 1
                                                        // therefore means the list is about to become empty,
                                                        // so the add placeholder is shown again.
                                                        if (itemListAdapter.getGroupCount() == 1)
                                                            addNewItemHere.setVisibility(View.VISIBLE);

                                                        itemListAdapter.updateExpandableList();

                                                        break;

                                                    case 1:

                                                        cld.duplicateEntry();

                                                        itemListAdapter.updateExpandableList();
                                                        if(itemListAdapter.getGroupCount() > 1) {
                                                            // Every group except the last is collapsed, then the
                                                            // copy at pos + 1 is opened and scrolled to.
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
        		// getButton returns null until the dialog is shown, so the OK button can only be
        		// disabled after show(). It stays disabled until an option is picked.
        		alert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        		return true;
        	}
        });

        buttonAddElement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // When there are no free slots left, nothing is added and a toast reports the
                // maximum.
                int anzahl = cld.getFreeEntries(-1);
                if( anzahl > 0 ) {

                    cld.addEntry();
                    // Astro entries get no channel chooser.
                    if(!(cld instanceof CldDataAstro)) 
                    	showChannelChooser(itemListAdapter.getGroupCount(), true);
                    itemListAdapter.updateExpandableList();
                    if(itemListAdapter.getGroupCount() > 0)
                        addNewItemHere.setVisibility(View.GONE);
                    // With three groups after the add, group 1 is collapsed and group 2, the new
                    // one, is expanded.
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

	    // The add placeholder is hidden as soon as at least one entry is loaded.
	    if (itemListAdapter.getGroupCount() != 0 && cld != null)
	    	addNewItemHere.setVisibility(View.GONE);
    }

}
