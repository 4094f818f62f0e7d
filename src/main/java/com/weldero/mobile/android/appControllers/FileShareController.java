/*
 * Hands a file from the app's storage to another app through an edit, send or view intent, and
 * maps a file extension to a MIME type. openFileWithAction turns the file into a content URI with
 * FileProvider and builds an intent shaped for the requested action. It then asks the package
 * manager whether any activity can take that intent, and starts it either directly or through a
 * chooser. A missing or unreadable file makes it return without starting anything or throwing.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.weldero.mobile.android.models.FileModel;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class FileShareController {

    /**
     * theContentProvider must be the authority of a FileProvider whose configured paths cover the
     * file. StringParameterException is thrown only when the file is readable but no activity
     * matches the built intent.
     */
    public static void openFileWithAction(Activity theActivity,
                                          String theAction,
                                          String theMimeType,
                                          FileModel theFile,
                                          String theContentProvider,
                                          String theTitle) throws StringParameterException {
        File targetFile = new File(theFile.getPath());
        Uri downloadUri = null;

        if(targetFile.exists()
                && targetFile.canRead()) {
            // Use Android's content provider to share the file from private storage
            downloadUri = FileProvider.getUriForFile(theActivity, theContentProvider, targetFile);
            Intent newIntent;

            // Send intents additional information depending on anticipated receiver
            if(Intent.ACTION_EDIT.equals(theAction)) {
                newIntent = new Intent(Intent.ACTION_EDIT);
                newIntent.setDataAndType(downloadUri, theMimeType);
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else if(Intent.ACTION_SEND.equals(theAction)) {
                newIntent = new Intent(Intent.ACTION_SEND);
                // For SEND the URI travels as the EXTRA_STREAM extra rather than as intent data,
                // so only the type is set here.
                newIntent.setType(theMimeType);
                newIntent.putExtra(Intent.EXTRA_STREAM, downloadUri);
            }
            else {
                // ACTION_VIEW requires FLAG_GRANT_READ_URI_PERMISSION also
                newIntent = new Intent(Intent.ACTION_VIEW);
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                newIntent.setDataAndType(downloadUri, theMimeType);
            }

            PackageManager packageManager = theActivity.getPackageManager();
            // Querying first avoids starting an intent nobody handles. MATCH_DEFAULT_ONLY limits
            // results to activities accepting CATEGORY_DEFAULT, which implicit startActivity calls
            // require.
            List<ResolveInfo> resultInfoList = packageManager.queryIntentActivities(newIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resultInfoList.size() > 0) {
                // Send and edit always go through a chooser titled theTitle. View starts directly,
                // so any default handler the user has set is used.
                if (Intent.ACTION_SEND.equals(theAction) || Intent.ACTION_EDIT.equals(theAction)) {
                    // Let the user pick the receiving app
                    theActivity.startActivity(Intent.createChooser(newIntent, theTitle));
                } else {
                    theActivity.startActivity(newIntent);
                }
                return;
            }
            throw new StringParameterException("No apps available for this file type");
        }
    }

    /**
     * Expects the extension without a dot, such as "pdf". Returns null for unknown extensions, and
     * a null argument throws at toLowerCase.
     */
    public static String getMimeTypeFromExtension(String theExtension) {
        String mimeType = null;
        MimeTypeMap mt = MimeTypeMap.getSingleton();
        mimeType = mt.getMimeTypeFromExtension(theExtension.toLowerCase(Locale.US));
        // The Outlook type is applied only when the platform map returned nothing for "msg".
        if (mimeType == null) {
            if ("msg".equals(theExtension.toLowerCase())) {
                mimeType = "application/vnd.ms-outlook";
            }
        }
        return mimeType;
    }

}
