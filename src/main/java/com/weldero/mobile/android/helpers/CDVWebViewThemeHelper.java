/*
 * Colours web view header controls from the shared app config: the background comes from the
 * header start colour, and Button text or ImageButton tint is black when the foreground setting is
 * "black", otherwise white.
 */
package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;

public class CDVWebViewThemeHelper {

    public static void setHeaderBackgroundColor(View view)
    {
        view.setBackgroundColor(AWContainerApp.appConfig.getHeaderStart());

    }

    public static void setHeaderForegroundColor(View view)
    {
        if(view instanceof Button)
            ((Button)view).setTextColor(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);

        // ImageButton is not a Button, so at most one of these branches runs; other view types are
        // left unchanged.
        if(view instanceof ImageButton)
            ((ImageButton)view).setColorFilter(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);
    }
}
