/*
 * Runs the start screen of an app that creates, opens and deletes .cld project files and reads
 * data from a clock device over Bluetooth or NFC, then hands the work to MainActivity. Every path
 * ends in startActivityForResult with a PROJECT_ACTION extra: 0 with a new file name and clock
 * name, 1 with a file path, 2 with the raw bytes read from the device. New projects go through
 * three chained dialogs (name, clock group, clock), which share the selectedFile and alert fields.
 * A static BluetoothSerialService reports its state to handlerBT, which can start a read by itself
 * when autoRead is set. NFC reads poll the static tag field, set by onNewIntent, in a background
 * task. Bytes read either way are matched to clock names through CkgData by a 16-bit word before
 * MainActivity starts.
 */
package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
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
import de.ellano.pp60pro.utilities.InputCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

public class StartupActivity extends Activity {

	/**
	 * Last NFC tag stored by onNewIntent. It is static so the polling loop of readDatatoNFCTask
	 * sees a tag that arrives while it runs; it is null until a tag has been stored.
	 */
	static Tag tag;
	/**
	 * Set again in each onCreate and reachable from other classes through this static field.
	 */
	public static AssetManager assetManager;
	private TextView titleView;
	private TextView aboutView;
	private Button buttonNew;
	private Button buttonOpen;
	private Button buttonRead_BT;
	private Button buttonManual;
	private Button buttonRead_NFC;
	private Button buttonDelete;
	private Resources res;
	private Context appContext;
	/**
	 * The item click listeners of the clock type, clock and file chooser dialogs use this to
	 * enable their OK button. Each of those methods reassigns it right after create, before any
	 * row can be tapped.
	 */
	private AlertDialog alert;
	private static InputMethodManager inputManager;
	/**
	 * Project name with the .cld ending, kept from the name dialog until the clock chooser's OK
	 * passes it to MainActivity.
	 */
	private String newProjectName;
	private String clockName;
	/**
	 * Folder that received attachments are copied into and that names are checked against for
	 * clashes. It is static because the static name helpers read it; onCreate sets it before any
	 * of them run.
	 */
	private static File extFileDir;
	private Intent intent;
	/**
	 * Row index picked in whichever chooser dialog is open. The clock type, clock and file
	 * choosers all write it, and each OK handler reads it.
	 */
	int selectedFile;
	/**
	 * Static so the connection outlives a recreated activity; its messages go to handlerBT of the
	 * instance that built it.
	 */
	private static BluetoothSerialService serialService = null;
	/**
	 * Set when the read button starts a connect, so that handlerBT starts a read once the
	 * connection reaches state 3. It is cleared when that read starts or when the state falls back
	 * to 0 or 1.
	 */
	private static boolean autoRead = false;

	public static BluetoothSerialService GetSerialService() {
		return serialService;
	}

	public static void SetSerialService(BluetoothSerialService ss) {
		serialService = ss;
	}

	private ProgressDialog nfcReaddialog = null;
	ProgressBar pgbar = null;
	/**
	 * onNewIntent sets this to the application object together with the tag, and the NFC commands
	 * are passed this object.
	 */
	DataDevice dataDevice = (DataDevice) getApplication();
	/**
	 * Answers of the NFC commands. The present-password answer keeps its value from pass to pass,
	 * and NFC_read_Data holds the bytes that startReadProject decodes.
	 */
	private byte[] GetSystemInfoAnswer, PresentPasswordCommandAnswer = null,
			WritePasswordCommandAnswer = null, NFC_read_Data;

