package de.ellano.pp60pro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.utilities.Defines;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class MainActivity extends Activity implements LocationListener
{
	public static Context context;
	public static Resources res;


	public static Context getContext()
	{
		return context;
	}

	public static Resources getRes()
	{
		return res;
	}

	private static CldData cld;

	//------------NFC Variablen----------------
	static Tag			tag						= null;
	private static ProgressDialog		nfcdialog					= null;
	static ProgressBar							pgbar						= null;
	static ProgressBar							passwordBar					= null;

	static TextView						tv_Progress_procentage;
	static TextView						tv_Password_procentage;
	public static String[] UhrenSprachenArray = null;

	/**
	 * The resource name comes from the clock's language version. Each row is split at commas into
	 * at most three fields, and more than three throws. This keeps only the first field of each
	 * row.
	 */
	private void createUhrenSprachenArray()
	{
		int[] dimensions=new int[2];
		int Uhrensprachen_Version = cld.getLanguageVersion();
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprachen_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		dimensions[0]=ASW_Language.length;
		dimensions[1]=3;
		String UhrenSprachen[][] = (String[][]) Array.newInstance(String.class, dimensions);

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
	 * Collects the second field of each language row, in resource order.
	 */
	public static ArrayList<String> getUhrenSprachenXML(Context context)
	{
		String[][] Uhrensprachen = get3DArrayUhresprachen(context);
		ArrayList<String> Language_List = new ArrayList<String>();
		for (int elem = 0; elem < Uhrensprachen.length; elem++)
		{

			Language_List.add(Uhrensprachen[elem][1]);
		}
		return Language_List;
	}

	/**
	 * Uses the static cld, so it needs cld to be set before the call.
	 */
	public static String[][] get3DArrayUhresprachen(Context context){
		int[] dimensions=new int[2];
		int Uhrensprachen_Version = cld.getLanguageVersion();
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprachen_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		dimensions[0]=ASW_Language.length;
		dimensions[1]=3;
		String UhrenSprachen[][] = (String[][]) Array.newInstance(String.class, dimensions);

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
	 * Returns UserSprache if any row's third field parses to it, otherwise 3. Every row needs a
	 * numeric third field, or parseInt throws.
	 */
	public static int checkIfLangugaExistsInClock(Context context,int Uhrensprache_Version,int UserSprache)
	{
		Integer Sprachnummer = 3;
		int[] dimensions=new int[2];
		int Uhrensprachen = context.getResources().getIdentifier("VER" + Uhrensprache_Version + "_ArraySwichtingtime_choosen_language","array",context.getPackageName());
		String ASW_Language[] = res.getStringArray(Uhrensprachen);
		dimensions[0]=ASW_Language.length;
		dimensions[1]=3;
		String UhrenSprachen[][] = (String[][]) Array.newInstance(String.class, dimensions);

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
	DataDevice dataDevice;

	Boolean														b_NFC_available;
	sendDatatoNFCTask											sendNFCdata;

	NfcV														nfcV;
	private byte	GetSystemInfoAnswer[];

	private byte				PasswordNumber;
	private byte												PasswordData[];
	private byte PresentPasswordCommandAnswer[];

	/**
	 * Runs the NFC write in the background while the dialog shows its progress.
	 */
	private class sendDatatoNFCTask extends AsyncTask<Void, Void, Void>
	{
		private Long		threadTimeout;
		private Boolean		connected				= false;
		private Boolean		write_successfull		= false;
		private Boolean		canceled				= false;
		private Boolean		connection_lost			= false;

		byte[] response							= { 0x01 };
		private Boolean read_successfull		= false;
		private Boolean pw_setUnset				= false;
		private Boolean bthreadTimeout			= false;
		int[] TimeDate = null;

		Boolean cldValid = false;
		@Override
		protected void onPreExecute()
		{
			// With NFC switched off, the settings screen opens but the task keeps polling. Without
			// an NFC adapter the task is canceled before polling starts.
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
			// Closing the dialog cancels the task and sets canceled, which ends the polling loop.
			nfcdialogbutton.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					nfcdialog.dismiss();
					cancel(true);
					canceled	= true;
				}
			});
			// Deadline checked in doInBackground, 20000 ms after this call.
			threadTimeout						= 20000 + SystemClock.currentThreadTimeMillis(); //timeout in millisekunden in denen der background thread nach nfc sucht
			GetSystemInfoAnswer					= null; //Geräteinfo

		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Polls for the tag until the write succeeds, the user cancels, the connection is
				// lost or the 20 s deadline passes.
				while(!canceled && !write_successfull && !connection_lost && !bthreadTimeout)
				{
					if(tag != null)
					{
						NfcV nfcV = NfcV.get(tag);
						if (nfcV != null) {
							try {
								nfcV.connect();
								byte[] GetSystemInfoAnswer_local = new byte[1];
								GetSystemInfoAnswer_local[0] = (byte) 0x01;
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
					// The password and write steps run only after the tag has answered the
					// system-info request.
					if(GetSystemInfoAnswer != null)
					{
						String DataBlockBuffer ="";
						long cpt=0;
						String Clockname = null;
						String[] PasswordBlock_total ={"00","00","00","00"}; //hex

						// Picks the four password blocks by clock name, compared with spaces
						// removed. If no name matches, all four blocks stay "00".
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
							Clockname="SC18.14easy//170414easy";
						}

						String valueBlock1 = PasswordBlock_total[0];
						String valueBlock2 = PasswordBlock_total[1];
						String valueBlock3 = PasswordBlock_total[2];
						String valueBlock4 = PasswordBlock_total[3];

						DataBlockBuffer ="";
						// Each pair of hex block strings becomes one string, and bytes 0 and 1 of
						// the result fill two of the four PasswordData slots.
						byte[] valueBlockWrite = Helper.ConvertStringToHexBytes(DataBlockBuffer + valueBlock1 + valueBlock2);
						PasswordData[0] = valueBlockWrite[0]; //valueBlock 1
						PasswordData[1] = valueBlockWrite[1]; //valueBlock 2
						DataBlockBuffer ="";
						valueBlockWrite = Helper.ConvertStringToHexBytes(DataBlockBuffer + valueBlock3 + valueBlock4);
						PasswordData[2] = valueBlockWrite[0]; //valueBlock 3
						PasswordData[3] = valueBlockWrite[1]; //valueBlock 4
						PresentPasswordCommandAnswer = null;
						// Sends the password up to 11 times (cpt 0 to 10) while there is no answer
						// or the answer starts with 0x01. The first byte of the answer then picks
						// the branch below.
						while( (PresentPasswordCommandAnswer == null || ( PresentPasswordCommandAnswer[0] == (byte)0x01) ) && cpt<= 10 )
						{
							PresentPasswordCommandAnswer = NFCCommands.SendPresentPasswordCommand(tag, PasswordNumber, PasswordData, dataDevice);
							cpt++;
						}
						// busy wait of 50 ms thread time
						long App_ms = SystemClock.currentThreadTimeMillis();
						while(50+App_ms > SystemClock.currentThreadTimeMillis());

						cpt = 0;
						if(PresentPasswordCommandAnswer[0] != (byte) 0x00)
						{
							byte[] startAddress = new byte[]{0x00,0x1B};
							byte[] temp = null;
							byte[] Config_SWVer_PLZTabVer = new byte[4];;
							int incrementAddressStart0 = startAddress[0];
							int incrementAddressStart1 = startAddress[1];

							// A null answer keeps the read going with no limit. An answer starting
							// with 0x01 is repeated only while cpt is at most 2.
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
							// Copies answer bytes 1 to 4 when the read succeeded. Otherwise every
							// byte is 0xFF.
							for(int j = 1; j <= 4; j++)
							{
								if(temp[0] == (byte) 0x00)
									Config_SWVer_PLZTabVer[j-1] = temp[j];
								else
									Config_SWVer_PLZTabVer[j-1] = (byte) 0xFF;
							}
							int ConfigWord_read = (Config_SWVer_PLZTabVer[1]<<8);
							ConfigWord_read |=Config_SWVer_PLZTabVer[0];

							// 524 is 0x020C, so this passes only when the second read byte is 0x02
							// and the first is 0x0C. Any other value, including the 0xFF filler
							// from a failed read, leaves the outer loop as a lost connection.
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
							// A first answer byte of 0x00 skips the block check and picks the
							// writer by clock name. Clockname is set only when one of the names
							// above matched.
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
						// Holds the progress display at 0 while no tag has answered.
						publishProgress(0);
					}
					if((sendNFCdata.getStatus() == Status.RUNNING) && threadTimeout < SystemClock.currentThreadTimeMillis() && !write_successfull )
					{
						bthreadTimeout = true;
					}

				}
				// A lost connection is reported as canceled, so onPostExecute takes one of its
				// canceled branches.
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
		 * The primary bar trails the secondary one by 5. For example, 30 gives primary 25 and
		 * secondary 30. The text is shown only up to 100.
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
		/**
		 * Failure reasons are checked in order: not canceled, then lost connection on a valid
		 * clock, then password, then wrong clock type. Otherwise the dialog just closes.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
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
				CreateFailureDialog(FehlerCode);;
			}
			else if(!cldValid)
			{
				FehlerCode = "Falscher Uhrentyp";
				CreateFailureDialog(FehlerCode);;
			}
			else
			{
				nfcdialog.dismiss();
			}
			sendNFCdata.cancel(true);
		}
	}
}
