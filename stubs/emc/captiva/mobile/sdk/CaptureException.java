// Stand-in for the capture SDK's error type (the SDK and its engine are not available here).
package emc.captiva.mobile.sdk;

public class CaptureException extends Exception {
    public CaptureException(String message) {
        super(message);
    }
}
