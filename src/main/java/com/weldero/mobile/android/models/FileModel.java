/*
 * Turns a java.io.File into a flat description of name, path, file URL, extension, size,
 * modification time and file-or-directory type, all read once in the constructor. toJSON then
 * writes those values under the key constants declared at the top, with the type written as the
 * word "file" or "directory". Later changes to the file on disk are not seen unless a new model is
 * built.
 */
package com.weldero.mobile.android.models;

import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ================================================================================================================
 * MODEL to keep the data for a binder file in mobile runtime(eg: any pdf or jpg document)
 * ================================================================================================================
 */
public class FileModel {
    private static final String TAG = FileModel.class.getSimpleName();

    /**
     * JSON keys used by toJSON; TYPE_FILE and TYPE_DIRECTORY are the two values written under
     * TYPE.
     */
    public static final String NAME = "filename";
    public static final String EXTENSION = "extension";
    public static final String PATH = "path";
    public static final String ABSOLUTE_URL = "absoluteurl";
    public static final String SIZE = "filesize";
    public static final String LAST_MODIFIED = "lastmodified";
    public static final String TYPE = "type";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DIRECTORY = "directory";


    private String mName;
    /**
     * Stays an empty string for directories, since only regular files get an extension.
     */
    private String mExtension = "";
    private String mPath;
    private String mAbsoluteUrl;
    /**
     * Size and time stay 0 for directories, because only the regular-file branch sets them.
     */
    private long mSize = 0;
    private long mLastModified = 0;
    private ObjectType mType;

    /**
     * ================================================================================================================
     * PURPOSE:
     * Constructor
     * ================================================================================================================
     */
    public FileModel(File file) {
        setModelPropertiesWithFile(file);
    }



    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------
    //    Getters/Setters
    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------
    /**
     * ================================================================================================================
     * PURPOSE:
     * Setters
     * ================================================================================================================
     */
    public void setName(String value) {
        mName = value;
    }

    private void setExtension(String value) {
        mExtension = value;
    }

    public void setPath(String value) {
        mPath = value;
    }

    public void setAbsoluteUrl(String value) {
        mAbsoluteUrl = value;
    }

    public void setSize(long value) {
        mSize = value;
    }

    // Stored in seconds
    private void setLastModified(long value) {
        // Zero or negative input is stored as 0 rather than divided.
        if (value > 0) {
            mLastModified = value / 1000;
        } else {
            mLastModified = 0;
        }
    }

    public void setType(ObjectType value) {
        mType = value;
    }

    /**
     * ================================================================================================================
     * PURPOSE:
     * Getters
     * ================================================================================================================
     */
    public String getName() {
        return mName;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getPath() {
        return mPath;
    }

    public String getAbsoluteUrl() {
        return mAbsoluteUrl;
    }

    public long getSize() {
        return mSize;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public ObjectType getType() {
        return mType;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------
    //    Public Methods
    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * ================================================================================================================
     * PURPOSE:
     * Represents an objectModel as a JSONObject
     * ================================================================================================================
     */
    public JSONObject toJSON() throws JSONException {
        // The type word depends only on Directory; any other value, including a null type, is
        // written as "file".
        JSONObject obj = new JSONObject();
        obj.put(NAME, getName());
        obj.put(EXTENSION, getExtension());
        obj.put(PATH, getPath());
        obj.put(ABSOLUTE_URL, getAbsoluteUrl());
        obj.put(SIZE, getSize());
        // Already in seconds, because setLastModified divided by 1000.
        obj.put(LAST_MODIFIED, getLastModified());
        if (getType() == ObjectType.Directory) {
            obj.put(TYPE, TYPE_DIRECTORY);
        } else {
            obj.put(TYPE, TYPE_FILE);
        }

        return obj;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------
    //    Private Methods
    //----------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------

    /**
     * ================================================================================================================
     * PURPOSE:
     * Sets object's properties depending on the file passed
     * ================================================================================================================
     */
    private void setModelPropertiesWithFile(File file) {
        // Name and path are copied as the File holds them, so a relative File gives a relative
        // path.
        setName(file.getName());
        setPath(file.getPath());
        try {
            // The file URL is built from the File's URI; if that fails, the error is logged and
            // the URL stays null.
            setAbsoluteUrl(file.toURI().toURL().toString());
        } catch (MalformedURLException e) {
            Log.d(TAG, e.getLocalizedMessage());
        }
        // Anything that is not a regular file, including a path that does not exist, is recorded
        // as Directory with no extension, size or time.
        if (file.isFile()) {
            setExtension(getFileExtension(file));
            setSize(file.length());
            setLastModified(file.lastModified());
            setType(ObjectType.File);
        } else {
            setType(ObjectType.Directory);
        }
    }

    /**
     * ================================================================================================================
     * PURPOSE:
     * Extracts extension of a file
     * ================================================================================================================
     */
    private static String getFileExtension(File file) {
        String extension = "";

        String fileName = file.getName();
        // The last dot decides the extension: "report.tar.gz" gives "gz".
        int i = fileName.lastIndexOf(".");
        // A dot at index 0 marks a hidden file such as ".profile", which gets no extension, and a
        // name without a dot such as "README" gives an empty string too.
        if (i != -1 && i != 0) {
            extension = fileName.substring(i + 1);
        }

        return extension;
    }

    /**
     * The two kinds of entry the model tells apart; toJSON maps them to TYPE_DIRECTORY and
     * TYPE_FILE.
     */
    public enum ObjectType {
        Directory, File
    }//end ObjectType enum
}
