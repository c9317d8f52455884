/*
 * Feeds an expandable list from two string arrays, where groups are the headers and children[g]
 * are the rows under header g. The mode is fixed at construction by whether the context is a
 * SettingsActivity. In settings mode, headers are plain bold text and "zyklus" rows are handed to
 * SettingsActivity to wire up. Otherwise each header renders switching data read from
 * MainActivity.getCld(), such as channels, weekdays, type, function and time. A separate easy-NFC
 * layout is driven by per-group checkbox flags stored in MainActivity. updateExpandableList
 * reloads both arrays from that data and redraws. Border colours and backgrounds depend on each
 * row's position and expansion state.
 */
package de.ellano.pp60pro;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CldDataDaemmerung;

public class MyExpandableListAdapter extends BaseExpandableListAdapter{

	/**
	 * groups and children are used in parallel: children must have a row for every index of
	 * groups, since getChildrenCount reads children[groupPosition].
	 */
	private String[] groups;
	private String[][] children;
	private final Resources res;
	private final Context context;
	private int lastExpandedGroupPosition;
	private SettingsActivity settingsActivity;
	
	private TextView[] listChannelView;
	private TextView[] weekdaysViewArray;
	
	/**
	 * context is cast to Context, so passing any other object throws ClassCastException. Settings
	 * mode is switched on only when it is a SettingsActivity.
	 */
	public MyExpandableListAdapter(Resources res, Object context) {
		// Starts with zero groups, so the placeholder child row is never read until setGroups
		// supplies headers.
		groups = new String[0];
		children = new String[][]{
				{""}
		};
		this.res = res;
		this.context  = (Context) context;
		if(context instanceof SettingsActivity){
			settingsActivity = (SettingsActivity) context;
		}
	}

