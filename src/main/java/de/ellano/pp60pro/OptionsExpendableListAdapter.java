/*
 * Drives an expandable list of clock options: group titles come from a String array and each
 * group's child texts from the matching row of a jagged String array. Both arrays are set through
 * setGroups and setChildren, or pulled from MainActivity by updateExpanablesList, which then
 * redraws the list. Each group header shows a title, a summary text built from the option codes in
 * MainActivity.getCld().getOptions(), and a checkbox whose checked state is kept in MainActivity,
 * not in the adapter. Clicking a checkbox flips that shared state and calls notifyDataSetChanged
 * so every header is rebuilt. For two particular clock names, group 0 is drawn as a blank layout
 * and its summary logic is skipped.
 */
package de.ellano.pp60pro;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.ellano.pp60pro.clocks.CkgData;
import de.ellano.pp60pro.clocks.CldData;

public class OptionsExpendableListAdapter extends BaseExpandableListAdapter {

	/**
	 * Empty until setGroups is called, so getGroupCount reports 0 and the list shows no rows.
	 */
	private String[] groups = {};
	/**
	 * Row i holds the children of groups[i]; getChild and getChildrenCount index this array by
	 * group position, so it needs at least as many rows as there are groups.
	 */
	private String[][] children = new String[][]{{""}};

	private final Resources res;
	private final Context context;

	/**
	 * The context arrives as Object and is cast here, so passing anything that is not a Context
	 * throws ClassCastException at construction.
	 */
	public OptionsExpendableListAdapter(Resources res, Object context) {
		this.res = res;
		this.context = (Context) context;
	}

	public void setGroups(String[] groups) {
		this.groups = groups;
	}

	public void setChildren(String[][] children) {
		this.children = children;
	}

