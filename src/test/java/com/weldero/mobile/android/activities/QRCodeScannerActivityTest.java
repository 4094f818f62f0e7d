/*
 * Runs QRCodeScannerActivity on an AppHost that takes its camera images from ZXingScannerView's
 * queue. code() renders real barcodes with ZXing, the tests enqueue them, and scan() starts the
 * activity and lets it run for 500 ms. The @Before step empties the queue and grants CAMERA, so
 * each test starts from the same camera state; one test then denies it. Results are read from the
 * activity's shadow: RESULT_OK with the text under "qr_code_result", or RESULT_CANCELED.
 */
package com.weldero.mobile.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.weldero.mobile.android.AppHost;
import com.weldero.mobile.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** C1: the QR scanner decodes what the camera sees and answers the text; cancel or a denied camera answers RESULT_CANCELED. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {
    private final AppHost host = new AppHost();

    /** A picture of the code, as the camera would see it. */
    public static Bitmap code(String text, BarcodeFormat format) throws Exception {
        // QR codes are drawn 200x200, and any other format as a wide 400x120 strip.
        boolean square = format == BarcodeFormat.QR_CODE;
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, square ? 200 : 400, square ? 200 : 120);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Each set module becomes an opaque black pixel and each clear one an opaque white
                // pixel, giving a plain black-on-white picture.
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return bitmap;
    }

    @Before
    public void cameraAllowed() {
        // The image queue is static, so it is emptied before each test to keep an earlier test's
        // images from being scanned.
        ZXingScannerView.clearImages();
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.CAMERA);
    }

    private Activity scan() throws Exception {
        Activity scanner = host.start(new Intent(AppHost.app(), QRCodeScannerActivity.class));
        host.run(500);
        return scanner;
    }

    @Test
    public void scannedQrCodeTextIsTheResult() throws Exception {
        // A barcode in front of the camera is passed over: only QR codes are read here.
        ZXingScannerView.enqueueImage(code("12345678", BarcodeFormat.CODE_128));
        // The CODE_128 image queued first should be skipped, so the result is the text of this QR
        // code.
        ZXingScannerView.enqueueImage(code("https://example.test/qr?id=42", BarcodeFormat.QR_CODE));
        Activity scanner = scan();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("https://example.test/qr?id=42", shadowOf(scanner).getResultIntent().getStringExtra("qr_code_result"));
    }

    @Test
    public void deniedCameraEndsTheScanAsCancelled() throws Exception {
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.CAMERA);
        // Both the app's CAMERA permission and the host's grantPermissions flag are turned off
        // before the scan starts.
        host.grantPermissions = false;
        Activity scanner = scan();
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
    }

    @Test
    public void cancelEndsWithoutResult() throws Exception {
        Activity scanner = scan();
        // With the queue empty nothing is decoded, so the scanner stays open until cancel.
        assertTrue(!scanner.isFinishing());
        scanner.findViewById(R.id.qr_scanner_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
    }
}
