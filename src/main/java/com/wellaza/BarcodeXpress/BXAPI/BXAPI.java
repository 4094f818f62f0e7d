/*
 * Wraps a native barcode engine. The static block loads the libraries, and the constructor
 * registers a license with the engine before any instance method is used. Each recognize variant
 * reduces its input to raw pixel bytes with width, height, row stride and bits per pixel, then
 * makes a JNI call. The static helpers need no license. The blur flag set through setBlurDetection
 * goes to every recognition call except the native-buffer one, which takes its own flag.
 */
package com.wellaza.BarcodeXpress.BXAPI;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

public class BXAPI {
    private static final String TAG = "CaptureImage.Barcode";
    private boolean m_doBlurDetection = true;

    static {
        // The crypto library is loaded before the engine library. A load failure is logged and
        // rethrown, so the class fails to initialize and no BXAPI can be created.
        try {
            System.loadLibrary("crypto");
            System.loadLibrary("Wellaza.BarcodeXpress");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Loading barcode engine failed", e);
            throw e;
        }
    }

    private native byte[] JNIBinarizeImage(byte[] image, int width, int height, int bytesPerRow, int bitsPerPixel);

    private native BXResult[] JNIRecognize(byte[] image, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies, boolean doBlurDetection, int maxResults);

    private native BXResult[] JNIRecognizeNativeBuffer(long nativePixelBuffer, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies, boolean doBlurDetection, int maxResults);

    private native boolean JNISetLicense(String oemKey, Application application, long solutionKey0, long solutionKey1, long solutionKey2, long solutionKey3);

    private static native String JNIWorkerLibraryVersion();

    private static native byte[] JNIYUVtoRGB565(byte[] yuv, int width, int height);

    @Deprecated
    private native BXResult JNIRecognizeImage(byte[] image, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies, boolean doBlurDetection);

    public static String getWorkerLibraryVersion() {
        return JNIWorkerLibraryVersion();
    }

    public static byte[] YUVtoRGB565(byte[] yuv, int width, int height) {
        return JNIYUVtoRGB565(yuv, width, height);
    }

    public BXAPI(BXLicense license) {
        // The license must supply at least four solution key words, and only the first four are
        // passed on.
        long[] keys = license.getSolutionKey();
        if (!JNISetLicense(license.getOEMKey(), license.getApplication(), keys[0], keys[1], keys[2], keys[3])) {
            // A rejected license surfaces as a NullPointerException with this message, so the
            // constructor never returns an unlicensed instance.
            throw new NullPointerException("BXAPI failed to set BXLicense during construction.");
        }
    }

    public byte[] binarizeImage(byte[] arg, int width, int height, int bytesPerRow, int bitsPerPixel) {
        return JNIBinarizeImage(arg, width, height, bytesPerRow, bitsPerPixel);
    }

    public boolean getBlurDetection() {
        return this.m_doBlurDetection;
    }

    public void setBlurDetection(boolean blurDetection) {
        this.m_doBlurDetection = blurDetection;
    }

    @Deprecated
    public BXResult recognizeImage(byte[] arg, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies) {
        // The single-result wrappers ask for one result and read element 0, so they expect a
        // non-empty array back.
        BXResult[] results = recognize(arg, width, height, bytesPerRow, bitsPerPixel, symbologies, 1);
        return results[0];
    }

    @Deprecated
    public BXResult recognizeImageFromJPEGPixels(byte[] jpegImage, long symbologies) {
        BXResult[] results = recognizeFromJPEGPixels(jpegImage, symbologies, 1);
        return results[0];
    }

    @Deprecated
    public BXResult recognizeImage(Bitmap bitmap, long symbologies) {
        BXResult[] results = recognize(bitmap, symbologies, 1);
        return results[0];
    }

    public BXResult[] recognize(Bitmap bitmap, long symbologies, int maxResults) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = bitmap.getRowBytes();
        // Only ARGB_8888 is reported as 32 bits per pixel; every other config is sent as 16.
        int bitsPerPixel = 16;
        switch (bitmap.getConfig()) {
            case ARGB_8888:
                bitsPerPixel = 32;
                break;
            default:
                break;
        }
        // The buffer is sized from the row stride rather than the width, so row padding is kept.
        // For example, a 640 by 480 ARGB_8888 bitmap with 2560-byte rows needs 2560 × 480 =
        // 1,228,800 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesPerRow * height);
        bitmap.copyPixelsToBuffer(byteBuffer);
        return JNIRecognize(byteBuffer.array(), width, height, bytesPerRow, bitsPerPixel, symbologies, this.m_doBlurDetection, maxResults);
    }

    public BXResult[] recognize(byte[] arg, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies, int maxResults) {
        return JNIRecognize(arg, width, height, bytesPerRow, bitsPerPixel, symbologies, this.m_doBlurDetection, maxResults);
    }

    public BXResult[] recognizeFromJPEGPixels(byte[] jpegImage, long symbologies, int maxResults) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // Decoding to RGB_565 is what lets the call below pass a fixed 16 bits per pixel. If
        // BitmapFactory cannot decode the bytes, it returns a null bitmap and the next line
        // throws.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegImage, 0, jpegImage.length, options);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(byteBuffer);
        return JNIRecognize(byteBuffer.array(), bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), 16, symbologies, this.m_doBlurDetection, maxResults);
    }

    public BXResult[] recognize(long nativePixelBuffer, int width, int height, int bytesPerRow, int bitsPerPixel, long symbologies, boolean doBlurDetection, int maxResults) {
        // The pixels stay in native memory at the given address with no Java copy, and the
        // caller's blur flag replaces the instance setting.
        return JNIRecognizeNativeBuffer(nativePixelBuffer, width, height, bytesPerRow, bitsPerPixel, symbologies, doBlurDetection, maxResults);
    }
}
