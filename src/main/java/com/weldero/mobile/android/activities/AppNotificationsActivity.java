/*
 * Shows one app's notifications, named by an intent extra, as a list grouped into dated sections.
 * onCreate builds the rows through refreshView and gives the adapter the shared mListItems list.
 * Every later refresh clears and refills that same list in place, then notifies the adapter.
 * Tapping an item row forwards that notification to the app and closes with RESULT_OK. Delete taps
 * remove one item or a whole section and rebuild the list. Opening the screen also marks the app's
 * notifications as read, updates a marker and posts an acknowledgement.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.HttpRequestTask;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.NotificationsAdapter;
import com.weldero.mobile.android.models.NotificationDataModel;
import com.weldero.mobile.android.models.NotificationSectionModel;
import com.weldero.mobile.android.models.NotificationsListDataModel;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.StylableTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class AppNotificationsActivity extends AWActivity {
	private final static String TAG = "AppNotificationsActivity";
	private String mAppName;
	public final static String kAppName = "eventListAppName";
	NotificationsAdapter mAdapter;
	ArrayList<NotificationsRowModel> mListItems = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();		
		// Without the app-name extra there is nothing to list, so the activity finishes without
		// setting any content view.
		if((mAppName = intent.getStringExtra(kAppName)) != null) {
			
			setContentView(R.layout.app_notifications);
			ListView notificationsListView = notificationsListView();
			// Must pass false here: mAdapter is still null, so notifyDataSetChanged would throw a
			// NullPointerException.
			refreshView(false);
			// The adapter holds mListItems itself, which is why refreshView refills that list in
			// place rather than replacing it.
			mAdapter = notificationsAdapter(mListItems, touchCallback());
			notificationsListView.setAdapter(mAdapter);
			cancelButton().setOnClickListener(v -> closeView(false));
			clearAllButton().setOnClickListener(v ->{
				AWContainerApp.mNotificationsController.deleteEventsForApp(mAppName, false); 
				refreshView(true);
			});
			
			// This runs after the first build above, so notifications still unread at this point
			// appear in the NEW section on this first display.
			ArrayList<NotificationsListDataModel.ItemKey> readItemKeys = AWContainerApp.mNotificationsData.getNotificationKeysForApp(mAppName);
			AWContainerApp.mNotificationsController.markNotificationsAsRead(readItemKeys);
			AWContainerApp.mNotificationsController.updateAppNotificationMarker(mAppName);
			AWContainerApp.mNotificationsController.postAcknowledgement(mAppName, null, AWContainerApp.mNotificationsController, AWContainerApp.mPrefsController, new HttpRequestTask());
		} else {
			finish();
		}
	}
		
	/**
	 * Each tapped item is cast to NotificationsRowModel, so the adapter must pass rows of that
	 * type.
	 */
	public NotificationsAdapter.OnTouchCallback touchCallback(){
		return new NotificationsAdapter.OnTouchCallback() {
			@Override
			public void onMainTap(Object item) {
				NotificationsRowModel model = (NotificationsRowModel) item;

				// Header rows ignore the main tap; only item rows are forwarded.
				if (model.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM){
					sendNotificationToAppViewer(model.getNotificationDataModel());
				}
			}

			@Override
			public void onDeleteTap(Object item) {
				NotificationsRowModel model = (NotificationsRowModel) item;
				if (model.getRowType() == NotificationsRowModel.ROW_TYPE.ITEM) {
					NotificationDataModel notificationDataModel = model.getNotificationDataModel();
					AWContainerApp.mNotificationsController.deleteEvent(notificationDataModel.seqNo, false);
				} else if (model.getRowType() == NotificationsRowModel.ROW_TYPE.HEADER){
					NotificationsRowModel.SECTION section = model.getSection();
					List<Long> deleteList = new ArrayList<>();
					for (NotificationsRowModel row :
						 mListItems) {
						if(row.getRowType().equals(NotificationsRowModel.ROW_TYPE.ITEM)
							&& row.getSection().equals(section)
						){
							deleteList.add(row.getNotificationDataModel().seqNo);
						}
					}

					AWContainerApp.mNotificationsController.deleteEvents(deleteList);
				}
				// The list is rebuilt after either kind of delete, so removed rows and emptied
				// sections disappear.
				refreshView(true);
			}
		};
	}

	/**
	 * Reloads the app's notifications and rebuilds the rows into the same list object. Pass true
	 * only once mAdapter exists.
	 */
	public void refreshView(boolean notifyChanged) {
		mListItems.clear();
		ArrayList<NotificationDataModel> models = AWContainerApp.mNotificationsData.getNotificationForApp(mAppName);
		mListItems.addAll(getNotificationListItems(models));
		if(notifyChanged){
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	public NotificationsAdapter notificationsAdapter(
			ArrayList<NotificationsRowModel> aListItems,
			NotificationsAdapter.OnTouchCallback onTouchCallback) {
		return new NotificationsAdapter(this, aListItems, onTouchCallback);
	}

	/**
	 * Sorts the given list in place, newest first, and puts each notification into one of nine
	 * sections. Empty sections are dropped. The result is a flat list of header rows, each
	 * followed by that section's item rows.
	 */
	public ArrayList<NotificationsRowModel> getNotificationListItems(ArrayList<NotificationDataModel> models){
		ArrayList<NotificationsRowModel> listItems = new ArrayList<>();

		sortNotificationsByCreated(models);
		ArrayList<NotificationSectionModel> sectionModels = new ArrayList<>();

		NotificationSectionModel newSectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.NEW,
						getString(R.string.notification_section_new));

		NotificationSectionModel todaySectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.TODAY,
					getString(R.string.notification_section_today));

		NotificationSectionModel yesterdaySectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.YESTERDAY,
						getString(R.string.notification_section_yesterday));

		NotificationSectionModel this_weekSectionModel =
					new NotificationSectionModel(
							NotificationsRowModel.SECTION.THIS_WEEK,
							getString(R.string.notification_section_this_week));

		NotificationSectionModel last_weekSectionModel =
			new NotificationSectionModel(
						NotificationsRowModel.SECTION.LAST_WEEK,
						getString(R.string.notification_section_last_week));

		NotificationSectionModel two_weeks_agoSectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.TWO_WEEKS_AGO,
						getString(R.string.notification_section_two_weeks_ago));

		NotificationSectionModel three_weeks_agoSectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.THREE_WEEKS_AGO,
						getString(R.string.notification_section_three_weeks_ago));

		NotificationSectionModel last_monthSectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.LAST_MONTH,
						getString(R.string.notification_section_last_month));

		NotificationSectionModel olderSectionModel =
				new NotificationSectionModel(
						NotificationsRowModel.SECTION.OLDER,
						getString(R.string.notification_section_older));

		for (int i = 0; i < models.size(); i++) {
			NotificationDataModel model = models.get(i);
			DateTime dateTime = new DateTime(model.created);
			NotificationSectionModel sectionModel;
			// Unread notifications always go to NEW, whatever their age; only read ones are
			// bucketed by date.
			if(!model.read){
				sectionModel = newSectionModel;
			} else {
				DateTime now = DateTime.now();
				// Counts whole days elapsed, so a notification 23 hours old gives 0 and lands in
				// TODAY. One created 10 days ago gives 10 and lands in last week.
				Days days = Days.daysBetween(dateTime, now);
				int elapsedDays = days.getDays();
				if (elapsedDays == 0) {
					sectionModel = todaySectionModel;
				} else if (elapsedDays == 1) {
					sectionModel = yesterdaySectionModel;
				} else if (elapsedDays < 7) {
					sectionModel = this_weekSectionModel;
				} else if (elapsedDays < 14) {
					sectionModel = last_weekSectionModel;
				} else if (elapsedDays < 21) {
					sectionModel = two_weeks_agoSectionModel;
				} else if (elapsedDays < 28) {
					sectionModel = three_weeks_agoSectionModel;
				} else if (elapsedDays < 60) {
					sectionModel = last_monthSectionModel;
				} else {
					sectionModel = olderSectionModel;
				}

			}

			// Items are added in sorted order, so each section stays newest first.
			sectionModel.mNotificationDataModels.add(model);
		}

		// The order of these calls sets the order in which the sections are displayed.
		appendGroup(sectionModels, newSectionModel);
		appendGroup(sectionModels, todaySectionModel);
		appendGroup(sectionModels, yesterdaySectionModel);
		appendGroup(sectionModels, this_weekSectionModel);
		appendGroup(sectionModels, last_weekSectionModel);
		appendGroup(sectionModels, two_weeks_agoSectionModel);
		appendGroup(sectionModels, three_weeks_agoSectionModel);
		appendGroup(sectionModels, last_monthSectionModel);
		appendGroup(sectionModels, olderSectionModel);

		buildListItemsFromSections(listItems, sectionModels);

		return listItems;
	}

	/**
	 * Every item row carries its section, which the header delete in onDeleteTap uses to find the
	 * rows to remove.
	 */
	public void buildListItemsFromSections(
			ArrayList<NotificationsRowModel> listItems,
			ArrayList<NotificationSectionModel> sectionModels){
		for (int i = 0; i < sectionModels.size(); i++) {
			NotificationsRowModel headerRowModel = new NotificationsRowModel();
			NotificationsRowModel.SECTION section = sectionModels.get(i).mSection;
			headerRowModel.setRowType(NotificationsRowModel.ROW_TYPE.HEADER);
			headerRowModel.setSection(section);
			headerRowModel.setSectionDisplay(sectionModels.get(i).mTitle);
			listItems.add(headerRowModel);

			NotificationSectionModel sectionModel = sectionModels.get(i);
			for (int j = 0; j < sectionModel.mNotificationDataModels.size(); j++) {
				NotificationDataModel dataModel = sectionModel.mNotificationDataModels.get(j);
				NotificationsRowModel itemRowModel = new NotificationsRowModel();
				itemRowModel.setRowType(NotificationsRowModel.ROW_TYPE.ITEM);
				itemRowModel.setSection(section);
				itemRowModel.setNotificationDataModel(dataModel);
				listItems.add(itemRowModel);
			}

		}
	}

	void appendGroup(
			ArrayList<NotificationSectionModel> notificationSectionModels,
			NotificationSectionModel existingModel
	){
		if (!existingModel.mNotificationDataModels.isEmpty()) {
			notificationSectionModels.add(existingModel);
		}
	}

	public void sendNotificationToAppViewer(NotificationDataModel notificationDataModel) {
		
		// A null model or a null message is ignored and the screen stays open.
		if(notificationDataModel == null || notificationDataModel.message == null) {
			return;
		}
		
		Bundle extras = notificationDataModel.toBundle();
		AWContainerApp.mLauncher.sendNotificationToApp(this, mAppName, extras);
		closeView(true);
	}

	ListView notificationsListView() {
		return (ListView) this.findViewById(R.id.notifications_list_view);
	}
	
	ImageButton cancelButton() {
		return (ImageButton) findViewById(R.id.notifications_cancel_button);
	}
	
	StylableTextView clearAllButton() {
		return (StylableTextView) findViewById(R.id.notifications_clear_all_button);
	}

	void closeView(boolean didSendNotification) {
		// RESULT_OK tells the caller a notification was sent to the app; any other close gives
		// RESULT_CANCELED.
		int result = (didSendNotification) ? RESULT_OK : RESULT_CANCELED;
		setResult(result);
		this.finish();
	}

	// Orders notifications newest first
	class NotificationCreateComparator implements Comparator<NotificationDataModel>{

		@Override
		public int compare(NotificationDataModel o1, NotificationDataModel o2) {
			// The arguments are swapped to sort in descending order: created 200 sorts before
			// created 100.
			return Long.compare(o2.created, o1.created);
		}
	}

	public void sortNotificationsByCreated(ArrayList<NotificationDataModel> models) {
		NotificationCreateComparator sortComparator = new NotificationCreateComparator();
		Collections.sort(models, sortComparator);
	}
}
