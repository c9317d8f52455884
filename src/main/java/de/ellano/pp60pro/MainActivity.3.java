package de.ellano.pp60pro;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationListener;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.clocks.CldDataDaemmerung;
import de.ellano.pp60pro.clocks.CldDatakey;
import de.ellano.pp60pro.utilities.InputCheck;
import de.ellano.pp60pro.utilities.MFC_IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MainActivity extends Activity implements LocationListener {

    private Intent i;

    private TextView textInfo;

    public static Context context;
    private static File extFileDir;

    private static CldData cld;

    private Button buttonSend;
    private AlertDialog dialog;
    private MyExpandableListAdapter itemListAdapter;
    private static Boolean isNewProject = false;
    // NFC stuff
    private static Boolean SCXX_nfc = false;
    private static Boolean SC18_easy = false;
    private Integer SCXX_easy_configWord;
    sendDatatoNFCTask sendNFCdata;
    byte[] data;
    Boolean b_NFC_available;


    /**
     * Lets the user pick which channels the entries of one group switch. Clocks with a single
     * channel have nothing to choose, so no dialog is shown.
     */
    private void showChannelChooser(final int group, final boolean add) {

        final int[] activeChannels = new int[CkgData.channelCount()];

        final int channels = CkgData.channelCount();
        if (channels == 1)
            return;

        for (int i = 0; i < CkgData.channelCount(); i++) {
            activeChannels[i] = cld.getActiveChannels(group)[i];
        }

        boolean channelUsed = false;
        checkedChannels = new boolean[channels];
        // Mirrors the group's channel flags (1 = active) into the checkbox state the dialog edits
        // in place.
        for (int i = 0; i < activeChannels.length; i++) {
            if (activeChannels[i] == 1) {
                checkedChannels[i] = true;
                channelUsed = true;
            } else {
                checkedChannels[i] = false;
            }
        }
        // A group with no active channel opens with channel 0 preselected, so the dialog never
        // starts with an empty selection.
        if (!channelUsed) {
            checkedChannels[0] = true;
        }
        // Prep list of channel names
        CharSequence[] channelNames = new CharSequence[channels];
        CharSequence[] channelDescriptions = cld.getChannelDescriptors();
        // Each row shows the built-in channel name, with the project's own description on a second
        // line when one is set.
        if (channelDescriptions != null) {
            for (int i = 0; i < channels; i++) {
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

                // OK stays enabled only while at least one channel is checked, no holiday conflict
                // is reported (checked only when editing, not adding) and no checked channel has
                // astro night active (clock type 1 only).
                boolean ferien = false;
                boolean astro = false;
                if (CkgData.clockType() == 1 || CkgData.clockType() == 2) {
                    if (!add)
                        ferien = cld.ferienBelegtKanal(checkedChannels);
                    if (CkgData.clockType() == 1) {
                        if (isChecked) {
                            astro = ((CldDataAstro) cld).checkAstroNachtChannelChooserDialog(which);
                        } else {
                            astro = false;
                        }
                        if (astro) {
                            Toast.makeText(context, res.getString(R.string.astroNachtAktiv), Toast.LENGTH_SHORT).show();
                        }
                        // The clicked channel is checked first, then every other checked channel,
                        // so unchecking one box cannot hide a conflict on another.
                        for (int i = 0; i < CkgData.channelCount(); i++) {
                            if (!astro) {
                                if (checkedChannels[i]) {
                                    astro = ((CldDataAstro) cld).checkAstroNachtChannelChooserDialog(i);
                                }
                            }
                        }
                    }
                }
                if (!InputCheck.allSelectionDismissed(checkedChannels) && !ferien && !astro)
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                else
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        });
        builder.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Each checked channel uses one free entry. With 3 free entries and 4 channels
                // checked the count drops to -1, and the group is left unchanged.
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
    private boolean[] checkedChannels;


    private boolean fileIsDirty;

    /**
     * Uses the display name from the first row of the query result, renamed if it would clash with
     * an existing file. Returns null when the provider has no display name column.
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
    public static Resources res;

    /*
     * Returns the given file name, or a numbered one if a file of that name
     * already exists, to prevent file overwriting
     */
    private static String checkIfFileNameExists(String fileName) {


        // A result of 0 means no file of that name exists. Any other value is the number to put
        // into the new name.
        String temp = fileName;
        int number = InputCheck.checkIfFileNameExists(temp, extFileDir);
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
        // Returns before the super call, so results without an Intent never reach the base class.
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

                // Serial state 0 gets the gray Bluetooth icon. Every other state gets the active
                // icon.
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
            // Result from the settings screen. Only Intents that carry SETTINGS_ACTION are
            // applied.
            case 1234:
                if (data == null || !data.hasExtra("SETTINGS_ACTION")) {
                    break;
                }
                String filePath = null;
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
                    int[] ben = cld.getZyklusBenutzt();
                    int[] neu = data.getIntArrayExtra("ZYKLUS_ACTIVE_ARRAY");
                    // A cycle that the project already uses cannot be switched off here. OR-ing
                    // keeps it on, e.g. in use 1 | requested 0 = 1, and the user gets a toast for
                    // that cycle.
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

                boolean daemerung = false;
                if (data.hasExtra("DAEMERUNG")) {
                    daemerung = data.getBooleanExtra("DAEMERUNG", false);
                }
                // The twilight settings are stored through static setters, not on the current
                // project object.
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
                // The project is saved and then read back from the chosen path, so the list
                // reflects the stored state.
                setIntent(data);
                saveFile();
                openFile(new File(filePath));
                itemListAdapter.updateExpandableList();

                break;
        }
    }

    private void sendData() {
        // SC18 easy and NFC clocks are written through the NFC task. All other clocks need a
        // connected serial device.
        if (SC18_easy || SCXX_nfc) {

            cld.expandChannels();
            int result;
            // Only the SC18 easy clock takes the current system time before the data image is
            // built.
            if (SC18_easy) {
                getSystemTime();
            }
            CldDatakey k = new CldDatakey(cld, data, 0);
            result = k.GetLastError();
            if (result == 0) {

                // An AsyncTask can run only once. A running task is cancelled and a new instance
                // replaces it, and a finished one is replaced as well.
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
            cld.expandChannels();
            // The project is put into the order the device expects for encoding, then sorted again
            // afterwards for display.
            cld.sortForDupser();
            byte[] data = new byte[1667];
            int result;
            CldDatakey k = new CldDatakey(cld, data, 0);
            result = k.GetLastError();
            if (result == 0) {
                result = StartupActivity_easy_pro.GetSerialService().writeHex(data);
            }
            cld.sort();
            itemListAdapter.updateExpandableList();
            // The result is passed to getString, so writeHex's return value serves as a string
            // resource id.
            Toast.makeText(getApplicationContext(), getString(R.string.write) + " " + getString(result), Toast.LENGTH_SHORT).show();
        }
    }

    private void receiveData(byte[] data) {

        // Find out what kind of clock we are dealing with!
        switch (CkgData.clockType()) {
            // An unknown clock type leaves the current project object in place.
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
        // Clocks with config word 0x20c keep the received order. All others are sorted for
        // display.
        if (CkgData.getConfigword() != 0x20c) {
            cld.sort();
            itemListAdapter.updateExpandableList();
        }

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
        // Saves the project before the activity leaves the foreground and marks it clean.
        saveFile();
        this.fileIsDirty = false;
        final NfcManager nfcManager = (NfcManager) MainActivity.context.getSystemService(Context.NFC_SERVICE);
        final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off while the activity is still in front, so it
            // is done in onPause.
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

            // While the activity is in front, NFC tag discovery is routed to it. SINGLE_TOP
            // delivers the Intent to the running instance instead of starting a new one.
            final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfcTmp.enableForegroundDispatch(this, contentIntent, null, null);

            b_NFC_available = true;
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        StartupActivity_easy_pro.GetSerialService().remove2ndHandler();

    }

    /**
     * Attaches the project file by its stored path. The project name is used as the mail subject.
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
     * Creates an empty project for the clock named in the launching Intent. Line breaks in the
     * name are replaced by " // " before it is matched against the known clock names.
     */
    public void newProject() {

        String clockName = i.getStringExtra("CLOCK_NAME");
        clockName = clockName.replace("\n", " // ");
        String fileName = i.getStringExtra("PROJECT_FILENAME");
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
        String temp = cld.getProjectName();
        setTextInfo(temp);
        SCXX_easy_configWord = CkgData.getConfigword();
        SCXX_nfc = false;
        SC18_easy = false;
        // The config word decides the transfer path: 0x20c selects SC18 easy, 0x1c21 and 0x1c2d
        // select NFC, and every other value selects the serial path.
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
        saveFile();
    }

    /**
     * Confirming the instruction dialog starts the write to the clock.
     */
    private void showInstructions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View instrView = inflater.inflate(R.layout.instruction_dialog, null);
        builder.setView(instrView);
        builder.setTitle(CkgData.getClockName() + " " + getString(R.string.instructions));
        builder.setNeutralButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int sumthin) {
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
            // On API levels above 10 the buffer is sized to the file. Older levels read into a
            // fixed 50000-byte buffer.
            if (Build.VERSION.SDK_INT > 10) {
                FileChannel fc = fis.getChannel();
                data = new byte[(int) fc.size()];
            } else {
                data = new byte[50000];
            }

            fis.read(data);
            fis.close();
            MFC_IO mfcio = new MFC_IO(data);
            // The file starts with the clock name. An empty or unknown name rejects the file and
            // returns false without touching the current project.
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
            cld.setProjectName(file.getName());
            cld.setFilePath(file.getPath());
            i.putExtra("PROJECT_FILENAME", file.getName());
            setTextInfo(cld.getProjectName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Also returns true when an IOException was caught and printed.
        return true;
    }
}
