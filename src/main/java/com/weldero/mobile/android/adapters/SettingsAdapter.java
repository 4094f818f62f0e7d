/*
 * Turns each SettingsRowModel in the given list into a row view, reusing views the ListView hands
 * back. getView inflates settings_list_item only for a new view, caches its two text views in a
 * ViewHolder kept as the view's tag, and rebinds them from the model at each position.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

/** This is a custom adapter for showing the settings rows, a title and an optional subtitle, in a ListView. */
public class SettingsAdapter extends BaseAdapter
{
	public static final String TAG = SettingsAdapter.class.getSimpleName();

	private ArrayList<SettingsRowModel> mDataSource;
	private LayoutInflater mInflater;

	/**
	 * Cached per inflated row, so a recycled view skips the findViewById lookups.
	 */
	private static class ViewHolder {
		TextView displayTitleTextView;
		TextView subtitleTextView;
	}

	/**
	 * The list is held by reference, so later changes by the caller reach getCount and getView.
	 */
	public SettingsAdapter(Context context, ArrayList<SettingsRowModel> items) {
		mDataSource = items;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mDataSource.size();
	}
	@Override
	public Object getItem(int position) {
		return mDataSource.get(position);
	}
	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id names another row once the list changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.settings_list_item, parent, false);
			holder = new ViewHolder();
			holder.displayTitleTextView = (TextView)convertView.findViewById(R.id.settings_display_title);
			holder.subtitleTextView = (TextView)convertView.findViewById(R.id.settings_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); //recycle existing view
		}

		SettingsRowModel settingsRow = (SettingsRowModel)getItem(position);
		holder.displayTitleTextView.setText(settingsRow.getDisplayTitle());
		// A recycled row keeps the previous row's subtitle, so both states are set every time.
		String subtitle = settingsRow.getSubtitle();
		holder.subtitleTextView.setText(subtitle);
		// Only a null subtitle hides the view; an empty string still shows it.
		holder.subtitleTextView.setVisibility(subtitle == null ? View.GONE : View.VISIBLE);

		return convertView;
	}

}