	/**
	 * Password slot number sent with the present-password command.
	 */
	private byte PasswordNumber = (byte) 0x01;
	/**
	 * Four password bytes, filled in doInBackground before the present-password attempts.
	 */
	private byte[] PasswordData = new byte[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service is static, so it survives the activity being recreated. A missing or idle
		// one (onDestroy stops it) is built anew with this instance's handler.
		if (serialService == null || serialService.getState() == 0) {
		    serialService = new BluetoothSerialService(this, handlerBT);
		}
		
		res = getResources();

		appContext = getApplicationContext();

		assetManager = getAssets();

		// The custom title feature has to be requested before setContentView, or the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.startup_screen);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_layout);
		titleView = (TextView) findViewById(R.id.title_left_text);
		titleView.setText(getString(R.string.app_name));

		aboutView = (TextView) findViewById(R.id.projectAbout);
		String version = "";
		// If the package entry is missing, version stays empty and the about text shows the
		// version label with no number.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		aboutView.setText(getString(R.string.version) + " " + version + "\n" + getString(R.string.about));

		inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		buttonManual = (Button)findViewById(R.id.manual);
		buttonManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    try {
			        // The manual is copied only when some app can view PDFs. Otherwise a toast
			        // shows the pdf_viewer text instead.
			        if (isPdfAppAvailable()) {
	                    String filename = getString(R.string.manual);
	                    AssetManager am = getAssets();
	                    // The asset is copied to the app's files folder under the same name,
	                    // because another app cannot read this app's assets and is given a file
	                    // Uri instead.
	                    InputStream inputStream = am.open("manual/"+getString(R.string.manual));
	                    
	                    String outFilename = getFilesDir() + "/" + filename;    
	                    // MODE_WORLD_READABLE makes the copy readable for the viewer app that
	                    // opens it through the file Uri.
	                    FileOutputStream outputStream = openFileOutput(filename, Context.MODE_WORLD_READABLE);
	                    copy(inputStream, outputStream);
	                    outputStream.flush();
	                    outputStream.close();
	                    inputStream.close();

	                    File file = new File(outFilename);
	                    Intent intent = new Intent();
	                    intent.setAction(android.content.Intent.ACTION_VIEW);
	                    Uri uri = Uri.fromFile(file);
	                    intent.setDataAndType(uri, "application/pdf");
	                    inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
	                    startActivity(intent);
	                } else {
	                    Toast.makeText(getApplicationContext(),
	                                   getString(R.string.pdf_viewer), 
	                                   Toast.LENGTH_SHORT).show();
	                }
			    } catch (Exception e) {
			        // Any failure while copying or starting the viewer is only logged, so the
			        // click then has no visible effect.
			        Log.e("PdfHandler", "Error handling the PDF file", e );  
			    }
			}
		});

		buttonNew = (Button) findViewById(R.id.projectNew);
		buttonNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				

				// The keyboard is forced up for the name field; both dialog buttons hide it again.
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				// InputCheck supplies the filter that limits what can be typed into the name
				// field.
				InputFilter filter = InputCheck.getInputFilter();
				final EditText projectName = new EditText(StartupActivity.this);
				projectName.setFilters(new InputFilter[] { filter });
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(StartupActivity.this);
				dialogBuilder.setView(projectName);
				dialogBuilder.setTitle(getString(R.string.project_choose_name));
				dialogBuilder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						String filename = projectName.getText().toString();

						((ViewGroup) projectName.getParent()).removeView(projectName);

						inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);

						// An empty name is ignored without a message; the text watcher normally
						// keeps OK disabled for it anyway.
						if (filename.length() != 0) {
								CldDataDaemmerung.resetOptions();   //neue CLD, Bit-Einstellungen löschen	
								newProjectName = InputCheck.addCldIfNotPresent(filename);	//endet mit ".cld"
								// Next step of the chain: clock group, then clock, then
								// MainActivity with PROJECT_ACTION 0.
								showClockTypeDialog();

							}
						}
					});
				dialogBuilder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
					}
				});
				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
				// OK starts disabled because the field is empty, and the text watcher enables it
				// later. getButton only returns the button once the dialog is shown, so this line
				// must follow show().
				alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				attachListenerToVerifyInput(projectName, alertDialog);
			}
		});

		buttonOpen = (Button) findViewById(R.id.projectOpen);
		buttonOpen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// false selects the open flow; the delete button passes true to the same method.
				checkStorageAccessAndFindClds(false);
			}
		});

		buttonRead_NFC = (Button) findViewById (R.id.projectRead_NFC);
		buttonRead_NFC.setOnClickListener (new View.OnClickListener()
		{
			public void onClick(View v)

			{

				// hier wird das Aktivitaetssignal des Dialogs eingestellt

				nfcReaddialog = new ProgressDialog(StartupActivity.this);

				// Each click builds a new dialog and a new task. The task reads the dialog from
				// the nfcReaddialog field, so the dialog is assigned first.
				readDatatoNFCTask readNFCdata = new readDatatoNFCTask();

				// A newly built task is in PENDING state, so execute starts it.
				if (readNFCdata.getStatus() == AsyncTask.Status.PENDING) {
					readNFCdata.execute();}
				else if (readNFCdata.getStatus() == AsyncTask.Status.RUNNING) {
					readNFCdata.cancel(true);
					readNFCdata.execute();}	
			}
		});

		buttonRead_BT = (Button) findViewById (R.id.projectRead);
		buttonRead_BT.setOnClickListener (new Button.OnClickListener()
		{	
			public void onClick(View v) {
				// Hides the keyboard before any dialog or read starts.
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

				// When the service has no adapter yet, a click only fetches the default adapter
				// and, if Bluetooth is off, asks the user to turn it on. Connecting or reading
				// happens on a later click.
				if (GetSerialService().GetBluetoothAdapter() == null) {
					GetSerialService().SetBluetoothAdapter(BluetoothAdapter.getDefaultAdapter());
					if (GetSerialService().GetBluetoothAdapter() == null) {
						// getDefaultAdapter gives null on a device without Bluetooth, and the
						// click then does nothing.
						return;
					}
					if (!GetSerialService().GetBluetoothAdapter().isEnabled()) {
						Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Request code 2 has no case in onActivityResult, so after enabling
						// Bluetooth the user clicks again.
						startActivityForResult(enableIntent, 2);
					}
				} else {
					// With state 0 a connect is started. Any other state goes straight to
					// preReceiveData, which reads only in state 3 and shows not_connected
					// otherwise.
					if (GetSerialService().getState() == 0) {
						// connect
						if (GetSerialService().GetBluetoothAdapter().isEnabled()) {
							// The first bonded device named exactly PP60 is connected. Devices
							// with a null or different name are skipped, and a connect that throws
							// moves on to the next device.
							boolean foundPP60 = false;
							Set<BluetoothDevice> devs = GetSerialService().GetBluetoothAdapter().getBondedDevices();
							for (BluetoothDevice bluetoothDevice : devs) {
								Log.d("Bonded devices: names", String.valueOf(bluetoothDevice.getName()));	// the name can be unknown (null)
								if ("PP60".equals(bluetoothDevice.getName())) {
									try {
										Log.d("Bonded devices", "PP60 found");
										serialService.connect(bluetoothDevice);
										foundPP60 = true;
										break;
									} catch (Exception e) {									
									}
								}
								
							}
							if (foundPP60 == false) {
								// With no bonded PP60, the user picks a device in
								// DeviceListActivity, and onActivityResult connects to it under
								// request code 1.
								Intent serverIntent = new Intent(StartupActivity.this, DeviceListActivity.class);
								startActivityForResult(serverIntent, 1);
							}
							// Set on both paths, so whichever connect succeeds makes handlerBT
							// start the read.
							autoRead = true;
						} else {
							Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						}
					} else {
						// An existing connection is read at once, without waiting for a state
						// change.
						preReceiveData();
					}
				}
			}
		});

		buttonDelete = (Button) findViewById(R.id.projectDelete);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkStorageAccessAndFindClds(true);
			}
		});

		// BEGIN Check if started by a file intent (an E-Mail attachment or the
		// like)
		Intent startIntent = getIntent();
		// The scheme decides whether the app was opened with a file to show. With neither file nor
		// content scheme, the start screen just waits for the buttons.
		String uriString = startIntent.getDataString();
		String scheme = startIntent.getScheme();
		Uri uri = null;

		// On API 10 and below the external files folder path is built by hand in
		// getExFileDirForAPI10.
		if (Build.VERSION.SDK_INT <= 10) {
			extFileDir = getExFileDirForAPI10();
		} else {
			extFileDir = getExternalFilesDir(null);
		}

		// For file URIs the path is taken with its %-escapes decoded, and MainActivity opens the
		// file in place.
		if ("file".equals(scheme)) {
			uriString = startIntent.getData().getPath();
			File file = new File(uriString);
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("PROJECT_ACTION", 1);
			intent.putExtra("FILE_PATH", file.getAbsolutePath());
			inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			// Request code 0 has no case in onActivityResult, so the result of MainActivity is not
			// used.
			startActivityForResult(intent, 0);
		} else if ("content".equals(scheme)) {
			Log.d("Startup Intent", "Email");
			uri = startIntent.getData();
			// The provider's display name becomes the local file name. A clash with an existing
			// project gets a numbered name from checkIfFileNameExists.
			String name = getContentName(getContentResolver(), uri);
			Log.d("Startup Intent", name);
			File file = new File(extFileDir, name);
			Log.d("Startup Intent", file.getAbsolutePath());
			InputStream is;
			FileOutputStream fos;
			try {
				Log.d("Startup Intent", "getContentResolver()");
				is = getContentResolver().openInputStream(uri);
				Log.d("Startup Intent", "createNewFile");
				// createNewFile makes an empty file only if none exists; the copy below then fills
				// it.
				file.createNewFile();
				fos = new FileOutputStream(file);
				// copy the whole stream, available() may not report the full size
				copy(is, fos);
				is.close();
				fos.close();
			} catch (Exception e) {
				// A failed copy is only printed, and MainActivity is still started with the path.
				e.printStackTrace();
			}
			Log.d("Startup Intent", "Create Intent for MainActivity");
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("PROJECT_ACTION", 1);
			intent.putExtra("FILE_PATH", file.getAbsolutePath());
			inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			startActivityForResult(intent, 0);
		}
		// END Check if started by a file intent (an E-Mail attachment or the
		// like)
	}

	/**
	 * Reads the device memory over Bluetooth when the service is in state 3, then routes the bytes
	 * to MainActivity as PROJECT_ACTION 2. readHex fills the 1667-byte buffer and returns a string
	 * resource id, R.string.Ok on success, which the toasts show as text. The first two bytes form
	 * a little-endian config word that CkgData maps to clock names; for example data[0]=0x34 and
	 * data[1]=0x12 give 0x1234. The method always returns true.
	 */
	private boolean preReceiveData() {
		if (GetSerialService() != null && GetSerialService().getState() == 3) {
			final byte[] data = new byte[1667];
			int result = GetSerialService().readHex(data);
			if (result != R.string.Ok) {
				Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(result), Toast.LENGTH_SHORT).show();
			}
			else {
				// A first byte of 0x0f, 0x7f, 0xff or 0x00 counts as an empty clock, and the flow
				// stops with a toast.
				if (result == R.string.Ok && (data[0] == 0x0f || data[0] == 0x7f || data[0] == (byte) 0xff || data[0] == 0x00)) {
					// clock is empty
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(R.string.cld_empty), Toast.LENGTH_SHORT).show();
				}
				else if (result == R.string.Ok && data[0] != 0x0f && data[0] != 0x7f && data[0] != (byte) 0xff && data[0] != 0x00) {
					// data successfully read
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(result), Toast.LENGTH_SHORT).show();
					// No names from CkgData means the data is invalid. Several names open a choice
					// dialog. A single name sets CkgData from the word directly and starts
					// MainActivity without a dialog.
					String[] items = CkgData.getClockNames(((data[1] & 0xFF) << 8) + (data[0] & 0xFF));
					if (items == null) {
						// warning CLD invalid
						Toast.makeText(getApplicationContext(), getString(R.string.cld_invalid), Toast.LENGTH_SHORT).show();
					}
					else if (items.length > 1) {
						// more than one clock is possible -> choose
						receiveSelection = 0;
						// receiveSelection was reset to 0 to match the preselected row 0, because
						// the item listener fires only when the user taps a row.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.uhrtypwaehlen));
						builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								receiveSelection = which;
							}
						});
						builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (receiveSelection >= 0) {
									// Tells CkgData, by row index, which of the offered clocks was
									// chosen.
									CkgData.setConfigwordSelected(receiveSelection);
									intent = new Intent(StartupActivity.this, MainActivity.class);
									intent.putExtra("PROJECT_ACTION", 2);
									// data is final so the listener can capture it, and the whole
									// buffer goes to MainActivity as an extra.
									intent.putExtra("READ_ACTION", data);
									inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
									startActivityForResult(intent, 0);
									dialog.dismiss();
								}
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
					}
					else {
						// one definite clock found
						CkgData.compareConfigwordsAndSet(((data[1] & 0xFF) << 8) + (data[0] & 0xFF));
						intent = new Intent(StartupActivity.this, MainActivity.class);
						intent.putExtra("PROJECT_ACTION", 2);
						intent.putExtra("READ_ACTION", data);
						inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						startActivityForResult(intent, 0);
					}
				}
				else {
					// connection error
					Toast.makeText(getApplicationContext(), getString(R.string.read) + " " + getString(R.string.CONNECTION_RxError), Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.not_connected),
					Toast.LENGTH_SHORT);
			toast.show();
		}
		return true;
	}

	/**
	 * Picks a local name for a content URI. The provider's DISPLAY_NAME is cut to its last path
	 * part, so "docs/plan.cld" becomes "plan.cld", and is then made unique by
	 * checkIfFileNameExists. Only the first row of the query is read.
	 */
	private static String getContentName(ContentResolver resolver, Uri uri) {
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();
		int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		if (nameIndex >= 0) {
			String displayName = cursor.getString(nameIndex);
			if (displayName != null) {
				displayName = new File(displayName).getName();
			}
			return checkIfFileNameExists(displayName);
		} else {
			// Without a display name the URI's last segment names the file.
			return checkIfFileNameExists(InputCheck.addCldIfNotPresent(uri.getLastPathSegment()));
		}
	}

	/**
	 * Returns the name unchanged when InputCheck reports 0 for it in extFileDir. Otherwise the
	 * reported number goes in brackets before a .cld ending. For example "plan.cld" with a result
	 * of 2 becomes "plan(2).cld", and "plan" also becomes "plan(2).cld".
	 */
	private static String checkIfFileNameExists(String newName) {
		String name = newName;
		int number = InputCheck.checkIfFileNameExists(name, extFileDir);
		// For a name shorter than four characters, the offset passed to regionMatches is negative,
		// which counts as no match, so nothing is cut off.
		if (number != 0) {
			// file exists
			if (newName.regionMatches(newName.length() - 4, ".cld", 0, 4)) {
				newName = newName.substring(0, newName.length() - 4);
			}
			newName = newName + "(" + number + ").cld";
		}

		return newName;
	}

	/**
	 * Only request code 1, a device picked in DeviceListActivity, is handled: its address becomes
	 * the service's device and connect starts. Codes 0 and 2 fall through to the default. autoRead
	 * was already set by the read button, so handlerBT reads once the connection is up.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// Only RESULT_OK carries the address extra; a cancelled pick leaves the service
				// unconnected.
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				GetSerialService().SetBluetoothDevice(GetSerialService().GetBluetoothAdapter().getRemoteDevice(address));
				serialService.connect(GetSerialService().GetBluetoothDevice());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Second step of the new-project chain. The user picks a clock group from the ClockType array,
	 * and OK maps that row to a negative group id for showClockChooserDialog. Cancel ends the
	 * chain without creating anything.
	 */
	private void showClockTypeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.uhrtypwaehlen));
		// Row 0 is preselected and OK is never disabled here, so OK can be pressed without tapping
		// a row.
		builder.setSingleChoiceItems(R.array.ClockType, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedFile = which;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// map the position in the clock type list to the clock group id
				int chosen = -1;
				// For example, row 3 gives -2. Row 0 and any row above 5 keep -1.
				switch (selectedFile) {
				case 1:
					chosen = -3;
					break;
				case 2:
					chosen = -4;
					break;
				case 3:
					chosen = -2;
					break;
				case 4:
					chosen = -5;
					break;
				case 5:
					chosen = -6;
					break;
				default:
					break;
				}
				showClockChooserDialog(chosen);
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Last step of the chain. It lists the clock names CkgData has for the group id with no row
	 * preselected and keeps OK disabled until a row is tapped. It then starts MainActivity with
	 * the chosen name and newProjectName.
	 */
	private void showClockChooserDialog(int id) {
		clockName = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(res.getString(R.string.uhrtypwaehlen));
		// The group id is copied to a final local so OK can look the names up again. The
		// listeners' own parameter named id hides the method parameter inside them.
		final int ClockSources = id;
		builder.setSingleChoiceItems(CkgData.getClockNames(id), -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				selectedFile = id;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// selectedFile holds the tapped row. It indexes the same list that was shown,
				// because the group id has not changed.
				clockName = CkgData.getClockNames(ClockSources)[selectedFile];
				sendClockAndFileNameToMainActivity(clockName, newProjectName);
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		alert = builder.create();
		alert.show();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Lists the .cld files in the app's external files folder and opens the delete or open dialog
	 * for them. An empty list or unavailable storage only shows a toast. The filter accepts only
	 * names ending in lowercase ".cld".
	 */
	private void checkStorageAccessAndFindClds(boolean isDelete) {
		File dir = getExternalFilesDir(null);
		// Storage counts as available when it is mounted read-write or read-only.
		if (checkStorageAvailable()) {
			FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".cld");
				}
			};
			String[] files = dir.list(filter);
			if (files.length == 0) {
				Toast t = Toast.makeText(appContext, res.getText(R.string.noFilesAvailable), Toast.LENGTH_SHORT);
				t.show();
			} else {
				if (isDelete) {
					showDeleteDialog(files);
				} else {
					showFileChooserDialog(files);
				}
			}
		} else {
			Toast t = Toast.makeText(getApplicationContext(), res.getText(R.string.cantAccessSorage), Toast.LENGTH_SHORT);
			t.show();
		}

	}

	/**
	 * Shows every file with a check box, and selection mirrors the boxes. OK stays enabled only
	 * while InputCheck.allSelectionDismissed reports that at least one box is checked. OK collects
	 * the checked names in list order: for example, selection {true,false,true} gives a count of 2
	 * and files[0], files[2]. It then asks for confirmation before deleting.
	 */
	private void showDeleteDialog(final String[] files) {
		final boolean[] selection = new boolean[files.length];
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.chooseFilesToDelete));

		builder.setMultiChoiceItems(files, selection, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				selection[which] = isChecked;
				if (InputCheck.allSelectionDismissed(selection)) {
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}
		});

		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int numberToDelete = 0;
				for (boolean select : selection) {
					if (select)
						numberToDelete++;
				}
				String[] filesToDelete = new String[numberToDelete];
				int j = 0;
				for (int i = 0; i < selection.length; i++) {
					if (selection[i]) {
						filesToDelete[j++] = files[i];
					}
				}
				lastWarningDilalog(filesToDelete, numberToDelete);
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Starts disabled because nothing is checked; getButton needs the dialog shown first.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Confirmation step. The message puts the count between the two resource texts, and only this
	 * dialog's OK deletes anything.
	 */
	private void lastWarningDilalog(final String[] filesToDelete, int numberToDelete) {
		final String message1 = getString(R.string.deleteMessage1);
		final String message2 = getString(R.string.deleteMessage2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.deleteFile);
		builder.setMessage(message1 + " " + numberToDelete + " " + message2);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteSelectedFiles(filesToDelete);
			}
		});
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Each path is the external files folder plus the bare name, as listed by
	 * checkStorageAccessAndFindClds.
	 */
	private void deleteSelectedFiles(String[] filesToDelete) {
		for (String element : filesToDelete) {
			String filePath = getExternalFilesDir(null) + "/" + element;
			File toDelete = new File(filePath);
			toDelete.delete();
		}
	}

	/**
	 * Single-choice list of project files with no row preselected. OK stays disabled until a row
	 * is tapped, then opens files[selectedFile] in MainActivity with PROJECT_ACTION 1.
	 */
	private void showFileChooserDialog(final String[] files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.chooseFile);
		builder.setSingleChoiceItems(files, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				selectedFile = id;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});
		builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String filePath = getExternalFilesDir(null) + "/" + files[selectedFile];
				intent = new Intent(StartupActivity.this, MainActivity.class);
				intent.putExtra("PROJECT_ACTION", 1);
				intent.putExtra("FILE_PATH", filePath);
				inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
				startActivityForResult(intent, 0);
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
	 * True for both the read-write and read-only mounted states, false for every other state.
	 */
	public static boolean checkStorageAvailable() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		return mExternalStorageAvailable;
	}

	/**
	 * Starts the main program with the parameters from the startup screen.
	 */
	private void sendClockAndFileNameToMainActivity(String clock, String projectFileName) {
		// PROJECT_ACTION 0 has MainActivity create a new project from the file name and clock
		// name.
		intent = new Intent(this, MainActivity.class);
		intent.putExtra("PROJECT_ACTION", 0);
		intent.putExtra("PROJECT_FILENAME", projectFileName);
		intent.putExtra("CLOCK_NAME", clock);
		startActivityForResult(intent, 0);
	}

	/**
	 * Keeps OK in the name dialog enabled only while the text is non-empty and InputCheck reports
	 * 0 for it in extFileDir. The check runs on the raw text, before the .cld ending is added on
	 * OK.
	 */
	private void attachListenerToVerifyInput(final EditText projectName, final AlertDialog alertDialog) {
		projectName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// disable positive button if input is not correct
				if (s.length() == 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else if (InputCheck.checkIfFileNameExists( 
				                                      s.toString(), 
				                                      extFileDir) != 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				} else {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			}

			// A change that starts from empty text disables OK; afterTextChanged then sets the
			// final state for the new text.
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// disable positive button if input is not correct
				if (s.length() == 0) {
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// not used
			}
		});
	}

	@Override
	public synchronized void onResume() {

		super.onResume();
		// Any NEW_FILE_NAME entry left in these preferences is cleared on each resume; its value
		// is not used here.
		final String newFileName = getSharedPreferences("com.example.pp60easypro", 0).getString("NEW_FILE_NAME", null);
		if (newFileName != null) {
			SharedPreferences prefs = getSharedPreferences("com.example.pp60easypro", 0);
			SharedPreferences.Editor edit = prefs.edit();
			// Putting null removes the key, so the next resume reads null and skips this block.
			edit.putString("NEW_FILE_NAME", null);
			edit.commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
		if (serialService != null)
			serialService.stop();
	}

	/**
	 * Builds the path <external storage>/Android/data/<package>/files by hand. The folder is not
	 * created here.
	 */
	private File getExFileDirForAPI10() {
		String packageName = getApplicationContext().getPackageName();
		File externalPath = Environment.getExternalStorageDirectory();
		File fileDir = new File(externalPath.getAbsolutePath() + "/Android/data/" + packageName + "/files");
		return fileDir;
	}

	/**
	 * Copies 8 bytes per read call until read returns -1. Neither stream is closed here; each
	 * caller closes both.
	 */
	private void copy(InputStream fis, FileOutputStream fos) throws IOException {
	    byte[] b = new byte[8];
	    int i;

	    while ((i = fis.read(b)) != -1) {
	        fos.write(b, 0, i);
	    }
	}

	/**
	 * True when at least one activity resolves a VIEW intent for application/pdf as a default
	 * match.
	 */
	private boolean isPdfAppAvailable() {
	    
	    final PackageManager packageManager = getPackageManager();
	    Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    testIntent.setType("application/pdf");

	    final List<ResolveInfo> list = 
	    packageManager.queryIntentActivities(testIntent, 
	                       PackageManager.MATCH_DEFAULT_ONLY);

	    return list.size() > 0;
	}

	/**
	 * Stores a newly scanned NFC tag in the static tag, which the polling loop reads, and in the
	 * DataDevice application object. An intent without a tag extra stores null in both. Failures
	 * are only logged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		try {
			Tag tagFromIntent = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			dataDevice = (DataDevice) getApplication();
			dataDevice.setCurrentTag(tagFromIntent);
		} catch (Exception e) {
			Log.e("TagReading", e.toString());
		}
	}

	// CRC-16 with polynomial 0x1021 and start value 0xFFFF over bytes[start..end)
	public static int GenerateChecksumCRC16(byte[] bytes, int start, int end)
	{
		int byte_index;
		int bit_index;
		int crc = 0xFFFF;
		for (byte_index = start; byte_index < end; byte_index++) {
			// A negative byte sign-extends, but the extra one bits land in bit 16 and above, which
			// no later step shifts down or tests. The masked result therefore equals that of the
			// unsigned byte.
			crc ^= (bytes[byte_index] << 8);
			for (bit_index = 8; bit_index > 0; --bit_index) {
				// Bit 15 is tested before each shift; if it is set, the shifted value is XORed
				// with the polynomial.
				if ((crc & 0x8000) != 0) {
					crc = (crc << 1) ^ 0x1021;
				} else {
					crc = crc << 1;
				}
			}
		}
		// Only the low 16 bits are kept. An empty range (start == end) returns 0xFFFF.
		return crc & 0xffff;
	}

	/**
	 * Polls the static tag in the background until a read passes its checksums, the user cancels,
	 * a block read fails, or 20 s pass, showing the progress dialog meanwhile. Each pass asks the
	 * tag for system info, presents the password, reads one block as a probe, then reads the
	 * blocks from byte offset 108 up. It then checks two CRC-16 values against those stored on the
	 * tag. The Boolean fields are the loop's exit conditions and the result that onPostExecute
	 * reads.
	 */
	public class readDatatoNFCTask extends AsyncTask<Void, Void, Void> {

		private Boolean connected = false;
		private Boolean read_successfull = false;
		private Boolean canceled = false;
		private Boolean connection_lost = false;
		private Boolean bchecksumm_swt = false;
		private Boolean bchecksumm_location = false;
		private Long threadTimeout;
		private Boolean bthreadTimeout = false;
		/**
		 * All four checksum fields hold 0xFFFF until a full pass computes them.
		 */
		private int checksumm_swt = 65535;
		private int checksumm_swt_clock = 65535;
		private int checksumm_location = 65535;
		private int checksumm_location_clock = 65535;

		@Override
		protected void onPreExecute() {

			NfcAdapter nfc = NfcAdapter.getDefaultAdapter(getApplicationContext());
			// A device without NFC has no adapter: the task is cancelled before polling starts.
			if (nfc == null) {
				Toast.makeText(getApplicationContext(), "No NFC found", Toast.LENGTH_LONG).show();
				canceled = true;
			}
			else if(nfc.isEnabled() == false)
			{

				Toast.makeText(getApplicationContext(),
						"Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
				// With NFC off, the settings screen opens but the task carries on. A tag can still
				// be read within the 20 s once the user switches NFC on.
				startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));

			}
			connected = false;

			try{
				// The dialog is set up only when it is not showing yet.
				if(!nfcReaddialog.isShowing()){

					//hier wird das Aktivitaetssignal des Dialogs eingestellt

					nfcReaddialog.show();
					// setContentView after show replaces the standard progress layout with
					// custom_dialog, so the bar that gets updated is pgbar from that layout.
					nfcReaddialog.setContentView(R.layout.custom_dialog);
					nfcReaddialog.setMax(100);
					nfcReaddialog.setCanceledOnTouchOutside(false);
					nfcReaddialog.getWindow().setGravity(Gravity.CENTER);
					pgbar = (ProgressBar) nfcReaddialog.findViewById(R.id.progressBar);
					pgbar.setMax(100);
					pgbar.setProgress(0);
					ImageButton nfcdialogbutton = (ImageButton) nfcReaddialog.findViewById(R.id.imageButton);
					TextView nfcdialog_text= (TextView) nfcReaddialog.findViewById(R.id.textView_NFC_Description);
					TextView nfcdialog_text_header= (TextView) nfcReaddialog.findViewById(R.id.textView_write_NFC);
					nfcdialog_text.setText (getResources().getString(R.string.Read_NFC_msg));
					nfcdialog_text_header.setText(getResources().getString(R.string.Read_NFC_Header));
					nfcdialogbutton.setOnClickListener (new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							nfcReaddialog.dismiss();
							// cancel(true) interrupts the background thread and makes AsyncTask
							// call onCancelled instead of onPostExecute. The canceled flag also
							// ends the polling loop at its next check.
							readDatatoNFCTask.this.cancel(true);
							canceled = true;
						}
					});

					// This is a 20 s deadline on the wall clock, as the background pass compares
					// it on another thread. It is set only when the dialog is newly shown and is
					// compared at the end of each background pass.
					threadTimeout = SystemClock.elapsedRealtime() + 20 * 1000;						
				}



				// Cleared so the loop waits for a system-info answer from this run rather than one
				// left over from an earlier task.
				GetSystemInfoAnswer = null;   
			}

			catch(Exception err){Log.e ("TagWriting", err.toString ());}      	
		}

		// Will be called to do the work

		protected Void doInBackground(Void... voids)
		{
			// Runs until a pass ends with a successful read, the user cancels, a block read fails,
			// or the deadline passes. A pass without a tag or a system-info answer just shows zero
			// progress and loops again at once.
			while (!canceled && read_successfull == false && !connection_lost && !bthreadTimeout){


				if(tag!= null){ 
					// NfcV.get returns null for a tag without NfcV support, and such a tag is
					// skipped.
					NfcV nfcV = NfcV.get(tag);
					if(nfcV!= null){
						try{
							nfcV.connect(); 

							// A system-info answer marks the tag as reachable. connected is the
							// flag that later lets the block loop continue and lets onPostExecute
							// report success.
							GetSystemInfoAnswer = NFCCommands.SendGetSystemInfoCommandCustom (tag, dataDevice);   
							connected = true;
						}
						catch(Exception err){
							Log.e ("TagWriting", err.toString ());
							try {
								nfcV.close();
							} catch (IOException e) {
								e.printStackTrace();
							} }
						finally {
							// The NfcV handle is closed after every attempt; the commands below
							// are passed the tag, not this handle.
							try {
								nfcV.close();
							} catch (Exception err){}                                             
						}
					}
				}

				if(GetSystemInfoAnswer != null)
				{

					long cpt = 0;

					String valueBlock1= "00";  
					String valueBlock2 = "00";
					String valueBlock3 = "00";
					String valueBlock4 = "00";

					String valueBlockTotal = "";
					byte[] valueBlockWrite = null;

					valueBlockTotal = "";
					valueBlockTotal += valueBlock1;
					valueBlockTotal += valueBlock2;           							               					
					// The two-character hex strings are turned into bytes two at a time to fill
					// the four password bytes.
					valueBlockWrite = Helper.ConvertStringToHexBytes(valueBlockTotal);
					PasswordData[0] = valueBlockWrite[0];
					PasswordData[1] = valueBlockWrite[1];

					valueBlockTotal = "";
					valueBlockTotal += valueBlock3;
					valueBlockTotal += valueBlock4;           							               					
					valueBlockWrite = Helper.ConvertStringToHexBytes(valueBlockTotal);
					PasswordData[2] = valueBlockWrite[0];
					PasswordData[3] = valueBlockWrite[1];

					// Sent at most 11 times (cpt 0 to 10) while there is no answer or its first
					// byte is 1. The answer field keeps its value across passes, so once it holds
					// an answer whose first byte is not 1, the password is not sent again.
					while( (PresentPasswordCommandAnswer == null || PresentPasswordCommandAnswer[0] == 1) && cpt <= 10 )
					{
						PresentPasswordCommandAnswer  = NFCCommands.SendPresentPasswordCommand(tag, PasswordNumber, PasswordData, dataDevice);
						cpt ++;  
					}

					// Spins for 50 ms of this thread's running time before the next command.
					long App_ms = SystemClock.currentThreadTimeMillis();
					while (SystemClock.currentThreadTimeMillis() < App_ms + 50) {}

					cpt = 0;

					byte[] Response, ReadResponse = null;  
					byte[] startAddress = new byte[2];

					// Probe read of the block addressed by the bytes 0x00, 0x10.
					startAddress[0] = (byte)0x00;
					startAddress[1] = (byte)0x10;
					int incrementAddressStart0 = startAddress[0];
					int incrementAddressStart1 = startAddress[1];

					ReadResponse = new byte[4];
	
					Response = null;
					// && binds tighter than ||. A null answer is retried until one arrives, while
					// an answer starting with 1 is retried only while cpt is at most 2, so at most
					// three sends.
					while ( Response == null || Response[0] == 1 && cpt <= 2 )
	 
					{
						Response = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] {(byte)incrementAddressStart0,(byte)(incrementAddressStart1)}, dataDevice);
						cpt++;
					}

					cpt = 0;

					// A first answer byte other than 0 is an error status; it ends the polling
					// after this pass.
					if(Response[0] != 0 ) { 
						connected = false; 
						connection_lost = true; 
					}

					// handle NFC Response here, test works OK
					for (int j = 1; j <= 4; j++) {

						// The four data bytes follow the status byte. On an error answer the probe
						// copy is filled with 0xff instead.
						if(Response[0] == 0 ) { 

						ReadResponse[j-1] = Response[j];

						}
						else
						{
							ReadResponse[j-1] = (byte)0xff;
						}
					}

					long App_ms1 = SystemClock.currentThreadTimeMillis();
					while (SystemClock.currentThreadTimeMillis() < App_ms1 + 50) {}

					byte[] addressStart, numberOfBlockToRead;  

					// addressStart ends up holding the two address bytes that the block loop adds
					// offsets to.
					String sAddressStart = String.valueOf(0);

					// Convert HEx Keyboard String to String																				
					sAddressStart = Helper.castHexKeyboard (sAddressStart);                                                                              

					// Put Adress start string to the correct number of bytes depends on the Tag model 

					sAddressStart = Helper.FormatStringAddressStart(sAddressStart,dataDevice); 
					// Convert Address start String to Hex Bytes

					addressStart = Helper.ConvertStringToHexBytes(sAddressStart);

					// 32 blocks are requested. The low byte of the two-byte count, times 4, is the
					// data length: if the helpers keep 32, that gives 128 bytes and buffers of
					// 131.
					String sNbOfBlock= String.valueOf(32); 

					// Convert Number of Block String to Integer and put in on 2 bytes

					numberOfBlockToRead = Helper.ConvertIntTo2bytesHexaFormat(Integer.parseInt(Helper.FormatStringNbBlockInteger (sNbOfBlock,sAddressStart, dataDevice)));


					// First define local variable            

					int NbBytesToRead = numberOfBlockToRead[1] * 4;   
					boolean checkCorrectAnswer = true;

					// Both buffers are three bytes longer than the data. The offsets read later,
					// up to 0x7F, need a count of at least 32 blocks.
					byte[] FinalResponse = new byte[NbBytesToRead + 3];

					NFC_read_Data = new byte[NbBytesToRead + 3];

					// Starts at byte offset 108 (0x6C), so only the last blocks are read, those
					// holding the config word and the two checksum records. With 128 bytes this
					// covers offsets 108 to 124 in steps of 4, which is five blocks.
					for (int i = 108; i <= numberOfBlockToRead[1] * 4 - 4; i += 4)  
					{  	                        

						// Block address from the byte offset. With start bytes 0x00, 0x00 and i =
						// 108, the high byte stays 0 and the low byte is 108/4 = 27.
						incrementAddressStart0 = addressStart[0] + i/256;				
						incrementAddressStart1 = addressStart[1] + i/4 - (incrementAddressStart0*255 );

						Response = null;
						// Same retry rule as the probe read.
						while ( Response == null || Response[0] == 1 && cpt <= 2 )
						{
							Response = NFCCommands.SendReadSingleBlockCommand(tag, new byte[] {(byte)incrementAddressStart0,(byte)(incrementAddressStart1)}, dataDevice);
							cpt++;
						}

						cpt = 0;

						// A failing block read clears connected, which breaks this loop below and
						// ends the polling after the pass.
						if(Response[0] != 0 ) { 
							checkCorrectAnswer = false; 
							read_successfull = false;
							connected = false; 
							connection_lost = true; 
						}

						// handle NFC Response here, test works OK
						if (i == 0){
							for (int j = 1; j <= 4; j++) {

								if(Response[0] == 0 ) { 
									FinalResponse[j-1] = Response[j];
									NFC_read_Data[j-1] = Response[j];
								} 
								else
								{
									FinalResponse[j-1] = (byte)0xff;
									NFC_read_Data[j-1] = (byte)0xff;
								}
							}
						} 
						else {
							// Data bytes 1 to 4 of the answer land at offsets i to i+3 of both
							// buffers; for example, i = 108 fills 108 to 111.
							for (int j = 1; j <= 4; j++) {

								if(Response[0] == 0 ) { 
									FinalResponse[i+j-1] = Response[j];
									NFC_read_Data[i+j-1] = Response[j];
								} 
								else
								{
									FinalResponse[j-1] = (byte)0xff;
									NFC_read_Data[ j-1] = (byte)0xff;
								}
							}
						}

						// The progress value is i divided by a hundredth of the byte count. With
						// 128 bytes the divisor is 1, so the value runs from 108 to 124.
						publishProgress(i / (NbBytesToRead/100));

						if(!connected) {	
							break; }
					}
					// The stored checksums are little-endian. A CRC-16 over offsets 0x70 to 0x75
					// is compared with the word at 0x76/0x77, and one over 0x78 to 0x7D with the
					// word at 0x7E/0x7F. For example, 0x34 at 0x76 and 0x12 at 0x77 give 0x1234.
					checksumm_location = GenerateChecksumCRC16(NFC_read_Data, 0x70, 0x76);
					checksumm_location_clock = (0xff & NFC_read_Data[0x77]);
					checksumm_location_clock <<= 8;
					checksumm_location_clock  |= (0xff & NFC_read_Data[0x76]);

					checksumm_swt = GenerateChecksumCRC16(NFC_read_Data, 0x78, 0x7e);
					checksumm_swt_clock = (0xff & NFC_read_Data[0x7f]);
					checksumm_swt_clock <<= 8;
					checksumm_swt_clock  |= (0xff & NFC_read_Data[0x7e]);


					// 0xae marks a failed block read in FinalResponse. Success needs both checksum
					// pairs to match; otherwise the whole sequence runs again on the next pass.
					if(checkCorrectAnswer == false) {FinalResponse[0] = (byte)0xae;}
					else
					{
						if ((checksumm_location == checksumm_location_clock) && (checksumm_swt == checksumm_swt_clock)) { 
							bchecksumm_location = true;
							read_successfull = true;
							connected = true;
						}
						else  {
							read_successfull = false;

										}				
					}}	
				else {publishProgress(0) ;}

				if(canceled){
					nfcReaddialog.dismiss();              	 
				}

				//Timeout (20*1000ms = 20s) 
				if (threadTimeout < SystemClock.elapsedRealtime())	
					bthreadTimeout = true;	 

			}

			return null;
		}

		/**
		 * Overload that sets the bar directly rather than going through onProgressUpdate. The
		 * secondary progress shows i and the primary lags 5 behind: 108 gives 103 and 108. Values
		 * of 5 or less move only the secondary bar.
		 */
		private void publishProgress (int i) {

			if(i > 5){  
				pgbar.setProgress(i - 5) ;}

			pgbar.setSecondaryProgress(i) ;                      	            
		}

		/**
		 * Closes a tag connection still left open, then reports the result. A successful read
		 * (dialog showing, connected, checksums matching) plays the beep notification and goes on
		 * to startReadProject. Other outcomes show a failure toast or only close the dialog.
		 */
		protected void onPostExecute(Void param)
		{ 

			if (tag != null)
			{
				NfcV nfcV = NfcV.get(tag);

				// The NfcV connection is closed if a pass left it open. A tag that is not NfcV
				// gives null.
				if (nfcV != null && nfcV.isConnected())
				{         
					try 
					{
						nfcV.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			if(canceled == false){          
				if (nfcReaddialog.isShowing() && connected ){  
					nfcReaddialog.dismiss();        	           
					if (read_successfull == true)
					{	


						NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
						// The notification carries only the small icon and the beep sound from the
						// raw resources; posting it with id 0 replaces an earlier one with the
						// same id.
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext()).setSmallIcon(R.drawable.nfc_neu).setSound(Uri.parse("android.resource://de.ellano.pp60pro/raw/beep"));
						notificationManager.notify(0,mBuilder.build());

						nfcReaddialog.dismiss();

						startReadProject();            	         	      


					}
					else {
						Toast.makeText(getApplicationContext(),getString(R.string.read) + " " + getString(R.string.failure),Toast.LENGTH_SHORT).show();
						nfcReaddialog.dismiss();
					}  
					connected = false;
				}
				else {
					Toast.makeText(getApplicationContext(),getString(R.string.read) + " " + getString(R.string.failure),Toast.LENGTH_SHORT).show();
					nfcReaddialog.dismiss(); 
				}}
			else if ((canceled == true) && (connection_lost == true)){ 
				nfcReaddialog.dismiss();
				Toast.makeText(getApplicationContext(),getString(R.string.read) + " " + getString(R.string.failure),Toast.LENGTH_LONG).show();

				nfcReaddialog.dismiss();}

			else { nfcReaddialog.dismiss(); }

		}
	}
	/**
	 * Row picked in a clock-choice dialog for read data. The Bluetooth and NFC paths share it, and
	 * each resets it to 0 before showing its dialog.
	 */
	int receiveSelection = 0;

	/**
	 * Decodes the NFC bytes the same way preReceiveData decodes the Bluetooth bytes. The config
	 * word is read little-endian from offsets 0x6C and 0x6D (0x34 and 0x12 give 0x1234), and
	 * CkgData maps it to clock names. No names means invalid data; several open a choice dialog;
	 * one starts MainActivity with PROJECT_ACTION 2 and the whole NFC_read_Data buffer.
	 */
	private void startReadProject() {
		String[] items = CkgData.getClockNames(((NFC_read_Data[0x6D] & 0xFF) << 8) + (NFC_read_Data[0x6C] & 0xFF));
		if (items == null) {
			// warning CLD invalid
			Toast.makeText(getApplicationContext(), getString(R.string.cld_invalid), Toast.LENGTH_SHORT).show();
		}
		else if (items.length > 1) {
			// more than one clock is possible -> choose
			receiveSelection = 0;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.uhrtypwaehlen));
			builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					receiveSelection = which;
				}
			});
			builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					if (receiveSelection >= 0) {
						CkgData.setConfigwordSelected(receiveSelection);
						intent = new Intent(StartupActivity.this, MainActivity.class);
						intent.putExtra("PROJECT_ACTION", 2);
						intent.putExtra("READ_ACTION", NFC_read_Data);
						inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
						startActivityForResult(intent, 0);
						dialog.dismiss();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
		else {
			// one definite clock found
			CkgData.compareConfigwordsAndSet(((NFC_read_Data[0x6D] & 0xFF) << 8) + (NFC_read_Data[0x6C] & 0xFF));
			intent = new Intent(StartupActivity.this, MainActivity.class);
			intent.putExtra("PROJECT_ACTION", 2);
			intent.putExtra("READ_ACTION", NFC_read_Data);
			startActivityForResult(intent, 0);
		}




	}
	/**
	 * Created during construction, so it handles the serial service's messages on the main thread.
	 * what 4 stores the device name, and what 1 reports a state change in arg1. State 3 shows the
	 * read label and Bluetooth icon and runs a pending auto read. State 2 shows the connecting
	 * label. States 0 and 1 restore the gray icon and, if an auto read was pending, report that
	 * the device was not found.
	 */
	private final Handler handlerBT = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        switch (msg.what)
	        {
	            case 4:
	                // save the connected device's name
	            	GetSerialService().SetDeviceName(msg.getData().getString("device_name"));
	                break;
	            case 1:
	                // connection state changed
	                switch (msg.arg1)
	                {
	                    case 3:		 
	                    	buttonRead_BT.setText(res.getString(R.string.readDataKey_BT));
		                  	buttonRead_BT.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy),
		                  			null, res.getDrawable(R.drawable.stat_sys_data_bluetooth),
		                  			null);
	                    	
	                    	// after a successful connection read the data from the device if requested
	                    	if (autoRead == true) {
	                    		autoRead = false;

								try {
									// Waits 1 s before the read starts; the wait blocks this
									// handler's thread.
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	                    		
	                    		// preReceiveData checks for state 3 itself, which holds in this
	                    		// case.
	                    		preReceiveData();
	                    	}
	                        break;
	                    case 2:
	                    	buttonRead_BT.setText(res.getString(R.string.connecting));
	                        break;
	                    case 0:
	                    case 1:
						    if (autoRead == true) {
						    	autoRead = false;
							  	Toast.makeText(getApplicationContext(), getString(R.string.CONNECTION_PAIR_NOT_FOUND), Toast.LENGTH_SHORT).show();
						    }
	                    	buttonRead_BT.setText(res.getString(R.string.readDataKey_BT));
	                    	buttonRead_BT.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.dummy),
		                  			null, res.getDrawable(R.drawable.device_access_bluetooth_gray),
		                  			null);
	                    	break;
	                }
	        		break;
	        }
	    }
	};
	
}
