/*
 * Shows the user's other sessions in a RecyclerView, one card each with the device and a relative
 * last-seen time. The count and every bind read the activity's getSessionsList, so the adapter
 * holds no copy and the activity must notify it after changing the list.
 */
package com.weldero.mobile.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.ConcurrentSessionActivity;
import com.weldero.mobile.android.models.Sessions;

/**
 * This is a custom adapter for the user's other active sessions, one card per session with its
 * device and when it was last seen. It reads the activity's session list on every bind.
 */
public class ConcurrentSessionsAdapter extends RecyclerView.Adapter<ConcurrentSessionsAdapter.ViewHolder>
{
	public static final String TAG = ConcurrentSessionsAdapter.class.getSimpleName();

	private ConcurrentSessionActivity mActivity;

	static class ViewHolder extends RecyclerView.ViewHolder {
		TextView deviceTextView;
		TextView lastSeenTextView;

		ViewHolder(View itemView) {
			super(itemView);
			deviceTextView = (TextView)itemView.findViewById(R.id.concurrent_session_device);
			lastSeenTextView = (TextView)itemView.findViewById(R.id.concurrent_session_last_seen);
		}
	}

	public ConcurrentSessionsAdapter(ConcurrentSessionActivity activity) {
		mActivity = activity;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.concurrent_session_item, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// position indexes the activity's current list, which must still hold at least
		// getItemCount rows.
		Sessions session = mActivity.getSessionsList().get(position);
		holder.deviceTextView.setText(session.getDevice());
		// Relative to now at minute resolution; e.g. last seen 300000 ms ago gives "5 minutes
		// ago", which fills the concurrent_session_last_seen string. getLastSeen must not be null.
		CharSequence lastSeen = DateUtils.getRelativeTimeSpanString(session.getLastSeen().getTime(),
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
		holder.lastSeenTextView.setText(mActivity.getString(R.string.concurrent_session_last_seen, lastSeen));
	}

	@Override
	public int getItemCount() {
		return mActivity.getSessionsList().size();
	}
}
