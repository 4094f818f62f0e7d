/*
 * Stores and checks the server address, kept as a plain preference under ServerAddress through the
 * shared PrefsController. isValidUrl checks only the scheme, and isValidServer reports through a
 * callback, asking OtdsController only when the server is reachable.
 */
package com.weldero.mobile.android.appControllers;

import android.net.Uri;

import com.weldero.mobile.android.AWContainerApp;

import java.util.Arrays;
import java.util.List;

public class ServerController
{
    private String SERVER_KEY = "ServerAddress";
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;

    private List<String> VALID_PROTOCOLS = Arrays.asList("http", "https");
    
    /**
     * Returns an empty string when no address is saved, or null if the preferences were never
     * initialized.
     */
    public String getServer()
    {
        return mPrefsController.getPrefString(SERVER_KEY, "");
    }

    public String getServer(String defaultValue)
    {
        return mPrefsController.getPrefString(SERVER_KEY, defaultValue);
    }

    public boolean isServerSet()
    {
        return mPrefsController.hasPref(SERVER_KEY);
    }

    public void setServer(String serverURL)
    {
        mPrefsController.setPrefString(SERVER_KEY, serverURL);
    }

    public boolean isValidUrl(String urlToCheck)
    {
        // Scheme matching is exact, so an address without a scheme, such as example.com, gives
        // null and fails.
        Uri uriToCheck = Uri.parse(urlToCheck);
        return VALID_PROTOCOLS.contains(uriToCheck.getScheme());
    }

    public void isValidServer(String urlToCheck, boolean serverReachable, final OtdsController otdsController, final ValidServerCallback callback)
    {
        if (serverReachable)
        {
            otdsController.validateOtdsUrl(urlToCheck, new OtdsController.ValidateUrlCallback()
            {
                @Override
                public void onComplete(boolean otdsUrl)
                {
                    callback.onComplete(otdsUrl);
                }
            });
        }
        else {
            // An unreachable server is rejected at once on the caller's thread, without contacting
            // OtdsController.
            callback.onComplete(false);
        }
    }

    public interface ValidServerCallback
    {
        public void onComplete(boolean isValidServer);
    }
}
