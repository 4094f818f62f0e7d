// Stand-in for the barcode engine's licence type, which BXAPI reads (the native engine is not
// available here). It holds what a caller hands in; no key is supplied.
package com.wellaza.BarcodeXpress.BXAPI;

import android.app.Application;

public class BXLicense {
    private final String mOEMKey;
    private final Application mApplication;
    private final long[] mSolutionKey;

    public BXLicense(String oemKey, Application application, long[] solutionKey) {
        mOEMKey = oemKey;
        mApplication = application;
        mSolutionKey = solutionKey;
    }

    public String getOEMKey() {
        return mOEMKey;
    }

    public Application getApplication() {
        return mApplication;
    }

    public long[] getSolutionKey() {
        return mSolutionKey;
    }
}
