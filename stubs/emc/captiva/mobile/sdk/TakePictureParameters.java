// Stand-in for the capture SDK's picture parameters, which BaseGuideView reads (the SDK is not
// available here). The stand-in offers no continuous capture.
package emc.captiva.mobile.sdk;

public class TakePictureParameters {
    public Object getContinuousCaptureCallback() {
        return null;
    }
}
