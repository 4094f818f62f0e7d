package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppInfoRowModel;

import java.util.ArrayList;

/**
 * This is a custom adapter for the app info rows in a ListView: APP rows show a name and version,
 * LINK rows show the name in the link colour.
 */
public class AppInfoAdapter extends BaseAdapter
{
	public static final String TAG = AppInfoAdapter.class.getSimpleName();

	private ArrayList<AppInfoRowModel> mDataSource;
	private LayoutInflater mInflater;

	private static class ViewHolder {
		TextView displayNameTextView;
		TextView versionTextView;
		ColorStateList defaultNameColors;
	}

	public AppInfoAdapter(Context context, ArrayList<AppInfoRowModel> items) {
		// The list is kept by reference; call notifyDataSetChanged after changing it.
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
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.app_info_list_item, parent, false);
			holder = new ViewHolder();
			holder.displayNameTextView = (TextView)convertView.findViewById(R.id.app_info_display_name);
			holder.versionTextView = (TextView)convertView.findViewById(R.id.app_info_version);
			holder.defaultNameColors = holder.displayNameTextView.getTextColors();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); //recycle existing view
		}

		AppInfoRowModel row = (AppInfoRowModel)getItem(position);
		holder.displayNameTextView.setText(row.getAppDisplayName());
		// Both states are set every time, because a recycled row keeps the previous row's look.
		if (row.getAppInfoType() == AppInfoController.AppInfoType.LINK) {
			holder.displayNameTextView.setTextColor(holder.displayNameTextView.getLinkTextColors());
			holder.versionTextView.setText(null);
		} else {
			holder.displayNameTextView.setTextColor(holder.defaultNameColors);
			holder.versionTextView.setText(row.getAppVersion());
		}

		return convertView;
	}

}
