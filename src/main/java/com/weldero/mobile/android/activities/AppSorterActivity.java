/*
 * Hosts the app sorter screen, which slides in from the top and leaves with the reverse animation
 * on finish. onCreate inflates the layout and builds an AppSorterViewController on the page root.
 * getViewController returns that controller, which stays null until onCreate has run.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.viewControllers.AppSorterViewController;

public class AppSorterActivity extends AWActivity {

	private AppSorterViewController mViewController = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		
		this.showAppSorter();
	}
	
	@Override
	public void finish(){
		super.finish();
        // This is called after super.finish so that the exit uses this animation pair.
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {		
	}

	private void showAppSorter(){

		this.setContentView(R.layout.app_sorter);

		View rootView = this.findViewById(R.id.app_sorter_page);

		mViewController = new AppSorterViewController(this, (ViewGroup) rootView);
	}

	public AppSorterViewController getViewController(){
		return mViewController;
	}
	
}
