package com.weldero.mobile.android.appControllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.DebugLog;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The PrefsController is used to create, read, update, and delete preferences
 * that are stored on the device.
 */
public class PrefsController
{
    private static final String TAG = "PrefsController";

    public static final String kPrefFirstName          = "firstName";
    
    public static final String kPrefNotFirstLogin   = "NotFirstLogin";
    public static final String kPrefDidRemoteWipe   = "didRemoteWipe";
    
    public static final String kPrefApiVersion         = "apiVersion";
    public static final String kPrefClientId           = "ClientID";
    
    public static final String kPref2FactorCookie       = "2factorCookie";
    public static final String kPrefDebugLogging        = "debugLogging";
    public static final String kPrefServerAddress       = "ServerAddress";
    
    public static final String kPrefCache               = "CACHE";
    
    public static final String kPrefUsername = "Username";
    public static final String kPrefPassword = "encryptedPass";
    public static final String kPrefOfflinePIN = "encryptedPIN";
    public static final String kPrefCanLoginOffline = "canLoginOffline";
    public static final String kPrefCanStorePassword = "canStorePassword";
    public static final String kPrefAlertOnOfflineChange = "alertOnOffline";
    
    public static final String kPrefPasswordExpiry = "passwordExpiry";

    public static final String kPrefLastNotify      = "LastNotify";
    public static final String kPrefGcmToken        = "GcmToken";
    public static final String kPrefVersionCode     = "versionCode";
    public static final String kPrefGCMSeqNoList    = "GCMSeqNoList";
    public static final String kPrefRefreshToken    = "refreshToken";
    public static final String kPrefStartScreen     = "startScreen";
    public static final String kPrefStartScreenLibrary = "library";
    public static final String kPrefStartScreenActivity = "activity";
    public static final String kPrefHasRunList      = "appsHasRunList";
    public static final String kPrefInstalledApps   = "installedApps";

    private static final String kSecureString = "SECURE_STRING_PLACEHOLDER";

    //AES encryption constants
    private static final String GCM_NOPADDING = "AES/GCM/NoPadding";
    private static final String mKeyAlias = "AWClientPrefsKey";
    private static final String AES = "AES";
    private static final String UTF_8 = "UTF-8";

    private static volatile PrefsController mInstance;
    private SharedPreferences               mPreferences = null;
    private PublicKey mPublicKey = null;
    private PrivateKey mPrivateKey = null;
    private SecretKeySpec secretKeySpec;
    private final String MD_SHA1 = "SHA-1";
    private final int KEY_LENGTH = 16;

    /**
     * private Constructor to ensure Singleton instance of PrefsController
     */
    private PrefsController()
    {
    	//No implementation needed
    }

