package com.weldero.mobile.android.appControllers;

import com.weldero.mobile.android.AWContainerApp;

/**
 * The PinController is used to Set and Modify the on device PIN
 */
public class PinController
{
    private PrefsController mPrefsController = AWContainerApp.mPrefsController;
    private static final String PIN_PREFERENCE = "encryptedPIN";
    private static final String PIN_DEFAULT    = "not_set";
    public static final String  SECURITY_UPGRADE_KEY = "securityUpgradeRequired";
    
    /**
     * Tells us if we've set a pin previously
     * 
     * @return boolean
     */
    public boolean isPinSetup()
    {
        return mPrefsController.hasPref(PIN_PREFERENCE);
    }
    
    /**
     * Set Pin preference
     * 
     * @param newPin
     */
    public void setPin(String newPin)
    {
        mPrefsController.setPrefString(PIN_PREFERENCE, newPin);
    }
    
    /**
     * Get the current set pin
     * 
     * @return stored Pin
     */
    private String getPin()
    {
        return mPrefsController.getPrefString(PIN_PREFERENCE, PIN_DEFAULT);
    }
    
    /**
     * Test a given Pin against the stored Pin to see if it matches.
     * 
     * @param inPin
     * @return "true" if the inPin matches the stored Pin, "false" if not, or
     * SECURITY_UPGRADE_KEY if the stored Pin is missing or not 6 characters long
     */
    public String testPin(String inPin)
    {
        if(getPin() == null || getPin().length() != 6)
    	{
    		return SECURITY_UPGRADE_KEY;
    	}
        
        return String.valueOf(getPin().equals(inPin));
    }
}
