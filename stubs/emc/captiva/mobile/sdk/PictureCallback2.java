// Stand-in for the capture SDK's picture callback (the SDK is not available here).
package emc.captiva.mobile.sdk;

import java.util.Map;

public interface PictureCallback2 {
    void onPictureTaken2(byte[] imageData, Map<String, Object> parameters);

    void onPictureCanceled(int reason);
}
