/*
 * Drives the side navigation menu shared by the app's activities. refreshView hides menu items
 * according to single-app mode. addEventListeners wires each item to start its target activity
 * through navigateOnHide, which closes the menu before starting the activity. If the host already
 * is the target activity, the item just closes the menu. Logout ends the session and restarts the
 * startup activity in a fresh task.
 */
package com.weldero.mobile.android.viewControllers;

import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AWActivity;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.activities.LibraryActivity;
import com.weldero.mobile.android.activities.NotificationsActivity;
import com.weldero.mobile.android.activities.SettingsActivity;
import com.weldero.mobile.android.activities.SingleAppUpdateActivity;
import com.weldero.mobile.android.activities.StartupActivity;

public class NavMenuViewController extends ViewController
{
	/**
	 * Its class decides whether an item navigates or only closes the menu; its mLayoutController
	 * hides the menu.
	 */
	private AWActivity mActivity;

	public NavMenuViewController(AWActivity theActivity, ViewGroup theView)
	{
		mActivity = theActivity;

		bindToView(theView);
	}
	
	@Override
	public void refreshView()
	{
		// Single-app mode hides four entries. Otherwise, the app group is hidden and the
		// subheading text comes from the config.
		if (AWContainerApp.appConfig.isInSingleAppMode())
		{
			int[] hiddenForSingleApp =
					{ R.id.side_nav_app_close,
					  R.id.side_nav_container_subhead,
					  R.id.side_nav_activity,
					  R.id.side_nav_library
					};
			
			setVisibilityForViews(hiddenForSingleApp, View.GONE);
		}
		else
		{
			int[] hiddenForDeveloper =
					{ 
						R.id.side_nav_app_group
					};

			setVisibilityForViews(hiddenForDeveloper, View.GONE);
			
			TextView subhead = (TextView) mView.findViewById(R.id.side_nav_container_subhead);

			subhead.setText(AWContainerApp.appConfig.getSideMenuHeading());
		}

	}

	@Override
	protected void addEventListeners()
	{
		// Compared by exact class, so a subclass of a target activity still navigates.
		final Class<?> currentClass = mActivity.getClass();

		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentClass != NotificationsActivity.class)
				{
					Intent intent = new Intent(mActivity, NotificationsActivity.class);

					// Below Android M, the flag brings an existing instance to the front instead
					// of stacking a new one.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					navigateOnHide(intent);
				}
				else
				{
					mActivity.mLayoutController.hideSideView();
				}
					
			}
		};

		mView.findViewById(R.id.side_nav_activity).setOnClickListener(listener);

		listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentClass != LibraryActivity.class)
				{
					Intent intent = new Intent(mActivity, LibraryActivity.class);

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
						intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

					navigateOnHide(intent);
				}
				else
				{
					mActivity.mLayoutController.hideSideView();
				}
			}
		};

		mView.findViewById(R.id.side_nav_library).setOnClickListener(listener);

		listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (currentClass != SettingsActivity.class)
					navigateOnHide(new Intent(mActivity, SettingsActivity.class));
				else
					mActivity.mLayoutController.hideSideView();
			}
		};

		mView.findViewById(R.id.side_nav_settings).setOnClickListener(listener);

		listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unlike the other items, update always starts its activity, even from that same
				// activity.
				navigateOnHide(new Intent(mActivity, SingleAppUpdateActivity.class));
			}
		};

		mView.findViewById(R.id.side_nav_update).setOnClickListener(listener);

		View logout = mView.findViewById(R.id.side_nav_logout);

		listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clear the previous login
				AWContainerApp.mSessionController.doLogoff();

				Intent intent = new Intent(mActivity, StartupActivity.class);

				// clear all previous activities on the stack and start a new STARTUP activity
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				navigateOnHide(intent);
			}
		};

		logout.setOnClickListener(listener);

		String loginType = AWContainerApp.mSessionController.getLoginType();

		// Calling equals on the literal means a null login type keeps logout visible rather than
		// throwing.
		if ("anonymous".equals(loginType))
			logout.setVisibility(View.GONE);

		View appClose = mView.findViewById(R.id.side_nav_app_close);

		// Only present in some layouts. The handler casts the host to AppViewActivity, so it must
		// be that type wherever this item exists.
		if (appClose != null)
		{
			appClose.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.mLayoutController.hideSideView();

					((AppViewActivity)mActivity).closeApp();
				}
			});
		}

	}

	/**
	 * The menu is hidden before the new activity starts.
	 */
	private void navigateOnHide(final Intent navIntent)
	{
		mActivity.mLayoutController.hideSideView();
		mActivity.startActivity(navIntent);
	}

	
}