    /**
     * @return the Singleton instance of PrefsController
     */
    public static PrefsController getInstance()
    {
        if(mInstance == null)
        {
            synchronized (PrefsController.class)
            {
                if(mInstance == null)
                {
                    mInstance = new PrefsController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Initializes the SharedPreferences for the Application and loads, or
     * creates, the key pair in the Android key store.
     *
     * @param theApp
     */
    public void init(AWContainerApp theApp)
    {
        mPreferences = theApp.getSharedPreferences("ClientPreferences", Context.MODE_PRIVATE);

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias(mKeyAlias))
            {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 10);

                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(AWContainerApp.Application)
                        .setAlias(mKeyAlias)
                        .setSubject(new X500Principal("CN=" + mKeyAlias + ", O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(spec);

                KeyPair keyPair = generator.generateKeyPair();
                mPrivateKey = keyPair.getPrivate();
                mPublicKey = keyPair.getPublic();
            }
            else
            {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(mKeyAlias, null);
                mPublicKey = privateKeyEntry.getCertificate().getPublicKey();
                mPrivateKey = privateKeyEntry.getPrivateKey();
            }
        }
        catch(Exception e) {
            DebugLog.d(TAG, "Loading key store", e);
        }
    }

    /**
     * Check if a given key exists in the SharedPreferences.
     *
     * @param theKey - the key requested.
     * @return true if the key is found and false otherwise.
     */
    public boolean hasPref(String theKey)
    {
        if(mPreferences != null)
        {
            return mPreferences.contains(theKey);
        }
        else
        {
            return false;
        }

    }

    /**
     * Read a value for the associated key from the SharedPreferences and return
     * it. The default value is returned if the key was not found.
     *
     * @param theKey - the key to the value desired.
     * @param theDefaultValue - the value to use if the key is not found.
     * @return the value for the given key, if not found return the default
     * value.
     */
    public String getPrefString(String theKey, String theDefaultValue)
    {
        String prefValue = null;
        if(mPreferences != null)
        {
            if(theKey.contains("encrypted"))
            {
                prefValue = getAndDecryptString(theKey, theDefaultValue);
            }
            else
            {
                prefValue = mPreferences.getString(theKey, theDefaultValue);
            }
        }
        return prefValue;
    }

    public String getEncryptedPrefString(String theKey, String theDefaultValue)
    {
        String prefValue = mPreferences.getString(theKey, theDefaultValue);
        if(!theDefaultValue.equals(prefValue))
        {
            return prefValue;
        }
        else
        {
            return theDefaultValue;
        }
    }

    /**
     * Method to decrypt the object upon retrieval
     * @param theKey - the key for the value desired
     * @param theDefaultValue - the value to use if the key is not found
     * @return a decrypted string value
     */
    private String getAndDecryptString(String theKey, String theDefaultValue)
    {
        String prefValue = mPreferences.getString(theKey, theDefaultValue);
        if(!theDefaultValue.equals(prefValue))
        {
            return decryptString(prefValue, theKey);
        }
        else
        {
            return theDefaultValue;
        }
    }

    /**
     * Decrypts a value made by encryptString: the first 16 characters are the
     * IV, the rest is the Base64 encoded cipher text.
     *
     * @param encryptedString
     * @return the clear string, or null if it could not be decrypted
     */
    private String decryptString(final String encryptedString, String theKey)
    {
        String clearString = null;


        if(mPrivateKey != null)
        {
            try {

                byte[] secureBytes = kSecureString.getBytes(UTF_8);
                MessageDigest md = MessageDigest.getInstance(MD_SHA1);
                byte[] key = Arrays.copyOf(md.digest(secureBytes), KEY_LENGTH);

                Cipher cipher = Cipher.getInstance(GCM_NOPADDING);

                byte[] ivValue = encryptedString.substring(0, 16).getBytes(UTF_8);
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivValue);
                secretKeySpec = new SecretKeySpec(key, AES);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmParameterSpec);

                byte[] clearBytes = cipher.doFinal(Base64.decode(encryptedString.substring(16), Base64.DEFAULT));
                clearString = new String(clearBytes, UTF_8);
            }
            catch(Exception e){
                DebugLog.d(TAG,"AESDecrypt pref", e);
            }
        }
        return clearString;
    }

    /**
     * Set a new key/value pair in the SharedPreferences for the Application.
     * Keys containing "encrypted" are stored encrypted.
     *
     * @param theKey A unique String to use as the key to set the value.
     * @param theValue The String representation of the value to be set.
     */
    public void setPrefString(String theKey, String theValue)
    {
        if(mPreferences == null)
        {
            return;
        }
        if(theKey.contains("encrypted"))
        {
            setAndEncryptPrefString(theKey, theValue);
        }
        else
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putString(theKey, theValue);
            prefEditor.apply();
        }
    }

