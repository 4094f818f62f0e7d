/*
 * Settings screen where the user picks the library or the activity page as their start page.
 * onCreate builds two rows whose selected flag mirrors the controller's current start page, wraps
 * them in an adapter and binds the list. A tap then moves the single selection, stores the choice
 * through StartPageController and records an audit event naming the old and new pages. The
 * package-private helpers run in onCreate's order, since binding needs the rows and the adapter.
 */
package com.weldero.mobile.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.adapters.StartPageAdapter;
import com.weldero.mobile.android.appControllers.AuditRequestController;
import com.weldero.mobile.android.appControllers.StartPageController;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

/**
 * An activity for toggling settings for user start page.
 */
public class StartPageActivity extends AutoLogoutActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_start_page);

		final ListView listView = getListView();

		final StartPageController startPageController = new StartPageController();

		final ArrayList<StartPageRowModel> listItems = getListItems(startPageController);

		final StartPageAdapter adapter = getAdapter(listItems);

		bindListView(listView, adapter, listItems, startPageController);

		backButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Works only after setContentView, because the view is looked up in the inflated layout.
	 */
	ListView getListView() {
		return (ListView) findViewById(R.id.startpage_list_view);
	}

	ArrayList<StartPageRowModel> getListItems(final StartPageController startPageController) {
		final ArrayList<StartPageRowModel> listItems = new ArrayList<StartPageRowModel>();

		// A row is selected only when the stored start page equals "library" or "activity"
		// exactly; any other stored value leaves both rows unselected.
		listItems.add(new StartPageRowModel(StartPageController.StartScreenOptions.LIBRARY, getString(R.string.settings_start_page_library),
				        (startPageController.getStartPage().equals("library"))));

		listItems.add(new StartPageRowModel(StartPageController.StartScreenOptions.ACTIVITY, getString(R.string.settings_start_page_activity),
				        (startPageController.getStartPage().equals("activity"))));
		return listItems;

	}

	StartPageAdapter getAdapter(ArrayList<StartPageRowModel> listItems) {
		return new StartPageAdapter(StartPageActivity.this, listItems);
	}

	/**
	 * The click handler changes the rows' selected flags, then notifies the adapter so the list
	 * redraws with exactly one row selected.
	 */
	void bindListView(ListView listView, final StartPageAdapter adapter, final ArrayList<StartPageRowModel> listItems, final StartPageController startPageController) {

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

				// deselect previously selected option
				for (StartPageRowModel listItem : listItems) {
					listItem.setSelected(false);
				}

				// clicked item
				final StartPageRowModel clickedItem =listItems.get(position);

				// select clicked item
				clickedItem.setSelected(true);

				// Read before setStartScreen so the audit can report the previous page; reading it
				// afterwards would log the new choice as the old one.
				final String oldStartPage = startPageController.getStartPage();

				startPageController.setStartScreen(clickedItem.getIdentifier());

				// refresh data
				adapter.notifyDataSetChanged();

				//Audit of change start page
				AWContainerApp.mAuditRequestController.auditEvent(AuditRequestController.AuditEvent.SettingUpdate,
						String.format(getString(R.string.audit_changed_start_page), oldStartPage, startPageController.getScreenName(clickedItem.getIdentifier())), null, null);
			}
		});
	}

	private ImageButton backButton() {
		return (ImageButton) findViewById(R.id.startpage_back_button);
	}
}
