package com.weldero.mobile.android.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;

/**
 * This is a custom adapter for one app's notifications in a ListView: a header row per section
 * followed by its item rows. Any row slides left to reveal its delete control; a tap on a closed
 * row is a main tap. The callback gets the row's NotificationsRowModel.
 */
public class NotificationsAdapter extends BaseAdapter
{
	public static final String TAG = NotificationsAdapter.class.getSimpleName();

	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;

	private ArrayList<NotificationsRowModel> mDataSource;
	private LayoutInflater mInflater;
	private OnTouchCallback mOnTouchCallback;

	// Listener for manipulating list rows with the swipe gesture
	public interface OnTouchCallback {
		void onMainTap(Object item);
		void onDeleteTap(Object item);
	}

	private static class ViewHolder {
		SwipeListItemLayout swipeView;
		View deleteControl;
		TextView titleTextView;
		TextView summaryTextView;
		TextView dateTextView;
		// The listeners act on the row bound last, so a recycled view reports the right row.
		NotificationsRowModel row;
		boolean isRevealed = false;
	}

	public NotificationsAdapter(Context context, ArrayList<NotificationsRowModel> items, OnTouchCallback onTouchCallback) {
		// The list is kept by reference; call notifyDataSetChanged after changing it.
		mDataSource = items;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mOnTouchCallback = onTouchCallback;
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
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		return isHeader(mDataSource.get(position)) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationsRowModel row = (NotificationsRowModel)getItem(position);
		boolean header = isHeader(row);
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(header ? R.layout.notifications_row_header : R.layout.notifications_row_item, parent, false);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag(); //recycle existing view
		}
		holder.row = row;
		// A recycled row may still be slid open.
		holder.isRevealed = false;
		closeInstant(holder.swipeView);

		if (header) {
			holder.titleTextView.setText(row.getSectionDisplay());
		} else {
			NotificationDataModel notification = row.getNotificationDataModel();
			holder.titleTextView.setText(notification.title);
			holder.summaryTextView.setText(notification.body);
			holder.dateTextView.setText(DateUtils.getRelativeTimeSpanString(notification.created,
					System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
		}
		return convertView;
	}

	private static boolean isHeader(NotificationsRowModel row) {
		return row.getRowType() == NotificationsRowModel.ROW_TYPE.HEADER;
	}

	private ViewHolder createHolder(View view) {
		final ViewHolder holder = new ViewHolder();
		holder.swipeView = (SwipeListItemLayout)view.findViewById(R.id.notifications_row_base);
		holder.deleteControl = view.findViewById(R.id.notifications_row_delete);
		holder.titleTextView = (TextView)view.findViewById(R.id.notifications_row_title);
		holder.summaryTextView = (TextView)view.findViewById(R.id.notifications_row_summary);
		holder.dateTextView = (TextView)view.findViewById(R.id.notifications_row_date);

		holder.deleteControl.setOnClickListener(v -> {
			// Snapped shut first, so the view is not recycled while open.
			holder.isRevealed = false;
			closeInstant(holder.swipeView);
			mOnTouchCallback.onDeleteTap(holder.row);
		});

		holder.swipeView.setSwipeCallback(new SwipeListItemLayout.SwipeCallback() {
			@Override
			public void onSwipe(MotionEvent ev, SwipeListItemLayout.Direction direction) {
				holder.isRevealed = (direction == SwipeListItemLayout.Direction.LEFT);
				slide(holder, direction);
			}

			@Override
			public void onTap(MotionEvent ev) {
				// A tap on an open row only closes it.
				if (!holder.isRevealed) {
					mOnTouchCallback.onMainTap(holder.row);
				}
				holder.isRevealed = false;
				slide(holder, SwipeListItemLayout.Direction.RIGHT);
			}

			@Override
			public void onCancel() {
				holder.isRevealed = false;
				slide(holder, SwipeListItemLayout.Direction.RIGHT);
			}
		});
		return holder;
	}

	/** Left slides the row by the delete control's width over 250 ms; right slides it back to 0. */
	private static void slide(final ViewHolder holder, SwipeListItemLayout.Direction direction) {
		final View view = holder.swipeView;
		int destX = (direction == SwipeListItemLayout.Direction.LEFT) ? -holder.deleteControl.getWidth() : 0;
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

		ValueAnimator animator = ValueAnimator.ofInt(p.leftMargin, destX);
		animator.addUpdateListener(animation -> setLeftMargin(view, (int) animation.getAnimatedValue()));
		animator.setDuration(250);
		animator.start();
	}

	private static void closeInstant(View view) {
		setLeftMargin(view, 0);
	}

	// The right margin mirrors the left, so the row keeps its width while it slides.
	private static void setLeftMargin(View view, int leftMargin) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		lp.setMargins(leftMargin, lp.topMargin, -leftMargin, lp.bottomMargin);
		view.requestLayout();
	}
}
