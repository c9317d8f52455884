/*
 * Start screen that lets the user create, open, delete or read clock projects stored as .cld
 * files, and hands each result to MainActivity through an intent whose PROJECT_ACTION is 0 for a
 * new project, 1 for a file path and 2 for raw device data. The "easy" extra chooses the line:
 * "easy" reads an NfcV tag and keeps its files in the "easy" subfolder of the external files
 * directory, and any other value uses Bluetooth and the folder's root. For Bluetooth, the Read
 * button connects the shared static BluetoothSerialService, and handlerBT reacts to its state
 * messages, calling preReceiveData once the link is up. For NFC, onNewIntent stores the discovered
 * tag, readDatatoNFCTask tries the known passwords, reads and checks the tag memory, and
 * startReadProject sets CkgData before MainActivity starts. The dialogs share the alert,
 * selectedFile and intent fields, so each dialog assumes it is the one most recently shown.
 */
package de.ellano.pp60pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;
import de.ellano.pp60pro.utilities.Defines;
import de.ellano.pp60pro.utilities.InputCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class StartupActivity_easy_pro extends Activity {
	
	/**
	 * Set in every onCreate and used by the dialogs and click handlers to force the soft keyboard
	 * open or hide it again.
	 */
	private static InputMethodManager inputManager;
	/**
	 * Static. An instance that finds it missing or idle (state 0, as onDestroy leaves it) builds
	 * it anew with its own handler.
	 */
	private static BluetoothSerialService serialService = null;
	/**
	 * Refreshed by every onCreate with this activity's assets and exposed for other classes to
	 * read.
	 */
	public static AssetManager assetManager;
	
	/**
	 * Application context used only for the "no files" toast in checkStorageAccessAndFindClds.
	 */
	private Context appContext;
	
	// File Browser
	private AlertDialog alert;
	/**
	 * Index picked in the single-choice dialog shown most recently (clock type, clock chooser or
	 * file chooser). Each of those dialogs keeps OK disabled until a choice is made, so OK always
	 * reads a value set by its own dialog.
	 */
	int selectedFile;
	
	// BT connection, Receive Data and display variable
	private Button buttonRead;
	/**
	 * Resources cached in onCreate, used for strings and drawables in the dialogs and in
	 * handlerBT.
	 */
	private Resources res;
	/**
	 * Static, so it outlives the instance. The Read button sets it when it starts a Bluetooth
	 * connection; handlerBT clears it on the next connected or disconnected state, reading once on
	 * connect. onActivityResult also clears it when no device is chosen.
	 */
	private static boolean autoRead = false;
	
	// Layout and worker
	private TextView titleView;
	/**
	 * Extras of the launching intent, taken after onCreate has ensured an "easy" entry exists, so
	 * every later get("easy") finds a value.
	 */
	private Bundle intentMessage;
	/**
	 * Reused for the launching intent and then for each intent sent to MainActivity, so it only
	 * ever holds the most recent one.
	 */
	private Intent intent;
	private Button buttonNew, buttonOpen, buttonDelete, buttonManual, buttonHome;
	private TextView aboutView;
	/**
	 * newProjectName is kept from the name dialog until the clock chooser's OK sends it; clockName
	 * holds the chosen clock's name.
	 */
	private String newProjectName, clockName;
	
	/**
	 * Static folder used for file name collision checks and as the target of copied attachments.
	 * onCreate sets it to the external files root, and the name dialog's watcher moves it to the
	 * "easy" subfolder on the easy line.
	 */
	private static File extFileDir;
	
	/**
	 * Static accessor, so the same service is reached from any instance and from the click
	 * handlers.
	 */
	public static BluetoothSerialService GetSerialService(){
		return serialService;
	}
	
	/**
	 * Replaces the shared service for every instance, including the one whose handler it reports
	 * to.
	 */
	public static void SetSerialService(BluetoothSerialService ss){
		serialService = ss;
	}
	
	/**
	 * Wires every button, picks NFC or Bluetooth from the "easy" extra and, when started with a
	 * file or content URI, opens that file in MainActivity at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Initialize serial service if needed: a stopped one still holds the handler of the
		// instance that built it
		if ( this.serialService == null || this.serialService.getState() == 0 ){
			this.serialService = new BluetoothSerialService(this, handlerBT);
		}
		
		// Initialize other needed objects
		res = getResources();
		// Stored so toasts do not hold on to the activity.
		appContext = getApplicationContext();
		assetManager = getAssets();
		
		// Read before the window feature request, because the "easy" default must be present
		// before any button reads it.
		intent = getIntent();
		// A .cld handed over by another app (VIEW intent) names no line: it opens in the pro line,
		// whose folder (extFileDir, the files root) is where attachments are copied.
		if (!intent.hasExtra("easy")) intent.putExtra("easy", "pro");
		// Taken after the putExtra above, so these extras include the default "easy" value.
		intentMessage = intent.getExtras();
		// Android requires window features to be requested before setContentView; the custom title
		// layout is applied only after the content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.startup_screen_easy_pro);
		// Places title_layout into the custom title area requested above.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		
		// Title
		titleView = (TextView) findViewById(R.id.title_left_text);
		// The title shows only the application name, not the project or the line.
		titleView.setText(getString(R.string.app_name));
		
		// About
		aboutView = (TextView) findViewById(R.id.projectAbout);
		
		// Left empty when the package lookup fails, so the about text then shows the version label
		// with no number.
		String versionName = ""; 
		try { 
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0); 
		    versionName = pInfo.versionName; 
		} catch (NameNotFoundException e) {}
		
		// About text is the version line followed by the about string.
		aboutView.setText(getString(R.string.version) + " " + versionName + "\n" + getString(R.string.about));
		
		// InputMethodManager needed to close the keyboard, after the user chose a filename
		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// manual button
		buttonManual = (Button) findViewById(R.id.manual);
		// Copies the PDF manual for the current line from the assets into internal storage and
		// opens it in an external viewer. Without a viewer only a toast appears; any failure on
		// the way is logged.
		buttonManual.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// One try covers the asset open, the copy and the viewer start, so an error in any
				// of them skips the rest.
				try { 
					// Checked first so no file is copied when nothing could display it.
					if (isPdfAppAvailable()){
						
						// The same name is used for the asset path in getBA_Inputstream and for
						// the copy, so the viewer sees the manual under its own name.
						String filename = getBA_Name();
					    AssetManager am = getAssets();
			            // getBA_Inputstream returns null when the asset cannot be opened; copy
			            // then throws, and the catch below logs it.
			            InputStream inputStream = getBA_Inputstream(am);
			            // World-readable mode lets the viewer app, started with a plain file URI,
			            // open the copy in this app's private folder.
			            FileOutputStream fos = openFileOutput(filename, Context.MODE_WORLD_READABLE);
			            // The whole asset is copied before flush and close; the viewer only starts
			            // after both streams are closed.
			            copy(inputStream, fos);
			            fos.flush();
			            fos.close();
			            inputStream.close();
			            
			            // Same place openFileOutput wrote to, since both resolve to getFilesDir().
			            String PATH = getFilesDir() + "/" + filename;
			            File file = new File(PATH);

			            // Local intent that shadows the field; it does not replace the saved
			            // launching intent.
			            Intent intent = new Intent();
			            intent.setAction(android.content.Intent.ACTION_VIEW);
			            Uri uri = Uri.fromFile(file);
			            intent.setDataAndType(uri, "application/pdf");
			            startActivity(intent);
			        }
			        else{
			        	// Shown when no activity answers ACTION_VIEW for application/pdf.
			        	Toast.makeText(getApplicationContext(), getString(R.string.pdf_viewer), Toast.LENGTH_SHORT).show();
			        }
			    } catch (Exception e) { 
			        Log.e("PdfHandler","Error handling the PDF file", e); 
			    } 
			}
		});
	
		// new Button
		buttonNew = (Button) findViewById(R.id.projectNew);
		// New project flow: a name dialog, then showClockTypeDialog, then showClockChooserDialog,
		// whose OK starts MainActivity with PROJECT_ACTION 0.
		buttonNew.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Open keyboard and show entry initializer dialog 
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				
				// Create the inputfilter needed to avoid special characters
				InputFilter filter = InputCheck.getInputFilter();
				
				// Create Dialog Box to entry a filename
				final EditText projectName = new EditText(StartupActivity_easy_pro.this);
				// The filter applies while typing, so the name already excludes unwanted
				// characters before the OK check runs.
				projectName.setFilters(new InputFilter[] {filter});
				
				// Create Dialog box (needed for entry of filename)
				final AlertDialog.Builder alertEnterName = new AlertDialog.Builder(StartupActivity_easy_pro.this);
				// The EditText is the dialog's only content; it is removed from its parent on OK.
				alertEnterName.setView(projectName);
				alertEnterName.setTitle(getString(R.string.project_choose_name));

				// add action
				alertEnterName.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The name is read before the view is detached from the dialog.
						String filename = projectName.getText().toString();
						((ViewGroup) projectName.getParent()).removeView(projectName); 
 						// Hides the keyboard opened by the SHOW_FORCED call above.
 						inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
						
						// Get project name
						if (filename.length() != 0){
							// Options are reset before the clock type is chosen, so the new
							// project does not inherit settings from an earlier one.
							CldDataDaemmerung.resetOptions();
							// The entered name, passed through addCldIfNotPresent, is kept until
							// the clock chooser's OK sends it.
							newProjectName = InputCheck.addCldIfNotPresent(filename);
							
							// Show clock type initializer dialog
							showClockTypeDialog();
						}
					}
				});

				// Cancel so close keyboard without any action
				alertEnterName.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					// Cancel only hides the keyboard; no name is kept.
					public void onClick(DialogInterface dialog, int whichButton) {
						inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
					}
				});

				// getButton returns a button only after show(), so the dialog is created and shown
				// before OK is disabled.
				AlertDialog dialog = alertEnterName.create();
				dialog.show();
				// OK stays disabled until the watcher sees a non-empty name that does not already
				// exist.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				// The watcher is attached after show(), since its callbacks call getButton on this
				// dialog.
				attachListenerToVerifyInput(projectName, dialog);

			}
		});
	
		// Open Button
		buttonOpen = (Button) findViewById(R.id.projectOpen);
		// Lists the .cld files of the current line and opens the chosen one.
		buttonOpen.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// check if storage is avaiable
				checkStorageAccessAndFindClds(false);
			}
		});
		
		// Read Button
		buttonRead = (Button) findViewById(R.id.projectRead);
		// The "easy" extra (set above when missing) is read without a check, here and below.
		// The value "easy" selects NFC reading; any other value selects Bluetooth.
		if(intentMessage.get("easy").equals("easy")){
			// NFC line: the button shows the NFC label and icon, and a click starts
			// readDatatoNFCTask.
			buttonRead.setText(R.string.readDataKey_NFC);
			buttonRead.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null, res.getDrawable(R.drawable.nfc_neu),  null);
			// Both branches pass the raw "easy" value on to Defines.
			Defines.set_easy_Pro((String)intentMessage.get("easy"));
		}
		else{
			// Bluetooth line: grey Bluetooth icon until handlerBT reports a connection.
			buttonRead.setText(R.string.readDataKey_BT);
			buttonRead.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null, res.getDrawable(R.drawable.device_access_bluetooth_gray),  null);
			Defines.set_easy_Pro((String)intentMessage.get("easy"));
		}
			
		// NFC line: starts a tag read. Bluetooth line: first obtains the adapter, then connects to
		// a bonded device named "PP60" or lets the user choose one, or reads directly if a
		// connection is already in progress or up.
		buttonRead.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(intentMessage.get("easy").equals("easy")){		
					// A fresh progress dialog per click; the task reads and fills it through the
					// nfcReaddialog field.
					nfcReaddialog = new ProgressDialog(StartupActivity_easy_pro.this);
			        	// Each click builds a new task, and execute runs onPreExecute on the UI
			        	// thread before doInBackground.
			        	readDatatoNFCTask readNFCdata = new readDatatoNFCTask();
					
					if(readNFCdata.getStatus() == Status.PENDING )
						readNFCdata.execute();
					else if (readNFCdata.getStatus() == Status.RUNNING ){
						readNFCdata.cancel(true);
						readNFCdata.execute();
					}
				}
				else{
				    // Keyboard hidden so it does not cover the Bluetooth dialogs that may follow.
				    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    // The first click only stores the default adapter and, if Bluetooth is off,
				    // asks to turn it on; a later click does the connecting.
				    if (GetSerialService().GetBluetoothAdapter() == null) {
				        // Get local Bluetooth adapter
				    	GetSerialService().SetBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
				        // If the adapter is null, then Bluetooth is not supported
				        if (GetSerialService().GetBluetoothAdapter() != null) {
				        	// Request code 2 starts the enable prompt; onActivityResult acts only
				        	// on code 1, so this result triggers nothing.
				        	if(GetSerialService().GetBluetoothAdapter().isEnabled() == false){
				            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				            startActivityForResult(enableIntent, 2);
				        	}
				        }
				    } else {
				    	// Anything other than 0 means a connection is in progress or already up.
				    	if (GetSerialService().getState() == 0) {
				    		// Only if the state is 0 (nothing connected), do we know that we haven't started already
				            if (GetSerialService().GetBluetoothAdapter().isEnabled()) {
				            	
				            	// Set once a bonded "PP60" device was handed to connect, so the
				            	// device list is skipped.
				            	boolean foundPP60 = false;
				    			    
				                // Get a set of currently paired devices
				                Set<BluetoothDevice> pairedDevices = GetSerialService().GetBluetoothAdapter().getBondedDevices(); 
								for (BluetoothDevice dev : pairedDevices) {
									// String.valueOf turns a null name into "null" for the log.
									Log.d("Bonded devices: names", String.valueOf(dev.getName()));	// the name can be unknown (null)
								    // The literal comes first, so a device with a null name is
								    // simply not a match.
								    if ("PP60".equals(dev.getName())) {
									    try {
									    	Log.d("Bonded devices", "PP60 found");     
									        // Connects through the static service; progress
									        // arrives in handlerBT as state messages. An exception
									        // here is ignored and the loop goes on to the next
									        // bonded device.
									        serialService.connect(dev);
									        foundPP60 = true;
									        break;
									    } catch (Exception e) {
									    }
								    }
								}
								
								// No usable bonded "PP60": the device list returns an address
								// under request code 1.
								if (foundPP60 == false){
									// Launch the DeviceListActivity to see devices and do scan
			                        Intent serverIntent = new Intent(StartupActivity_easy_pro.this, DeviceListActivity.class);
			                        // onActivityResult case 1 connects to the device the user
			                        // picked.
			                        startActivityForResult(serverIntent, 1);
								}
				            	// Set in both cases, so handlerBT reads as soon as the connected
				            	// state arrives.
				            	autoRead = true;
				            }
				            else{
				            	// Adapter present but turned off: ask to enable it; nothing is
				            	// read this time.
				            	Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					            startActivityForResult(enableIntent, 2);
				            }
						} else {
							// Still connecting or already connected: read now. preReceiveData
							// checks for state 3 itself and shows "not connected" otherwise.
							preReceiveData();
						}
				    }
				}
			}
		});
		
		// Delete Button
		buttonDelete = (Button) findViewById(R.id.projectDelete);
		// Lists the .cld files of the current line for deletion.
		buttonDelete.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// check if storage is avaiable
				checkStorageAccessAndFindClds(true);
				
			}
		});
		
		// Home Button
		buttonHome = (Button) findViewById(R.id.home);
		// Returns to the line selection screen.
		buttonHome.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent(StartupActivity_easy_pro.this, StartupActivityLine.class);
		    	setResult(RESULT_OK);
				// RESULT_OK is -1, and Android delivers no result for a negative request code, so
				// this works like a plain startActivity.
				startActivityForResult(intent,RESULT_OK);
			}
		});
		
		// A .cld handed over by another app arrives as a file or content URI in the launching
		// intent.
		Intent receivedIntent = getIntent();
		String uriString = receivedIntent.getDataString();
		String scheme = receivedIntent.getScheme();
		
		// API 10 and lower use a path built by getExFileDirForAPI10; later versions ask the system
		// for the external files folder.
		if (Build.VERSION.SDK_INT <= 10) {
			extFileDir = getExFileDirForAPI10();
		}
		else{
			extFileDir = getExternalFilesDir(null);
		}
		
		// A file URI names a readable path, so MainActivity opens it in place with PROJECT_ACTION
		// 1.
		if ("file".equals(scheme)) {
			// Turns the file URI into a plain path, with its %-escapes decoded.
			uriString = receivedIntent.getData().getPath();
		    final File file = new File(uriString);
	    	intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
			intent.putExtra("PROJECT_ACTION", 1);
			intent.putExtra("FILE_PATH", file.getAbsolutePath());
			inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			// The request code 0 result is not handled in onActivityResult.
			startActivityForResult(intent, 0);
		    
		} else if ("content".equals(scheme)) {
			// A content URI is copied into extFileDir under a unique name, and MainActivity then
			// opens the copy.
			Log.d("Startup Intent","Email");
			
			Uri receivedUri = receivedIntent.getData();
			// Uses the provider's display name or the URI's last segment, with a (n) suffix added
			// if the name is already taken.
			String filename = getContentName(this.getContentResolver(), receivedUri);
			Log.d("Startup Intent",filename);
			
			// extFileDir is the pro folder here, so on this path attachments always land in the
			// pro line's folder.
			File file = new File(extFileDir,filename);
            Log.d("Startup Intent",file.getAbsolutePath());
            
        	try {
        		Log.d("Startup Intent","getContentResolver()");
				// Throws if the provider cannot be opened; the catch below only prints, and
				// MainActivity still gets the path.
				InputStream attachment = getContentResolver().openInputStream(receivedUri);
				Log.d("Startup Intent","createNewFile");
				// Creates the empty target first; FileOutputStream would create it as well.
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				// copy the whole stream, available() may not report the full size
				copy(attachment, fos);
				// Both streams are closed only when the copy succeeded; an exception skips these
				// lines.
				attachment.close();
				fos.close();
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        	Log.d("Startup Intent","Create Intent for MainActivity");
        	// Started even if the copy failed, with the path of a file that may be empty or
        	// missing.
        	intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
		    intent.putExtra("PROJECT_ACTION", 1);
		    intent.putExtra("FILE_PATH", file.getAbsolutePath());
		    inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
		    startActivityForResult(intent, 0);
		}
	}
	/**
	 * Bluetooth read: only with the service in state 3 does it read a buffer. It then checks the
	 * buffer's first two bytes against the known clocks and starts MainActivity with
	 * PROJECT_ACTION 2, directly or after a clock chooser.
	 */
	@SuppressWarnings("deprecation")
	private boolean preReceiveData() {
		// getState (3 = connected)
		if ( GetSerialService() != null && GetSerialService().getState() == 3 ) {
				
				// Final, so the OK listener of the chooser can still pass it to MainActivity.
				final byte[] buffer = new byte[1667];
				// Returns a string resource id; R.string.Ok means the buffer was filled.
				int ReceiveStatus = GetSerialService().readHex(buffer);
				
				// Any other id is an error message and is shown as it is.
				if (ReceiveStatus != R.string.Ok) {
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(ReceiveStatus), Toast.LENGTH_SHORT).show();
				} 
				else if (ReceiveStatus== R.string.Ok 
						&& (buffer[0] == 15 || buffer[0] == 127 
						|| buffer[0] == -1 || buffer[0] == 0) ) 		{
					// A first byte of 15, 127, 0xFF (-1 as a signed byte) or 0 is treated as a
					// device with no program.
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(R.string.cld_empty),	Toast.LENGTH_SHORT).show();
				} 
				else if (ReceiveStatus == R.string.Ok 
						&& (buffer[0] != 15 && buffer[0] != 127
						&& buffer[0] != -1 && buffer[0] != 0) ) 		{
					// CONNECTION_READY
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(ReceiveStatus), Toast.LENGTH_SHORT).show();
					
					// get and compare config words
					String[] ClockNames = CkgData.getClockNames((buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8)); 
					// The config word is read little-endian from bytes 0 and 1, each masked to
					// 0..255, so bytes 0x21 and 0x1C give 0x1C21 and a byte of -1 counts as 255,
					// not -1. A null result means the word matches no known clock.
					if (ClockNames == null){
						Toast.makeText(getApplicationContext(), getString(R.string.cld_invalid), Toast.LENGTH_SHORT).show();
					 
					} 
					else if (ClockNames.length > 1) {
						// show clock chooser
						receiveSelection = 0;
						// Show clock dialog
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						// receiveSelection starts at 0 to match the preselected first item, so OK
						// without a tap picks it.
						alert.setTitle(getString(R.string.uhrtypwaehlen));
						alert.setSingleChoiceItems(ClockNames, 0, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Records the tapped item; OK reads it.
								receiveSelection = item;
							}
						});
						// add action
						alert.setPositiveButton(R.string.Ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// receiveSelection is only ever set from list indexes here, so the
								// check always passes.
								if(receiveSelection >= 0){
									// The selected index tells CkgData which of the matching
									// clocks the data belongs to.
									CkgData.setConfigwordSelected(receiveSelection);
									intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
									intent.putExtra("PROJECT_ACTION",2);
									// The raw buffer goes to MainActivity, which decodes it for
									// the chosen clock.
									intent.putExtra("READ_ACTION",buffer);
									
									inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
									startActivityForResult(intent,0);
									
									dialog.dismiss();
								}
							}
						});
						// The chooser stays open until OK; it has no cancel button.
						AlertDialog dialog = alert.create();
						dialog.show();
					} 
					else {
						// Clock word is correct and unique 
						CkgData.compareConfigwordsAndSet((buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8));
						// Exactly one clock matches, so CkgData is set from the word and
						// MainActivity starts without asking.
						intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
						intent.putExtra("PROJECT_ACTION",2);
						intent.putExtra("READ_ACTION",buffer);
						// Read data, Open a new StartupActivity
						inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
						StartupActivity_easy_pro.this.startActivityForResult(intent,0);
					}
				}
				else{
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(R.string.CONNECTION_RxError), Toast.LENGTH_SHORT).show();
				}
		}
		else {
			// Shown when the service is missing or not yet in state 3.
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connected), Toast.LENGTH_SHORT);
			toast.show();
		}
		
   		// Returns true on every path; the outcome is reported only through toasts and the started
   		// activity.
   		return true;
	}
	
	/**
	 * Returns fileName unchanged when InputCheck finds no clash in extFileDir, otherwise inserts
	 * the number before .cld. For example "plan.cld" with number 2 becomes "plan(2).cld", and
	 * "plan" without the extension also becomes "plan(2).cld".
	 */
	private static String checkIfFileNameExists(String fileName) {
		String newFileName = fileName;
		int suffixNumber = InputCheck.checkIfFileNameExists(newFileName, extFileDir);
		if (suffixNumber != 0){
			// regionMatches returns false for names shorter than four characters, so they keep
			// their full text before the suffix.
			if(fileName.regionMatches(fileName.length() -4, ".cld", 0, 4)) {
				newFileName = fileName.substring(0, fileName.length()-4);
			}
			newFileName += "(" + suffixNumber + ").cld";
		} 
		return newFileName;
	}
	
	/**
	 * Returns the display name of the shared content, reduced to its last path segment and made
	 * unique in extFileDir. When the provider has no DISPLAY_NAME column, the URI's last segment
	 * with ".cld" is taken, e.g. ".../attachment/plan" gives "plan.cld".
	 */
	private static String getContentName(ContentResolver resolver, Uri uri){
	    // Queries all columns of the shared item; only the first row is used.
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    cursor.moveToFirst();
	    // Providers that give no DISPLAY_NAME return -1 here, which selects the URI fallback.
	    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    String name = null;
	    if (nameIndex >= 0) {
	    	// new File(...).getName() drops any directory part of the display name before the
	    	// collision check.
	    	name = checkIfFileNameExists(new File(cursor.getString(nameIndex)).getName());
	    } else {
	    	name = checkIfFileNameExists(InputCheck.addCldIfNotPresent(uri.getLastPathSegment()));
	    }
	    return name;
	}
	
	/**
	 * Only request code 1, the device list, is acted on; the enable prompt and MainActivity
	 * results pass through to super only.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Have the right results
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
	        case 1:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK) {
	                // Get the device MAC address
	                String address = data.getExtras()  .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	                // Get the BLuetoothDevice object
	                GetSerialService().SetBluetoothDevice(GetSerialService().GetBluetoothAdapter().getRemoteDevice(address));
	                // Attempt to connect to the device
	                serialService.connect(GetSerialService().GetBluetoothDevice());
	            } else {
	                // With autoRead cleared, a connection that comes up later does not start a
	                // read.
	                autoRead = false; // no device chosen
	            }
	            break;
	    }
	}
	
	/**
	 * Second step of the new project flow: the user picks a clock family, and OK maps its index to
	 * the source id that showClockChooserDialog passes to CkgData.getClockNames.
	 */
	private void showClockTypeDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.uhrtypwaehlen));

		// The easy line offers its own, shorter list of clock types.
		if(intentMessage.get("easy").equals("easy")){
				builder.setSingleChoiceItems(R.array.ClockType_easy,-1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						selectedFile = id;
						// alert refers to this dialog here, since it is assigned below before any
						// item can be tapped.
						alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
		    	});
		}
		else{
			builder.setSingleChoiceItems(R.array.ClockType, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					selectedFile = id;
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});
		}
		if(intentMessage.get("easy").equals("easy")){
			builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Easy mapping: item 0 gives -1, item 1 gives -3, item 2 gives -4.
					int ClockSources = -1;
			    	switch (selectedFile) {
			    	case 1:
			    		ClockSources = -3;
				    	break;
			    	case 2:
			    		ClockSources = -4;
				    	break;
					}
			    	showClockChooserDialog(ClockSources);
				}
			});
		}
		else{
			builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Pro mapping: items 0 to 5 give -1, -3, -4, -2, -5 and -6. Any other index
					// keeps -1.
					int ClockSources = -1;
			    	switch (selectedFile) {
			    	case 1:
			    		ClockSources = -3;
				    	break;
			    	case 2:
			    		ClockSources = -4;
				    	break;
			    	case 3:
			    		ClockSources = -2;
				    	break;
			    	case 4:
			    		ClockSources = -5;
				    	break;
			    	case 5:
			    		ClockSources = -6;
				    	break;
					}
			    	showClockChooserDialog(ClockSources);
				}
			});
		}

		// Cancel
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			// Cancel ends the flow; the name entered earlier stays in newProjectName but is not
			// used until a new flow sets it again.
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
		
		// Stored in the shared field so the item listener above can enable OK.
		alert = builder.create();
		alert.show();
		// OK stays disabled until a clock type is tapped.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Last step of the new project flow: lists the clocks for source id id and sends the chosen
	 * name and the project name to MainActivity.
	 */
	private void showClockChooserDialog(int id) {
		// Cleared so a clock from an earlier flow is not reused.
		clockName = null; 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.uhrtypwaehlen));

		// Final copy for the OK listener, whose own id parameter hides the method's.
		final int ClockSources = id;
		// The list is built from the same getClockNames call that the OK listener repeats below.
		builder.setSingleChoiceItems(CkgData.getClockNames(id), -1, new AlertDialog.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	            selectedFile = id;
	            // alert is this dialog here, since it is reassigned below before the first tap.
	            alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	        }
	    });
		
		// OK
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The list is fetched again and indexed with selectedFile, which this dialog's
				// item listener set before OK was enabled.
				clockName =  CkgData.getClockNames(ClockSources)[selectedFile];
				sendClockAndFileNameToMainActivity(clockName, newProjectName);
			}
		});
		
		// Cancel
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		
		// Show clock dialog
		alert = builder.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Finds the .cld files of the line's folder and opens the delete dialog or the file chooser
	 * with their names sorted, shown without the extension.
	 */
	private void checkStorageAccessAndFindClds(boolean delete) {
		String[] files;
		File folder;
		if(intentMessage.get("easy").equals("easy")){
			// The easy folder is created on first use, so an empty listing shows "no files" rather
			// than failing.
			folder = new File(getExternalFilesDir(null)+"/easy");
		    if (!folder.exists()) folder.mkdirs();
		}
		else{
			folder = getExternalFilesDir(null);
		}
		
		// Check if storage is available
		if (checkStorageAvailable()) {
			// Check if any files exist
    		FilenameFilter select = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".cld");
				}
    		};
    		// Only names ending in .cld are listed; subfolders such as "easy" are skipped.
    		files = folder.list(select);
    		for(int i = 0; i < files.length; i++){
    			// The extension is removed for display; the chooser and delete code add ".cld"
    			// back.
    			files[i] = files[i].replace(".cld", "");
    		}

    		if (files.length == 0) {
    			Toast t = Toast.makeText(appContext, res.getText(R.string.noFilesAvailable), Toast.LENGTH_SHORT);
	            t.show();
    		} else {
    			// Sorted in String order, so uppercase names come before lowercase ones.
    			Arrays.sort(files); 
    			
    			if (delete) showDeleteDialog(files);
    			else showFileChooserDialog(files);
    			
    		}
	    }  else {
	    	Toast t = Toast.makeText(getApplicationContext(), res.getText(R.string.cantAccessSorage), Toast.LENGTH_SHORT);
	    	t.show();
	    }
	}
	
	/**
	 * Multi-choice dialog over the given names. OK is enabled only while at least one item is
	 * checked, and it passes the checked names, with ".cld" added back, to the final warning.
	 */
	private void showDeleteDialog(final String[] files) {
		
		// Mirrors the check boxes; all start unchecked, which matches OK being disabled after
		// show().
		final boolean[] selection = new boolean[files.length];
		
		// Create Dialog box
		final AlertDialog.Builder alertChooseFiles = new AlertDialog.Builder(StartupActivity_easy_pro.this);
		alertChooseFiles.setTitle(getString(R.string.chooseFilesToDelete));
		alertChooseFiles.setMultiChoiceItems(files, selection, new OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Note which ones have been selected and which not
				selection[which] = isChecked;
			    // Re-evaluated on every change, so unchecking the last item disables OK again.
			    if (InputCheck.allSelectionDismissed(selection)) {
			         ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			    } else {
			         ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			    }
			}
		});

		// add action
		alertChooseFiles.setPositiveButton(R.string.Ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Check how many were selected
				int numberToDelete = 0;
				for (boolean select : selection) {
				    if (select) {
				    	numberToDelete++;
				    } 
				}
				String[] filesToDelete = new String[numberToDelete];
				int i = 0;
				int idx = 0;
				for (boolean select : selection) {
				    if (select) {
				    	// files and selection share indexes, so i picks the name of each checked
				    	// row.
				    	filesToDelete[idx++]=files[i] + ".cld";
				    } 
				    i++;
				}
				// Nothing is deleted until the user confirms the warning.
				lastWarningDilalog(filesToDelete, numberToDelete);
			}
		});

		// cancel
		alertChooseFiles.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss(); 
			}
		});

		AlertDialog alertDialog = alertChooseFiles.create();
		alertDialog.show();
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}
		
	/**
	 * Confirmation dialog showing how many files will be deleted; only its OK deletes.
	 */
	private void lastWarningDilalog(final String[] filesToDelete, int numberToDelete) {
		
		String message1 = getString(R.string.deleteMessage1); 
		String message2 = getString(R.string.deleteMessage2);
		
		// Show warning last time that the files will be deleted
		AlertDialog.Builder alertSure = new AlertDialog.Builder(StartupActivity_easy_pro.this);
		alertSure.setTitle(R.string.deleteFile);
		// The count is placed between two texts, e.g. with 3 files: message1 + " 3 " + message2.
		alertSure.setMessage(message1 + " " + numberToDelete + " " + message2);

		// Ok
		alertSure.setPositiveButton(R.string.Ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				deleteSelectedFiles(filesToDelete);
			}
		});

		// Cancel
		alertSure.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss(); 
			}
		});

		AlertDialog alertDelete = alertSure.create();
		alertDelete.show();
	}

	/**
	 * Deletes each name from the current line's folder, with paths built the same way the file
	 * chooser builds them.
	 */
	private void deleteSelectedFiles(String[] filesToDelete) {
		String filePath;
		for (String fileName:filesToDelete){
			if(intentMessage.get("easy").equals("easy")){
				filePath = getExternalFilesDir(null) + "/easy/" + fileName;
			}
			else{
				filePath = getExternalFilesDir(null) + "/" + fileName; 
			}
			File file = new File(filePath);
			file.delete();
		}
		
	}
	
	/**
	 * Single-choice list of names; OK opens the chosen file in MainActivity with PROJECT_ACTION 1.
	 */
	private void showFileChooserDialog(final String[] files) {
		
		AlertDialog.Builder alertChooseFiles = new AlertDialog.Builder(StartupActivity_easy_pro.this);
		alertChooseFiles.setTitle(R.string.chooseFile);
		alertChooseFiles.setSingleChoiceItems(files, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				selectedFile = id;
				// alert is this dialog here, since it is assigned below before any tap.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
	    });
		
		// OK
		alertChooseFiles.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The pro path is built first and replaced for the easy line.
				String filePath = getExternalFilesDir(null) + "/" + files[selectedFile] + ".cld"; 
				if(intentMessage.get("easy").equals("easy")){
					filePath = getExternalFilesDir(null) + "/easy/" + files[selectedFile] + ".cld";
				}
				
				intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
				intent.putExtra("PROJECT_ACTION", 1);
				intent.putExtra("FILE_PATH", filePath);
				
				// Starts with request code 0; onActivityResult does nothing for it.
				startActivityForResult(intent, 0);
			}
		});

		// Cancel
		alertChooseFiles.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss(); 
			}
		});

		alert = alertChooseFiles.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

    // Checks if external storage is available for read and write
    public static boolean checkStorageAvailable() {
		// A read-only mount also counts as available, so listing works, but deleting may not.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    return true;
		}
		return false;
	}
	
    // Send project file and clockname to main activity
    private void sendClockAndFileNameToMainActivity(String clockName, String ProjectFileName){
    	
    	// PROJECT_ACTION 0 tells MainActivity to create a new project from the file name and clock
    	// name.
    	intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
		intent.putExtra("PROJECT_ACTION", 0);
		intent.putExtra("PROJECT_FILENAME", ProjectFileName);
		intent.putExtra("CLOCK_NAME", clockName);
		
		startActivityForResult(intent, 0);
    }

    /**
     * Keeps the name dialog's OK enabled only while the text is non-empty and names no existing
     * file in extFileDir.
     */
    private void attachListenerToVerifyInput(final EditText projectName, final AlertDialog alert) {
    	projectName.addTextChangedListener(new TextWatcher() {
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// s is the text before the edit; afterTextChanged sets the final state anyway.
				if (s.length() == 0) {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} 
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			// Decides after every edit, so deleting the last character disables OK again.
			public void afterTextChanged(Editable s) {
				if(intentMessage.get("easy").equals("easy")){
					// On the easy line the shared extFileDir moves to the easy folder, creating it
					// if needed; later collision checks and attachment copies use that folder.
					extFileDir = new File(getExternalFilesDir(null)+"/easy");
					extFileDir.mkdirs();
				}
				
				if (s.length() == 0) {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else if (InputCheck.checkIfFileNameExists(s.toString(), extFileDir) != 0) {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});
    }
    
    /**
     * Stops NFC foreground dispatch while in the background and records whether the device has NFC
     * hardware.
     */
    @Override
	public void onPause() {
		super.onPause();
		// The adapter is null on devices without NFC; b_NFC_available then makes the read task
		// give up at once.
		NfcManager manager = (NfcManager) this.getApplicationContext().getSystemService(Context.NFC_SERVICE);
		NfcAdapter nfc = manager.getDefaultAdapter();
		if (nfc != null){
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			nfcAdapter.disableForegroundDispatch(this);
			b_NFC_available = true;
		}
		else if (nfc == null){
			b_NFC_available = false;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop the Bluetooth services
		if (serialService != null) 
			serialService.stop();
	}
	
	
	/**
	 * Clears a stored NEW_FILE_NAME preference and, where NFC exists, routes every discovered tag
	 * to this activity while it is in front.
	 */
	@Override
	public synchronized void onResume() {
		super.onResume();
		
	    // Reset a stored new file name
	    SharedPreferences mPreferences = getSharedPreferences("de.ellano.pp60easypro", Context.MODE_PRIVATE);
	    // Only a stored value is cleared; without one no write happens.
	    String filename = mPreferences.getString("NEW_FILE_NAME", null);
	    if (filename != null) {
			SharedPreferences prefs = getSharedPreferences("de.ellano.pp60easypro", Context.MODE_PRIVATE);
			Editor edit = prefs.edit();
			edit.putString("NEW_FILE_NAME", null);
			edit.commit();
	    }
	
		
		NfcManager manager = (NfcManager) this.getApplicationContext().getSystemService(Context.NFC_SERVICE);
		NfcAdapter nfc = manager.getDefaultAdapter();
		if (nfc != null){
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			// SINGLE_TOP makes the tag arrive through onNewIntent on this instance instead of a
			// new one.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			// Null intent filters and tech lists mean every tag is dispatched here.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,null,null);
			b_NFC_available = true;
		}
	}
    
	/**
	 * Builds the app's external files path for API 10 and lower; the folder is not created here.
	 */
	private File getExFileDirForAPI10() {
	    String PACKAGE_NAME = getApplicationContext().getPackageName();
	    File sdDir = Environment.getExternalStorageDirectory();
	    File exDir = new File(sdDir.getAbsolutePath()
	                + "/Android/data/"
	                + PACKAGE_NAME
	                + "/files");
	    return exDir;
	}
	
	/**
	 * Copies until the stream reports end of data, eight bytes per read. Neither stream is closed;
	 * callers close them.
	 */
	private void copy(InputStream in, FileOutputStream out) throws IOException {
	    byte[] buffer = new byte[8];
	    int read;
	    while ((read = in.read(buffer)) != -1) {
	        out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * True when at least one activity can view application/pdf, so the manual button can start a
	 * viewer.
	 */
	private boolean isPdfAppAvailable() {
		PackageManager pm = getPackageManager();
		Intent test = new Intent(android.content.Intent.ACTION_VIEW);
		test.setType("application/pdf");
			List<ResolveInfo> list = pm.queryIntentActivities(test, PackageManager.MATCH_DEFAULT_ONLY);
			
			return list.size() > 0;
	}

	/**
	 * Receives tags dispatched by foreground dispatch and makes them available to the read task.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		
		// Static, so a running task picks the new tag up on its next loop pass. setIntent is not
		// called, so getIntent still returns the original intent.
		StartupActivity_easy_pro.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		
		try {
		 	Tag tagFromIntent=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		 	// The application object serves as the DataDevice passed to every NFCCommands call; an
		 	// exception here is only logged.
		 	dataDevice = (DataDevice) this.getApplication();
		 	dataDevice.setCurrentTag(tagFromIntent);
		} 
		catch (Exception e) { 
			Log.e("TagReading", e.toString()); 
		}
	}
	
	/**
	 * Background NFC read: waits for a tag, finds the clock type by trying each known password,
	 * reads the memory with the matching method and checks its checksums. onPostExecute then
	 * starts MainActivity or reports the outcome.
	 */
	public class readDatatoNFCTask extends AsyncTask<Void, Void, Void> {
	
		/**
		 * Deadline set 20 seconds after onPreExecute; doInBackground checks it after each pass.
		 */
		private Long threadTimeout;
		private Boolean connected = false;
		private Boolean read_successfull = false;
		private Boolean canceled = false;
		private Boolean connection_lost = false;
		private Boolean bchecksumm_swt = false;
		private Boolean bchecksumm_location = false;
		private Boolean bthreadTimeout = false;
		/**
		 * The four checksum fields start at 0xFFFF and are used only by readSC1813.
		 */
		private int checksumm_swt = 0xFFFF;
		private int checksumm_swt_clock = 0xFFFF;
		private int checksumm_location = 0xFFFF;
		private int checksumm_location_clock = 0xFFFF;
		/**
		 * Name of the clock whose password matched; startReadProject maps it to the clock data.
		 */
		private String korrekteEasyUhrLaden = null;
		/**
		 * Set only when a password answer starts with 0.
		 */
		Boolean pw_found = false;
		/**
		 * Set by readSC18XX when a checksum does not match the bytes read.
		 */
		Boolean Lesefehler = false;
		/**
		 * Set when the tag reports a PIN; onPostExecute then shows the pw_set message.
		 */
		private Boolean pw_setUnset = false;
		 
		
		/**
		 * Opens the NFC settings when NFC exists but is off, cancels the task when there is no
		 * NFC, and sets up the progress dialog with its cancel button.
		 */
		@Override
		protected void onPreExecute() { // UI-Initializing
			if (b_NFC_available == true){
				NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());
				if(mNfcAdapter.isEnabled() == false){
					Toast.makeText(getApplicationContext(), "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
				}
			}
			else if (b_NFC_available == false){
				Toast.makeText(getApplicationContext(), "No NFC found", Toast.LENGTH_LONG).show();
				// A cancelled task never enters the read loop, so it returns at once.
				canceled = true;
			}
			
			connected = false;
			try {
				// The dialog and the timeout are set up only if it is not already showing.
				if (!nfcReaddialog.isShowing()) {
				nfcReaddialog.show();
				nfcReaddialog.setContentView(R.layout.custom_dialog);
				nfcReaddialog.setMax(100);
				nfcReaddialog.setCanceledOnTouchOutside(false);
			    nfcReaddialog.getWindow().setGravity(Gravity.CENTER);
			    
				pgbar = (ProgressBar) nfcReaddialog.findViewById(R.id.progressBar);
				pgbar.setMax(100);
				pgbar.setProgress(0);
				passwordBar = (ProgressBar) nfcReaddialog.findViewById(R.id.progressBarPassword);
				passwordBar.setMax(100);
				passwordBar.setProgress(0);
				
				
				tv_Password_procentage = (TextView) nfcReaddialog.findViewById(R.id.tV_Password_procentage);
				tv_Progress_procentage = (TextView) nfcReaddialog.findViewById(R.id.tv_Progress_procentage);
				ImageButton nfcdialogbutton = (ImageButton) nfcReaddialog.findViewById(R.id.imageButton);
				TextView nfcdialog_text = (TextView) nfcReaddialog.findViewById(R.id.textView_NFC_Description);
				TextView nfcdialog_text_header = (TextView) nfcReaddialog.findViewById(R.id.textView_write_NFC);
    	    	nfcdialog_text.setText(getResources().getString(R.string.Read_NFC_msg));
    	    	nfcdialog_text_header.setText(getResources().getString(R.string.Read_NFC_Header));
				nfcdialogbutton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 nfcReaddialog.dismiss();
						 
						 // cancel(true) interrupts the background thread; canceled also stops the
						 // loop at its next check.
						 cancel(true);
						 canceled = true;
					}
				});
				
				// threadTimeout is compared on the background thread, so it is wall time
				// (SystemClock.elapsedRealtime()), not the CPU time of one thread.
				threadTimeout = SystemClock.elapsedRealtime() + 20000;
				}
				// Cleared so an answer from an earlier tag does not skip the search for a new one.
				GetSystemInfoAnswer = null;
			} catch (Exception e) {
	            Log.e("TagWriting", e.toString()); 
			}
		}
		
		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
		try {
			// Also stops when read_successfull is true, including reads whose checksums later set
			// Lesefehler.
			while (canceled == false && read_successfull == false && connection_lost == false && bthreadTimeout == false ) { 
				
				// --------------------------------------------------------------------------------
				// --------------------------------------------------------------------------------
				//             searching for easy tag
				// --------------------------------------------------------------------------------
				// --------------------------------------------------------------------------------
				
				NfcV nfcV = null;
				// With no tag yet, GetSystemInfoAnswer stays null and the pass only resets the
				// type progress to 0.
				if (tag != null) {
					nfcV = NfcV.get(tag);
					if (nfcV != null) {
						try {
					     	// The tag is opened for the system info request and closed again in
					     	// finally; later commands go through NFCCommands with the stored tag.
					     	nfcV.connect();
				     	
					     	// Tag Status
					     	GetSystemInfoAnswer =  NFCCommands.SendGetSystemInfoCommandCustom(tag, dataDevice);
					     	// Set only when the system info request did not throw.
					     	connected = true;
							} 
						catch (Exception e) { 
							Log.e("TagWriting", e.toString());
							try { nfcV.close(); } 
							catch (IOException e1) { e1.printStackTrace(); } 
						} 
						finally { 
							// Runs after both success and failure, so the tag is closed before the
							// password commands.
							try { nfcV.close(); } 
							catch (Exception e) { } 
						}
					}
				}

				// --------------------------------------------------------------------------------
				// --------------------------------------------------------------------------------
				//             opening the EasyTag
				// --------------------------------------------------------------------------------
				// --------------------------------------------------------------------------------
				if (GetSystemInfoAnswer != null) {
				// Retry counter for the password command, reset after each candidate.
				long cpt = 0;
				String Clockname = null;
				// Replaced by the chosen candidate's four hex strings before each attempt.
				String[] PasswordBlock_total = {"00","00","00","00"};
				PresentPasswordCommandAnswer = null;
				// The candidates are tried from index 4 down to 0: SC18.24, SC18.14, SC18.20,
				// SC18.10 and then SC18.13. The for loop allows five attempts.
				int searchPassword = 4;
				// 100 / 4 = 25, the type progress shown for the first candidate; the later ones
				// show 50, 75, 100 and 125.
				int nextProgressstep = 100/(searchPassword);
				for (int i = 4; i >= 0; i--){
				switch (searchPassword) {
					case 0:	PasswordBlock_total = Defines.nfc_EEPROM_PASSWORDS.SC1813;
							Clockname = "SC18.13easy//170413easy";
							publishProgress(0 , 125);
							break;
					case 1:	PasswordBlock_total = Defines.nfc_EEPROM_PASSWORDS.SC1810;
							Clockname = "SC18.10easy//170410easy";
							publishProgress(0 , 100);
							break;
					case 2:	PasswordBlock_total = Defines.nfc_EEPROM_PASSWORDS.SC1820;
							Clockname = "SC18.20easy//170420easy";
							publishProgress(0 , 75);
							break;
					case 3:	PasswordBlock_total = Defines.nfc_EEPROM_PASSWORDS.SC1814;
							Clockname = "SC18.14easy//170414easy";
							publishProgress(0 , 50);
							break;
					case 4:	PasswordBlock_total = Defines.nfc_EEPROM_PASSWORDS.SC1824;
							Clockname = "SC18.24easy//170424easy";
							publishProgress(0 , nextProgressstep);
							break;
				}
				
				String valueBlock1 = PasswordBlock_total[0];
				String valueBlock2 = PasswordBlock_total[1];
				String valueBlock3 = PasswordBlock_total[2];
				String valueBlock4 = PasswordBlock_total[3];
				String valueBlockTotal = "";
				// The first two strings are converted into PasswordData bytes 0 and 1, and the
				// last two into bytes 2 and 3.
				byte[] valueBlockWrite = (Helper.ConvertStringToHexBytes(valueBlockTotal + valueBlock1 + valueBlock2));
				PasswordData[0] = valueBlockWrite[0];
				PasswordData[1] = valueBlockWrite[1];
				valueBlockTotal = "";
				valueBlockWrite = (Helper.ConvertStringToHexBytes(valueBlockTotal + valueBlock3 + valueBlock4));
				PasswordData[2] = valueBlockWrite[0];
				PasswordData[3] = valueBlockWrite[1];

					// Resends while there is no answer or the answer starts with 1, at most 11
					// times because cpt runs from 0 to 10.
					while((PresentPasswordCommandAnswer == null || PresentPasswordCommandAnswer[0] == 1) && cpt <= 10){
						PresentPasswordCommandAnswer = NFCCommands.SendPresentPasswordCommand(tag, PasswordNumber, PasswordData, dataDevice);
						cpt++;}
							// Busy-waits until this thread's CPU clock has moved 50 ms; the
							// spinning loop itself uses up that time.
							long App_ms = SystemClock.currentThreadTimeMillis();
							while ((App_ms + 50) > (SystemClock.currentThreadTimeMillis())) {} // 50ms warten
								cpt = 0;
					// A first byte of 1 or -1 rejects the candidate and moves to the next; 0 is a
					// match and ends the search with Clockname set.
					if(PresentPasswordCommandAnswer[0] == 1){
						searchPassword--;
						PresentPasswordCommandAnswer = null;
						}							
					else if(PresentPasswordCommandAnswer[0] == -1){
						searchPassword--;
						PresentPasswordCommandAnswer = null;
						}
					else if(PresentPasswordCommandAnswer[0] == 0){
						pw_found = true;
						break;
						}
					}
					// The last candidate always sets Clockname, so only pw_found tells a match.
					if(pw_found == false || Clockname == null){
						read_successfull = false;
						break;
					}
					// Type progress is full once a password matched.
					publishProgress(0 , 100);		
					// --------------------------------------------------------------------------------
					// --------------------------------------------------------------------------------
					//             read the Data
					// --------------------------------------------------------------------------------
					// --------------------------------------------------------------------------------
					if(Clockname.equals("SC18.13easy//170413easy")){
						readSC1813();
						korrekteEasyUhrLaden = "SC18.13easy//170413easy";
					}
					else if(Clockname.equals("SC18.10easy//170410easy")){
						readSC18XX();
						korrekteEasyUhrLaden = "SC18.10easy//170410easy";
					}
					else if(Clockname.equals("SC18.20easy//170420easy")){
						readSC18XX();
						korrekteEasyUhrLaden = "SC18.20easy//170420easy";
					}
					else if(Clockname.equals("SC18.14easy//170414easy")){
						readSC18XX();
						korrekteEasyUhrLaden = "SC18.14easy//170414easy";
					}
					else if(Clockname.equals("SC18.24easy//170424easy")){
						readSC18XX();
						korrekteEasyUhrLaden = "SC18.24easy//170424easy";
					}
					
					// A failed read ends the loop; onPostExecute then shows the PIN message if
					// pw_setUnset is set, otherwise a read failure.
					if (read_successfull == false){
						canceled = true;
						connection_lost = true;
					}}
				else{
					publishProgress(0 , 0);
				}
				if (canceled) {nfcReaddialog.dismiss(); }
				// Checked after every pass, so a pass that is still waiting for a tag ends once 20
				// seconds are up.
				if(threadTimeout < SystemClock.elapsedRealtime()) bthreadTimeout = true;
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * Not AsyncTask's own publishProgress: i is the data percentage and password_status the
		 * type percentage. Both bars are set from the calling thread, the percentage texts on the
		 * UI thread. With i = 50 the bar shows 45 and the secondary bar 50.
		 */
		private void publishProgress(final int i,final int password_status){
			if (i > 5){
			pgbar.setProgress(i-5);
			}
			pgbar.setSecondaryProgress(i);
			passwordBar.setProgress(password_status);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Values above 100, such as the 125 of the last candidate, move the bar to its
					// maximum but leave the text unchanged.
					if(i <= 100)
					tv_Progress_procentage.setText("Data: " + (i) + "%");
					if(password_status <= 100)
					tv_Password_procentage.setText("Type: " + (password_status) + "%");
				}
			});
		
		}
		
		/**
		 * Closes the tag if it is still connected, then shows one outcome, checked in this order:
		 * success, which starts startReadProject; a PIN-protected tag; read failure; checksum
		 * error; unknown clock type.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (tag != null){ 
				NfcV nfcV = null;
				nfcV = NfcV.get(tag);
				// null for a tag that is not NfcV, e.g. a contactless card
				if (nfcV != null && nfcV.isConnected()) { try { nfcV.close(); } catch (IOException e) {e.printStackTrace(); } }
			}
			// -----------------------------------------------------------------
			// -----------------------------------------------------------------
			//             start next activity
			// -----------------------------------------------------------------
			// -----------------------------------------------------------------
	        if (read_successfull == true && Lesefehler == false) 
			{
				
	        	// The dialog must still be showing and the tag connected, otherwise a successful
	        	// read is still reported as a failure.
	        	if(nfcReaddialog.isShowing() && connected == true) {
				nfcReaddialog.dismiss();
				if (read_successfull) {
						NotificationManager mNotificationManager =(NotificationManager) getApplicationContext(). getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
						// Plays the bundled beep resource through notification id 0, so each
						// successful read replaces the previous notification. Android refuses a
						// notification without a small icon.
						NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.nfc_neu).setSound(Uri.parse("android.resource://de.ellano.pp60pro/raw/beep"));
						mNotificationManager.notify(0, mBuilder.build());
					nfcReaddialog.dismiss();
					// Passes on the clock name found by the password search, which selects the
					// clock data.
					startReadProject(korrekteEasyUhrLaden);
				}
				else{
					Toast.makeText(getApplicationContext(),getString(R.string.read) + 
							" " + getString(R.string.failure),Toast.LENGTH_SHORT).show();
					nfcReaddialog.dismiss();
				}
	        	connected = false;}
	        	else{
		        	Toast.makeText(getApplicationContext(),getString(R.string.read) + 
		        			" " + getString(R.string.failure),Toast.LENGTH_SHORT).show();
		        	nfcReaddialog.dismiss();
	        	}
			}
	        else if (pw_setUnset){
	        	nfcReaddialog.dismiss();
		    	Toast.makeText(getApplicationContext(),getString(R.string.pw_set),Toast.LENGTH_LONG).show();
	        }
	        else if(canceled && connection_lost) {
				nfcReaddialog.dismiss();
				Toast.makeText(getApplicationContext(),getString(R.string.read) 
						+ " " + getString(R.string.failure),Toast.LENGTH_LONG).show();
				nfcReaddialog.dismiss();
			}
	        else if(Lesefehler){
	        	Toast.makeText(getApplicationContext(),getString(R.string.CHECKSUM_ERROR),Toast.LENGTH_LONG).show();
	        	nfcReaddialog.dismiss();
	        }
	        else{
	        	Toast.makeText(getApplicationContext(),"Unknown Clocktype",Toast.LENGTH_LONG).show();
	        	nfcReaddialog.dismiss();
	        }
		}
		
		/**
		 * Reads an SC18.13 tag. It reads the block at address {0x00, 0x10}, then the blocks from
		 * byte 108 of a 33-block range. It stops on a PIN bit in byte 128 and checks two CRC16
		 * sums over bytes 112 to 117 and 120 to 125.
		 */
		protected void readSC1813() {
			publishProgress(0 , 100);
			long cpt = 0;			
			byte[] startAddress = new byte[2]; 
			startAddress[0] = 0x00;
			startAddress[1] = 0x10;
			int PIN_Code = 0;
			byte[] ReadResponse = new byte[4];
			int incrementAddressStart0 = startAddress[0];
			int incrementAddressStart1 = startAddress[1];
			byte[] temp = null;
			// && binds tighter than ||, so a null answer is retried without limit, while an answer
			// starting with 1 is retried until cpt exceeds 2.
			while (temp == null || temp[0] == 1 && (cpt <= 2)) {
				temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
				cpt++;}
			cpt = 0;
			// A block that still failed marks the connection as lost.
			if (temp[0] != 0){
				connected = false;
				connection_lost = true;
			}
			for(int j=1; j <= 4; j++){
				if(temp[0] == 0) ReadResponse[j-1] = temp[j];
				else 			ReadResponse[j-1] = (byte)0xFF;
			}     
			
		      long App_ms = SystemClock.currentThreadTimeMillis();
		      while ((App_ms + 50) > (SystemClock.currentThreadTimeMillis())) {} // 50ms warten
		     	String startAddressString	=	String.valueOf(0);
				startAddressString			= 	Helper.castHexKeyboard(startAddressString);
				startAddressString 			= 	Helper.FormatStringAddressStart(startAddressString, dataDevice);
				byte[] addressStart			= 	Helper.ConvertStringToHexBytes(startAddressString);
				String sNbOfBlock			=	String.valueOf(33);
				sNbOfBlock					= 	Helper.FormatStringNbBlockInteger(sNbOfBlock, startAddressString, dataDevice);
				byte[] numberOfBlockToRead	= 	Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(sNbOfBlock));
      			boolean checkCorrectAnswer = true;
      			// Four bytes per block, with the count taken from the second byte Helper returns.
      			int NbBytesToRead =  numberOfBlockToRead[1] * 4;
				byte[]	FinalResponse  = new byte[NbBytesToRead + 3];
				NFC_read_Data = 	new byte[NbBytesToRead + 3];
			
			// only the blocks from byte 108 on are read
			for(int i = 108; i <= NbBytesToRead - 4; i += 4){
				// The block number is i / 4 on top of the start address; if addressStart is {0,
				// 0}, offset 108 addresses block 27.
				incrementAddressStart0 = addressStart[0] + i/256;
				incrementAddressStart1 = addressStart[1] + (i/4) - (incrementAddressStart0 * 255);
				temp = null;
				while (temp == null || temp[0] == 1 && (cpt <= 2)){
      			  	temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
      			  	cpt++;}
      			  cpt = 0;
      			if (temp[0] != 0){
      			  checkCorrectAnswer = false;
      			  read_successfull = false;
      			  connected = false;
      			  connection_lost = true;}
					if(i == 0){
						for(int j=1; j <= 4; j++){
							if(temp[0] == 0) 	{FinalResponse[j-1] 	= temp[j]; NFC_read_Data[j-1] 			= temp[j] ;}
							else 						{FinalResponse[j-1] 	= (byte) 0xFF; NFC_read_Data[j-1] 			= (byte)0xFF;}										}}
					else{
						for(int j=1; j <= 4; j++){
							if(temp[0] == 0) 	{FinalResponse[i+j-1]	= temp[j]; NFC_read_Data[i+j-1]			= temp[j];}
							else 						{FinalResponse[j-1] 	= (byte) 0xFF; NFC_read_Data[j-1] 			= (byte)0xFF;}										}}
					// NbBytesToRead / 100 is an integer division, so the data percentage moves in
					// whole steps of that divisor.
					publishProgress(i / (NbBytesToRead/100), 100);
					if(connected == false) break;
			}
			// Bit 0 of byte 128 set means the tag is PIN-protected; the read then counts as failed
			// and pw_setUnset is reported.
			PIN_Code = NFC_read_Data[128]&1;
			if(PIN_Code == 1){
				pw_setUnset = true; 
				read_successfull = false;
				connected = false;
				connection_lost = true;
			}
			else{
				// The end index is exclusive, so bytes 112 to 117 are summed. The stored sum is
				// little-endian in bytes 118 and 119, e.g. 0x34 and 0x12 give 0x1234.
				checksumm_location       = GenerateChecksumCRC16(NFC_read_Data,112,118);
				checksumm_location_clock = (NFC_read_Data[119]&0xFF)<<8;
				checksumm_location_clock |= (NFC_read_Data[118]&0xFF);
				// Same check for bytes 120 to 125 against the sum in bytes 126 and 127.
				checksumm_swt            = GenerateChecksumCRC16(NFC_read_Data,120,126);
				checksumm_swt_clock      = (NFC_read_Data[127]&0xFF)<<8;
				checksumm_swt_clock      |= (NFC_read_Data[126]&0xFF);
				// Checkload daten
				
				if (checkCorrectAnswer == false) 												FinalResponse[0] = (byte)0xAE;
				else if (checksumm_location != checksumm_location_clock || checksumm_swt != checksumm_swt_clock){ 
					// A mismatch leaves read_successfull false; since connection_lost is not set
					// here, onPostExecute reports an unknown clock type.
					read_successfull = false;
				}
				else 	{
					bchecksumm_location = true;
					read_successfull = true;
					connected = true;
				}
			}
			}
		/**
		 * Reads an SC18 tag of the other types block by block over 512 bytes, stops on a PIN flag
		 * in block 1, and sets Lesefehler when either of two CRC16 sums differs from the sum
		 * stored on the tag.
		 */
		protected void readSC18XX() {
			publishProgress(0 , 100);
	    	long cpt = 0;
			String startAddressString	=	String.valueOf(0);
			startAddressString			= 	Helper.castHexKeyboard(startAddressString);
			startAddressString 			= 	Helper.FormatStringAddressStart(startAddressString, dataDevice);
			byte[] addressStart			= 	Helper.ConvertStringToHexBytes(startAddressString);
			String sNbOfBlock			=	String.valueOf(127);
			sNbOfBlock					= 	Helper.FormatStringNbBlockInteger(sNbOfBlock, startAddressString, dataDevice);
			byte[] numberOfBlockToRead	= 	Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(sNbOfBlock));
			boolean checkCorrectAnswer = true;
			int NbBytesToRead =  numberOfBlockToRead[1] * 4;
			byte[]	FinalResponse  = new byte[NbBytesToRead + 4];
			int error_counter = 0;
			NFC_read_Data = 	new byte[NbBytesToRead + 4];
			// Offsets 0 to 508 in steps of 4 are blocks 0 to 127; the high address byte goes up by
			// one from offset 256.
			for(int i = 0; i < 512; i += 4){
				int incrementAddressStart0 = (addressStart[0] + (i/256) );
				int incrementAddressStart1 = (addressStart[1] + (i/4));
				byte[] temp = null;
				// As in readSC1813: null answers are retried without limit, answers starting with
				// 1 until cpt exceeds 2.
				while (temp == null || temp[0] == 1 && (cpt <= 2)){
					temp = NFCCommands.SendReadSingleBlockCommand(tag, new byte[]{(byte) incrementAddressStart0, (byte) incrementAddressStart1}, dataDevice);
					cpt++;}
				cpt = 0;
				// A good block resets the error count and sets the success flags again, so after
				// the loop they reflect the last block.
				if(temp[0] == 0){
					checkCorrectAnswer = true;
					read_successfull = true;
					connected = true;
					error_counter = 0;
					for(int j=1; j <= 4; j++){
						if(temp[0] == 0) 	{NFC_read_Data[j-1+i]			= temp[j];}
						else 						{NFC_read_Data[j-1+i]			= (byte)0xFF;}										}			}
				else{
					checkCorrectAnswer = false;
					read_successfull = false;
					connected = false;
					connection_lost = true;
					error_counter++;
					// Ten failures in a row end the loop with the flags still showing failure.
					if(error_counter >= 10) break;
					// retry the same block
					if(i != 0) i -= 4;
					else	   i = 0;
				}
				// At i == 4, block 1 (bytes 4 to 7) has just been read. Bit 0 of byte 6 set means
				// the tag is PIN-protected, and the read stops immediately. An unprogrammed byte 6
				// (0xFF) sets no PIN.
				if(i == 4 && (NFC_read_Data[6] & 0xFF) != 255){
					int PIN_Code = NFC_read_Data[6]&1;
					if(PIN_Code == 1){
						pw_setUnset = true;
						read_successfull = false;
						connected = false;
						connection_lost = true;
						return;
					}
				}
				// If NbBytesToRead is 512 the divisor is 5, so offset 250 reports 50 %.
				publishProgress(i / (NbBytesToRead/100), 100);
			}
			// Success needs the last block read to have succeeded.
			if(checkCorrectAnswer && connected){
				read_successfull = true;
			}
			
			
			
			// Bytes 48 to 57 are summed and compared with the little-endian sum stored in bytes 58
			// and 59.
			int Checksumme_internal               	 = GenerateChecksumCRC16(NFC_read_Data,48,58);
			int Checksumme_EEPROM                 	 = (NFC_read_Data[59]&0xFF)<<8;
			Checksumme_EEPROM                        |= (NFC_read_Data[58]&0xFF);
			if(Checksumme_EEPROM != Checksumme_internal){ 
				Lesefehler = true;}
			
			// The data area, bytes 64 to 511, is checked against the sum in bytes 62 and 63;
			// Lesefehler stays set from the first check either way.
			Checksumme_internal               	 = GenerateChecksumCRC16(NFC_read_Data,64,512);
			int Checksumme_temp                 	 = (NFC_read_Data[63]&0xFF)<<8;
			if((Checksumme_temp | (NFC_read_Data[62]&0xFF)) != Checksumme_internal &&	Lesefehler == false){ 
				Lesefehler = true;}
		}
	} // End of readDatatoNFCTask
	
	/**
	 * Turns the clock name found by the NFC read into its config word, clock type, channel count
	 * and name in CkgData, then starts MainActivity with PROJECT_ACTION 2 and the bytes read from
	 * the tag.
	 */
	private void startReadProject(String geleseneUhr){
		
		int ConfigWord = 0x0000;
		int ClockType = 0;
		int ChannelCount = 0;
		String ClockName = null;
		// Always exactly one entry, so the final branch below is the one that runs.
		String[] ClockNames = {null};
		// A name not listed here leaves config word 0, type 0, channel count 0 and a null name,
		// which are still written to CkgData.
		if(geleseneUhr.equals("SC18.13easy//170413easy")){
			ClockNames[0] = "SC18.13easy//170413easy";
			ConfigWord = 0x020C;
			ClockType = 1;
			ChannelCount = 1;
			ClockName = "SC18.13easy//170413easy";
		}
		else if(geleseneUhr.equals("SC18.10easy//170410easy")){
			ClockNames[0] = "SC18.10easy//170410easy";
			ConfigWord = 0x1C21;
			ClockType = 4;
			ChannelCount = 1;
			ClockName = "SC18.10easy//170410easy";
		}
		else if(geleseneUhr.equals("SC18.20easy//170420easy")){
			ClockNames[0] = "SC18.20easy//170420easy";
			ConfigWord = 0x1C21;
			ClockType = 4;
			ChannelCount = 2;
			ClockName = "SC18.20easy//170420easy";
		}
		else if(geleseneUhr.equals("SC18.14easy//170414easy")){
			ClockNames[0] = "SC18.14easy//170414easy";
			ConfigWord = 0x1C2D;
			ClockType = 1;
			ChannelCount = 1;
			ClockName = "SC18.14easy//170414easy";
		}
		else if(geleseneUhr.equals("SC18.24easy//170424easy")){
			ClockNames[0] = "SC18.24easy//170424easy";
			ConfigWord = 0x1C2D;
			ClockType = 1;
			ChannelCount = 2;
			ClockName = "SC18.24easy//170424easy";
		}
		
		// set the clock data
		CkgData.setConfigword(ConfigWord);
		CkgData.setClockType(ClockType);
		CkgData.setChannelCount(ChannelCount);
		CkgData.setClockName(ClockName);
		
		if (ClockNames == null){
			Toast.makeText(getApplicationContext(), getString(R.string.cld_invalid), Toast.LENGTH_SHORT).show();
		} 
		else if (ClockNames.length > 1) {
			// show clock chooser
			receiveSelection = 0;
			// Finds the position of the read clock among the names.
			for(int i = 0;i < ClockNames.length;i++){
				if(ClockNames[i].equals(geleseneUhr)){
					receiveSelection = i;
					break;
				}
			}
			if(receiveSelection >= 0){
				CkgData.setConfigwordSelected(receiveSelection);
				intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
				intent.putExtra("PROJECT_ACTION",2);
				intent.putExtra("READ_ACTION",NFC_read_Data);
				intent.putExtra("EASY", "EASY");
				
				startActivityForResult(intent,0);
			} 
		} 
		else {
			// Clock word is correct and unique 
			intent = new Intent(StartupActivity_easy_pro.this, MainActivity.class);
			intent.putExtra("PROJECT_ACTION",2);
			// NFC_read_Data is the array filled by readSC1813 or readSC18XX in this read.
			intent.putExtra("READ_ACTION",NFC_read_Data);
			// Read data, Open a new StartupActivity
			StartupActivity_easy_pro.this.startActivityForResult(intent,0);
		}
	}

	/**
	 * Last tag delivered to onNewIntent. Static, so it stays set across reads and instances, and
	 * the task's loop reads it on every pass.
	 */
	static Tag tag ;
	/**
	 * Reassigned from the application object in onNewIntent; that value is what the NFC commands
	 * receive.
	 */
	DataDevice dataDevice = (DataDevice) this.getApplication();
	/**
	 * Answer to the system info request; non-null means the tag responded and the password search
	 * may run.
	 */
	private byte[] GetSystemInfoAnswer;
	/**
	 * Tag memory filled by the read methods and handed to MainActivity as READ_ACTION.
	 */
	private byte[] NFC_read_Data;
	/**
	 * Created by the Read button and used by every stage of the task.
	 */
	private ProgressDialog nfcReaddialog = null;
	ProgressBar pgbar = null;
	ProgressBar passwordBar = null;
	TextView tv_Password_procentage, tv_Progress_procentage;
	/**
	 * Written in onResume and onPause from the presence of NFC hardware; onPreExecute cancels the
	 * task when it is false.
	 */
	Boolean b_NFC_available = false; 
	/**
	 * Answer to the last password command; the first byte decides match (0) or rejection (1 or
	 * -1).
	 */
	private byte[] PresentPasswordCommandAnswer = null;

	private byte[] WritePasswordCommandAnswer = null;
	/**
	 * Sent with every password attempt together with PasswordData.
	 */
	private byte PasswordNumber = 0x01;
	/**
	 * Four bytes filled from the current password candidate before each attempt.
	 */
	private byte[] PasswordData = new byte[4];
	
    // The Handler that gets information back from the BluetoothSerialService
    private final Handler handlerBT = new Handler() {
        // Message 4 stores the device name; message 1 carries the new service state in arg1: 3
        // connected, 2 connecting, 0 or 1 nothing connected. The field is created with the
        // activity, so onCreate can already pass it to the service.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 4: // device name
                GetSerialService().SetDeviceName(msg.getData().getString("device_name"));
                break;
            case 1: // state change
                switch (msg.arg1) {
                    case 3: // uC Found
                    	buttonRead.setText(res.getString(R.string.readDataKey_BT));
                    	buttonRead.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null, res.getDrawable(R.drawable.stat_sys_data_bluetooth),  null);
                    	// Only a connection started from the Read button reads; the flag is
                    	// cleared first, so the read runs once.
                    	if (autoRead) {
                    		autoRead = false;
                    		try {
								// Sleeps one second on the handler's thread before reading.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
                    		preReceiveData();
                        }
                        break;
                    case 2: // connecting
                    	buttonRead.setText(res.getString(R.string.connecting));
                        break;
                    case 0: // Nothing connected
                    // A drop to 0 or 1 while autoRead is set means the connection attempt failed;
                    // the user is told the pair was not found.
                    case 1: // Nothing connected
                    	buttonRead.setText(res.getString(R.string.readDataKey_BT));
                    	buttonRead.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy), null, res.getDrawable(R.drawable.device_access_bluetooth_gray),  null);
                        if (autoRead) {
                        	autoRead = false;
                           Toast.makeText(getApplicationContext(),getString(R.string.CONNECTION_PAIR_NOT_FOUND),Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
            }
        }
    };
    
      /**
       * CRC-16 with polynomial 0x1021, start value 0xFFFF, most significant bit first and no final
       * XOR; for the ASCII bytes "123456789" it gives 0x29B1. endByte is exclusive, so an empty
       * range returns 0xFFFF.
       */
      public static int GenerateChecksumCRC16(byte[] data,int startByte,int endByte)
      {
              int CRC16 = 0xFFFF;
              int b = 8; // bit counter
                for(int LoopRX=startByte;LoopRX<endByte;LoopRX++)
              {
                      // A negative byte is sign-extended, but the extra high bits are shifted away
                      // and never reach bit 15, and the final mask removes them.
                      CRC16 ^= (data[LoopRX]) << 8;
                        do {
                          // XOR with polynomial when bit 16 is set
                          if ((CRC16 & 0x8000) != 0) CRC16 = (CRC16 << 1) ^ 0x1021;
                        else CRC16 <<= 1;
                        } while(--b > 0);
                  // Each byte runs through eight shift steps before the counter is reset for the
                  // next byte.
                  b = 8; // Reset bit counter
            }
              // return the checksum
                return (CRC16 & 0x0000FFFF);
      }
      /**
       * Index of the clock the user picked in preReceiveData's chooser; startReadProject also sets
       * it.
       */
      int receiveSelection = 0;
      /**
       * Name of the manual for the current line; it is both the asset name under "manual/" and the
       * name of the copy in internal storage.
       */
      private String getBA_Name() {
  		if(intentMessage.get("easy").equals("easy")) 	return getString(R.string.manual_nfc);
  		else 											return getString(R.string.manual);
      }
      /**
       * Opens the line's manual from the "manual/" asset folder; returns null after printing the
       * error when the asset cannot be opened.
       */
      private InputStream getBA_Inputstream(AssetManager am) {
    	  InputStream bs = null;
  		if(intentMessage.get("easy").equals("easy")) 	
  			try { bs = am.open("manual/" + getString(R.string.manual_nfc)); } 
  			catch (IOException e) { e.printStackTrace(); }
  		else 											
  			try { bs = am.open("manual/" + getString(R.string.manual)); } 
  			catch (IOException e) { e.printStackTrace(); }
  		return bs;
      }
}
