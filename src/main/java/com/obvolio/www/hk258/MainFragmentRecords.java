/*
 * Shows the log menu as a plain list whose rows are the entries of the MenuItemLog string array,
 * each drawn with the same log icon. The adapter is attached in onCreate, before onCreateView
 * inflates fragment_main_records. A tap on rows 0 to 2 opens LogActivity with that row's array
 * text as the LogName extra.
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

public class MainFragmentRecords extends ListFragment {
	private AnimalListAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new AnimalListAdapter(getActivity());
		setListAdapter(adapter);
	}

	/** 用来填充ListView的Adapter */
	public class AnimalListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;

		public AnimalListAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Row count and row text both come from MenuItemLog, re-read on every call, so an added
		 * array entry adds a row, though only the first three rows respond to taps.
		 */
		public int getCount() {
			return getActivity().getResources().getStringArray(R.array.MenuItemLog).length;
		}

		public Object getItem(int position) {
			// getView reads the array directly, so no item object is returned.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.item_simple_list, null);
			TextView tv = (TextView) view.findViewById(R.id.textView);
			tv.setText(getActivity().getResources().getStringArray(R.array.MenuItemLog)[position]);
			ImageView mImageView = (ImageView) view.findViewById(R.id.imageView);
			mImageView.setImageResource(R.drawable.ic_log_list);
			return view;
		}

	}

	class ViewHolder {
		public ImageView animal;
		public TextView cn_word;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A custom ListFragment layout must contain a ListView with the id android.R.id.list for
		// setListAdapter to have a list to fill.
		View rootView = inflater.inflate(R.layout.fragment_main_records, container, false);
		return rootView;
	}

	public static MainFragmentRecords newInstance(String param1, String param2) {
		MainFragmentRecords fragment = new MainFragmentRecords();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // The extra carries the displayed name itself, e.g. a tap on row 1 sends MenuItemLog[1];
        // positions 3 and above fall through with no action.
        if(position==0){
        	Intent intent = new Intent(getActivity(),LogActivity.class);
        	intent.putExtra("LogName", getResources().getStringArray(R.array.MenuItemLog)[0]);
        	startActivity(intent);
        }	
		if(position==1){
			Intent intent = new Intent(getActivity(),LogActivity.class);
			intent.putExtra("LogName", getResources().getStringArray(R.array.MenuItemLog)[1]);
			startActivity(intent);	
		}
		if(position==2){
			Intent intent = new Intent(getActivity(),LogActivity.class);
			intent.putExtra("LogName", getResources().getStringArray(R.array.MenuItemLog)[2]);
			startActivity(intent);			
		}
	}


}
