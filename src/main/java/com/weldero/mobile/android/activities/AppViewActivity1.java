/*
 * Forwards every activity result unchanged to AppViewActivity, adding no behaviour of its own.
 */
package com.weldero.mobile.android.activities;

import android.content.Intent;

public class AppViewActivity1 extends AppViewActivity {

	@Override
	public void activityResult(int requestCode, int resultCode, Intent data) {
		super.activityResult(requestCode, resultCode, data);
	}

}
