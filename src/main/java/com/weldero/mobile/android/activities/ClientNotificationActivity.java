/*
 * Activity that only runs the base creation step; it sets no layout and reads no intent data.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.os.Bundle;

public class ClientNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
     }
}
