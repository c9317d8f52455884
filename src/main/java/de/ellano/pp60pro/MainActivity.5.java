package de.ellano.pp60pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationListener;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.TypedValue;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import de.ellano.pp60pro.clocks.CldData;
import de.ellano.pp60pro.clocks.CldDataAstro;
import de.ellano.pp60pro.utilities.CopyArray;
import de.ellano.pp60pro.utilities.InputCheck;

/**
 * Activity that opens the editing dialogs. Each dialog writes the user's choice into the shared
 * cld and then refreshes the lists.
 */
public class MainActivity extends Activity implements LocationListener {

	/**
	 * Static, so every instance and the static getters below read and write the same CldData.
	 */
	private static CldData cld;
	private static String[] optionslistGroup;
	public static Boolean[] cB_Checked;
	public static Boolean[] options_Checked;
	private static Boolean SC18_easy = false;
	private static Boolean SCXX_nfc = false;
	int select;
	private Intent i;
	private boolean[] selection;
	private boolean[] oldSelection;
	private int[] dayNumbers;
	static Tag tag = null;
	DataDevice dataDevice;
	private AlertDialog dialog;
	private int selected;
	private NfcAdapter mAdapter;
	private AlertDialog alert;
	private static ExpandableListView itemList;
	private static String[][] optionslistChild;
	private MyExpandableListAdapter itemListAdapter;
	private OptionsExpendableListAdapter optionsexpListAdapter;
	public static Context context;
	public static Resources res;

	
	/**
	 * Shows a number picker plus a two-button radio group. The picker value and a 0/1 flag (0 =
	 * first button) go to cld.setFromChildMenu on Ok.
	 */
	private void showChooseLocation(String GMT_Koordinates, int oldSelection,
			String headLine, int maxValue, Boolean rButton_set_Text) {

		RelativeLayout linearLayout = new RelativeLayout(this);
		final NumberPicker aNumberPicker = new NumberPicker(this);
		RadioGroup rGroup = new RadioGroup(this);
		final RadioButton rButtonNord = new RadioButton(this);
		final RadioButton rButtonSued = new RadioButton(this);
		int[] options_text = cld.getOptions();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50, 50);
		RelativeLayout.LayoutParams numPicerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams rGroupParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		numPicerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Converts dp to pixels for the radio group margin. At density 2.0, 30 dp gives 60 px and
		// 20 dp gives 40 px.
		int MarginLeft = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 30, res.getDisplayMetrics());
		int MarginTop = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, res.getDisplayMetrics());
		rGroupParam.setMargins(MarginLeft, MarginTop, 0, 0);
		rGroup.addView(rButtonNord);
		rGroup.addView(rButtonSued);

		linearLayout.setLayoutParams(params);
		linearLayout.addView(aNumberPicker, numPicerParams);
		linearLayout.addView(rGroup, rGroupParam);

		// Set before setDisplayedValues, which throws if its array is shorter than maxValue -
		// minValue + 1 entries.
		aNumberPicker.setMaxValue(maxValue);

		// Latitude and longitude share this branch. rButton_set_Text alone picks north/south from
		// options[7] or east/west from options[8].
		if (GMT_Koordinates.equals("Breitengrad") || GMT_Koordinates.equals("L\u00e4ngengrad")) {
			if (rButton_set_Text) {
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
			// The picker shows only the magnitude. A stored -47 appears as 47, and the radio
			// choice comes from the options entry, not from the sign.
			aNumberPicker.setValue(Math.abs(oldSelection));
			aNumberPicker.setMinValue(0);
		} else if (GMT_Koordinates.equals("PLZ")) {
			rButtonNord.setVisibility(View.GONE);
			rButtonSued.setVisibility(View.GONE);
			int PLZTab_Version = cld.getPLZTabVer();
			// getIdentifier returns 0 when no array of that name exists, and getStringArray(0)
			// then throws Resources.NotFoundException.
			int PLZname = context.getResources().getIdentifier("VER" + PLZTab_Version + "_GPS_plz" + options_text[1], "array", context.getPackageName()); //$NON-NLS-1$

			String displayedValues[] = res.getStringArray(PLZname);
			aNumberPicker.setDisplayedValues(displayedValues);
			aNumberPicker.setMinValue(0);
			aNumberPicker.setValue(oldSelection);
		} else {
			// Any other key is treated as a GMT offset. The sign is in options[11] and the amount
			// is an index into GMT_List.
			rButtonNord.setText(R.string.plus);
			rButtonSued.setText(R.string.minus);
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
						if (rButtonNord.isChecked()) {
							// 0 for the first button and 1 for the second. This matches the == 0
							// tests used when the dialog was opened.
							suedEinstellung = 0;
						} else
							suedEinstellung = 1;

						cld.setFromChildMenu(aNumberPicker.getValue(),
								suedEinstellung);
						itemListAdapter.updateExpandableList();
						// Only the NFC variants show the options list, so only they rebuild it.
						if (MainActivity.getSC18xxeasy_nfc() || MainActivity.getSC1813easy_nfc()) {
							prepareListData();
							optionsexpListAdapter.updateExpanablesList();
						}
						if (cld.getOptions()[0] == 0 && headLine.contains(res.getString(R.string.location_plz))) {
							int PLZTab_Version = cld.getPLZTabVer();
							// Builds the same array name as when the dialog was opened, so the
							// picker index points at the same entry of sPLZ.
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

	/**
	 * Preselects the first entry that equals the current type or the holiday text. If nothing
	 * matches, the index ends at list.length, one past the last item. A null list opens no dialog.
	 */
	private void prepareSchalttypDialog(int group, String[] list, String headLine) {
		if (list != null) {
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
	 * Returns null, not an empty array, when list has 0 or 1 entries. {"a","b","c"} gives
	 * {"b","c"}.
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

	private void showChooseOneDialog(String[] list, int oldSelection, String headLine) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(headLine);

		builder.setSingleChoiceItems(list, oldSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				select = which;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(getString(R.string.Ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cld.setFromChildMenu(select);
				itemListAdapter.updateExpandableList();

				if (MainActivity.getSC18xxeasy_nfc() || MainActivity.getSC1813easy_nfc()) {
					String gps_chosen = res.getString(R.string.location_getter_txt);
					String country_chosen = res.getString(R.string.location_land);
					int[] options_txt = cld.getOptions();
					// With options[0] == 2, choosing from the GPS entry fetches coordinates at
					// once.
					if ((options_txt[0] == 2) && headLine.contains(gps_chosen))
						getKoordinates();
					if (options_txt[0] == 0) {
						// A new country resets the PLZ index to 0 before the map and coordinates
						// are rebuilt from it.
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

		builder.setNegativeButton(getString(R.string.Cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
		// Ok is usable right away here. In the language dialog it stays disabled until an item is
		// tapped.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
	}

	private void showChooseUhrenspracheDialog(String[] list, int oldSelection, String headLine) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(headLine);

		builder.setSingleChoiceItems(list, oldSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				select = which;
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		});

		builder.setPositiveButton(getString(R.string.Ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cld.setUhrensprache(select);
				prepareListData();
				optionsexpListAdapter.updateExpanablesList();
			}
		});

		builder.setNegativeButton(getString(R.string.Cancel), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alert = builder.create();
		alert.show();
		// Stays disabled until the user taps a language, so select always holds a choice from this
		// list.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}

	/**
	 * Codes 14-21 map to funktionJahrSP[0..7]. 22, 23 and 24 take every other funktionAstro entry
	 * (0, 2, 4). Any other code returns null.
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
	 * Types 0-12 index typJahrSP directly. Any other type returns null.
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
	 * With astro data, days that cannot be chosen are removed from list and selection. dayNumbers
	 * maps each dialog position back to a weekday 0-6.
	 */
	private void showDayChooserDialog(int group, int child, String[] list) {

		selection = cld.getSelectedDays(group);
		oldSelection = CopyArray.copyBooleanArray(selection);
		// Prüfen ob Astronomische Zeiten aktiviert sind
		if (cld instanceof CldDataAstro) {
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
					// Ok is disabled while no day is checked, so at least one day must stay
					// selected.
					if (InputCheck.allSelectionDismissed(selection)) {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					} else {
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			});

			builder.setPositiveButton(R.string.Ok, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// Only days whose box changed are passed to cld, each as its real weekday
					// number from dayNumbers.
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

			builder.setNegativeButton(R.string.Cancel, new OnClickListener() {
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
	 * Keeps only the entries whose astroChecker flag is true, so positions line up with the
	 * shortened list. {T,F,T,F,F,F,T} with day 0 excluded gives {F,T,F,F,F,T}. oldSelection is
	 * reset to the same copy so that unchanged days compare equal.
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
	 * count starts at -1 and becomes the number of kept days after the final increment. list must
	 * hold at least 7 entries.
	 */
	private String[] removeDayFromList(String[] list, boolean[] astroChecker) {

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
	 * The flags are inverted: a day is kept (true) when checkAstroNachtDayChooserDialog returns
	 * false.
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

	private void showSingleDayChooserDialog(int group, int child, String[] list, int startStop) {

		// The stored value is used directly as the index into weekDaysLong.
		selected = cld.getWochenprogramm(group, startStop);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.chooseWeekdays));

		builder.setSingleChoiceItems(R.array.weekDaysLong, selected, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected = which;

			}
		});

		builder.setPositiveButton(R.string.Ok, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				cld.setFromChildMenu(selected);

				itemListAdapter.updateExpandableList();
				dialog.dismiss();
			}

		});

		builder.setNegativeButton(R.string.Cancel, new OnClickListener() {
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

		// Only tag and tech discoveries replace the stored tag. Other intents leave it unchanged.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			tag = null;
			tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			// Requires the manifest's application class to be DataDevice, or this cast throws
			// ClassCastException.
			dataDevice = (DataDevice) getApplication();
			dataDevice.setCurrentTag(tag);
		}
	}
	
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

	public static Boolean getSC1813easy_nfc() {
		return SC18_easy;
	}

	public static Boolean getSC18xxeasy_nfc() {
		return SCXX_nfc;
	}

	public static Boolean getcB_Checked(int Position) {
		return cB_Checked[Position];
	}

	public static void setcB_Checked(Boolean bool, int Position) {
		cB_Checked[Position] = bool;
		// Position must be a valid index of cB_Checked. The value is stored under code 14, and
		// options under 15.
		cld.saveCheckboxes(14, Position);
	}

	public static Boolean getcB_OptionsChecked(int Position) {
		return options_Checked[Position];
	}

	public static void setcB_OptionsChecked(Boolean bool, int Position) {
		options_Checked[Position] = bool;
		cld.saveCheckboxes(15, Position);
	}

	public static Boolean[] getcB_Options() {
		return options_Checked;
	}
}
