package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.weldero.mobile.android.AWContainerApp;

public class CDVWebViewThemeHelper {

    public static void setHeaderBackgroundColor(View backgroundColorStateList)
    {
        backgroundColorStateList.setBackgroundColor(AWContainerApp.appConfig.getHeaderStart());

    }

    /**
     * ImageButton is not a Button subclass, so at most one branch applies. Other view types are
     * left unchanged. Any foreground value other than "black" gives white.
     */
    public static void setHeaderForegroundColor(View foregroundColorStateList)
    {
        if(foregroundColorStateList instanceof Button)
            ((Button)foregroundColorStateList).setTextColor(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);

        if(foregroundColorStateList instanceof ImageButton)
            ((ImageButton)foregroundColorStateList).setColorFilter(AWContainerApp.appConfig.getHeaderFG().equals("black") ? Color.BLACK : Color.WHITE);
    }
}
