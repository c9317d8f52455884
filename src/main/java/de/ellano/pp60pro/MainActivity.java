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

public class MainActivity extends Activity implements LocationListener{

	private boolean fileIsDirty;
	public static File fileInUse = null;
	private static ExpandableListView itemList;
	private static String[][] optionslistChild;
	private static String[] optionslistGroup;
	public static Boolean[] cB_Checked;
	public static Boolean[] options_Checked;
	private static boolean autoWrite = false;	// Send automatically once the connection is established
	public static String[] UhrenSprachenArray = null;
	public static Context context;
	private static File extFileDir;
	public static Resources res;
	private static CldData cld;
	static TextView nfcdialog_text;
	static TextView tv_Progress_procentage = null;
	static TextView tv_Password_procentage = null;
	private static boolean GPSfaild = true;
	private Button buttonSend;
	private Button buttonSendold;
	private Button buttonAddElement;
	private Button buttonHome;
	private Button buttonPreferences;
	private CheckBox nachziehenCB;
	static Tag tag = null;
	private boolean isImpulse;
	private boolean isOffset;
	private RelativeLayout SC18_easy_Layout;
	RelativeLayout optionslist_weight;
	ImageButton optionslist_hide;
	LinearLayout.LayoutParams optionslist_params;
	private LinearLayout addNewItemHere;
	private AlertDialog alert;
	private boolean[] checkedChannels;
	private int[] dayNumbers;
	DisplayMetrics displayMetrics;
	float dpHeight;
	private Intent i;
	private MyExpandableListAdapter itemListAdapter;
	int latitude;
	int longitude;
	protected LocationManager locationManager;
	private NfcAdapter mAdapter;
	private boolean[] oldSelection;
	private OptionsExpendableListAdapter optionsexpListAdapter;
	private ExpandableListView optionsexpListView;
	int select;
	private int selected;
	private boolean[] selection;
	sendDatatoNFCTask sendNFCdata;
	private TextView textInfo;
	private TextView titleView;
	private String uriString;
	private int collapse = -1;
	private int lastOpenedGroup = -1;
	private static Boolean SCXX_nfc = false;
	private static Boolean SC18_easy = false;
	private static Boolean isNewProject = false;
	private static ProgressDialog nfcdialog = null;
	private Integer SCXX_easy_configWord = null;
	private final String instructionClockString = "SC08.1";		// Clock name for which instructions are shown instead of sending directly
	static ProgressBar pgbar = null;
	static ProgressBar passwordBar = null;
	private byte[] GetSystemInfoAnswer;
	private byte[] NFC_read_Data;
	private byte[] PresentPasswordCommandAnswer = null;
	private byte[] WritePasswordCommandAnswer = null;
	private byte PasswordNumber = (byte) 0x01;                  // Password number
	private byte[] PasswordData = new byte[4];                  // Password
	byte[] data = null;
	private boolean bDataRead_KoordinatestoPLZ = false;
	DataDevice dataDevice = (DataDevice)this.getApplication();
	private int optionsgroup2 = 2;
	private int optionscollapse = -1;
	// Maps postal codes to coordinates
	Map hashMapPLZtoKoordinaten = new HashMap<>();
	private int cmd_WS = 500;
	private int cmd_app = 0;
	private int cmd_sc = 0;
	NfcV nfcV;
	Boolean b_optionslist_hideUnhide = false;
	String manufacturer = android.os.Build.MANUFACTURER;
	String buildConfig = null;
	Boolean b_NFC_available = false;
	Boolean cancel_Restart = false;
	private AlertDialog dialog;

	// Handles connection state and device name messages of the serial connection
	private final Handler handlerBT = new Handler() {
    	@Override public void handleMessage(Message msg) {
    		if (!(SCXX_nfc || SC18_easy)) {
				switch (msg.what) {
				case 1:
					switch(msg.arg1) {
					// This state only relabels the button; autoWrite stays pending until the
					// connection succeeds or drops.
					case 2:
						buttonSend.setText(res.getString(R.string.connecting));
						break;
					case 0:
					case 1:
						// A pending automatic send whose connection did not come up is cancelled
						// with a notice, so it cannot fire on a later connection.
						if (autoWrite) {
							autoWrite = false;
							Toast.makeText(getApplicationContext(), getString(R.string.CONNECTION_PAIR_NOT_FOUND), Toast.LENGTH_SHORT).show();
						}
						buttonSend.setText(getString(R.string.write));
						break;
					case 3:
						buttonSend.setText(getString(R.string.write));
						// autoWrite is cleared before sending, so a repeated state message cannot
						// send the data twice.
						if (autoWrite) {
							autoWrite = false;
							try {
								// Waits one second before sending, holding the thread that created
								// this handler for that time.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Any clock whose name starts with instructionClockString gets
							// instructions instead of a direct send.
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
					// Forwards the peer name from the message bundle key "device_name" to the
					// serial service.
					StartupActivity_easy_pro.GetSerialService().SetDeviceName(msg.getData().getString("device_name"));
					break;
				}
			}
    	}
    };

	/**
	 * These arrays are static, so every new instance resets them for all users: all four options
	 * unchecked and all four checkboxes checked.
	 */
	public MainActivity() {
		options_Checked = new Boolean[]{false, false, false, false};
		cB_Checked = new Boolean[]{true, true, true, true};
	}
}