	/**
	 * The setters swap the arrays without notifying observers; call notifyDataSetChanged
	 * afterwards, as updateExpandableList does.
	 */
	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public void setChildren(String[][] children) {
		this.children = children;
	}

	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}
	/**
	 * Overwrites the entry in the shared array; out-of-range positions throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setChild(int groupPosition, int childPosition, String value) {
		 children[groupPosition][childPosition] = value;
	}
	/**
	 * Child ids are their positions within the group, just as group ids are group positions.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	/**
	 * Raw integers are pixels, giving a full-width row 64 px high with an 80 px left indent.
	 */
	public TextView getGenericView() {
		 //Layout Parameters für TextView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
			        ViewGroup.LayoutParams.MATCH_PARENT, 64);

		    TextView textView = new TextView(context);
		    textView.setLayoutParams(lp);
		    // align text to the left
		    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		    textView.setPadding(80, 0, 0, 0);
		    
		    return textView;
	}

	/**
	 * convertView is not reused; every call inflates a fresh layout.
	 */
	public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// Kindtext holen
		String childText = getChild(groupPosition, childPosition).toString();
		
		View v;

		//Layoutinflater für das Widget
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Welche Liste soll inflated werden?
		if(settingsActivity!=null){
			// Rows whose text begins with the localized zyklus string get the cycle layout. Their
			// views and childPosition go to SettingsActivity, which fills them in, so no text is
			// set here.
			if(childText.startsWith(res.getString(R.string.zyklus))){
				v = vi.inflate(R.layout.settings_zyklus, null);
				
				TextView listchild = (TextView) v.findViewById(R.id.listChild);
				CheckBox zyklusCB = (CheckBox) v.findViewById(R.id.zyklusCB);
				LinearLayout pulsePauseLL = (LinearLayout) v.findViewById(R.id.settingsZyklusPulseAndPause);
				RelativeLayout zyklusRL = (RelativeLayout) v.findViewById(R.id.zyklusLL);
				settingsActivity.setZyklusLayoutOptionsAndListeners(listchild, zyklusCB, pulsePauseLL,zyklusRL,childPosition);
			}
			else{
				v = vi.inflate(R.layout.list_child, null);
		
				TextView text = (TextView) v.findViewById(R.id.listChild);
				text.setText(childText);
			}
		}
		else{	
			v = vi.inflate(R.layout.list_child, parent, false);
			TextView textView = (TextView) v.findViewById(R.id.listChild);
			textView.setText(childText);			
		}
		
		//Ausnahme: Wenn es sich um die letzte child ViewGroup handelt, erhalte als BorderView, einen schwarzen Balken, ansonsten blau-grau 
		View borderView = v.findViewById(R.id.listBorder);
		// Only the very last child of the last group gets a black bar that closes the list. For
		// example, with 3 groups and 4 children in group 2, only child (2,3) is black.
		if(groupPosition==getGroupCount()-1 && childPosition == getChildrenCount(groupPosition)-1){
					borderView.setBackgroundColor(res.getColor(R.color.black));
			}
		else{
			borderView.setBackgroundColor(res.getColor(R.color.blue_gray));
		}
		return v;
	}
	
	public String getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	public int getGroupCount() {
		return groups.length;
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				
		String groupText = getGroup(groupPosition);
		
		//Neue View... Group View
		View v;
		
		//Layoutinflater für das Widget
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Welche Liste soll inflated werden?
		if(settingsActivity!=null){
			v = vi.inflate(R.layout.settings_list_group, parent,false	);
			TextView listHeader = (TextView) v.findViewById(R.id.settingsListGroupTV);
			listHeader.setTypeface(null, Typeface.BOLD);
			listHeader.setText(groupText);
		}
		else{	
			v = vi.inflate(R.layout.list_group, parent,false	);
		
			setGroupHeadlineAndChannelLetters(groupPosition, v, res);
			
			
			// ModelIcon
			View arrowBg = v.findViewById(R.id.arrowBg);
			// Without loaded data, the header icon falls back to the standard circle.
			if(MainActivity.getCld()!=null)
				arrowBg.setBackgroundDrawable(res.getDrawable(MainActivity.getCld().getTypeDrawable(groupPosition)));
			else
				arrowBg.setBackgroundDrawable(res.getDrawable(R.drawable.circle_standard));
			
			
			//CheckBox bei SC1813_EasyNFC ein Astro Checkbox einblenden...
			CheckBox cBactivInactiv = (CheckBox) v.findViewById(R.id.GroupcheckBox);
			// The checkbox appears only in easy-NFC mode. Its checked state is read from
			// MainActivity for this groupPosition each time the header is built.
			if(!MainActivity.getSC1813easy_nfc()){
				cBactivInactiv.setVisibility(View.GONE);
			}
			else{
				if(MainActivity.getcB_Checked(groupPosition)){
					cBactivInactiv.setChecked(true);
				}
				else{
					cBactivInactiv.setChecked(false);
				}
				
				// A click toggles MainActivity's stored flag instead of reading the CheckBox
				// itself. The redraw then rebuilds the headers so labels and greyed times follow
				// the new flag.
				cBactivInactiv.setOnClickListener(new OnClickListener() {
					
						public void onClick(View view) {
							// Perform action on click
					   	   	
					   	   	if(MainActivity.getcB_Checked(groupPosition)){
				   	   	 		MainActivity.setcB_Checked(false,groupPosition);

					   	   	}
					   	   	else{	
					   	   		
					   	   		MainActivity.setcB_Checked(true,groupPosition);
					   	   		
					   	  
					   	   	}	
					//Refresh Screen ... damit alle Parameter wie Label und Zeitparameter refreshed werden
					MyExpandableListAdapter.this.notifyDataSetChanged();
				   		}
				});
				
			}	
		}
			
		
			//TopBorder bestimmen
			View topborderV = v.findViewById(R.id.topBorder);	
			// The first group gets no separator line above it; every later group gets a black one.
			if(topborderV!=null)
				if(groupPosition==0){  //beim ersten keine Trennlinie..
					topborderV.setBackgroundColor(res.getColor(R.color.transparent));
				}else{
					topborderV.setBackgroundColor(res.getColor(R.color.black));
				}
			
			//BorderView: BorderView bestimmen
			View bottomBorderV = v.findViewById(R.id.listBorder);
			// Black only on the last group while collapsed; when that group is expanded, its last
			// child's border closes the list instead.
			if(bottomBorderV!=null)
				if(groupPosition==getGroupCount()-1 && !isExpanded){
					bottomBorderV.setBackgroundColor(res.getColor(R.color.black));
				}
				else{
					bottomBorderV.setBackgroundColor(res.getColor(R.color.transparent));
				}
			
			
			//Pfeil hinzufügen
			final ImageView listIndicator =(ImageView) v.findViewById(R.id.listGroupIndicator);
			
			// Expanded headers use a blue background and a down arrow; collapsed headers use gray
			// and a right arrow.
			if(isExpanded)
			 {
			   v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_blue));
			   listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_bottom));
			  
			 }else {
				 v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_gray));
				 listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_right));
			 }
			
			
			return v;

	}

	/**
	 * Outside easy-NFC mode, this needs MainActivity.getCld() to be non-null, since it reads type,
	 * function, time, channels and days from it.
	 */
	private void setGroupHeadlineAndChannelLetters(int groupPosition, View v, Resources res) {
		TextView schalttypView = (TextView) v.findViewById(R.id.schaltTypView);
		TextView schaltFunktion = (TextView) v.findViewById(R.id.schaltfunktion);
		TextView schaltzeit = (TextView) v.findViewById(R.id.schaltzeit);
		TextView gruppenNr = (TextView) v.findViewById(R.id.groupNumberTV);
		TextView firstText = (TextView) v.findViewById(R.id.channelView);
		CheckBox box = (CheckBox)v.findViewById(R.id.GroupcheckBox);
		int zeilenNr;
		// Displayed row numbers are 1-based, so group 0 shows "1".
		zeilenNr = groupPosition+1;
		
		    // Spezielle Methodenaufrufe für SC1813_easy_NfcFunktionalität
		if(!MainActivity.getSC1813easy_nfc()){	
			//Kennbuchstaben für die Kanäle setzen
			setChannelLetters(v, res, groupPosition);
			
			//Für die Wochentage zuständig
			setWeekdays(v, groupPosition);
		
			//Schalttyp
			schalttypView.setText(", " + MainActivity.getCld().getTypString(groupPosition));
			//Schaltfunktion
			schaltFunktion.setText(MainActivity.getCld().getFunktionString(groupPosition));
			//Schaltzeit
			schaltzeit.setText(MainActivity.getCld().getSchaltString(groupPosition));
			
			//RowCounter
			gruppenNr.setText(Integer.toString(zeilenNr));
		}
        else{ //SC1813_easy_NFC Implementation
        	
			String offset_uhrzeit = res.getString(R.string.offset);
        	String minuten = res.getString(R.string.timeMin);
			String stunden = res.getString(R.string.timeHour);
		    String printTimeStampOffset;
			
			// Easy-NFC mode uses fixed positions: 0 astro on, 1 night off, 2 night on, 3 astro
			// off. Each label gets the "deaktiviert" text appended when its flag is off. Groups 1
			// and 2 show the time label plus the switch string, while 0 and 3 show the offset
			// label plus the switch string plus a " hours:minutes" unit suffix.
			if(groupPosition == 1 || groupPosition==2){ // Nachtlicht		
				offset_uhrzeit = res.getString(R.string.time);
				printTimeStampOffset = offset_uhrzeit+MainActivity.getCld().getSchaltString(groupPosition);
				
				//Nacht aus
				if(groupPosition == 1){
					if(MainActivity.getcB_Checked(groupPosition)) firstText.setText(res.getString(R.string.nightOff));
					else firstText.setText(res.getString(R.string.nightOff)+ " " + res.getString(R.string.deaktiviert));
				}
				//Nacht an
				if(groupPosition ==2){
					if(MainActivity.getcB_Checked(groupPosition)) firstText.setText(res.getString(R.string.nightOn));
					else firstText.setText(res.getString(R.string.nightOn)+ " " + res.getString(R.string.deaktiviert));
				}	
			}	
			else{
				if(groupPosition == 0 ){
					
					if(MainActivity.getcB_Checked(groupPosition)) firstText.setText(res.getString(R.string.astroOn));
					else{
						  firstText.setText(res.getString(R.string.astroOn)+ " " + res.getString(R.string.deaktiviert));
					}
				}
				if(groupPosition == 3){
					if(MainActivity.getcB_Checked(groupPosition)) firstText.setText(res.getString(R.string.astroOff));
					else{
						 firstText.setText(res.getString(R.string.astroOff)+ " " + res.getString(R.string.deaktiviert));
					}
				}
				printTimeStampOffset = offset_uhrzeit+MainActivity.getCld().getSchaltString(groupPosition) + " " + stunden + ":" + minuten;

			}	
			//Bei deaktivierter Checkbox wird die Zeile ausgegraut
			
			if(MainActivity.getcB_Checked(groupPosition)==true){
						firstText.setTextColor(res.getColor(R.color.black));
						schaltzeit.setTextColor(res.getColor(R.color.black));
			}else{
						// For an unchecked group, any composed time is replaced by the label
						// followed by " --:--", and both texts turn light gray.
						printTimeStampOffset = offset_uhrzeit + " --:--";
						firstText.setTextColor(res.getColor(R.color.light_gray));
						schaltzeit.setTextColor(res.getColor(R.color.light_gray));
			}
			
			
			
			// Every comma is stripped from the final time text.
			printTimeStampOffset = printTimeStampOffset.replace(",", "");
			schaltzeit.setText(printTimeStampOffset);
			
			//Zeilennummer auf leer setzen 
			gruppenNr.setText("");
        }
	}

	private void setWeekdays(View v, int groupPosition) {
		// Weekdays are skipped for dusk-type data, for types equal to typJahrSP[1], typJahrSP[2]
		// or typWoche[1], and for "SP " types whose function equals funktionJahrSP[3]. In those
		// cases the weekday views keep their layout defaults.
		if(!(MainActivity.getCld() instanceof CldDataDaemmerung)){
		
			String typ = MainActivity.getCld().typ(groupPosition, false);
			//Brauche ich nicht beim Wochentyp
			//Brauche ich ebenso nicht bei Typ == SP mit der vierten SP-Funktion
			if(!typ.equals(res.getStringArray(R.array.typJahrSP)[1]) && !typ.equals(res.getStringArray(R.array.typJahrSP)[2]) && !typ.equals(res.getStringArray(R.array.typWoche)[1])){ 
				if(typ.startsWith("SP ")){
					String funktions = MainActivity.getCld().funktion(groupPosition, false);
					if(funktions.equals(res.getStringArray(R.array.funktionJahrSP)[3])){
						return;
					}
				}
				// days must hold at least 7 entries; entry i labels view i with the number i+1,
				// black when selected and light gray otherwise.
				boolean[] days = MainActivity.getCld().getSelectedDays(groupPosition);
	
				int[] dayNumber = new int[]{1,2,3,4,5,6,7};
		
				weekdaysViewArray = new TextView[7];
				weekdaysViewArray[0] = (TextView) v.findViewById(R.id.weekday1);
				weekdaysViewArray[1] = (TextView) v.findViewById(R.id.weekday2);
				weekdaysViewArray[2] = (TextView) v.findViewById(R.id.weekday3);
				weekdaysViewArray[3] = (TextView) v.findViewById(R.id.weekday4);
				weekdaysViewArray[4] = (TextView) v.findViewById(R.id.weekday5);
				weekdaysViewArray[5] = (TextView) v.findViewById(R.id.weekday6);
				weekdaysViewArray[6] = (TextView) v.findViewById(R.id.weekday7);
				for(int i = 0; i < dayNumber.length; i++){
					if(days[i]){ weekdaysViewArray[i].setTextColor(res.getColor(R.color.black)); }
					else{ weekdaysViewArray[i].setTextColor(res.getColor(R.color.light_gray)); }
					
					weekdaysViewArray[i].setText(Integer.valueOf(dayNumber[i]).toString());
				}
	
				TextView day = (TextView) v.findViewById(R.id.weekdays);
				day.setText(", " + res.getString(R.string.days) + ": ");
			}
		}
	}

	/**
	 * The channel string is compared character by character with "ABCD": position i is black only
	 * when it holds the i-th letter. For example, "A-C-" makes A and C black and B and D gray. The
	 * loop runs over the string's length, so a shorter string leaves the remaining letter views
	 * untouched.
	 */
	private void setChannelLetters(View v, Resources res, int groupPosition) {
		//Die einzelnen Channelbuchstaben werden ausgesucht und eingefärbt

		String groupString = MainActivity.getCld().getChannelsString(groupPosition);
		String channelLetters[] = new String[]{"A", "B", "C", "D"};
		listChannelView = new TextView[4];
		listChannelView[0] = (TextView) v.findViewById(R.id.channelAView);
		listChannelView[1] = (TextView) v.findViewById(R.id.channelBView);
		listChannelView[2] = (TextView) v.findViewById(R.id.channelCView);
		listChannelView[3] = (TextView) v.findViewById(R.id.channelDView);

		for(int i = 0; i < groupString.length(); i++){
			if(groupString.subSequence(i, i+1).equals(channelLetters[i])){
				listChannelView[i].setTextColor(res.getColor(R.color.black));
			} else{ listChannelView[i].setTextColor(res.getColor(R.color.light_gray)); }
			listChannelView[i].setText(channelLetters[i]);
		}
	}

	/**
	 * Every child row is selectable.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public boolean hasStableIds() {
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}
	
	/**
	 * Reloads headers and rows from MainActivity.getCld(), which must be non-null, then notifies
	 * observers so the list redraws.
	 */
	protected void updateExpandableList(){
		setGroups(MainActivity.getCld().getGroups());
		setChildren(MainActivity.getCld().getChildren());
		notifyDataSetChanged();
		
	}


}