    /**
     * Encrypts the value and stores it; nothing is stored if encryption fails.
     *
     * @param theKey
     * @param theValue
     */
    private void setAndEncryptPrefString(String theKey, String theValue)
    {

        String encryptedValue = encryptString(theValue);
        if(encryptedValue != null)
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putString(theKey, encryptedValue);
            prefEditor.apply();
        }
    }

    /**
     * Encrypts a string with AES/GCM using a random IV.
     *
     * @param clearString
     * @return the IV followed by the Base64 encoded cipher text, or null on failure
     */
    public String encryptString(final String clearString)
    {
        String encodedString = null;

        if(mPublicKey != null) {
            try {
                byte[] secureBytes = kSecureString.getBytes(UTF_8);
                MessageDigest md = MessageDigest.getInstance(MD_SHA1);
                byte[] key = Arrays.copyOf(md.digest(secureBytes), KEY_LENGTH);

                byte[] ivValue = getRandomSalt();

                Cipher cipher = Cipher.getInstance(GCM_NOPADDING);

                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivValue);
                secretKeySpec = new SecretKeySpec(key, AES);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, gcmParameterSpec);
                byte[] clearBytes = clearString.getBytes(UTF_8);

                byte[] cipherText = cipher.doFinal(clearBytes);
                encodedString = new String(ivValue, UTF_8) + Base64.encodeToString(cipherText, Base64.DEFAULT);
            } catch (Exception e) {
                DebugLog.d(TAG, "AESEncrypt pref", e);
            }
        }
        return encodedString;
    }


    /**
     * Read a value for the associated key from the SharedPreferences and return
     * it. The default value is returned if the key was not found.
     *
     * @param theKey - The key to the value desired.
     * @param theDefaultValue - The value to use if the key is not found.
     * @return The value for the given key, if not found return the default
     * value.
     */
    public boolean getPrefBoolean(String theKey, boolean theDefaultValue)
    {
        if(mPreferences != null)
        {
            return mPreferences.getBoolean(theKey, theDefaultValue);
        }
        else
        {
            return theDefaultValue;
        }
    }

    /**
     * Set a new boolean value for the associated key in the SharedPreferences
     * for the Application.
     *
     * @param theKey A unique String to use as the key to set the value.
     * @param theValue The boolean representation of the value to be set.
     */
    public void setPrefBoolean(String theKey, boolean theValue)
    {
        if(mPreferences != null)
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putBoolean(theKey, theValue);
            prefEditor.apply();
        }
    }

    /**
     * Read a value for the associated key from the SharedPreferences and return
     * it. The default value is returned if the key was not found.
     *
     * @param theKey - The key to the value desired.
     * @param theDefaultValue - The value to use if the key is not found.
     * @return The value for the given key, if not found return the default
     * value.
     */
    public long getPrefLong(String theKey, long theDefaultValue)
    {
        if(mPreferences != null)
        {
            return mPreferences.getLong(theKey, theDefaultValue);
        }
        else
        {
            return theDefaultValue;
        }
    }

    /**
     * Set a new long value for the associated key in the SharedPreferences for
     * the Application.
     *
     * @param theKey A unique String to use as the key to set the value.
     * @param theValue The long representation of the value to be set.
     */
    public void setPrefLong(String theKey, long theValue)
    {
        if(mPreferences != null)
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putLong(theKey, theValue);
            prefEditor.apply();
        }
    }

    /**
     * Clear, or unset, the given key from the SharedPreferences for the
     * Application.
     *
     * @param theKey A String to reference the value and its associated key.
     */
    public void clearPref(String theKey)
    {
        if(mPreferences != null && mPreferences.contains(theKey))
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.remove(theKey);
            prefEditor.apply();
        }
    }

    /**
     * Used to clear all the preferences. You would use the
     * clearPref(String) method to selectively clear items in the
     * SharedPreferences.
     */
    public void clearAllPrefs()
    {
        if(mPreferences != null)
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.clear();
            prefEditor.apply();
        }
    }

    /**
     * Called to remove the pub/private keys
     */
    public void removeEncryptionKeys(){

        try {
            mPrivateKey = null;
            mPublicKey = null;
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(mKeyAlias);
        }
        catch(Exception e){
            DebugLog.d(TAG, "Clear keystore.", e);
        }

    }

    /**
     * Helper method to deal with the conversion of a JSONArray. Android does
     * not have a way to store an array with its SharedPreferences so you have
     * to handle it like this.
     *
     * @param key A String to reference the value and its associated key.
     * @param defaultArray A default JSONArray to use if the preferences are not
     * available or the stored value cannot be parsed.
     * @return the JSONArray found in the SharedPreferences, an empty JSONArray
     * if the key is not found, or the defaultArray otherwise.
     */
    public JSONArray getPrefJSONArray(String key, JSONArray defaultArray)
    {
        if(mPreferences != null)
        {
            String stringArray = mPreferences.getString(key, "[]");

            try
            {
                defaultArray = new JSONArray(stringArray);
            }
            catch(JSONException je)
            {
                DebugLog.d(TAG, je.getLocalizedMessage());
            }
        }

        return defaultArray;
    }

    /**
     * Helper method to deal with the conversion of a JSONArray. Android does
     * not have a way to store a JSONArray with its SharedPreferences.
     *
     * @param theKey A String to reference the value and its associated key.
     * @param theValue A JSONArray of the values to set.
     */
    public void setPrefJSONArray(String theKey, JSONArray theValue)
    {
        if(mPreferences != null)
        {
            SharedPreferences.Editor prefEditor = mPreferences.edit();
            prefEditor.putString(theKey, theValue.toString());
            prefEditor.apply();
        }
    }

    /**
     * Method to generate a new 16-byte random salt
     * @return a 16-byte random salt
     */
    private byte[] getRandomSalt()
    {
        return (UUID.randomUUID().toString().replace("-", "").substring(0, KEY_LENGTH)).getBytes();
    }
}
