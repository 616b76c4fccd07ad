/*
 * Lists the settings menu from the MenuItemSetting array and sends each row to its own screen,
 * mostly SettingsCustomActivity with a SettingID and LAYOUTID pair. Rows 2 and 4 also show a
 * current value from the shared HKYApp state. They are opened with startActivityForResult, and the
 * list is redrawn when either returns. A view-only connection blocks every row before any screen
 * opens.
 */
package com.obvolio.www.hk258;

import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class MainFragmentSettings extends ListFragment {
	private AnimalListAdapter adapter = null;
	/**
	 * Assigned in onCreateView; getView and onListItemClick both read it and run only after the
	 * view exists.
	 */
	private HKYApp gApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new AnimalListAdapter(getActivity());
		setListAdapter(adapter);
	}

	public class AnimalListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public AnimalListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return getActivity().getResources().getStringArray(R.array.MenuItemSetting).length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_simple_list, null);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			tv.setText(getActivity().getResources().getStringArray(R.array.MenuItemSetting)[position]);
			ImageView mImageView = (ImageView) view.findViewById(R.id.imageView);
			mImageView.setImageResource(R.drawable.ic_setting_list);
			TextView tv_morInfo = (TextView) view.findViewById(R.id.list_more_info);
			// saltComp is divided by 1000 for display, e.g. a stored 35000 shows as 35.00g/L.
			if (position == 2) {
				tv_morInfo.setText(String.format("%.2fg/L", gApp.stru_SysPara.stru_PolePara.saltComp / 1000f));
			}	
			if (position == 4) {
				// Row 4 shows menu_stop when detectorAlwaysOn is 0 and menu_start otherwise; the
				// calibration screen reads the same flag to block polarization work.
				if (gApp.stru_SysPara.stru_PolePara.detectorAlwaysOn == 0) {
					tv_morInfo.setText(getString(R.string.menu_stop));
				} else {
					tv_morInfo.setText(getString(R.string.menu_start));
				}
			}

			return view;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_settings, container, false);
		gApp = (HKYApp) getActivity().getApplication();
		return rootView;
	}

	public static MainFragmentSettings newInstance(String param1, String param2) {
		MainFragmentSettings fragment = new MainFragmentSettings();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (gApp.bDeviceBrowseOnly) {
			gApp.showtips(getString(R.string.str_connection_viewonly_tips));
			return;
		}
		// Row positions and SettingID values do not match one to one: rows 0 to 2 send 0 to 2, row
		// 3 sends 4 and row 4 sends 3, so reordering the array means changing these mappings too.
		if (position == 0) {
			Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
			intent.putExtra("SettingID", 0);
			intent.putExtra("LAYOUTID", 0);
			startActivity(intent);
		}
		if (position == 1) {
			Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
			intent.putExtra("SettingID", 1);
			intent.putExtra("LAYOUTID", 0);
			startActivity(intent);
		}
		if (position == 2) {
			Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
			intent.putExtra("SettingID", 2);
			intent.putExtra("LAYOUTID", 2);
			// The request codes setting_rcode0 here and setting_rcode1 for row 4 are what
			// onActivityResult checks to refresh the rows that show values.
			startActivityForResult(intent, MainActivity.setting_rcode0);
		}
		if (position == 3) {
			Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
			intent.putExtra("SettingID", 4);
			intent.putExtra("LAYOUTID", 0);
			startActivity(intent);
		}
		// 极化
		if (position == 4) {
			Intent intent = new Intent(getActivity(), SettingsCustomActivity.class);
			intent.putExtra("SettingID", 3);
			intent.putExtra("LAYOUTID", 1);
			startActivityForResult(intent, MainActivity.setting_rcode1);
		}
		//恢复出厂设置
		if (position == 5) {
			// Row 5 starts no activity; it shows a GeneralDialog in DIALOG_DO_RECOVERY mode with
			// the recovery_tips text.
			new GeneralDialog(getActivity(), GeneralDialog.DIALOG_DO_RECOVERY, getString(R.string.recovery_tips)).show();
		}
		

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode and data are not read: the rows are redrawn whether the screen saved or was
		// cancelled, since getView re-reads the current values anyway.
		switch (requestCode) {
		case MainActivity.setting_rcode0:
			UpdateDisplaySettings();
			break;
		case MainActivity.setting_rcode1:
			UpdateDisplaySettings();
			break;
		}
	}

	public void UpdateDisplaySettings() {
		// Makes the list call getView again for visible rows, which re-reads saltComp and
		// detectorAlwaysOn from gApp.
		adapter.notifyDataSetChanged();
	}

}
