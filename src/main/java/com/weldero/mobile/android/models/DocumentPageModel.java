/*
 * Describes one captured document page: the image file, its rotation and a paper size. The
 * checking constructor rejects a null file, an angle outside 0, 90, 180 and 270, and a size other
 * than the two constants before anything is stored. The no-arg constructor and the setters do no
 * checks.
 */
package com.weldero.mobile.android.models;

import com.weldero.mobile.android.appControllers.StringParameterException;

import java.io.File;

/**
 * ================================================================================================================
 * Model to store a captured document page image
 * ================================================================================================================
 */
public class DocumentPageModel {
    /**
     * Paper sizes are plain ints; an unset model has size 0, which equals PAPER_SIZE_A4.
     */
    public static final int PAPER_SIZE_A4 = 0;
    public static final int PAPER_SIZE_A5 = 1;
    private static String TAG = DocumentPageModel.class.getSimpleName();
    private File mImageLocation;
    private int mAngle;
    private int mSize;


    //////////////////
    //Constructors//
    ////////////////

    public DocumentPageModel() {

    }

    /**
     * All checks run before any field is assigned, so a rejected call leaves no partly built page.
     */
    public DocumentPageModel(File imageLocation, int imageAngle, int pageSize) throws StringParameterException {
        if (imageLocation == null) {
            throw new StringParameterException("File is null");
        }

        // Only the right angles are allowed: 45 or -90 throw, while 0 and 270 pass.
        if (!(imageAngle == 0 || imageAngle == 90 || imageAngle == 180 || imageAngle == 270)) {
            throw new StringParameterException("Angle must be one of 0, 90, 180 or 270");
        }

        if (!(pageSize == PAPER_SIZE_A4 || pageSize == PAPER_SIZE_A5)) {
            throw new StringParameterException("Size must be either A4 or A5. Use static values PAPER_SIZE_A4 r PAPER_SIZE_A5");
        }

        setImageLocation(imageLocation);
        setAngle(imageAngle);
        setSize(pageSize);
    }

    /////////////////////////////////////////
    //Getters Setters
    ////////////////////////////////////////
    public void setImageLocation(File imageLocation) {
        mImageLocation = imageLocation;
    }

    public File getImageLocation() {
        return mImageLocation;
    }

    /**
     * Unlike the constructor, this stores any value without checking it.
     */
    public void setAngle(int angle) {
        mAngle = angle;
    }

    public int getAngle() {
        return mAngle;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getSize() {
        return mSize;
    }


}
