/*
 * Builds the calibration screen as an expandable list whose group titles come from the
 * MenuItemCorrect string array. Groups 0 to 5 each open CorrectingActivity directly, while group 6
 * has no action of its own and expands into four polarization children. Both click paths first
 * read the shared HKYApp state. A view-only connection or a nonzero detectorAlwaysOn blocks groups
 * 0 to 5 and children 0 and 1 of group 6. Children 2 and 3 are not checked. The adapter's group
 * and child counts must match the positions these click handlers test.
 */
package com.obvolio.www.hk258;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

public class MainFragmentCalibrate extends Fragment {
	/**
	 * Application object holding the device state; it is assigned in onCreateView, and the click
	 * listeners that read it run only after that view exists.
	 */
	private HKYApp gApp;

	/**
	 * Creates the fragment with an empty arguments Bundle.
	 */
	public static MainFragmentCalibrate newInstance(String param1, String param2) {
		MainFragmentCalibrate fragment = new MainFragmentCalibrate();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	private ExpandableListView mExpandableListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_calibrate, null);
		gApp = (HKYApp) getActivity().getApplication();
		mExpandableListView = (ExpandableListView) rootView.findViewById(android.R.id.list);
		mExpandableListView.setAdapter(new SavedTabsListAdapter(getActivity()));
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (gApp.bDeviceBrowseOnly && groupPosition <= 5) {
					gApp.showtips(getString(R.string.str_connection_viewonly_tips));
					return false;
				}
				// Like the view-only check, this covers calibrations 0 to 5 only. Returning false
				// still lets the list expand or collapse the group after the dialog.
				if (gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn != 0 && groupPosition <= 5) {
					GeneralDialog mGeneralDialog = new GeneralDialog(getActivity(), GeneralDialog.DIALOG_OK_INFOR, getString(R.string.polarization_conflict));
					mGeneralDialog.show();
					return false;
				}
				// Each group 0 to 5 maps straight to the calibration with the same number, e.g.
				// tapping group 3 starts CorrectingActivity with CorrectID 3. Group 6 and any
				// later group fall through to return false, so group 6 just expands or collapses
				// to show its children.
				if (groupPosition == 0) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 0);
					startActivity(intent);
				} else if (groupPosition == 1) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 1);
					startActivity(intent);
				} else if (groupPosition == 2) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 2);
					startActivity(intent);
				} else if (groupPosition == 3) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 3);
					startActivity(intent);
				} else if (groupPosition == 4) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 4);
					startActivity(intent);
				} else if (groupPosition == 5) {
					Intent intent = new Intent(getActivity(), CorrectingActivity.class);
					intent.putExtra("CorrectID", 5);
					startActivity(intent);
				}
				return false;
			}
		});

		// Only group 6 has children, so only its clicks do anything here; returning true reports
		// the click as handled.
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (groupPosition == 6) {
					if (gApp.bDeviceBrowseOnly && childPosition <= 1) {
						gApp.showtips(getString(R.string.str_connection_viewonly_tips));
						return true;
					}
					if (gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn != 0 && childPosition <= 1) {
						GeneralDialog mGeneralDialog = new GeneralDialog(getActivity(), GeneralDialog.DIALOG_OK_INFOR, getString(R.string.polarization_conflict));
						mGeneralDialog.show();
						return false;
					}
					// Child 0 does not start a scan itself; it only shows the first tips dialog,
					// tagged with dialog_rcode_polatips0.
					if (childPosition == 0) {
						RunPolaScanTips1();
					} else if (childPosition == 1) {
						RunPolaSet();
					} else if (childPosition == 2) {
						RunPolaQuery();
					} else if (childPosition == 3) {
						RunPolaIUpperLimit();
					}
				}
				return true;
			}
		});
		return rootView;
	}

	/**
	 * Fixed-shape adapter: the group count follows the MenuItemCorrect array, group 6 alone has
	 * four children, and every row is freshly inflated from item_simple_list rather than reusing
	 * convertView.
	 */
	public class SavedTabsListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater = null;

		public SavedTabsListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Rows are drawn straight from resources in getGroupView and getChildView, so no data
			// object is needed and an empty string is returned.
			return "";
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Must agree with onChildClick and getChildView, which both handle group 6 children 0
			// to 3 only.
			if (groupPosition == 6) {
				return 4;
			}
			return 0;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Stays null for groups other than 6, but the list never asks for those because
			// getChildrenCount reports no children for them.
			View view = null;

			if (groupPosition == 6) {
				view = mInflater.inflate(R.layout.item_simple_list, null);
				TextView tv = (TextView) view.findViewById(R.id.textView);
				// Labels correct6_str1 to correct6_str4 line up with children 0 to 3 as dispatched
				// in onChildClick; correct6_str1 is also the title of the scan tips dialogs.
				if (childPosition == 0) {
					tv.setText(getActivity().getResources().getString(R.string.correct6_str1));
				} else if (childPosition == 1) {
					tv.setText(getActivity().getResources().getString(R.string.correct6_str2));
				} else if (childPosition == 2) {
					tv.setText(getString(R.string.correct6_str3));
				} else if (childPosition == 3) {
					tv.setText(getString(R.string.correct6_str4));
				}
				ImageView mImageView = (ImageView) view.findViewById(R.id.imageView);
				mImageView.setImageResource(R.drawable.ic_none);
			}
			return view;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return "";
		}

		@Override
		public int getGroupCount() {
			// The array is reloaded on each call and must hold at least 7 entries for group 6 and
			// its polarization children to appear; getGroupView indexes the same array by
			// position.
			return getActivity().getResources().getStringArray(R.array.MenuItemCorrect).length;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_simple_list, null);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			tv.setText(getActivity().getResources().getStringArray(R.array.MenuItemCorrect)[groupPosition]);
			ImageView mImageView = (ImageView) view.findViewById(R.id.imageView);
			mImageView.setImageResource(R.drawable.ic_correct_list);

			// Only the expandable group 6 gets an arrow, down when isExpanded is true and right
			// otherwise, so the arrow follows the state the list passes in on each redraw.
			if (groupPosition == 6) {
				TextView tv_morInfo = (TextView) view.findViewById(R.id.list_more_info);
				if (isExpanded) {
					tv_morInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_down, 0, 0, 0);
				} else {
					tv_morInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_right, 0, 0, 0);
				}
			}

			return view;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, which stay stable because the group and child counts come
			// from fixed resources and constants.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * First step of the polarization scan dialog. RunPolaScanTips2 shows the same title with
	 * polascan_str1, and passes dialog_rcode_polatips1 where this passes dialog_rcode_polatips0.
	 */
	private void RunPolaScanTips1() {
		gApp.mSystemCtrl.dialogStrFullScreen(getActivity(), getString(R.string.correct6_str1), getString(R.string.button_next), getString(R.string.polascan_str0), MainActivity.dialog_rcode_polatips0);
	}

	public void RunPolaScanTips2() {
		gApp.mSystemCtrl.dialogStrFullScreen(getActivity(), getString(R.string.correct6_str1), getString(R.string.button_next), getString(R.string.polascan_str1), MainActivity.dialog_rcode_polatips1);
	}

	/**
	 * Opens PolaScanActivity with no extras.
	 */
	public void RunPolaScan() {
		Intent intent = new Intent(getActivity(), PolaScanActivity.class);
		startActivity(intent);
	}

	private void RunPolaQuery() {
		Intent intent = new Intent(getActivity(), PolaQueryActivity.class);
		startActivity(intent);
	}

	/**
	 * Both polarization setting screens use SettingsCustomActivity with LAYOUTID 2 and differ only
	 * in SettingID, 6 here and 7 for the upper limit.
	 */
	private void RunPolaSet() {
		Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
		intent.putExtra("SettingID", 6);
		intent.putExtra("LAYOUTID", 2);
		startActivity(intent);
	}

	private void RunPolaIUpperLimit() {
		Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
		intent.putExtra("SettingID", 7);
		intent.putExtra("LAYOUTID", 2);
		startActivity(intent);
	}
}
