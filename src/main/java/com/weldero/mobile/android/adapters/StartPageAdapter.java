package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

/** This is a custom adapter for showing the start page rows in a ListView object. */
public class StartPageAdapter extends BaseAdapter
{
	public static final String TAG = SettingsAdapter.class.getSimpleName();
	
	private Context mContext;
	private ArrayList<StartPageRowModel> mDataSource;
	private LayoutInflater mInflater;	
	
	//private views stored for optimization when lots of StartPageRows
	private static class ViewHolder {
		TextView displayTitleTextView;
		ImageView selectedImageView;
	}		
	
	public StartPageAdapter(Context context, ArrayList<StartPageRowModel> items) {
		mContext = context;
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
		// Ids are just positions, so they change whenever the list is reordered.
		return position;
	}
	//Uses the ViewHolder pattern to reuse row views
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// check if the view already exists
		if (convertView == null) { 
			// Passing parent with false gives the row the list's layout params without attaching
			// it, because the ListView adds the row itself.
			convertView = mInflater.inflate(R.layout.settings_startpage_list_item, parent, false);
			holder = new ViewHolder();
			holder.displayTitleTextView = (TextView)convertView.findViewById(R.id.startpage_display_title);
			holder.selectedImageView = (ImageView)convertView.findViewById(R.id.startpage_list_item_selected);
			// The holder rides on the view's tag, so a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); //recycle existing view
		}
		TextView displayTitleTextView = holder.displayTitleTextView;
		ImageView selectedImageView = holder.selectedImageView;
		
		//get data from datasource align it in the textviews
		StartPageRowModel startPageRow = (StartPageRowModel)getItem(position);
		displayTitleTextView.setText(startPageRow.getDisplayTitle());
		// Both states must be set every time because a recycled row keeps the previous row's
		// visibility. INVISIBLE keeps the icon's space, so the layout does not shift.
		selectedImageView.setVisibility(startPageRow.isSelected() ? View.VISIBLE : View.INVISIBLE);
		 
		return convertView;
	}

}
