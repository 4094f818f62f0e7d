package com.weldero.mobile.android.helpers;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Builds the app's alert dialogs, so every dialog gets the same light alert theme.
 */
public class AlertDialogHelper {

    public static AlertDialog.Builder create(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }
}