	@Override
	public String getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	/**
	 * Replaces one child text in place; the list shows it only after the next
	 * notifyDataSetChanged.
	 */
	public void setChild(int groupPosition, int childPosition, String text) {
		children[groupPosition][childPosition] = text;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are the child position, so they are unique only within one group.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	/**
	 * Row is 64 pixels tall, vertically centered and indented 80 pixels from the left.
	 */
	public TextView getGenericView() {
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 64);
		TextView textView = new TextView(context);
		textView.setLayoutParams(lp);
		textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		textView.setPadding(80, 0, 0, 0);
		return textView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		String childText = getChild(groupPosition, childPosition).toString();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each call inflates a new row; convertView is not used.
		View v = inflater.inflate(R.layout.list_child, parent, false);
		TextView textView = v.findViewById(R.id.listChild);
		textView.setText(childText);

		View borderView = v.findViewById(R.id.listBorder);
		// Only the last child of the last group gets a black border, closing the list; every other
		// child gets a blue-gray separator. Example: with 4 groups and 2 children in group 3, only
		// child (3, 1) is black.
		if (groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1) {
			borderView.setBackgroundColor(res.getColor(R.color.black));
		} else {
			borderView.setBackgroundColor(res.getColor(R.color.blue_gray));
		}

		return v;
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
							 ViewGroup parent) {

		View v;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Spaces are removed before the comparison, so the two clock names match however they are
		// spaced. For these clocks group 0 becomes an empty layout with no checkbox.
		if ((CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy")) || (CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy"))) {
			if (groupPosition == 0) {
				v = inflater.inflate(R.layout.blank_layout, parent, false);
			} else {
				v = inflater.inflate(R.layout.options_list_group, parent, false);
				setGroupHeadlineAndChannelLetters(groupPosition, v, res);

				View arrowBg = v.findViewById(R.id.arrowBg);
				arrowBg.setBackgroundDrawable(res.getDrawable(R.drawable.circle_standard));

				//Checkbox
				final CheckBox cBactivInactiv = v.findViewById(R.id.GroupcheckBox);

				// The checked state is read from MainActivity on every rebuild, so it survives the
				// view being inflated again.
				if (MainActivity.getcB_OptionsChecked(groupPosition)) {
					cBactivInactiv.setChecked(true);
				} else {
					cBactivInactiv.setChecked(false);
				}
				// Same toggle as in the branch for other clocks: unchecking always succeeds,
				// checking succeeds unless it is refused for group 0 as described there.
				cBactivInactiv.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CldData cld = MainActivity.getCld();
						int[] options_txt = cld.getOptions();

						if (MainActivity.getcB_OptionsChecked(groupPosition)) {
							MainActivity.setcB_OptionsChecked(false, groupPosition);
						} else {

							if (groupPosition == 0) {
								if (options_txt[0] == 2) {
									boolean GPSfaild = MainActivity.getGPSfaild();
									if (GPSfaild == true) {
										MainActivity.setcB_OptionsChecked(false, groupPosition);
									} else {
										MainActivity.setcB_OptionsChecked(true, groupPosition);
									}
								} else {
									MainActivity.setcB_OptionsChecked(true, groupPosition);
								}
							} else {
								MainActivity.setcB_OptionsChecked(true, groupPosition);
							}
						}
						notifyDataSetChanged();
					}
				});

				//top
				View topborderV = v.findViewById(R.id.topBorder);
				if (topborderV != null) {
					if (groupPosition == 0) {
						topborderV.setBackgroundColor(res.getColor(R.color.black));
					} else {
						topborderV.setBackgroundColor(res.getColor(R.color.black));
					}
				}
				//Bottom
				View bottomBorderV = v.findViewById(R.id.listBorder);
				if (bottomBorderV != null) {
					// The bottom border is black only under the last group while it is collapsed;
					// once it expands, its last child draws the closing border instead.
					if (groupPosition == getGroupCount() - 1 && !isExpanded) {
						bottomBorderV.setBackgroundColor(res.getColor(R.color.black));
					} else {
						bottomBorderV.setBackgroundColor(res.getColor(R.color.transparent));
					}
				}

				ImageView listIndicator = v.findViewById(R.id.listGroupIndicator);
				// Expanded groups get the blue background and the downward arrow, collapsed ones
				// the gray background and the right arrow.
				if (isExpanded) {
					v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_blue));
					listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_bottom));
				} else {
					v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_gray));
					listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_right));
				}
			}
		} else {

			v = inflater.inflate(R.layout.options_list_group, parent, false);
			setGroupHeadlineAndChannelLetters(groupPosition, v, res);

			View arrowBg = v.findViewById(R.id.arrowBg);
			arrowBg.setBackgroundDrawable(res.getDrawable(R.drawable.circle_standard));

			//Checkbox
			final CheckBox cBactivInactiv = v.findViewById(R.id.GroupcheckBox);

			if (MainActivity.getcB_OptionsChecked(groupPosition)) {
				cBactivInactiv.setChecked(true);
			} else {
				cBactivInactiv.setChecked(false);
			}
			// An unchecked box becomes checked, except that group 0 stays unchecked when
			// options_txt[0] is 2 and MainActivity reports a GPS failure. notifyDataSetChanged
			// then rebuilds every header, which also refreshes the yes/no summary of group 2.
			cBactivInactiv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CldData cld = MainActivity.getCld();
					int[] options_txt = cld.getOptions();

					if (MainActivity.getcB_OptionsChecked(groupPosition)) {
						MainActivity.setcB_OptionsChecked(false, groupPosition);
					} else {

						if (groupPosition == 0) {
							if (options_txt[0] == 2) {
								boolean GPSfaild = MainActivity.getGPSfaild();
								if (GPSfaild == true) {
									MainActivity.setcB_OptionsChecked(false, groupPosition);
								} else {
									MainActivity.setcB_OptionsChecked(true, groupPosition);
								}
							} else {
								MainActivity.setcB_OptionsChecked(true, groupPosition);
							}
						} else {
							MainActivity.setcB_OptionsChecked(true, groupPosition);
						}
					}
					notifyDataSetChanged();
				}
			});

			//top
			View topborderV = v.findViewById(R.id.topBorder);
			if (topborderV != null) {
				if (groupPosition == 0) {
					topborderV.setBackgroundColor(res.getColor(R.color.black));
				} else {
					topborderV.setBackgroundColor(res.getColor(R.color.black));
				}
			}
			//Bottom
			View bottomBorderV = v.findViewById(R.id.listBorder);
			if (bottomBorderV != null) {
				// Same border rule as for the other clock names: black only under the collapsed
				// last group.
				if (groupPosition == getGroupCount() - 1 && !isExpanded) {
					bottomBorderV.setBackgroundColor(res.getColor(R.color.black));
				} else {
					bottomBorderV.setBackgroundColor(res.getColor(R.color.transparent));
				}
			}

			ImageView listIndicator = v.findViewById(R.id.listGroupIndicator);
			if (isExpanded) {
				v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_blue));
				listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_bottom));
			} else {
				v.setBackgroundDrawable(res.getDrawable(R.drawable.group_bg_gray));
				listIndicator.setImageDrawable(res.getDrawable(R.drawable.list_arrow_right));
			}
		}
		return v;
	}

	/**
	 * Sets the headline to the group title and fills the schaltzeit text from fixed option
	 * indices: [0] picks the group 0 mode, [5] indexes GMT_List, [6] the rule array, [7]
	 * orientation_NS, [8] orientation_EW, [11] picks the sign and [13] the clock language array.
	 * Groups after 3 get no summary text.
	 */
	private void setGroupHeadlineAndChannelLetters(int groupPosition, View v, Resources res) {
		TextView schaltzeit = v.findViewById(R.id.schaltzeit);
		TextView firstText = v.findViewById(R.id.channelView);
		firstText.setText(getGroup(groupPosition));
		int[] options_txt = MainActivity.getCld().getOptions();
		int PLZTab_Version = MainActivity.getCld().getPLZTabVer();
		String VorzeichenString;
		String[] userLaengengrad;
		String[] userBreitengrad;
		String[] userGMT;

		switch (groupPosition) {
			case (0):

				// For these two clocks case 0 has no break, so group 0 falls through to case 1 and
				// shows the rule summary.
				if ((CkgData.getClockName().replace(" ", "").equals("SC18.10easy//170410easy")) || (CkgData.getClockName().replace(" ", "").equals("SC18.20easy//170420easy"))) {
					// falls through to case 1
				} else {
					switch (options_txt[0]) {
						case (0):
							// The array names are built at runtime; with table version 3 and
							// options_txt[1] = 5 they are "VER3_GPS_plz5" and
							// "VER3_country_options". getIdentifier returns 0 for a missing name,
							// and getStringArray(0) throws Resources.NotFoundException.
							int PLZname = context.getResources().getIdentifier("VER" + PLZTab_Version + "_GPS_plz" + options_txt[1], "array", context.getPackageName());
							String[] PLZ = res.getStringArray(PLZname);

							int ArrayName = MainActivity.getContext().getResources().getIdentifier("VER" + PLZTab_Version + "_country_options", "array", MainActivity.getContext().getPackageName());
							String[] tempSTR = res.getStringArray(ArrayName);
							// options_txt[1] picks the country name and options_txt[2] the PLZ
							// within that country's list.
							schaltzeit.setText(tempSTR[options_txt[1]] + ", " + res.getString(R.string.plz) + " " + PLZ[options_txt[2]]);
							break;
						case (1):
							userBreitengrad = res.getStringArray(R.array.orientation_NS);
							userLaengengrad = res.getStringArray(R.array.orientation_EW);

							// A value of 0 in options_txt[11] puts a plus sign before the GMT
							// offset; any other value puts a minus sign.
							if (options_txt[11] == 0) {
								VorzeichenString = res.getString(R.string.plus);
							} else {
								VorzeichenString = res.getString(R.string.minus);
							}

							userGMT = res.getStringArray(R.array.GMT_List);
							// Math.abs drops the sign of the stored degrees; the direction comes
							// only from the orientation arrays. Example: options_txt[3] = -48 with
							// options_txt[7] = 0 gives "48° " followed by orientation_NS[0].
							schaltzeit.setText(Math.abs(options_txt[3]) + "\u00B0 " + userBreitengrad[options_txt[7]] + ", " + Math.abs(options_txt[4]) + "\u00B0 " + userLaengengrad[options_txt[8]] + ", " + "GMT " + VorzeichenString + userGMT[options_txt[5]] + "h");
							break;
						case (2):
							// Mode 2 shows the same text as mode 1 unless MainActivity reports a
							// GPS failure; then both degree values are printed as "--" and the
							// directions and GMT offset stay.
							if (MainActivity.getGPSfaild() == false) {

								userBreitengrad = res.getStringArray(R.array.orientation_NS);
								userLaengengrad = res.getStringArray(R.array.orientation_EW);

								if (options_txt[11] == 0) {
									VorzeichenString = res.getString(R.string.plus);
								} else {
									VorzeichenString = res.getString(R.string.minus);
								}

								userGMT = res.getStringArray(R.array.GMT_List);
								schaltzeit.setText(Math.abs(options_txt[3]) + "\u00B0 " + userBreitengrad[options_txt[7]] + ", " + Math.abs(options_txt[4]) + "\u00B0 " + userLaengengrad[options_txt[8]] + ", " + "GMT " + VorzeichenString + userGMT[options_txt[5]] + "h");
							} else {

								userBreitengrad = res.getStringArray(R.array.orientation_NS);
								userLaengengrad = res.getStringArray(R.array.orientation_EW);

								if (options_txt[11] == 0) {
									VorzeichenString = res.getString(R.string.plus);
								} else {
									VorzeichenString = res.getString(R.string.minus);
								}

								userGMT = res.getStringArray(R.array.GMT_List);
								schaltzeit.setText("--\u00B0 " + userBreitengrad[options_txt[7]] + ", " + "--\u00B0 " + userLaengengrad[options_txt[8]] + ", " + "GMT " + VorzeichenString + userGMT[options_txt[5]] + "h");
							}
							break;
					}
					// Ends case 0 for all other clocks so they do not run into case 1.
					break;
				}

			case (1):
				String[] tempSTR;

				// MainActivity.getSC1813easy_nfc() chooses between the two rule arrays, and
				// options_txt[6] indexes whichever one is chosen.
				if (MainActivity.getSC1813easy_nfc()) {
					tempSTR = res.getStringArray(R.array.SW_Regel_Array1813);
				} else {
					tempSTR = res.getStringArray(R.array.SW_Regel_Array);
				}
				schaltzeit.setText(tempSTR[options_txt[6]]);
				break;

			case (2):
				// Group 2's summary mirrors its own checkbox as yes or no, which is why the
				// checkbox click rebuilds the headers.
				if (MainActivity.getcB_OptionsChecked(groupPosition)) {
					schaltzeit.setText(R.string.yes);
				} else {
					schaltzeit.setText(R.string.no);
				}
				break;

			case (3):
				String[] tempLang = MainActivity.getUhrenSprachenArray();
				schaltzeit.setText(tempLang[options_txt[13]]);
				break;
		}
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are group and child positions, which stay stable only while the arrays are not
		// reordered.
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);
	}

	//To refresh  view und reset all changes in view
	public void updateExpanablesList() {
		//set Arrays
		setGroups(MainActivity.getOptionsGroup());
		// Both arrays are replaced before the single notifyDataSetChanged, so the list never
		// redraws with groups and children out of step.
		setChildren(MainActivity.getOptionsChild());
		//refresh list view
		notifyDataSetChanged();
	}
}
