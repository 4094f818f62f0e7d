// Stand-in for the capture SDK's entry class (the SDK and its camera engine are not available
// here). The SDK checks a licence; the stand-in has no engine and refuses every licence, so
// takePicture reports through onPictureTaken2(null, ...) with getLastError() saying so.
package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class CaptureImage {
    public static final String PICTURE_CAPTUREWINDOW = "CaptureWindow";

    private static final String REFUSED = "The licence was refused: this build has no capture engine.";
    private static CaptureException sLastError;

    /** Hands the SDK a licence; the stand-in refuses every licence and returns false. */
    public static boolean addLicenseKey(String applicationId, String licenseKey) {
        sLastError = new CaptureException(REFUSED);
        return false;
    }

    public static <T extends Activity & PictureCallback2> void takePicture(final T activity, final Map<String, Object> parameters) {
        sLastError = new CaptureException(REFUSED);
        new Handler(Looper.getMainLooper()).post(() -> activity.onPictureTaken2(null, parameters));
    }

    public static void load(String path) {
        sLastError = new CaptureException(REFUSED);
    }

    public static CaptureException getLastError() {
        return sLastError;
    }
}
